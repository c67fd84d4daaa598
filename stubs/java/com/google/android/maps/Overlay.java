/*
 * Stand-in for Google Maps v1 (com.google.android.maps): a layer that a MapView draws over its
 * background.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
