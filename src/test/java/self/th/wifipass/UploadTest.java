/*
 * Exercises uploading a network from the upload screen and deleting uploads from the log screen,
 * against StandIns, a local DBHelper store and WifiPassWebApi. setUp sets the device before each
 * test: a signed-in number in preferences, one geocoder address, an enabled GPS provider and a
 * connected Wi-Fi network. connectedTo sets the BSSID the screen works with. open builds the
 * screen from extras and can push a GPS fix, and fillAndUpload fills the form and presses upload.
 * Condition.await holds the test until the result of that work shows, since the test does not run
 * it directly.
 */
package self.th.wifipass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import guestbook.UserNetworkData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UploadTest.DeviceGeocoder.class)
public class UploadTest {
	private static final String USER = "0966000001";

	/** The device's geocoder: answers the addresses that the test sets for every place. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static, so one list answers every Geocoder the screen creates; setUp clears and refills
		 * it, and emptying it in a test gives a place with no address.
		 */
		static List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	private Context app;
	private DBHelper store;

	/**
	 * Every address gets the same fixed position, because the geocoder shadow never compares
	 * coordinates.
	 */
	private static Address address(String street, String city, String state, String zip, String country) {
		Address a = new Address(Locale.ENGLISH);
		a.setThoroughfare(street);
		a.setLocality(city);
		a.setAdminArea(state);
		a.setPostalCode(zip);
		a.setCountryName(country);
		a.setLatitude(34.6687);
		a.setLongitude(135.5013);
		return a;
	}

	@Before
	public void setUp() {
		StandIns.start();
		app = RuntimeEnvironment.getApplication();
		store = new DBHelper(app);
		// The signed-in number that owns uploaded networks; reads from the server and stored rows
		// use it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_username_key", USER).commit();
		DeviceGeocoder.addresses.clear();
		DeviceGeocoder.addresses.add(address("1 Dotonbori", "Chuo", "Osaka", "542-0071", "Japan"));
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports Wi-Fi as connected; uploadLogWithoutWifiOrEntries later replaces this with a
		// disconnected state.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void connectedTo(String bssid) {
		// The BSSID of the connection is the key for the upload: the stored row and the server
		// entry are both looked up by it.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID(bssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Opens the screen for a network and lets the location come in. */
	private NetworkUpload open(String ssid, String security, boolean fix) {
		// The password extra is the same for every test, so uploadSendsTheNetworkAndStoresIt can
		// check it was stored.
		Intent intent = new Intent(app, NetworkUpload.class).putExtra("NETWORK_SSID", ssid)
				.putExtra("NETWORK_PASSWORD", "pass1234").putExtra("NETWORK_DISPLAY_SECURITY", security);
		NetworkUpload upload = Robolectric.buildActivity(NetworkUpload.class, intent).setup().get();
		// The first idle runs what the screen posts on start, so a test without a fix sees only
		// that state.
		shadowOf(getMainLooper()).idle();
		if (fix) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(34.6687);
			location.setLongitude(135.5013);
			location.setTime(System.currentTimeMillis());
			// Delivers the fix to the location listeners; the next idle lets the screen look up
			// and show the address.
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
			shadowOf(getMainLooper()).idle();
		}
		return upload;
	}

	/**
	 * Spinner positions are indexes into the screen's lists. Position 0 is refused, as
	 * emptyNameOrPromptItemIsRefused shows, and passing false to setSelection applies the choice
	 * without animation.
	 */
	private static void fillAndUpload(NetworkUpload upload, String name, int type, int payment) {
		((EditText) upload.findViewById(R.id.upload_network_location_name)).setText(name);
		((Spinner) upload.findViewById(R.id.upload_network_type_spinner)).setSelection(type, false);
		((Spinner) upload.findViewById(R.id.upload_network_payment_spinner)).setSelection(payment, false);
		upload.findViewById(R.id.upload_network_upload_button).performClick();
	}

