/*
 * Draws a marker bitmap at the user's location on a Google Maps MapView and pans the map toward
 * new fixes that land near the screen edge. drawMyLocation caches the view size on the first draw,
 * when height is still 0, and converts the fix to pixels. onLocationChanged reuses that cached
 * size and the shared currentPoint to test whether the fix lies within 50 px of any edge before
 * animating to it. setCenterOnCurrentLocation can switch the panning off.
 */
package self.th.wifipass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class CurrentLocationOverlay extends MyLocationOverlay
{
	private int width, height;
	private static final int PADDING_ACTIVE_ZOOM = 50;
	private MapController mc;
	private MapView mapView;
	private Bitmap marker;
	private Point currentPoint = new Point();
	private boolean centerOnCurrentLocation = true;

	public CurrentLocationOverlay(Context context, MapView mapView)
	{
		super(context, mapView);
		this.mc = mapView.getController();
		this.mapView = mapView;
		marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_gps_indicator);
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when)
	{
		if (height == 0)
		{
			height = mapView.getHeight();
			width = mapView.getWidth();
		}

		mapView.getProjection().toPixels(myLocation, this.currentPoint);
		// The bitmap's top-left corner is placed at the fix's x and 40 px above its y.
		canvas.drawBitmap(marker, currentPoint.x, currentPoint.y - 40, null);
	}

	@Override
	public synchronized void onLocationChanged(Location location)
	{
		super.onLocationChanged(location);
		// Any exception thrown by the projection or by the animation is ignored, so a failed
		// recentering does not stop location updates.
		try
		{
			// currentPoint is moved to the new fix first. Before the first draw, width and height
			// are 0, so the edge test is true for any point.
			mapView.getProjection().toPixels(getMyLocation(), currentPoint);
			if (mc != null && centerOnCurrentLocation && inZoomActiveArea(currentPoint))
				mc.animateTo(getMyLocation());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * With a 480×800 view, x = 440 is at least 480 − 50 = 430 and counts as near the edge, while x
	 * = 240, y = 300 does not.
	 */
	private boolean inZoomActiveArea(Point currentPoint)
	{
		return currentPoint.x <= PADDING_ACTIVE_ZOOM || currentPoint.x >= this.width - PADDING_ACTIVE_ZOOM
				|| currentPoint.y <= PADDING_ACTIVE_ZOOM || currentPoint.y >= this.height - PADDING_ACTIVE_ZOOM;
	}

	public void setCenterOnCurrentLocation(boolean centerOnCurrentLocation)
	{
		this.centerOnCurrentLocation = centerOnCurrentLocation;
	}

}
