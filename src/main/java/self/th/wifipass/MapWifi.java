/*
 * Shows stored Wi-Fi networks as coloured markers on a map, with the user's position kept in a
 * location overlay. onCreate checks connectivity, Wi-Fi and the location providers, then builds
 * the location overlay and calls getMarkers. getMarkers reads every stored network and passes each
 * one that matches the current venue and payment filters to addMark. The filter button's dialogs
 * change filterType or paymentType, take the marker overlays off the map and post a rebuild
 * through initView. While the activity is resumed, GPS and network fixes reach onLocationChanged,
 * which recreates the location overlay and recentres the map through the shared controller mc.
 */
package self.th.wifipass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class MapWifi extends MapActivity implements LocationListener {
	private static final String TAG = "MapWifi";

	private MapView mapView;
	private MapController mc;
	/**
	 * Replaced by each initMyLocation and onLocationChanged call, each time after the previous
	 * overlay is disabled and removed from the map.
	 */
	private CurrentLocationOverlay myLocOverlay;
	private WifiManager wifi;
	private LocationManager locManager;
	private Button myFilterBtn, mModeBtn;
	private ImageView mRefreshBtn;
	private HelloItemizedOverlay itemizedoverlay;
	/**
	 * Row being drawn; getMarkers sets it just before each addMark call, and addMark reads it
	 * instead of taking a parameter.
	 */
	private DBHelper.Network network;
	private DBHelper database;
	private List<DBHelper.Network> storedNetworks;
	private List<Overlay> mapOverlays;
	/**
	 * Every marker overlay added by addMark, kept so the filter handlers can take them all off the
	 * map with one removeAll.
	 */
	private List<Overlay> overlays = new ArrayList<Overlay>();
	/**
	 * "All" turns the venue filter off; any other value must equal a network's uploadtype for that
	 * network to be shown. paymentType works the same way against payment.
	 */
	private String filterType = "All";
	private String paymentType = "All";
	public GeoPoint currentLocation;
	/**
	 * Bound to the thread that creates the activity, so the runnables posted by initView run on
	 * that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by okMap in onCreate; checkWifiEnabled shows its dialogs only when this is false.
	 */
	private boolean isMap = false;

	/**
	 * Last fix in microdegrees, that is degrees times 1E6 truncated to int, written by gotLocation
	 * and onLocationChanged.
	 */
	int latitude;
	int longitude;

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops both the overlay's own tracking and this activity's listener, so no fixes arrive
		// while paused; onResume starts both again.
		myLocOverlay.disableMyLocation();
		locManager.removeUpdates(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		myLocOverlay.enableMyLocation();
		// A minimum time of 0 and a minimum distance of 0 ask for every fix from both providers,
		// and each fix reaches onLocationChanged.
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_wifi);

		wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		locManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		database = new DBHelper(getBaseContext());
		mapOverlays = mapView.getOverlays();

		mRefreshBtn = (ImageView) findViewById(R.id.map_refresh_button);
		mRefreshBtn.setOnClickListener(refresh);
		mRefreshBtn.setAlpha(200);

		myFilterBtn = (Button) findViewById(R.id.map_filter_button);
		myFilterBtn.setOnClickListener(filter);

		mModeBtn = (Button) findViewById(R.id.change_mode_button);
		mModeBtn.setOnClickListener(changeMap);
		mModeBtn.setVisibility(View.VISIBLE);
		// The label names the mode that a tap switches to, so satellite mode shows "Street View";
		// changeMap compares against these exact strings.
		if (mapView.isSatellite()) {
			mModeBtn.setText("Street View");
		} else {
			mModeBtn.setText("Satellite View");
		}
		// okMap must run before checkWifiEnabled, which reads isMap. initMyLocation sets mc and
		// myLocOverlay here, before onResume or any listener uses them.
		isMap = okMap();
		checkWifiEnabled();
		checkGPSEnabled();
		initMap();
		initMyLocation();
		getMarkers();
	}

	/**
	 * Posting with a delay of 0 runs the rebuild on a later pass of the message loop, after the
	 * dialog click handler has returned. Each run replaces the location overlay.
	 */
	private void initView() {
		Runnable r = new Runnable() {
			public void run() {
				initMyLocation();
				getMarkers();
				mapView.invalidate();
			}
		};
		handler.postDelayed(r, 0);
	}

	/**
	 * Looks up the same view that onCreate already found and turns zoom controls on again; it sets
	 * no other state.
	 */
	private void initMap() {
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
	}

	/**
	 * Each call replaces the location overlay; the earlier one stops and leaves the map. mc is set
	 * here, before the first-fix runnable or onLocationChanged uses it.
	 */
	private void initMyLocation() {
		if (myLocOverlay != null) {
			myLocOverlay.disableMyLocation();
			mapOverlays.remove(myLocOverlay);
		}
		myLocOverlay = new CurrentLocationOverlay(this, mapView);
		mapOverlays.add(myLocOverlay);

		mc = mapView.getController();

		MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				if (location == null) {
					Log.v(TAG, "location==null");
				} else {
					// Converts degrees to the integer microdegrees that GeoPoint uses: 13.7563
					// becomes 13756300.
					latitude = (int) (location.getLatitude() * 1E6);
					longitude = (int) (location.getLongitude() * 1E6);
				}
			}
		};

		MyLocation myLocation = new MyLocation();
		myLocation.getLocation(this, locationResult);
		// Runs once, on this overlay's first fix. It zooms to level 17 and centres on that fix.
		final CurrentLocationOverlay overlay = myLocOverlay;
		myLocOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				mc.setZoom(17);
				// Reads from the captured overlay, not from the field, because myLocOverlay may
				// already have been replaced by the time this fix arrives.
				currentLocation = overlay.getMyLocation();

				try {
					mc.animateTo(currentLocation);
				} catch (Exception e) {
					mapView.getOverlays().remove(currentLocation);
				}
			}
		});
	}

	/**
	 * Entry for the filter dialogs. Through toString, text is both the label the ArrayAdapter
	 * shows and the value copied into filterType or paymentType.
	 */
	public static class Item {
		public final String text;
		public final int icon;

		/**
		 * The Integer icon is unboxed into the int field, so a null argument throws
		 * NullPointerException.
		 */
		public Item(String text, Integer icon) {
			this.text = text;
			this.icon = icon;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Adds markers for the matching stored networks without removing earlier ones, so the filter
	 * handlers remove the previous markers first. The toast reports how many markers this call
	 * added.
	 */
	public void getMarkers() {
		int count = 0;

		storedNetworks = database.getAll();
		for (int i = 0; i < storedNetworks.size(); i++) {
			network = storedNetworks.get(i);

			// A network is marked when filterType is "All" or equals its uploadtype, and
			// paymentType is "All" or equals its payment, both compared case-sensitively. With
			// "Cafe" and "Free", a Cafe row paid as "Paid" is skipped and a Cafe row marked "Free"
			// is added.
			if (filterType.contentEquals("All")) {
				if (paymentType.contentEquals("All")) {
					addMark();
					count++;
				} else if (paymentType.contentEquals(network.payment)) {
					addMark();
					count++;
				}
			} else if (filterType.contentEquals(network.uploadtype)) {
				if (paymentType.contentEquals("All")) {
					addMark();
					count++;
				} else if (paymentType.contentEquals(network.payment)) {
					addMark();
					count++;
				}
			}
		}
		Toast.makeText(this, "Found " + String.valueOf(count) + " network(s) in database.", Toast.LENGTH_SHORT).show();
	}

	public void addMark() {
		// Blue covers "Free" and any payment text that matches none of the three cases; "Paid"
		// gives red and "Complimentary" gives orange.
		int marker = R.drawable.map_marker_blue;

		if (network.payment.contentEquals("Free"))
			marker = R.drawable.map_marker_blue;
		else if (network.payment.contentEquals("Paid"))
			marker = R.drawable.map_marker_red;
		else if (network.payment.contentEquals("Complimentary"))
			marker = R.drawable.map_marker_orange;

		// Each network gets its own overlay holding a single item, so each marker can use its own
		// image.
		itemizedoverlay = new HelloItemizedOverlay(mapView, marker);

		// Stored coordinates are decimal strings, so "13.7563" becomes 13756300 microdegrees. A
		// string that does not parse throws NumberFormatException, which propagates out of
		// getMarkers.
		int latitude = (int) (Double.parseDouble(network.latitude) * 1E6);
		int longitude = (int) (Double.parseDouble(network.longitude) * 1E6);
		GeoPoint point = new GeoPoint(latitude, longitude);
		OverlayItem overlayitem = new OverlayItem(point, network.ssid, "Address: " + network.address);

		itemizedoverlay.addOverlay(overlayitem);
		// Recorded in overlays as well as on the map, so the filter handlers can remove exactly
		// these overlays.
		overlays.add(itemizedoverlay);
		mapOverlays.add(itemizedoverlay);
	}

	private View.OnClickListener refresh = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Rebuilds only the location overlay; the markers stay as they are.
			initMyLocation();
			mapView.postInvalidate();
		}
	};

	private View.OnClickListener changeMap = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Compares against the current label. A label other than the two set in onCreate
			// leaves the map mode unchanged.
			if (mModeBtn.getText().equals("Satellite View")) {
				mapView.setSatellite(true);
				mModeBtn.setText("Street View");
			} else if (mModeBtn.getText().equals("Street View")) {
				mapView.setSatellite(false);
				mModeBtn.setText("Satellite View");
			}
		}
	};

	private View.OnClickListener filter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// All three adapters are rebuilt on each tap. Their getView overrides read icons from
			// the arrays by position, so each array must stay in step with its adapter.
			final Item[] filterItems = { new Item("Filter by Free/Paid", R.drawable.map_filter_fee_frame),
					new Item("Filter by Venue", R.drawable.map_filter_type_frame), };
			ListAdapter filterAdapter = new ArrayAdapter<Item>(MapWifi.this, android.R.layout.select_dialog_item,
					android.R.id.text1, filterItems) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v.findViewById(android.R.id.text1);

					// Sets 30 pixels of left padding and draws the icon to the left of the text.
					v.setPadding(30, 0, 0, 0);
					tv.setCompoundDrawablesWithIntrinsicBounds(filterItems[position].icon, 0, 0, 0);

					// Add margin between image and text (support various screen
					// densities)
					int drawablePadding = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
					// At density 1.5 the gap is (int)(30 + 0.5) = 30 pixels; adding 0.5 rounds to
					// the nearest pixel instead of always down.
					tv.setCompoundDrawablePadding(drawablePadding);
					tv.setTextSize(18);

					return v;
				}
			};

			// Apart from "All", getMarkers compares these texts with network.payment, so they must
			// match the stored payment strings exactly.
			final Item[] feeItems = { new Item("All", R.drawable.filter_all),
					new Item("Free", R.drawable.filter_free),
					new Item("Complimentary", R.drawable.filter_free),
					new Item("Paid", R.drawable.filter_paid), };

			final ListAdapter feeAdapter = new ArrayAdapter<Item>(MapWifi.this, R.layout.dlg_filter_row, R.id.text, feeItems) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);

					ImageView iv = (ImageView) v.findViewById(R.id.filter_row_image);
					iv.setImageDrawable(getResources().getDrawable(feeItems[position].icon));

					return v;
				}
			};

			// Apart from "All", getMarkers compares these texts with network.uploadtype.
			final Item[] venueItems = new Item[] { new Item("All", R.drawable.filter_all),
					new Item("Airport", R.drawable.filter_airport), new Item("Cafe", R.drawable.filter_cafe),
					new Item("Hospital", R.drawable.filter_hospital), new Item("Hotel/Resort", R.drawable.filter_hotel),
					new Item("Library", R.drawable.filter_library), new Item("Office", R.drawable.filter_office),
					new Item("Restaurant", R.drawable.filter_restaurant),
					new Item("Store/Shopping Mall", R.drawable.filter_store_or_mall), new Item("School", R.drawable.filter_school),
					new Item("Others", R.drawable.filter_other), };

			final ListAdapter venueAdapter = new ArrayAdapter<Item>(MapWifi.this, R.layout.dlg_filter_row, R.id.text, venueItems) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);

					ImageView iv = (ImageView) v.findViewById(R.id.filter_row_image);
					iv.setImageDrawable(getResources().getDrawable(venueItems[position].icon));

					return v;
				}
			};

			AlertDialog.Builder filterDialog = new AlertDialog.Builder(MapWifi.this);
			filterDialog.setTitle(R.string.map_filter_title);
			filterDialog.setAdapter(filterAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Index 0 is the fee filter and index 1 the venue filter, matching the order
					// of filterItems.
					if (item == 0) {
						AlertDialog.Builder feeDialog = new AlertDialog.Builder(MapWifi.this);
						feeDialog.setTitle(R.string.map_filter_fee_title);
						feeDialog.setAdapter(feeAdapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Takes every marker overlay off the map before the filter
								// changes, because getMarkers only adds markers.
								mapOverlays.removeAll(overlays);
								paymentType = feeAdapter.getItem(which).toString();
								Log.v(TAG, filterType);
								// The rebuild is posted rather than run here, so it happens after
								// this click handler returns.
								initView();
								mapView.postInvalidate();
								dialog.dismiss();
							}
						});
						feeDialog.show();
					} else if (item == 1) {
						AlertDialog.Builder venueDialog = new AlertDialog.Builder(MapWifi.this);
						venueDialog.setTitle(R.string.map_filter_venue_title);
						venueDialog.setAdapter(venueAdapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Same sequence as the fee handler, but this one sets filterType
								// and keeps the current paymentType.
								mapOverlays.removeAll(overlays);
								filterType = venueAdapter.getItem(which).toString();
								Log.v(TAG, filterType);
								initView();
								mapView.postInvalidate();
								dialog.dismiss();
							}
						});
						venueDialog.show();
					}
					// Closes the first dialog; the sub-dialog it opened is already showing and
					// stays open.
					dialog.dismiss();
				}
			});
			filterDialog.show();
		}
	};

	@Override
	public void onLocationChanged(Location location) {
		// Replaces the location overlay on every update; the earlier one stops and leaves the map.
		// mc must already be set by initMyLocation.
		myLocOverlay.disableMyLocation();
		mapOverlays.remove(myLocOverlay);
		myLocOverlay = new CurrentLocationOverlay(this, mapView);
		mapOverlays.add(myLocOverlay);
		myLocOverlay.enableMyLocation();

		// Same conversion from degrees to microdegrees as in gotLocation.
		latitude = (int) (location.getLatitude() * 1E6);
		longitude = (int) (location.getLongitude() * 1E6);

		GeoPoint point = new GeoPoint(latitude, longitude);
		// setCenter moves the map at once without animation, unlike the animateTo used on the
		// first fix.
		mc.setCenter(point);
		mapView.postInvalidate();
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

	/**
	 * Returns true when WiMAX or mobile data, or Wi-Fi, is connected. getNetworkInfo returns null
	 * for an unsupported type; the resulting exception is caught, and then mobile data alone is
	 * checked, when the device has it.
	 */
	public boolean okMap() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		boolean is3g = false;
		try {
			is3g = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected()
					|| conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
		} catch (Exception e) {
			NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			is3g = mobile != null && mobile.isConnected();
		}

		// Either kind of connection is enough: the method returns false only when neither mobile,
		// WiMAX nor Wi-Fi is connected.
		boolean iswifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		if (!is3g && !iswifi) {
			return false;
		}
		return true;
	}

	public void checkWifiEnabled() {
		boolean enabledWifi = wifi.isWifiEnabled();
		// When a connection exists, no dialog is shown. With no connection, an offer to turn Wi-Fi
		// on appears if Wi-Fi is off, and a plain no-connection notice appears if Wi-Fi is already
		// on.
		if (!isMap) {
			if (!enabledWifi) {
				final Dialog eWifi = new Dialog(this, R.style.ThemeDialogCustom);
				eWifi.requestWindowFeature(Window.FEATURE_NO_TITLE);
				eWifi.setContentView(R.layout.custom_dialog);
				((TextView) eWifi.findViewById(R.id.custom_dlg_header)).setText(R.string.enable_wifi_title);
				((TextView) eWifi.findViewById(R.id.custom_dlg_body)).setText(R.string.enable_wifi_message);
				TextView positiveButton = (TextView) eWifi.findViewById(R.id.custom_dlg_dlgButtonOK);
				positiveButton.setText(R.string.enable_wifi_on);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only asks the system to turn Wi-Fi on; the map is not rebuilt
						// afterwards.
						wifi.setWifiEnabled(true);
						eWifi.dismiss();
					}
				});
				TextView negativeButton = (TextView) eWifi.findViewById(R.id.custom_dlg_dlgButtonNO);
				negativeButton.setText(R.string.enable_wifi_later);
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						eWifi.dismiss();
					}
				});
				eWifi.show();
			} else {
				final Dialog eWifi = new Dialog(this, R.style.ThemeDialogCustom);
				eWifi.requestWindowFeature(Window.FEATURE_NO_TITLE);
				eWifi.setContentView(R.layout.custom_dlg_positive_only);
				((TextView) eWifi.findViewById(R.id.custom_dlg_positive_only_header)).setText(R.string.no_connection_title);
				((TextView) eWifi.findViewById(R.id.custom_dlg_positive_only_body)).setText(R.string.no_connection_msg);
				TextView positiveButton = (TextView) eWifi.findViewById(R.id.custom_dlg_positiveButtonOK);
				positiveButton.setText(R.string.ok_label);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						eWifi.dismiss();
					}
				});
				eWifi.show();
			}
		}
	}

	public void checkGPSEnabled() {
		boolean enabledGPS = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean enabledNetworkGPS = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// Prompts only when both GPS and network location are off; one enabled provider is enough.
		if (!enabledGPS && !enabledNetworkGPS) {
			final Dialog eGPS = new Dialog(this, R.style.ThemeDialogCustom);
			eGPS.requestWindowFeature(Window.FEATURE_NO_TITLE);
			eGPS.setContentView(R.layout.custom_dialog);
			((TextView) eGPS.findViewById(R.id.custom_dlg_header)).setText(R.string.enable_gps_title);
			((TextView) eGPS.findViewById(R.id.custom_dlg_body)).setText(R.string.enable_gps_message);
			TextView positiveButton = (TextView) eGPS.findViewById(R.id.custom_dlg_dlgButtonOK);
			positiveButton.setText(R.string.enable_gps_setting);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the system location settings. The dialog closes whether or not the
					// user turns a provider on there.
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					eGPS.dismiss();
				}
			});
			TextView negativeButton = (TextView) eGPS.findViewById(R.id.custom_dlg_dlgButtonNO);
			negativeButton.setText(R.string.enable_gps_later);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					eGPS.dismiss();
				}
			});
			eGPS.show();
		}
	}
}