	/**
	 * Presses OK on the latest dialog, whichever one it is, and expects the screen to finish with
	 * RESULT_OK.
	 */
	private static void okEnds(Activity activity) {
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dlg_positiveButtonOK).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void uploadSendsTheNetworkAndStoresIt() throws Exception {
		connectedTo("dd:00:00:00:00:01");
		final NetworkUpload upload = open("Dotonbori Cafe", "WPA/WPA2 PSK", true);
		assertEquals("1 Dotonbori Chuo Osaka 542-0071 Japan",
				((TextView) upload.findViewById(R.id.address_display)).getText().toString());
		// Type index 2 is stored as Cafe and payment index 1 as Free, as the assertions below
		// check.
		fillAndUpload(upload, "River Cafe", 2, 1);
		// Waits until the screen finishes, which happens only after the upload's reply.
		Condition.await(new Condition() {
			boolean holds() {
				return upload.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

		DBHelper.Network stored = store.get("dd:00:00:00:00:01");
		assertEquals("River Cafe", stored.name);
		assertEquals("Cafe", stored.uploadtype);
		assertEquals("Free", stored.payment);
		assertEquals("pass1234", stored.password);
		UserNetworkData onServer = null;
		// Finds the server entry by BSSID. The third argument is Osaka, the address's admin area,
		// read back in the city slot. If nothing matches, onServer stays null and the next
		// assertion throws a NullPointerException.
		for (UserNetworkData n : WifiPassWebApi.read(USER, "Japan", "Osaka")) {
			if (n.getBSSID().equals("dd:00:00:00:00:01")) {
				onServer = n;
			}
		}
		assertEquals("Dotonbori Cafe", onServer.getSSID());
		assertEquals("34.6687", onServer.getLatitude());
		// The address line is street, city, state, postal code and country, joined by single
		// spaces.
		assertEquals("1 Dotonbori Chuo Osaka 542-0071 Japan", onServer.getAddress());
	}

	@Test
	public void emptyNameOrPromptItemIsRefused() {
		connectedTo("dd:00:00:00:00:02");
		NetworkUpload upload = open("Empty", "Open Network", true);
		fillAndUpload(upload, "", 2, 1);
		assertEquals("Please fill in the empty areas", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		fillAndUpload(upload, "Named", 0, 1);
		assertEquals("Please fill in the empty areas", ShadowToast.getTextOfLatestToast());
		assertFalse(upload.isFinishing());
	}

	@Test
	public void networkTheServerHasGetsTheExistsDialog() throws Exception {
		connectedTo("dd:00:00:00:00:03");
		// Puts the BSSID on the server first, in the same thirteen-field order as network() in
		// WifiPassWebApiTest, so the screen's upload meets an existing entry.
		WifiPassWebApi.upload(new String[] { "0900", "Taken", "dd:00:00:00:00:03", "", "Open Network", "Free",
				"Cafe", "0", "0", "", "Osaka", "Japan", "Taken" });
		NetworkUpload upload = open("Taken", "Open Network", true);
		fillAndUpload(upload, "Taken Again", 2, 1);
		Condition.await(Condition.dialogHeader(R.string.dlg_exist_title));
		// When the server already has the network, the exists dialog comes up and no local row is
		// written.
		assertFalse(store.checkDB("dd:00:00:00:00:03"));
		okEnds(upload);
	}

	@Test
	public void networkAlreadyStoredHereGetsTheExistsDialog() throws Exception {
		connectedTo("dd:00:00:00:00:04");
		DBHelper.Network mine = new DBHelper.Network();
		mine.bssid = "dd:00:00:00:00:04";
		mine.ssid = "Mine";
		// Only BSSID and SSID are set; a local copy alone is enough for the exists dialog, and no
		// second row is added.
		store.insert(mine);
		NetworkUpload upload = open("Mine", "WEP", true);
		fillAndUpload(upload, "Mine", 3, 2);
		Condition.await(Condition.dialogHeader(R.string.dlg_exist_title));
		assertEquals(1, store.getAll().size());
		okEnds(upload);
	}

	@Test
	public void serverFailureGetsTheFailDialog() throws Exception {
		connectedTo("dd:00:00:00:00:05");
		NetworkUpload upload = open("Nowhere", "WEP", true);
		// Stopped after the screen has its address, so only the upload fails. The finally block
		// starts StandIns again even if the wait fails, and does so before the OK press.
		StandIns.stop();
		try {
			fillAndUpload(upload, "Nowhere", 3, 2);
			Condition.await(Condition.dialogHeader(R.string.dlg_fail_title));
		} finally {
			StandIns.start();
		}
		okEnds(upload);
	}

	@Test
	public void noLocationFixIsReported() {
		// GPS is off and no fix is pushed, so the screen reports no location and leaves the
		// address empty.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		connectedTo("dd:00:00:00:00:06");
		NetworkUpload upload = open("Lost", "WEP", false);
		assertEquals("Unable to find your current location.", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) upload.findViewById(R.id.address_display)).getText().toString());
	}

	@Test
	public void placeWithoutAnAddressLeavesTheScreenFree() {
		DeviceGeocoder.addresses.clear();
		connectedTo("dd:00:00:00:00:08");
		open("Nowhere", "WEP", true);
		// The latest dialog the screen opened must be closed once the geocoder returns an empty
		// list.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void lastKnownPlaceIsUsedWhenNoFixComesAndAddressSkipsMissingParts() {
		// Street and postal code are null, so the address line skips them and joins only city,
		// state and country.
		DeviceGeocoder.addresses.set(0, address(null, "Shibuya", "Tokyo", null, "Japan"));
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(35.66);
		last.setLongitude(139.70);
		last.setTime(System.currentTimeMillis());
		// No fix is pushed here; the last known GPS location is what the screen falls back to
		// within the twenty seconds idled below.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(
				LocationManager.GPS_PROVIDER, last);
		connectedTo("dd:00:00:00:00:07");
		NetworkUpload upload = open("Shibuya", "WEP", false);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals("Shibuya Tokyo Japan", ((TextView) upload.findViewById(R.id.address_display)).getText().toString());
	}

	/**
	 * Stores a network for USER locally and, when onServer is true, uploads it too and requires
	 * status 200; the two networks in a test can then differ only in whether the server has them.
	 */
	private void uploaded(String bssid, String ssid, String venue, boolean onServer) {
		DBHelper.Network n = new DBHelper.Network();
		n.phone = USER;
		n.ssid = ssid;
		n.bssid = bssid;
		n.security = "WPA/WPA2 PSK";
		n.uploadtype = venue;
		n.city = "Sapporo";
		n.country = "Japan";
		store.insert(n);
		if (onServer) {
			assertEquals(200, WifiPassWebApi.upload(new String[] { USER, ssid, bssid, "pw", n.security, "Free", venue,
					"43.06", "141.35", "", "Sapporo", "Japan", ssid }));
		}
	}

	@Test
	public void uploadLogDeletesTheTickedOnTheServerAndHere() throws Exception {
		uploaded("ee:00:00:00:00:01", "Snow Cafe", "Cafe", true);
		uploaded("ee:00:00:00:00:02", "Snow Hotel", "Hotel/Resort", false);
		ShowWiFiLog log = Robolectric.buildActivity(ShowWiFiLog.class).setup().get();
		shadowOf(getMainLooper()).idle();
		final ListView list = (ListView) log.findViewById(R.id.wifi_log_list);
		// Both stored rows are laid out as child views, in insertion order.
		assertEquals(2, list.getChildCount());
		assertEquals("Snow Cafe", ((TextView) list.getChildAt(0).findViewById(R.id.log_row_text)).getText().toString());
		// Each row's icon follows its venue type: Cafe gives filter_cafe and Hotel/Resort gives
		// filter_hotel.
		assertEquals(R.drawable.filter_cafe, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.log_row_image))
				.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.filter_hotel, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.log_row_image))
				.getDrawable()).getCreatedFromResId());

		// Edit mode makes the checkboxes usable; both rows are ticked, and OK in the confirm
		// dialog starts the deletions.
		log.findViewById(R.id.log_edit_button).performClick();
		((CheckBox) list.getChildAt(0).findViewById(R.id.log_row_checkbox)).setChecked(true);
		((CheckBox) list.getChildAt(1).findViewById(R.id.log_row_checkbox)).setChecked(true);
		log.findViewById(R.id.log_delete_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dlg_dlgButtonOK).performClick();
		// Waits for the list to shrink to one row.
		Condition.await(new Condition() {
			boolean holds() {
				return list.getCount() == 1;
			}
		});
		assertFalse(store.checkDB("ee:00:00:00:00:01"));
		assertTrue(WifiPassWebApi.read(USER, "Japan", "Sapporo").isEmpty());
		// The server had no copy of the second network, so it refused, and the row stays.
		assertTrue(store.checkDB("ee:00:00:00:00:02"));
		assertEquals("Snow Hotel", ((TextView) list.getChildAt(0).findViewById(R.id.log_row_text)).getText().toString());

		// A fresh adapter filled from the store shows that the store itself holds one row, not
		// only the list on screen.
		LogViewAdapter adapter = new LogViewAdapter(log, R.layout.show_wifi_log_row, new ArrayList<DBHelper.Network>());
		adapter.addAll(store.getAll());
		assertEquals(1, adapter.getCount());
	}

	@Test
	public void uploadLogWithoutWifiOrEntries() {
		ShowWiFiLog empty = Robolectric.buildActivity(ShowWiFiLog.class).setup().get();
		// With nothing stored, the empty-log message is visible.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.wifi_log_no_exist).getVisibility());

		uploaded("ee:00:00:00:00:03", "Quiet", "Office", false);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		ShowWiFiLog log = Robolectric.buildActivity(ShowWiFiLog.class).setup().get();
		log.findViewById(R.id.log_edit_button).performClick();
		// With the connection reported as disconnected, delete answers only with a one-button
		// dialog carrying the delete title.
		log.findViewById(R.id.log_delete_button).performClick();
		assertEquals(app.getString(R.string.dlg_delete_title), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.custom_dlg_positive_only_header)).getText().toString());

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// With the radio also off, delete instead offers to turn Wi-Fi on, and accepting turns it
		// on without starting another activity.
		wifi.setWifiEnabled(false);
		log.findViewById(R.id.log_delete_button).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.enable_wifi_title),
				((TextView) offer.findViewById(R.id.custom_dlg_header)).getText().toString());
		offer.findViewById(R.id.custom_dlg_dlgButtonOK).performClick();
		assertTrue(wifi.isWifiEnabled());
		assertNull(shadowOf(log).getNextStartedActivity());
	}
}
