/*
 * Tests JuikerApi's RC4_Base64 encryption, the Client.exec replies and the speed test under
 * Robolectric. StandIns.start() brings up the servers the client talks to. Tests that stop them
 * start them again in finally, so the next test finds them running.
 */
package org.pribeno.juikerapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountService;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class JuikerApiTest {

	@Test
	public void encryptedFormDecryptsToTheSameText() {
		String text = "func=createAccount\r\nownernum=0912345678\r\nlang=en\r\n";
		String enc = JuikerApi.RC4_Base64.getencrypt(text);
		// The first 7 characters are left out of the comparison, so only the text after that
		// prefix has to differ from the plain text.
		assertNotEquals(text, enc.substring(7));
		assertEquals(text, JuikerApi.RC4_Base64.getdecrypt(enc));
	}

	/**
	 * Builds the form in insertion order, func first, then ownernum, then the optional key, and
	 * posts it in PROP format.
	 */
	private static JuikerApi.Reply call(String func, String number, String key, String value) {
		LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
		lhm.put("func", func);
		lhm.put("ownernum", number);
		if (key != null) {
			lhm.put(key, value);
		}
		return JuikerApi.Client.exec(lhm, JuikerApi.Format.PROP, JuikerApi.Crud.POST);
	}

	/**
	 * Takes one number through createAccount, verifyAccount, getSyncPassword and
	 * verifySyncPassword, with the vericode taken from AccountService.codeFor. A second
	 * createAccount for the now active number then gives 503 with active "1".
	 */
	@Test
	public void execReadsReplyValuesAndErrorCodes() {
		StandIns.start();
		assertEquals(200, call("createAccount", "0911000001", null, null).getCode());
		JuikerApi.Reply wrong = call("verifyAccount", "0911000001", "vericode", "x");
		assertEquals(400, wrong.getCode());
		assertNotEquals("064", wrong.getErrorCode());
		String code = AccountService.codeFor("0911000001");
		assertEquals(200, call("verifyAccount", "0911000001", "vericode", code).getCode());
		String pwd = call("getSyncPassword", "0911000001", "vericode", code).getReturnValue().get("pwd");
		JuikerApi.Reply sip = call("verifySyncPassword", "0911000001", "pwd", pwd);
		assertEquals(200, sip.getCode());
		assertEquals("0911000001", sip.getReturnValue().get("sipid"));
		assertEquals("true", sip.getReturnValue().get("whitelist"));
		JuikerApi.Reply again = call("createAccount", "0911000001", null, null);
		assertEquals(503, again.getCode());
		assertEquals("1", again.getActive());
	}

	@Test
	public void testSpeedRatesTheUploadAndIsSlowWithoutServer() {
		StandIns.start();
		// An upload of 2 * 1024 * 1024 = 2,097,152 bytes is rated FAST while the server answers,
		// and the same upload is rated SLOW once StandIns is stopped.
		byte[] upload = new byte[2 * 1024 * 1024];
		assertEquals(JuikerApi.QoS.FAST, new JuikerApi.Client().testSpeed(new ByteArrayInputStream(upload)).getQos());
		StandIns.stop();
		try {
			assertEquals(JuikerApi.QoS.SLOW, new JuikerApi.Client().testSpeed(new ByteArrayInputStream(upload)).getQos());
		} finally {
			StandIns.start();
		}
	}

	@Test
	public void unlistedStatusLeavesNoConnectionTaken() throws Exception {
		StandIns.stop();
		final AccountService account = new AccountService();
		// A loopback server on port 80 with the context path the client posts to receives the exec
		// calls while StandIns is stopped.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/Juiker_API_New/Index", new HttpHandler() {
			int calls;

			public void handle(HttpExchange exchange) throws IOException {
				// The first two requests get 403 with a 9-byte body, and exec reports each as 404.
				// The third request goes to AccountService and must still succeed, so the refused
				// replies left no connection held.
				if (calls++ < 2) {
					exchange.sendResponseHeaders(HttpURLConnection.HTTP_FORBIDDEN, 9);
					exchange.getResponseBody().write("forbidden".getBytes());
					exchange.close();
				} else {
					account.handle(exchange);
				}
			}
		});
		server.start();
		try {
			assertEquals(HttpURLConnection.HTTP_NOT_FOUND, call("createAccount", "0911000003", null, null).getCode());
			assertEquals(HttpURLConnection.HTTP_NOT_FOUND, call("createAccount", "0911000003", null, null).getCode());
			assertEquals(HttpURLConnection.HTTP_OK, call("createAccount", "0911000003", null, null).getCode());
		} finally {
			server.stop(0);
			StandIns.start();
		}
	}

	@Test
	public void execGives404WhenNoServerAnswers() {
		StandIns.stop();
		try {
			assertEquals(HttpURLConnection.HTTP_NOT_FOUND, call("createAccount", "0911000002", null, null).getCode());
		} finally {
			StandIns.start();
		}
	}
}
