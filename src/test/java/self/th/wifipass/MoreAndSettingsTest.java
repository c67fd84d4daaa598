/*
 * Tests the More list and the settings screen. Each tap runs on a newly built MoreActivity, and
 * the started or stopped screens and services are read from Robolectric's shadows.
 */
package self.th.wifipass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreAndSettingsTest {

	/**
	 * Builds a new MoreActivity for every tap so each started intent is read from its own shadow.
	 * The row is passed as both position and id.
	 */
	private static MoreActivity tap(int row) {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		ListView list = (ListView) more.findViewById(R.id.more_list);
		list.performItemClick(list.getChildAt(row), row, row);
		return more;
	}

	@Test
	public void moreRowsOpenTheirScreensOrClose() {
		MoreActivity first = Robolectric.buildActivity(MoreActivity.class).setup().get();
		ListView list = (ListView) first.findViewById(R.id.more_list);
		// There are three rows: settings opens SettingActivity, the second row opens ShowWiFiLog,
		// and the third starts nothing and finishes the screen.
		assertEquals(3, list.getChildCount());
		assertEquals(first.getString(R.string.more_list_settings),
				((TextView) list.getChildAt(0).findViewById(R.id.more_cell_text)).getText().toString());
		assertEquals(SettingActivity.class.getName(),
				shadowOf(tap(0)).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ShowWiFiLog.class.getName(),
				shadowOf(tap(1)).getNextStartedActivity().getComponent().getClassName());
		MoreActivity exit = tap(2);
		assertNull(shadowOf(exit).getNextStartedActivity());
		assertTrue(exit.isFinishing());
	}

	@Test
	public void autoConnectSettingStartsAndStopsTheService() {
		Application app = RuntimeEnvironment.getApplication();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		// Idling lays out the preference list so that child 0 exists.
		shadowOf(getMainLooper()).idle();

		// The first preference toggles wifi_auto_connect: turning it on starts WiFiPassService and
		// turning it off stops it. Each getBoolean default is the opposite of the expected value,
		// so a missing key fails the assertion.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("wifi_auto_connect", false));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WiFiPassService.class.getName(), started.getComponent().getClassName());

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("wifi_auto_connect", true));
		assertEquals(WiFiPassService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());

		settings.findViewById(R.id.title_bar).performClick();
		assertTrue(settings.isFinishing());
	}
}
