/*
 * Stand-in for Google Maps v1 (com.google.android.maps): once enabled, takes fixes from the
 * LocationManager's enabled providers, runs its first-fix runnables and draws the user's place.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public synchronized boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			enabled = true;
		}
		return enabled;
	}

	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			runnable.run();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	public GeoPoint getMyLocation() {
		Location fix = lastFix;
		return fix == null ? null
				: new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		boolean first = lastFix == null;
		lastFix = location;
		if (first) {
			for (Runnable r : firstFixRunnables) {
				r.run();
			}
			firstFixRunnables.clear();
		}
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (lastFix != null) {
			drawMyLocation(canvas, mapView, lastFix, getMyLocation(), lastFix.getTime());
		}
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		canvas.drawCircle(p.x, p.y, 8, paint);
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
}
