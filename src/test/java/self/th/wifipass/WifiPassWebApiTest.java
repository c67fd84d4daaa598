/*
 * Runs WifiPassWebApi's calls in one sequence against StandIns, each step relying on the one
 * before. An upload of a new BSSID gives 200, and a repeat of it gives 333. The country and city
 * searches then list the new place, and update changes the password in place. Delete succeeds once
 * and fails on the second call, after which read returns nothing.
 */
package self.th.wifipass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import guestbook.UserNetworkData;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class WifiPassWebApiTest {

	/**
	 * Builds the thirteen fields an upload takes: phone, SSID, BSSID, password, security, payment,
	 * venue type, latitude, longitude, address, city, country and name. Only BSSID, password, city
	 * and country vary between calls.
	 */
	private static String[] network(String bssid, String password, String city, String country) {
		return new String[] { "0922000001", "Cafe Net", bssid, password, "WPA/WPA2 PSK", "Free", "Cafe",
				"25.03", "121.56", "1 Main St", city, country, "Corner Cafe" };
	}

	@Test
	public void uploadSearchReadUpdateDelete() {
		StandIns.start();
		assertEquals(200, WifiPassWebApi.upload(network("aa:00:00:00:00:01", "secret", "Cusco", "Peru")));
		assertEquals(333, WifiPassWebApi.upload(network("aa:00:00:00:00:01", "secret", "Cusco", "Peru")));
		assertTrue(WifiPassWebApi.searchCountry().contains("Peru"));
		// The city list for the country is compared whole, so it must hold exactly this one city.
		assertEquals(Arrays.asList("Cusco"), WifiPassWebApi.searchCity("Peru"));

		assertTrue(WifiPassWebApi.update(network("aa:00:00:00:00:01", "changed", "Cusco", "Peru")));
		List<UserNetworkData> read = WifiPassWebApi.read("0922000001", "Peru", "Cusco");
		assertEquals(1, read.size());
		assertEquals("changed", read.get(0).getPassword());
		assertEquals("Corner Cafe", read.get(0).getName());

		// Delete takes a shorter key: phone, SSID, BSSID, city and country.
		String[] delete = { "0922000001", "Cafe Net", "aa:00:00:00:00:01", "Cusco", "Peru" };
		assertTrue(WifiPassWebApi.delete(delete));
		// The second delete of the same key returns false because the entry is already gone.
		assertFalse(WifiPassWebApi.delete(delete));
		assertTrue(WifiPassWebApi.read("0922000001", "Peru", "Cusco").isEmpty());
	}
}
