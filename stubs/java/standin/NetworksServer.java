/*
 * Stand-in for the networks server at networks.example (the app maker's server): keeps uploaded
 * networks in memory as guestbook.UserNetworkData and answers with status codes and, where the
 * app reads one, a Java-serialized list.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import guestbook.UserNetworkData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetworksServer implements HttpHandler {
	static final String[] PATHS = { "/sign", "/read", "/update", "/delete", "/search_country", "/search_city" };
	private static final String[] FIELDS = { "phoneNumber", "SSID", "BSSID", "password", "security", "payment",
			"uploadType", "latitude", "longitude", "address", "city", "country", "name" };

	private final List<UserNetworkData> networks = new ArrayList<UserNetworkData>();

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = StandIns.form(exchange);
		String bssid = form.get("BSSID");
		if (path.equals("/search_country")) {
			ArrayList<String> countries = new ArrayList<String>();
			for (UserNetworkData n : networks) {
				if (!countries.contains(n.getCountry())) {
					countries.add(n.getCountry());
				}
			}
			list(exchange, countries);
		} else if (path.equals("/search_city") && form.containsKey("country")) {
			ArrayList<String> cities = new ArrayList<String>();
			for (UserNetworkData n : networks) {
				if (form.get("country").equals(n.getCountry()) && !cities.contains(n.getCity())) {
					cities.add(n.getCity());
				}
			}
			list(exchange, cities);
		} else if (path.equals("/read") && form.containsKey("city")) {
			ArrayList<UserNetworkData> found = new ArrayList<UserNetworkData>();
			for (UserNetworkData n : networks) {
				if (form.get("city").equals(n.getCity() + n.getCountry())) {
					found.add(n);
				}
			}
			list(exchange, found);
		} else if (bssid == null) {
			StandIns.reply(exchange, 400, new byte[0]);
		} else if (path.equals("/sign")) {
			if (find(bssid) != null) {
				StandIns.reply(exchange, 333, new byte[0]);
			} else {
				networks.add(network(form));
				StandIns.reply(exchange, 200, new byte[0]);
			}
		} else if (path.equals("/update") || path.equals("/delete")) {
			UserNetworkData old = find(bssid);
			if (old == null) {
				StandIns.reply(exchange, 404, new byte[0]);
				return;
			}
			networks.remove(old);
			if (path.equals("/update")) {
				networks.add(network(form));
				list(exchange, new ArrayList<UserNetworkData>(networks));
			} else {
				StandIns.reply(exchange, 200, new byte[0]);
			}
		} else {
			StandIns.reply(exchange, 400, new byte[0]);
		}
	}

	private UserNetworkData find(String bssid) {
		for (UserNetworkData n : networks) {
			if (bssid.equals(n.getBSSID())) {
				return n;
			}
		}
		return null;
	}

	/** A network whose fields take the form fields of the same names; time is now. */
	private static UserNetworkData network(Map<String, String> form) {
		UserNetworkData n = new UserNetworkData();
		try {
			for (String name : FIELDS) {
				set(n, name, form.get(name));
			}
			set(n, "time", System.currentTimeMillis());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return n;
	}

	private static void set(UserNetworkData n, String name, Object value) throws ReflectiveOperationException {
		Field f = UserNetworkData.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(n, value);
	}

	private static void list(HttpExchange exchange, Serializable list) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(list);
		out.close();
		StandIns.reply(exchange, 200, bytes.toByteArray());
	}
}
