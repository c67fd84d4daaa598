/*
 * Stand-in for the VoIP account (sign-in) service at ws.voip.example/Juiker_API_New/Index. It
 * keeps accounts in memory, prints each verification code instead of sending an SMS, and speaks
 * the account protocol: the form field "data" (and the replies' "data" line) is a 7-digit key
 * prefix followed by the Base64 of the RC4-encrypted "key=value" lines.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.pribeno.juikerapi.RC4;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class AccountService implements HttpHandler {
	/** The fixed half of the protocol's RC4 key; the 7-digit prefix is the other. */
	private static final String KEY_SUFFIX = "RC4_KEY_SUFFIX";

	private static class Account {
		String code;
		boolean verified;
		String syncPassword;
	}

	private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final SecureRandom random = new SecureRandom();

	/** The last verification code made for a number (what the SMS would carry), or null. */
	public static synchronized String codeFor(String number) {
		Account a = accounts.get(number);
		return a == null ? null : a.code;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String data = StandIns.form(exchange).get("data");
		if (data == null || data.length() < 8) {
			error(exchange, 400, "bad request", "001", null);
			return;
		}
		Map<String, String> req = new LinkedHashMap<String, String>();
		for (String line : decrypt(data).split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				req.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		String func = String.valueOf(req.get("func"));
		String number = req.get("ownernum");
		synchronized (AccountService.class) {
			Account a = number == null ? null : accounts.get(number);
			if (func.equals("createAccount") && number != null) {
				if (a != null && a.verified) {
					error(exchange, 503, "account already active", "050", "1");
					return;
				}
				if (a == null) {
					a = new Account();
					accounts.put(number, a);
				}
				newCode(number, a);
				ok(exchange, "ownernum=" + number);
			} else if (func.equals("getPasswordByCode")) {
				if (a == null) {
					error(exchange, 400, "unknown number", "041", null);
					return;
				}
				newCode(number, a);
				ok(exchange, "ownernum=" + number);
			} else if (func.equals("verifyAccount")) {
				if (a == null || !a.code.equals(req.get("vericode"))) {
					error(exchange, 400, "wrong code", "063", null);
				} else if (a.verified) {
					error(exchange, 400, "account already verified", "064", "1");
				} else {
					a.verified = true;
					ok(exchange, "ownernum=" + number);
				}
			} else if (func.equals("getSyncPassword")) {
				if (a == null || !a.code.equals(req.get("vericode"))) {
					error(exchange, 401, "wrong code", "071", null);
					return;
				}
				if (a.syncPassword == null) {
					a.syncPassword = String.valueOf(100000000 + random.nextInt(900000000));
				}
				ok(exchange, "pwd=" + a.syncPassword);
			} else if (func.equals("verifySyncPassword")) {
				if (a == null || a.syncPassword == null || !a.syncPassword.equals(req.get("pwd"))) {
					error(exchange, 401, "wrong sync password", "072", null);
					return;
				}
				ok(exchange, "sipid=" + number + "\r\nsippwd=" + a.syncPassword + "\r\nsipip=127.0.0.1\r\nwhitelist=true");
			} else {
				error(exchange, 400, "unknown func", "002", null);
			}
		}
	}

	private void newCode(String number, Account a) {
		a.code = String.format("%04d", random.nextInt(10000));
		System.out.println("account stand-in: verification code for " + number + " is " + a.code);
	}

	private static String decrypt(String data) {
		byte[] bytes = Base64.getMimeDecoder().decode(data.substring(7));
		return new String(new RC4((data.substring(0, 7) + KEY_SUFFIX).getBytes()).rc4(bytes));
	}

	private void ok(HttpExchange exchange, String lines) throws IOException {
		String key = String.valueOf(1000000 + random.nextInt(8999999));
		byte[] enc = new RC4((key + KEY_SUFFIX).getBytes()).rc4(lines.getBytes("UTF-8"));
		StandIns.reply(exchange, 200, ("data=" + key + Base64.getEncoder().encodeToString(enc) + "\n").getBytes("UTF-8"));
	}

	private static void error(HttpExchange exchange, int status, String text, String code, String active)
			throws IOException {
		String json = "{\"error_text\":\"" + text + "\",\"error_code\":\"" + code + "\""
				+ (active == null ? "" : ",\"active\":\"" + active + "\"") + "}";
		StandIns.reply(exchange, status, json.getBytes("UTF-8"));
	}
}
