/*
 * Launches the app once under Robolectric, the way a device launcher would, and saves a picture of
 * the screen that ends up in front. It builds TabLayoutActivity from a MAIN/LAUNCHER intent and
 * follows one hop to the next activity. It then idles the main looper so pending posts are done,
 * draws the decor view into an ARGB bitmap, and writes it as a PNG.
 */
package self.th.wifipass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIns;

/**
 * The start command (see README), not a test: the stand-in servers up, the launcher intent to
 * TabLayoutActivity, the activity it starts followed, and target/screen.png written of the screen
 * in front. -Dwifipass.signedUp=true starts it as a later launch, after sign-up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandIns.start();
		// The host's Wi-Fi radio, as a device reports it: on, with no network in range yet.
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(new java.util.ArrayList<android.net.wifi.ScanResult>());
		// Boolean.getBoolean reads a system property and is false unless it equals true; clearing
		// the first-launch flag makes the tab screen build its tabs instead of starting Welcome.
		if (Boolean.getBoolean("wifipass.signedUp")) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putBoolean(TabLayoutActivity.PREF_FIRST_LAUNCH, false).commit();
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), TabLayoutActivity.class);
		Activity front = Robolectric.buildActivity(TabLayoutActivity.class, launch).setup().get();
		Intent next = shadowOf(front).getNextStartedActivity();
		// Only one hop is followed: an activity that was started, such as Welcome on first launch,
		// or else the content intent of the current tab.
		if (next == null && front instanceof TabLayoutActivity) {
			// Robolectric's TabHost keeps the tabs' specs but starts no tab activity: follow the
			// current tab's intent, as the tab would show it.
			TabLayoutActivity tabs = (TabLayoutActivity) front;
			next = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		}
		if (next != null) {
			front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View root = front.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and its target folder must already exist
		// or FileOutputStream throws.
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("start: " + front.getClass().getSimpleName() + " in front, drawn to " + png);
	}
}
