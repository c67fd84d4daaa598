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

	private static String[] network(String bssid, String password, String city, String country) {
		return new String[] { "0922000001", "Cafe Net", bssid, password, "WPA/WPA2 PSK", "Free", "Cafe",
				"25.03", "121.56", "1 Main St", city, country, "Corner Cafe" };
	}

	@Test
	public void uploadSearchReadUpdateDelete() {
		StandIns.start();
		assertEquals(200, WifiPassWebApi.upload(network("aa:00:00:00:00:01", "secret", "Osaka", "Japan")));
		assertEquals(333, WifiPassWebApi.upload(network("aa:00:00:00:00:01", "secret", "Osaka", "Japan")));
		assertTrue(WifiPassWebApi.searchCountry().contains("Japan"));
		assertEquals(Arrays.asList("Osaka"), WifiPassWebApi.searchCity("Japan"));

		assertTrue(WifiPassWebApi.update(network("aa:00:00:00:00:01", "changed", "Osaka", "Japan")));
		List<UserNetworkData> read = WifiPassWebApi.read("0922000001", "Japan", "Osaka");
		assertEquals(1, read.size());
		assertEquals("changed", read.get(0).getPassword());
		assertEquals("Corner Cafe", read.get(0).getName());

		String[] delete = { "0922000001", "Cafe Net", "aa:00:00:00:00:01", "Osaka", "Japan" };
		assertTrue(WifiPassWebApi.delete(delete));
		assertFalse(WifiPassWebApi.delete(delete));
		assertTrue(WifiPassWebApi.read("0922000001", "Japan", "Osaka").isEmpty());
	}
}
