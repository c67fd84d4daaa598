/*
 * Drives the download screens end to end under Robolectric. Networks are uploaded through
 * WifiPassWebApi to the servers StandIns starts. DownloadSelect then fetches a country's and a
 * city's networks into DBHelper and logs the city in DBCityLog. NetworkDownload lists the log,
 * deletes rows from it and opens DownloadSelect again. The shadow ConnectivityManager covers the
 * no-connection paths, and Condition.await waits on the screens' worker threads.
 */
package self.th.wifipass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private DBHelper store;
	private DBCityLog cityLog;

	/**
	 * Every upload shares the phone, password, payment, venue and coordinates. Only the BSSID,
	 * city and country vary, and the SSID and name are built from the BSSID. The reply must be
	 * 200.
	 */
	private static void upload(String bssid, String city, String country) {
		assertEquals(200, WifiPassWebApi.upload(new String[] { "0955000001", "Net " + bssid, bssid, "pw",
				"WPA/WPA2 PSK", "Free", "Cafe", "35.0", "135.7", "2 Side St", city, country, "Cafe " + bssid }));
	}

	@Before
	public void setUp() {
		// Called before every test, so each test begins with the servers running.
		StandIns.start();
		store = new DBHelper(RuntimeEnvironment.getApplication());
		cityLog = new DBCityLog(RuntimeEnvironment.getApplication());
	}

	/**
	 * Selects the first item equal to value and fails the test when the spinner doesn't offer it,
	 * so a missing country or city is reported by name.
	 */
	private static void choose(Spinner spinner, String value) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(value)) {
				spinner.setSelection(i, false);
				return;
			}
		}
		throw new AssertionError(value + " not offered");
	}

	/** Picks the country, searches, picks the city, and confirms, up to the complete dialog. */
	private static DownloadSelect download(String country, String city) throws InterruptedException {
		// The country spinner's adapter is set some time after setup, so the test waits for it
		// before choosing.
		final DownloadSelect select = Robolectric.buildActivity(DownloadSelect.class).setup().get();
		final Spinner countries = (Spinner) select.findViewById(R.id.spinner_country);
		Condition.await(new Condition() {
			boolean holds() {
				return countries.getAdapter() != null;
			}
		});
		choose(countries, country);
		select.findViewById(R.id.btn_country).performClick();
		final Spinner cities = (Spinner) select.findViewById(R.id.spinner_city);
		// The city spinner becomes visible only after the country search has answered.
		Condition.await(new Condition() {
			boolean holds() {
				return cities.getVisibility() == View.VISIBLE;
			}
		});
		choose(cities, city);
		select.findViewById(R.id.btn_city).performClick();
		// Returning only once the completion dialog shows means the networks and the city log are
		// stored by then.
		Condition.await(Condition.dialogHeader(R.string.dlg_download_complete_title));
		return select;
	}

	@Test
	public void downloadStoresTheCityNetworksAndLogsTheCity() throws Exception {
		// Two Kyoto networks and one Nara network let the test check that only the chosen city is
		// stored.
		upload("cc:00:00:00:00:01", "Kyoto", "Japan");
		upload("cc:00:00:00:00:02", "Kyoto", "Japan");
		upload("cc:00:00:00:00:03", "Nara", "Japan");

		DownloadSelect select = download("Japan", "Kyoto");
		assertTrue(store.checkDB("cc:00:00:00:00:01"));
		assertTrue(store.checkDB("cc:00:00:00:00:02"));
		assertFalse(store.checkDB("cc:00:00:00:00:03"));
		DBCityLog.DBCC logged = cityLog.get("Kyoto", "Japan");
		// The log counts the networks fetched for the city, here 2, and dates the row as
		// year-month-day with a 1-based month and neither part zero-padded.
		assertEquals(2, logged.number);
		Calendar c = Calendar.getInstance();
		assertEquals(c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH),
				logged.date);

		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dlg_positiveButtonOK).performClick();
		assertTrue(select.isFinishing());

		// A third Kyoto network and a second download update the same log row to 3 instead of
		// adding a row, so getAll still holds one row.
		upload("cc:00:00:00:00:04", "Kyoto", "Japan");
		download("Japan", "Kyoto");
		assertEquals(3, cityLog.get("Kyoto", "Japan").number);
		assertEquals(1, cityLog.getAll().size());

		// A row read back keeps its id, so a change to it is stored.
		DBCityLog.DBCC row = cityLog.getAll().get(0);
		row.number = 9;
		cityLog.update(row);
		assertEquals(9, cityLog.get("Kyoto", "Japan").number);
		// DBHelper works the same way: the renamed network reads back renamed, and deleting one of
		// the three stored Kyoto networks by id leaves two.
		DBHelper.Network net = store.get("cc:00:00:00:00:01");
		net.name = "Renamed";
		store.update(net);
		assertEquals("Renamed", store.get("cc:00:00:00:00:01").name);
		store.delete(store.getAll().get(0).id);
		assertEquals(2, store.getAll().size());
	}

	@Test
	public void logTabListsTheCitiesAndDeletesTheTicked() throws Exception {
		// Log rows are inserted directly, without a download, and cc is the city followed by the
		// country.
		for (String city : new String[] { "Lyon", "Nice" }) {
			DBCityLog.DBCC row = new DBCityLog.DBCC();
			row.cc = city + "France";
			row.city = city;
			row.country = "France";
			row.date = "2026-12-1";
			row.number = 4;
			cityLog.insert(row);
		}
		final NetworkDownload log = Robolectric.buildActivity(NetworkDownload.class).setup().get();
		// Idling the main looper lets the list lay out its rows before the children are read.
		shadowOf(getMainLooper()).idle();
		final ListView list = (ListView) log.findViewById(R.id.network_download_list);
		assertEquals(2, list.getChildCount());
		View first = list.getChildAt(0);
		// The rows show the adapter's formatting: a comma after the city, and labels before the
		// date and the network count.
		assertEquals("Lyon,", ((TextView) first.findViewById(R.id.row_city)).getText().toString());
		assertEquals("Last Updated: 2026-12-1", ((TextView) first.findViewById(R.id.row_date)).getText().toString());
		assertEquals("# of Networks: 4", ((TextView) first.findViewById(R.id.row_number)).getText().toString());

		// Edit mode shows each row's checkbox and the delete button.
		log.findViewById(R.id.network_edit_button).performClick();
		CheckBox tick = (CheckBox) first.findViewById(R.id.row_checkbox);
		assertEquals(View.VISIBLE, tick.getVisibility());
		assertEquals(View.VISIBLE, log.findViewById(R.id.dl_delete_button).getVisibility());
		tick.setChecked(true);
		log.findViewById(R.id.dl_delete_button).performClick();
		// Deletion finishes later, so the test waits until both the database and the list are down
		// to one row, which must be Nice.
		Condition.await(new Condition() {
			boolean holds() {
				return cityLog.getAll().size() == 1 && list.getCount() == 1;
			}
		});
		assertEquals("Nice", cityLog.getAll().get(0).city);
		assertEquals(View.VISIBLE, log.findViewById(R.id.network_edit_button).getVisibility());

		log.findViewById(R.id.network_edit_button).performClick();
		log.findViewById(R.id.dl_cancel_button).performClick();
		assertEquals(View.GONE, log.findViewById(R.id.dl_cancel_button).getVisibility());
		assertEquals(View.VISIBLE, log.findViewById(R.id.network_download_button).getVisibility());

		log.findViewById(R.id.network_download_button).performClick();
		assertEquals(DownloadSelect.class.getName(),
				shadowOf(log).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deleteTakesTheTickedRowOfAScrolledListAndTheAdapterFollowsANewList() throws Exception {
		// Thirty rows are needed so the list can scroll to position 20.
		for (int i = 0; i < 30; i++) {
			DBCityLog.DBCC row = new DBCityLog.DBCC();
			row.city = "City" + i;
			row.country = "Peru";
			row.cc = row.city + row.country;
			cityLog.insert(row);
		}
		final NetworkDownload log = Robolectric.buildActivity(NetworkDownload.class).setup().get();
		ListView list = (ListView) log.findViewById(R.id.network_download_list);
		list.setSelection(20);
		shadowOf(getMainLooper()).idle();
		// Child 0 is now the row at position 20, so ticking it must delete City20 and not the
		// first row in the list.
		assertEquals(20, list.getFirstVisiblePosition());
		log.findViewById(R.id.network_edit_button).performClick();
		((CheckBox) list.getChildAt(0).findViewById(R.id.row_checkbox)).setChecked(true);
		log.findViewById(R.id.dl_delete_button).performClick();
		Condition.await(new Condition() {
			boolean holds() {
				return cityLog.getAll().size() == 29;
			}
		});
		assertNull(cityLog.get("City20", "Peru"));

		// An adapter built on two rows reports 29, not 31, after addAll with all 29, so addAll
		// replaces its list instead of appending to it.
		DownloadViewAdapter adapter = new DownloadViewAdapter(log, R.layout.download_database_row,
				new java.util.ArrayList<DBCityLog.DBCC>(cityLog.getAll().subList(0, 2)));
		adapter.addAll(cityLog.getAll());
		assertEquals(29, adapter.getCount());
	}

	@Test
	public void downloadOpensOnMobileDataBesideAnIdleWimaxAndOnAWifiOnlyDevice() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi and WiMAX are present but disconnected while mobile data is left untouched, so the
		// download button must still open DownloadSelect.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIMAX, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIMAX, 0, true, NetworkInfo.State.DISCONNECTED));
		NetworkDownload log = Robolectric.buildActivity(NetworkDownload.class).setup().get();
		log.findViewById(R.id.network_download_button).performClick();
		assertEquals(DownloadSelect.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());

		// With WiMAX and mobile removed, the device looks Wi-Fi-only with Wi-Fi down. No activity
		// starts, and DownloadSelect's city button shows the no-connection dialog.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIMAX, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		log.findViewById(R.id.network_download_button).performClick();
		assertNull(shadowOf(log).getNextStartedActivity());
		DownloadSelect select = Robolectric.buildActivity(DownloadSelect.class).setup().get();
		select.findViewById(R.id.btn_city).performClick();
		assertTrue(Condition.dialogHeader(R.string.dlg_no_connection_download_title).holds());
	}

	@Test
	public void failedReplyShowsTheDownloadFailedDialog() throws Exception {
		// With StandIns stopped, the request made as DownloadSelect starts fails, and the
		// download-failed dialog must appear.
		StandIns.stop();
		try {
			Robolectric.buildActivity(DownloadSelect.class).setup();
			Condition.await(Condition.dialogHeader(R.string.dlg_download_fail_title));
		} finally {
			StandIns.start();
		}
	}

	@Test
	public void noConnectionOffersWifiOrClosesTheScreen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile data is disconnected. With Wi-Fi off, the button offers to enable Wi-Fi, and OK
		// in that dialog turns it on.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

		wifi.setWifiEnabled(false);
		NetworkDownload off = Robolectric.buildActivity(NetworkDownload.class).setup().get();
		off.findViewById(R.id.network_download_button).performClick();
		assertNull(shadowOf(off).getNextStartedActivity());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.enable_wifi_title),
				((TextView) offer.findViewById(R.id.custom_dlg_header)).getText().toString());
		offer.findViewById(R.id.custom_dlg_dlgButtonOK).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(wifi.isWifiEnabled());

		// A new screen with Wi-Fi enabled but no network connected shows the no-connection notice
		// instead, and its OK finishes the screen.
		ActivityController<NetworkDownload> on = Robolectric.buildActivity(NetworkDownload.class).setup();
		on.get().findViewById(R.id.network_download_button).performClick();
		assertNull(shadowOf(on.get()).getNextStartedActivity());
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dlg_no_connection_download_title),
				((TextView) notice.findViewById(R.id.custom_dlg_positive_only_header)).getText().toString());
		notice.findViewById(R.id.custom_dlg_positiveButtonOK).performClick();
		assertTrue(on.get().isFinishing());
	}
}
