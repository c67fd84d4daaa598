/*
 * Delivers one location to the caller's LocationResult through two paths that cancel each other.
 * getLocation must run first because it sets lm, locationResult and handler. It registers one
 * shared listener and posts a timeout runnable, and whichever of the two fires first stops the
 * other and reports.
 */
package self.th.wifipass;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Finds the user's place once. The enabled providers (GPS and network) are asked for a fix, and the
 * first one to come is handed to the LocationResult. When none comes within WAIT_MS, the newest
 * last-known location of those providers is handed instead, or null when there is none.
 */
public class MyLocation {
	private static final long WAIT_MS = 20000;
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private LocationManager lm;
	private LocationResult locationResult;
	private Handler handler;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	/**
	 * Returns whether any provider was enabled. When none is, the runnable is posted with no
	 * delay, so the caller still gets exactly one callback, with the newest last-known fix or
	 * null.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		handler = new Handler(context.getMainLooper());

		boolean anyEnabled = false;
		for (String provider : PROVIDERS) {
			if (lm.isProviderEnabled(provider)) {
				lm.requestLocationUpdates(provider, 0, 0, locationListener, context.getMainLooper());
				anyEnabled = true;
			}
		}
		handler.postDelayed(getLastLocation, anyEnabled ? WAIT_MS : 0);
		return anyEnabled;
	}

	/**
	 * The same listener object is registered for every provider, so removeUpdates(this) on the
	 * first fix stops all of them at once.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Cancelling the pending timeout first keeps the result from being reported twice.
			handler.removeCallbacks(getLastLocation);
			lm.removeUpdates(this);
			locationResult.gotLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private final Runnable getLastLocation = new Runnable() {
		@Override
		public void run() {
			lm.removeUpdates(locationListener);
			Location newest = null;
			for (String provider : PROVIDERS) {
				Location last = lm.getLastKnownLocation(provider);
				// Keeps the fix with the largest getTime and skips providers that have none; a GPS
				// fix at 1000 and a network fix at 2000 gives the network fix.
				if (last != null && (newest == null || last.getTime() > newest.getTime())) {
					newest = last;
				}
			}
			locationResult.gotLocation(newest);
		}
	};
}
