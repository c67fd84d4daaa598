/*
 * Keeps map markers in a list that the ItemizedOverlay base reads back through size and
 * createItem. addOverlay appends and then calls populate so that the new item is picked up.
 */
package self.th.wifipass;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map markers: every item is drawn with the marker drawable given to the constructor.
 */
public class HelloItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public HelloItemizedOverlay(MapView mapView, int markerDrawableId) {
		// boundCenterBottom makes the drawable's bottom centre its anchor point.
		super(boundCenterBottom(mapView.getResources().getDrawable(markerDrawableId)));
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
