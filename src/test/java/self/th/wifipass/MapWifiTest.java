/*
 * Tests the map screen against three networks stored in DBHelper before each test, one for each
 * payment kind, all at latitude 10 and at longitudes -60, 0 and 60. GPS is enabled on the shadow
 * LocationManager. The tests read markers back as the titles of each HelloItemizedOverlay's first
 * item, and drive the filters through the two levels of alert dialogs.
 */
package self.th.wifipass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapWifiTest {
	private LocationManager locations;

	/**
	 * Every stored network shares the phone, password, security, city and country. The BSSID,
	 * address and name are all built from the ssid.
	 */
	private static void store(String ssid, String payment, String venue, String lat, String lng) {
		DBHelper.Network n = new DBHelper.Network();
		n.phone = "0944000001";
		n.ssid = ssid;
		n.bssid = "bb:" + ssid;
		n.password = "pw";
		n.security = "WPA/WPA2 PSK";
		n.payment = payment;
		n.uploadtype = venue;
		n.latitude = lat;
		n.longitude = lng;
		n.address = ssid + " Street";
		n.city = "Taipei";
		n.country = "Taiwan";
		n.name = ssid;
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.insert(n);
		db.close();
	}

	@Before
	public void setUp() {
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		store("FreeHotel", "Free", "Hotel/Resort", "10.0", "-60.0");
		store("PaidStore", "Paid", "Store/Shopping Mall", "10.0", "0.0");
		store("CompHotel", "Complimentary", "Hotel/Resort", "10.0", "60.0");
	}

	/**
	 * Each HelloItemizedOverlay is read as holding one marker, its item 0. The titles are sorted
	 * so the assertion does not depend on overlay order.
	 */
	private static List<String> markers(MapWifi map) {
		List<String> titles = new ArrayList<String>();
		for (Overlay o : ((MapView) map.findViewById(R.id.mapview)).getOverlays()) {
			if (o instanceof HelloItemizedOverlay) {
				titles.add(((HelloItemizedOverlay) o).getItem(0).getTitle());
			}
		}
		Collections.sort(titles);
		return titles;
	}

	/** Taps the filter button, then the kind of filter (0 fee, 1 venue), then the item. */
	private static void filter(MapWifi map, int kind, int item) {
		map.findViewById(R.id.map_filter_button).performClick();
		// Clicking the filter kind opens a second list, which is read back as the latest alert
		// dialog before its item is clicked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(item);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void storedNetworksBecomeMarkersAndAreCounted() {
		MapWifi map = Robolectric.buildActivity(MapWifi.class).setup().get();
		assertEquals(java.util.Arrays.asList("CompHotel", "FreeHotel", "PaidStore"), markers(map));
		// The toast reports how many stored networks the map shows.
		assertEquals("Found 3 network(s) in database.", ShadowToast.getTextOfLatestToast());
		for (Overlay o : ((MapView) map.findViewById(R.id.mapview)).getOverlays()) {
			if (o instanceof HelloItemizedOverlay && ((HelloItemizedOverlay) o).getItem(0).getTitle().equals("PaidStore")) {
				assertEquals("Address: PaidStore Street", ((HelloItemizedOverlay) o).getItem(0).getSnippet());
			}
		}
	}

	@Test
	public void markersAreColouredByPayment() {
		MapWifi map = Robolectric.buildActivity(MapWifi.class).setup().get();
		MapView view = (MapView) map.findViewById(R.id.mapview);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] colours = new int[3];
		int[] longitudes = { -60, 0, 60 };
		for (int i = 0; i < 3; i++) {
			// GeoPoint takes microdegrees, so latitude 10 becomes 10000000 and longitude -60
			// becomes -60000000. The pixel 12 above each projected point is sampled because
			// markers are anchored at their bottom centre and drawn above it.
			Point p = view.getProjection().toPixels(new GeoPoint(10000000, longitudes[i] * 1000000), null);
			colours[i] = bitmap.getPixel(p.x, p.y - 12);
		}
		// Free is drawn blue, Paid red and Complimentary orange, matching the networks stored at
		// -60, 0 and 60.
		assertEquals(Color.rgb(30, 80, 230), colours[0]);
		assertEquals(Color.rgb(220, 30, 30), colours[1]);
		assertEquals(Color.rgb(255, 140, 0), colours[2]);
	}

	@Test
	public void paymentAndVenueFiltersNarrowTheMarkersAloneAndTogether() {
		MapWifi map = Robolectric.buildActivity(MapWifi.class).setup().get();
		// Fee item 0 clears the fee filter, 1 keeps Free, 2 Complimentary and 3 Paid. Venue item 4
		// matches Hotel/Resort and 8 Store/Shopping Mall, and the fee and venue filters apply
		// together.
		filter(map, 0, 1);
		assertEquals(java.util.Arrays.asList("FreeHotel"), markers(map));
		assertEquals("Found 1 network(s) in database.", ShadowToast.getTextOfLatestToast());
		filter(map, 0, 0);
		filter(map, 1, 4);
		assertEquals(java.util.Arrays.asList("CompHotel", "FreeHotel"), markers(map));
		filter(map, 0, 2);
		assertEquals(java.util.Arrays.asList("CompHotel"), markers(map));
		// Complimentary with the store venue matches nothing. Changing the fee to Paid while the
		// venue stays set leaves PaidStore.
		filter(map, 1, 8);
		assertEquals(Collections.emptyList(), markers(map));
		filter(map, 0, 3);
		assertEquals(java.util.Arrays.asList("PaidStore"), markers(map));
	}

	@Test
	public void refreshedMapKeepsOneLocationOverlayAndStopsItWhenPaused() {
		// After a refresh and a pause, exactly one location overlay is on the map and none is
		// still registered for location updates.
		ActivityController<MapWifi> controller = Robolectric.buildActivity(MapWifi.class).setup();
		controller.get().findViewById(R.id.map_refresh_button).performClick();
		controller.pause();
		int shown = 0;
		for (Overlay o : ((MapView) controller.get().findViewById(R.id.mapview)).getOverlays()) {
			shown += o instanceof CurrentLocationOverlay ? 1 : 0;
		}
		assertEquals(1, shown);
		for (LocationListener l : shadowOf(locations).getLocationUpdateListeners()) {
			assertTrue(!(l instanceof CurrentLocationOverlay));
		}
	}

	@Test
	public void mapOpensOnADeviceWithoutMobileData() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the mobile network info must not stop the stored markers from loading.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		MapWifi map = Robolectric.buildActivity(MapWifi.class).setup().get();
		assertEquals(java.util.Arrays.asList("CompHotel", "FreeHotel", "PaidStore"), markers(map));
	}

	@Test
	public void locationChangeRecentresTheMap() {
		MapWifi map = Robolectric.buildActivity(MapWifi.class).setup().get();
		// A GPS fix at 25.04, 121.51 centres the map at 25040000, 121510000 microdegrees and zooms
		// to 17.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.04);
		fix.setLongitude(121.51);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		shadowOf(getMainLooper()).idle();
		MapView view = (MapView) map.findViewById(R.id.mapview);
		assertEquals(new GeoPoint(25040000, 121510000), view.getMapCenter());
		assertEquals(17, view.getZoomLevel());

		// Once the user's place is drawn in the middle, a move that stays away from the edges is
		// followed by the screen's own location listener.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		fix.setLatitude(25.0401);
		shadowOf(locations).simulateLocation(fix);
		shadowOf(getMainLooper()).idle();
		// Moving 0.0001 degrees north shifts the centre by 100 microdegrees, to 25040100.
		assertEquals(new GeoPoint(25040100, 121510000), view.getMapCenter());

		map.findViewById(R.id.change_mode_button).performClick();
		assertTrue(view.isSatellite());
	}
}
