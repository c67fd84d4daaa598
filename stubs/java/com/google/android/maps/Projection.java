/*
 * Stand-in for Google Maps v1 (com.google.android.maps): Web Mercator projection from a GeoPoint
 * to pixels of the map view, about the view's centre at its zoom level.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = 256 * Math.pow(2, mapView.getZoomLevel());
		GeoPoint c = mapView.getMapCenter();
		out.x = (int) Math.round((x(in) - x(c)) * scale) + mapView.getWidth() / 2;
		out.y = (int) Math.round((y(in) - y(c)) * scale) + mapView.getHeight() / 2;
		return out;
	}

	private static double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double y(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
