/*
 * Robolectric tests drive the app's Wi-Fi list screen, its two network detail screens and its
 * auto-connect service against shadowed Wi-Fi, connectivity and location managers. setUp fixes a
 * shared baseline, and helpers then stage the radio. connectedTo fills the connection info and
 * marks the Wi-Fi link connected without telling anyone, while networkState also broadcasts the
 * change and runs the main looper so receivers react. Screens are built from intents carrying the
 * extras the list screen itself sends. Results are read back from views, the latest shown dialog,
 * the next started activity or service, and the configured networks the shadow keeps.
 */
package self.th.wifipass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiScreensTest {
	private Application app;
	private WifiManager wifi;
	private ConnectivityManager connectivity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// GPS is on by default, so the location prompt appears only in the test that turns it off.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// An empty, non-null scan list is the default; tests that need networks replace it before
		// building a screen or sending a scan broadcast.
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
	}

	/**
	 * Level is in dBm and frequency in MHz; the tags in caps decide the security label, as the
	 * list test shows for [WEP], [ESS] alone, PSK and EAP.
	 */
	private static ScanResult scan(String ssid, String bssid, String caps, int level, int frequency) {
		return ShadowScanResult.newInstance(ssid, bssid, caps, level, frequency);
	}

	private void connectedTo(String ssid, String bssid, int networkId) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setLinkSpeed(54);
		shadowOf(info).setNetworkId(networkId);
		shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { 10, 1, 2, 3 }));
		shadowOf(wifi).setConnectionInfo(info);
		wifiLink(NetworkInfo.DetailedState.CONNECTED);
	}

	/**
	 * Registers a Wi-Fi NetworkInfo with the shadow connectivity manager and returns it; only
	 * CONNECTED maps to the coarse State.CONNECTED, so CONNECTING, for example, is reported as
	 * DISCONNECTED.
	 */
	private NetworkInfo wifiLink(NetworkInfo.DetailedState state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
				state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		return info;
	}

	/** The link takes this state and the network state broadcast tells the screens. */
	private void networkState(NetworkInfo.DetailedState state) {
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				wifiLink(state)));
		// Receivers run on the main looper, so it is idled before the caller reads the screen.
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Adds a configuration holding only the quoted SSID, as Android stores it, and returns the id
	 * addNetwork assigns; no key is set, which later asserts of a null preSharedKey rely on.
	 */
	private int saved(String ssid) {
		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + ssid + "\"";
		return wifi.addNetwork(conf);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static int icon(Activity screen, int id) {
		return icon(screen.getWindow().getDecorView(), id);
	}

	private static int icon(View root, int id) {
		// Reads the drawable resource id the image was created from, so icons compare as
		// R.drawable constants.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Only the most recently shown dialog is searched; earlier dialogs are not.
	 */
	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	// ---- Wi-Fi tab ----

	@Test
	public void wifiListIsSortedDeduplicatedAndLabelled() throws Exception {
		connectedTo("Home", "aa:00:00:00:00:01", 1);
		// Five scans become four rows: lowercase home, differing from Home only in case, is
		// dropped. The connected Home leads although Cafe is stronger, and the rest follow signal,
		// -40, -85, then -105.
		shadowOf(wifi).setScanResults(Arrays.asList(
				scan("Open", "aa:00:00:00:00:04", "[ESS]", -85, 2412),
				scan("home", "aa:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -70, 2437),
				scan("Cafe", "aa:00:00:00:00:03", "[WEP][ESS]", -40, 2462),
				scan("Home", "aa:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
				scan("Corp", "aa:00:00:00:00:05", "[WPA2-EAP-CCMP][ESS]", -105, 5180)));
		ShowWiFiActivity screen = Robolectric.buildActivity(ShowWiFiActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		ListView list = (ListView) screen.findViewById(R.id.WiFi_List);
		assertEquals(4, list.getChildCount());
		String[] ssids = { "Home", "Cafe", "Open", "Corp" };
		String[] labels = { "WPA/WPA2 PSK", "WEP", "Open Network", "802.1x EAP" };
		// Row icons use the adapter thresholds from signalThresholds: -50 and -40 are excellent
		// (at or above -60), -85 is poor (between -81 and -100) and -105 is none.
		int[] icons = { R.drawable.icon_network_secured_excellent, R.drawable.icon_network_secured_excellent,
				R.drawable.icon_network_open_poor, R.drawable.icon_network_secured_none };
		for (int i = 0; i < 4; i++) {
			View row = list.getChildAt(i);
			assertEquals(ssids[i], text(row, R.id.show_wifi_row_ssid));
			assertEquals(labels[i], text(row, R.id.show_wifi_row_security));
			assertEquals(icons[i], icon(row, R.id.show_wifi_row_security_image));
		}

		// The connected row opens the connected-network screen with its frequency; any other row
		// opens the normal details screen with the activity's signal image and the BSSID.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent connected = shadowOf(screen).getNextStartedActivity();
		assertEquals(NetworkInfoConnected.class.getName(), connected.getComponent().getClassName());
		assertEquals(2437, connected.getIntExtra("NETWORK_FREQUENCY", 0));
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent normal = shadowOf(screen).getNextStartedActivity();
		assertEquals(NetworkInfoNormal.class.getName(), normal.getComponent().getClassName());
		assertEquals(R.drawable.img_signal_strength_excellent, normal.getIntExtra("NETWORK_SIGNAL", 0));
		assertEquals("aa:00:00:00:00:03", normal.getStringExtra("NETWORK_BSSID"));
	}

	@Test
	public void signalThresholds() {
		// Two scales are checked. The adapter's row icons step at -60, -80 and -100 and pick open
		// or secured artwork, while the activity's detail images reach lower, with -100 still
		// fair, -120 poor and -121 none.
		assertEquals(R.drawable.icon_network_open_excellent, ScanViewAdapter.determineSignalStrength(-60, false));
		assertEquals(R.drawable.icon_network_secured_good, ScanViewAdapter.determineSignalStrength(-61, true));
		assertEquals(R.drawable.icon_network_open_good, ScanViewAdapter.determineSignalStrength(-80, false));
		assertEquals(R.drawable.icon_network_open_poor, ScanViewAdapter.determineSignalStrength(-100, false));
		assertEquals(R.drawable.icon_network_open_none, ScanViewAdapter.determineSignalStrength(-101, false));
		ShowWiFiActivity screen = Robolectric.buildActivity(ShowWiFiActivity.class).setup().get();
		assertEquals(R.drawable.img_signal_strength_fair, screen.determineSignalStrength(-100));
		assertEquals(R.drawable.img_signal_strength_poor, screen.determineSignalStrength(-120));
		assertEquals(R.drawable.img_signal_strength_none, screen.determineSignalStrength(-121));
	}

	@Test
	public void scanButtonRescansAndStatusFollowsTheBroadcasts() throws Exception {
		ShowWiFiActivity screen = Robolectric.buildActivity(ShowWiFiActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.WiFi_List);
		// The list starts empty from setUp's scan list, so the single row after the button press
		// shows the button reads the scan results again.
		assertEquals(0, list.getCount());
		shadowOf(wifi).setScanResults(Arrays.asList(scan("Later", "aa:00:00:00:00:09", "[ESS]", -50, 2412)));
		screen.findViewById(R.id.scanWiFiButton).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(1, list.getCount());

		// The scan broadcast alone sets Scanning...; the network state broadcasts that follow
		// drive the other status texts.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(getMainLooper()).idle();
		assertEquals("Scanning...", text(screen, R.id.show_wifi_status_status));
		networkState(NetworkInfo.DetailedState.CONNECTING);
		assertEquals("Connecting...", text(screen, R.id.show_wifi_status_status));
		connectedTo("Later", "aa:00:00:00:00:09", 3);
		networkState(NetworkInfo.DetailedState.CONNECTED);
		assertEquals("Connected to \"Later\"", text(screen, R.id.show_wifi_status_status));
		networkState(NetworkInfo.DetailedState.DISCONNECTED);
		assertEquals("Disconnected", text(screen, R.id.show_wifi_status_status));
	}

	@Test
	public void switchTurnsWifiOffAndOnFromItsLabel() {
		ShowWiFiActivity screen = Robolectric.buildActivity(ShowWiFiActivity.class).setup().get();
		// The state broadcast sets the label. Pressing Turn Off disables Wi-Fi and leaves the
		// button disabled until the next state broadcast.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		shadowOf(getMainLooper()).idle();
		TextView button = (TextView) screen.findViewById(R.id.wifiSwitch);
		assertEquals("Turn Off", button.getText().toString());
		button.performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(wifi.isWifiEnabled());
		assertFalse(button.isEnabled());

		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		// idleFor also runs tasks posted up to five seconds ahead, so any delayed status update
		// lands before the asserts.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("Wi-Fi Disabled", text(screen, R.id.show_wifi_status_status));
		assertEquals("Turn On", button.getText().toString());
		button.performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void wifiAndLocationOffArePromptedAndLeavingFollowsTheAutoConnectSetting() {
		// Wi-Fi and GPS are both off before the screen is built, so both prompts must be among the
		// shown dialogs, in any order.
		wifi.setWifiEnabled(false);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<ShowWiFiActivity> controller = Robolectric.buildActivity(ShowWiFiActivity.class).setup();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		List<String> headers = new ArrayList<String>();
		for (Dialog d : shown) {
			headers.add(((TextView) d.findViewById(R.id.custom_dlg_header)).getText().toString());
		}
		assertTrue(headers.contains(app.getString(R.string.enable_wifi_title)));
		assertTrue(headers.contains(app.getString(R.string.enable_gps_title)));

		// Pausing with auto-connect on starts the service, and with it off stops it; commit writes
		// at once, so the value is in place before pause.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ShowWiFiActivity.WIFI_AUTO_CONNECT, true).commit();
		controller.pause();
		assertEquals(WiFiPassService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		controller.resume();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ShowWiFiActivity.WIFI_AUTO_CONNECT, false).commit();
		controller.pause();
		assertEquals(WiFiPassService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	// ---- Network details ----

	private Intent details(String ssid, String security, String bssid) {
		// Extras as the list screen sends them for a network that is not the connected one, with
		// the signal image fixed at good.
		return new Intent(app, NetworkInfoNormal.class).putExtra("NETWORK_SSID", ssid)
				.putExtra("NETWORK_DISPLAY_SECURITY", security).putExtra("NETWORK_BSSID", bssid)
				.putExtra("NETWORK_SIGNAL", R.drawable.img_signal_strength_good);
	}

	private WifiConfiguration added(String ssid) {
		// Matches on the quoted SSID and gives null when nothing matches; a null configured list
		// would throw here, and the WifiOffManager test never calls this.
		for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
			if (c.SSID.equals("\"" + ssid + "\"")) {
				return c;
			}
		}
		return null;
	}

	private void storeNetwork(String ssid, String bssid, String password, String security) {
		// Writes one row straight to the app's database and closes it, so screens and the service
		// built afterwards find the stored network.
		DBHelper.Network n = new DBHelper.Network();
		n.ssid = ssid;
		n.bssid = bssid;
		n.password = password;
		n.security = security;
		DBHelper db = new DBHelper(app);
		db.insert(n);
		db.close();
	}

	@Test
	public void connectWithPasswordJoinsThenOffersTheUpload() throws Exception {
		NetworkInfoNormal screen = Robolectric.buildActivity(NetworkInfoNormal.class,
				details("Cafe", "WPA/WPA2 PSK", "bb:00:00:00:00:01")).setup().get();
		((EditText) screen.findViewById(R.id.edittext_pass)).setText("latte123");
		// Connect adds a WPA-PSK configuration with the typed password quoted and enables its id.
		screen.findViewById(R.id.info_connect_button).performClick();
		WifiConfiguration conf = added("Cafe");
		assertEquals("\"latte123\"", conf.preSharedKey);
		assertTrue(conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertEquals(Integer.valueOf(conf.networkId), shadowOf(wifi).getLastEnabledNetwork().first);

		// Once the radio reports the joined network, the screen's check runs within five seconds
		// of looper time and offers the upload; OK passes the password on unquoted.
		connectedTo("Cafe", "bb:00:00:00:00:01", conf.networkId);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("Upload Network: Cafe", dialogText(R.id.custom_dlg_header));
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dlg_dlgButtonOK).performClick();
		Intent upload = shadowOf(screen).getNextStartedActivity();
		assertEquals(NetworkUpload.class.getName(), upload.getComponent().getClassName());
		assertEquals("latte123", upload.getStringExtra("NETWORK_PASSWORD"));
	}

	@Test
	public void wepAndOpenConfigurationsAndEmptyPassword() {
		NetworkInfoNormal wep = Robolectric.buildActivity(NetworkInfoNormal.class,
				details("OldNet", "WEP", "bb:00:00:00:00:02")).setup().get();
		// An empty password on a secured network adds nothing and shows the no-password error
		// under the field.
		wep.findViewById(R.id.info_connect_button).performClick();
		assertNull(added("OldNet"));
		assertEquals(View.VISIBLE, wep.findViewById(R.id.network_info_pass_error).getVisibility());
		assertEquals(app.getString(R.string.msg_network_info_error_no_pass), text(wep, R.id.network_info_pass_error));
		((EditText) wep.findViewById(R.id.edittext_pass)).setText("abcdef1234");
		// A 10-character hex key is stored unquoted with WEP104 allowed, while hello, which isn't
		// hex, is stored in quotes.
		wep.findViewById(R.id.info_connect_button).performClick();
		WifiConfiguration wepConf = added("OldNet");
		assertEquals("abcdef1234", wepConf.wepKeys[0]);
		assertTrue(wepConf.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104));
		NetworkInfoNormal textWep = Robolectric.buildActivity(NetworkInfoNormal.class,
				details("TextWep", "WEP", "bb:00:00:00:00:0a")).setup().get();
		((EditText) textWep.findViewById(R.id.edittext_pass)).setText("hello");
		textWep.findViewById(R.id.info_connect_button).performClick();
		assertEquals("\"hello\"", added("TextWep").wepKeys[0]);

		// An open network hides the password field and the change button, and joins with key
		// management NONE and no key.
		NetworkInfoNormal open = Robolectric.buildActivity(NetworkInfoNormal.class,
				details("Free", "Open Network", "bb:00:00:00:00:03")).setup().get();
		assertEquals(View.GONE, open.findViewById(R.id.edittext_pass).getVisibility());
		assertEquals(View.GONE, open.findViewById(R.id.info_change_button).getVisibility());
		open.findViewById(R.id.info_connect_button).performClick();
		WifiConfiguration openConf = added("Free");
		assertTrue(openConf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertNull(openConf.preSharedKey);
	}

	@Test
	public void storedNetworkConnectsWithTheStoredPasswordFromEitherDbButton() {
		// A network in the database shows the top button when secured and the bottom one when
		// open; either joins with the stored password, no typing needed.
		storeNetwork("Shared", "bb:00:00:00:00:04", "fromstore", "WPA/WPA2 PSK");
		NetworkInfoNormal secured = Robolectric.buildActivity(NetworkInfoNormal.class,
				details("Shared", "WPA/WPA2 PSK", "bb:00:00:00:00:04")).setup().get();
		assertEquals(View.VISIBLE, secured.findViewById(R.id.info_db_button_top).getVisibility());
		secured.findViewById(R.id.info_db_button_top).performClick();
		assertEquals("\"fromstore\"", added("Shared").preSharedKey);

		storeNetwork("SharedOpen", "bb:00:00:00:00:05", "", "Open Network");
		NetworkInfoNormal open = Robolectric.buildActivity(NetworkInfoNormal.class,
				details("SharedOpen", "Open Network", "bb:00:00:00:00:05")).setup().get();
		assertEquals(View.VISIBLE, open.findViewById(R.id.info_db_button_bot).getVisibility());
		open.findViewById(R.id.info_db_button_bot).performClick();
		assertNotNull(added("SharedOpen"));
	}

	@Test
	public void savedNetworkIsEnabledAndCanBeForgotten() throws Exception {
		int id = saved("Home");
		NetworkInfoNormal screen = Robolectric.buildActivity(NetworkInfoNormal.class,
				details("Home", "WPA/WPA2 PSK", "bb:00:00:00:00:06")).setup().get();
		// A network already saved on the device hides the password field and offers a change
		// instead; connect enables the saved id.
		assertEquals(View.GONE, screen.findViewById(R.id.edittext_pass).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.info_change_button).getVisibility());
		screen.findViewById(R.id.info_connect_button).performClick();
		assertEquals(Integer.valueOf(id), shadowOf(wifi).getLastEnabledNetwork().first);

		connectedTo("Home", "bb:00:00:00:00:06", id);
		// Forget, once confirmed, removes the configuration and closes the screen.
		screen.findViewById(R.id.info_forget_button_top).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dlg_dlgButtonOK).performClick();
		assertNull(added("Home"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void passwordChangeAndForgetActOnTheShownNetworkNotTheConnectedOne() throws Exception {
		// Home is shown while Other is connected, so the asserts hold only if change and forget
		// act on Home and leave Other untouched.
		saved("Home");
		int other = saved("Other");
		connectedTo("Other", "bb:00:00:00:00:09", other);
		NetworkInfoNormal screen = Robolectric.buildActivity(NetworkInfoNormal.class,
				details("Home", "WPA/WPA2 PSK", "bb:00:00:00:00:08")).setup().get();
		screen.findViewById(R.id.info_change_button).performClick();
		Dialog change = ShadowDialog.getLatestDialog();
		((EditText) change.findViewById(R.id.dlg_pass_input)).setText("newkey12");
		change.findViewById(R.id.dlg_pass_dlgButtonOK).performClick();
		assertNotNull(added("Other"));
		assertNull(added("Other").preSharedKey);
		assertEquals("\"newkey12\"", added("Home").preSharedKey);

		screen.findViewById(R.id.info_forget_button_bot).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dlg_dlgButtonOK).performClick();
		assertNull(added("Home"));
		assertNotNull(added("Other"));
	}

	@Test
	public void connectAgainAfterTheSavedEntryIsGoneUsesTheNewPassword() {
		NetworkInfoNormal screen = Robolectric.buildActivity(NetworkInfoNormal.class,
				details("Retry", "WPA/WPA2 PSK", "bb:00:00:00:00:0b")).setup().get();
		((EditText) screen.findViewById(R.id.edittext_pass)).setText("first111");
		screen.findViewById(R.id.info_connect_button).performClick();
		// With the first configuration removed, the second press must look it up again and add a
		// new one carrying the second password.
		wifi.removeNetwork(added("Retry").networkId);
		((EditText) screen.findViewById(R.id.edittext_pass)).setText("second22");
		screen.findViewById(R.id.info_connect_button).performClick();
		assertEquals("\"second22\"", added("Retry").preSharedKey);
	}

	@Test
	public void leavingBeforeTheCheckCancelsIt() throws Exception {
		ActivityController<NetworkInfoNormal> controller = Robolectric.buildActivity(NetworkInfoNormal.class,
				details("Brief", "WPA/WPA2 PSK", "bb:00:00:00:00:0c")).setup();
		((EditText) controller.get().findViewById(R.id.edittext_pass)).setText("brief123");
		controller.get().findViewById(R.id.info_connect_button).performClick();
		connectedTo("Brief", "bb:00:00:00:00:0c", added("Brief").networkId);
		// Destroying the screen before its delayed check runs must leave no dialog shown even
		// after five seconds of looper time.
		controller.pause().stop().destroy();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** A radio that is switched off: it has no list of saved networks. */
	@Implements(WifiManager.class)
	public static class WifiOffManager extends ShadowWifiManager {
		@Implementation
		protected List<WifiConfiguration> getConfiguredNetworks() {
			return null;
		}
	}

	@Test
	@Config(shadows = WifiOffManager.class)
	public void screenOpensAndConnectsWithWifiOff() {
		// With no saved list at all, the screen must still open and connect.
		NetworkInfoNormal screen = Robolectric.buildActivity(NetworkInfoNormal.class,
				details("Dark", "WPA/WPA2 PSK", "bb:00:00:00:00:0d")).setup().get();
		((EditText) screen.findViewById(R.id.edittext_pass)).setText("dark1234");
		screen.findViewById(R.id.info_connect_button).performClick();
		// Only checks that some network was enabled, not which id.
		assertNotNull(shadowOf(wifi).getLastEnabledNetwork());
	}

	/** A radio that refuses every join, as a device does for a network it can't enable. */
	@Implements(WifiManager.class)
	public static class RefusingWifiManager extends ShadowWifiManager {
		@Implementation
		protected boolean enableNetwork(int netId, boolean attemptConnect) {
			return false;
		}
	}

	@Test
	@Config(shadows = RefusingWifiManager.class)
	public void refusedJoinShowsThePasswordError() {
		NetworkInfoNormal screen = Robolectric.buildActivity(NetworkInfoNormal.class,
				details("Locked", "WPA/WPA2 PSK", "bb:00:00:00:00:07")).setup().get();
		((EditText) screen.findViewById(R.id.edittext_pass)).setText("wrong");
		screen.findViewById(R.id.info_connect_button).performClick();
		// A false return from enableNetwork shows the password error in a single-button dialog.
		assertEquals(app.getString(R.string.msg_network_info_error_pass), dialogText(R.id.custom_dlg_positive_only_body));
	}

	// ---- Connected network ----

	private Intent connectedDetails(String ssid, String security, int frequency) {
		// Extras as the list screen sends them for the connected row; the icon check below expects
		// the fixed good image.
		return new Intent(app, NetworkInfoConnected.class).putExtra("NETWORK_SSID", ssid)
				.putExtra("NETWORK_DISPLAY_SECURITY", security).putExtra("NETWORK_FREQUENCY", frequency)
				.putExtra("NETWORK_SIGNAL", R.drawable.img_signal_strength_good);
	}

	@Test
	public void connectedNetworkShowsItsLinkAndUploadsAfterThePasswordAgain() throws Exception {
		int id = saved("Home");
		connectedTo("Home", "cc:00:00:00:00:01", id);
		NetworkInfoConnected screen = Robolectric.buildActivity(NetworkInfoConnected.class,
				connectedDetails("Home", "WPA/WPA2 PSK", 2437)).setup().get();
		// Status is the supplicant state name, speed the link speed with Mbps, MAC the BSSID,
		// channel the one for 2437 MHz and IP the address set in connectedTo.
		assertEquals("COMPLETED", text(screen, R.id.info_connected_status_display));
		assertEquals("54Mbps", text(screen, R.id.info_connected_speed_display));
		assertEquals("cc:00:00:00:00:01", text(screen, R.id.info_connected_mac_address_display));
		assertEquals("6", text(screen, R.id.info_connected_channel_display));
		assertEquals("10.1.2.3", text(screen, R.id.info_connected_ip_display));
		assertEquals(R.drawable.img_signal_strength_good, icon(screen, R.id.info_connected_signal_strength_display));
		assertEquals(View.GONE, screen.findViewById(R.id.info_connected_forget_button_open).getVisibility());

		// A secured upload first asks for the password again, and starts the upload only on the
		// next CONNECTED broadcast, not when OK is pressed.
		screen.findViewById(R.id.info_connected_upload_button).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.dlg_pass_input)).setText("again123");
		ask.findViewById(R.id.dlg_pass_dlgButtonOK).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
		networkState(NetworkInfo.DetailedState.CONNECTED);
		Intent upload = shadowOf(screen).getNextStartedActivity();
		assertEquals(NetworkUpload.class.getName(), upload.getComponent().getClassName());
		assertEquals("again123", upload.getStringExtra("NETWORK_PASSWORD"));

		screen.findViewById(R.id.info_connected_forget_button_secured).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dlg_dlgButtonOK).performClick();
		assertNull(added("Home"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void openConnectedNetworkUploadsStraightAway() throws Exception {
		connectedTo("Park", "cc:00:00:00:00:02", saved("Park"));
		NetworkInfoConnected screen = Robolectric.buildActivity(NetworkInfoConnected.class,
				connectedDetails("Park", "Open Network", 5180)).setup().get();
		// 5180 MHz is outside the channel table, so the channel reads -1; an open network skips
		// the password prompt and uploads an empty password at once.
		assertEquals("-1", text(screen, R.id.info_connected_channel_display));
		assertEquals(View.GONE, screen.findViewById(R.id.info_connected_change_password_button).getVisibility());
		screen.findViewById(R.id.info_connected_upload_button).performClick();
		Intent upload = shadowOf(screen).getNextStartedActivity();
		assertEquals(NetworkUpload.class.getName(), upload.getComponent().getClassName());
		assertEquals("", upload.getStringExtra("NETWORK_PASSWORD"));
	}

	@Test
	public void changedPasswordIsUploadedOnceTheLinkIsUpAndAFailureIsToldOnce() throws Exception {
		int id = saved("Home");
		connectedTo("Home", "cc:00:00:00:00:03", id);
		NetworkInfoConnected screen = Robolectric.buildActivity(NetworkInfoConnected.class,
				connectedDetails("Home", "WPA/WPA2 PSK", 2437)).setup().get();
		screen.findViewById(R.id.info_connected_change_password_button).performClick();
		Dialog change = ShadowDialog.getLatestDialog();
		((EditText) change.findViewById(R.id.dlg_pass_input)).setText("wrong123");
		change.findViewById(R.id.dlg_pass_dlgButtonOK).performClick();
		// CONNECTING starts no upload. After a wrong password, two DISCONNECTED broadcasts must
		// raise the failure dialog once, which the count over all shown dialogs checks.
		networkState(NetworkInfo.DetailedState.CONNECTING);
		assertNull(shadowOf(screen).getNextStartedActivity());
		networkState(NetworkInfo.DetailedState.DISCONNECTED);
		networkState(NetworkInfo.DetailedState.DISCONNECTED);
		int errors = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView header = (TextView) d.findViewById(R.id.custom_dlg_positive_only_header);
			if (header != null && header.getText().toString().equals(app.getString(R.string.dlg_exist_title))) {
				errors++;
			}
		}
		assertEquals(1, errors);

		// Dismissing the failure reopens the password dialog as the latest; the right password
		// then uploads once CONNECTED arrives.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dlg_positiveButtonOK).performClick();
		change = ShadowDialog.getLatestDialog();
		((EditText) change.findViewById(R.id.dlg_pass_input)).setText("right123");
		change.findViewById(R.id.dlg_pass_dlgButtonOK).performClick();
		networkState(NetworkInfo.DetailedState.CONNECTED);
		Intent upload = shadowOf(screen).getNextStartedActivity();
		assertEquals(NetworkUpload.class.getName(), upload.getComponent().getClassName());
		assertEquals("right123", upload.getStringExtra("NETWORK_PASSWORD"));
	}

	@Test
	public void channelTable() {
		// 2412 gives 1 and 2484 gives 14, the ends of the table; 2400 is not in it and gives -1.
		assertEquals(1, NetworkInfoConnected.getChannelFromFrequency(2412));
		assertEquals(14, NetworkInfoConnected.getChannelFromFrequency(2484));
		assertEquals(-1, NetworkInfoConnected.getChannelFromFrequency(2400));
	}

	// ---- Auto-connect ----

	private void scanInService(ScanResult... results) throws InterruptedException {
		// Starts the service with the link down and sends one scan, waiting until some network is
		// enabled or five seconds pass.
		wifiLink(NetworkInfo.DetailedState.DISCONNECTED);
		Robolectric.buildService(WiFiPassService.class).create().startCommand(0, 1);
		scanAgain(new Condition() {
			boolean holds() {
				return shadowOf(wifi).getLastEnabledNetwork() != null;
			}
		}, results);
	}

	@Test
	public void serviceJoinsAStoredNetworkWithItsStoredPassword() throws Exception {
		storeNetwork("Lobby", "dd:00:00:00:00:01", "welcome1", "WPA/WPA2 PSK");
		// Only the stored network is joined: Street is stronger and open, but it isn't stored, so
		// no configuration is added for it.
		scanInService(scan("Street", "dd:00:00:00:00:09", "[ESS]", -40, 2412),
				scan("Lobby", "dd:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -60, 2437));
		WifiConfiguration conf = added("Lobby");
		assertEquals("\"welcome1\"", conf.preSharedKey);
		assertEquals(Integer.valueOf(conf.networkId), shadowOf(wifi).getLastEnabledNetwork().first);
		assertNull(added("Street"));
		// A second scan to the same running service joins a stored WEP network, quoting the text
		// key hello as the details screen does.
		storeNetwork("Attic", "dd:00:00:00:00:04", "hello", "WEP");
		scanAgain(new Condition() {
			boolean holds() {
				return added("Attic") != null;
			}
		}, scan("Attic", "dd:00:00:00:00:04", "[WEP][ESS]", -60, 2437));
		assertEquals("\"hello\"", added("Attic").wepKeys[0]);
	}

	/** Sends a scan to the running service and gives its worker up to five seconds to bring about the condition. */
	private void scanAgain(Condition joined, ScanResult... results) throws InterruptedException {
		shadowOf(wifi).setScanResults(Arrays.asList(results));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Up to 500 rounds of 10 ms real time, idling the main looper each round so anything the
		// worker posts there runs. It returns early once the condition holds and asserts nothing
		// itself.
		for (int i = 0; i < 500 && !joined.holds(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void serviceLooksEachScanUpAfresh() throws Exception {
		storeNetwork("Gone", "dd:00:00:00:00:03", "gone1234", "WPA/WPA2 PSK");
		final ScanResult gone = scan("Gone", "dd:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -60, 2437);
		scanInService(gone);
		// The first scan's configuration is removed, so the same scan must add it again rather
		// than reuse the old id.
		wifi.removeNetwork(added("Gone").networkId);
		scanAgain(new Condition() {
			boolean holds() {
				return added("Gone") != null;
			}
		}, gone);
		assertEquals("\"gone1234\"", added("Gone").preSharedKey);

		// Marker is enabled last, and a scan with only an unknown network must enable nothing. The
		// condition never holds, so the loop runs its full five seconds and Marker is still last.
		final int marker = saved("Marker");
		wifi.enableNetwork(marker, false);
		scanAgain(new Condition() {
			boolean holds() {
				return shadowOf(wifi).getLastEnabledNetwork().first != marker;
			}
		}, scan("Street", "dd:00:00:00:00:09", "[ESS]", -40, 2412));
		assertEquals(Integer.valueOf(marker), shadowOf(wifi).getLastEnabledNetwork().first);
	}

	@Test
	public void serviceUsesTheSavedConfigurationWhenOneHasTheSsid() throws Exception {
		// A saved configuration for Office wins over the stored row: its id is enabled, no second
		// one is added and the stored password isn't applied.
		int id = saved("Office");
		storeNetwork("Office", "dd:00:00:00:00:02", "unused", "WPA/WPA2 PSK");
		scanInService(scan("Office", "dd:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60, 2437));
		assertEquals(Integer.valueOf(id), shadowOf(wifi).getLastEnabledNetwork().first);
		assertEquals(1, wifi.getConfiguredNetworks().size());
		assertNull(added("Office").preSharedKey);
	}
}
