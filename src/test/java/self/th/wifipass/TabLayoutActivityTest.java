/*
 * Checks the two ways the tab screen starts, chosen by the first-launch preference. Left unset, it
 * starts Welcome and adds no tabs, so no tab is current. Set to false, it starts nothing and
 * builds four tabs whose content intents name each tab's screen, with the wifi tab selected. The
 * first test relies on the preference being unset.
 */
package self.th.wifipass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric's TabHost keeps each tab's spec but starts no tab activity inside it, so the tabs
 * are checked through their specs and intents.
 */
@RunWith(RobolectricTestRunner.class)
public class TabLayoutActivityTest {

	@Test
	public void firstLaunchStartsWelcome() {
		TabLayoutActivity activity = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
		// No current tab tag shows that no tabs were added while Welcome is pending.
		assertNull(activity.getTabHost().getCurrentTabTag());
	}

	@Test
	public void laterLaunchBuildsTheFourTabs() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(TabLayoutActivity.PREF_FIRST_LAUNCH, false).commit();
		TabLayoutActivity activity = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
		assertNull(shadowOf(activity).getNextStartedActivity());
		TabHost host = activity.getTabHost();
		String[] tags = { "wifi", "map", "log", "more" };
		Class<?>[] screens = { ShowWiFiActivity.class, MapWifi.class, NetworkDownload.class, MoreActivity.class };
		// Tags and screens are paired by index, so both arrays must stay in the same order.
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tags[i]);
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("wifi", host.getCurrentTabTag());
	}
}
