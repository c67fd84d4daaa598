/*
 * Lists nearby Wi-Fi networks, lets the user turn Wi-Fi on or off, and opens a detail screen for a
 * tapped network. onCreate binds the views and system services, then offers dialogs to enable
 * Wi-Fi and location. onResume rebuilds the list with scanWifi and registers a receiver for scan
 * and state broadcasts. scanWifi fills startResults, and displayWiFiNetworks removes duplicates,
 * sorts them and installs a fresh adapter. The receiver keeps the status text and the switch label
 * current, and the switch's click handler reads that label back to decide what to do.
 */
package self.th.wifipass;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShowWiFiActivity extends Activity implements AdapterView.OnItemClickListener {

	static final String TAG = "ShowWiFiActivity";
	private ListView mListView;
	private Button mScanButton;
	private Button mWifiSwitch;
	private WifiManager wifi;
	private LocationManager locManager;
	private boolean wifiSwitch;
	private TextView mWifiStatus;
	/**
	 * Rebuilt on every scanWifi call, which clears it first, so it holds only the latest pass over
	 * the scan results.
	 */
	private List<WPScanResult> startResults = new ArrayList<WPScanResult>();
	private Set<WPScanResult> endResults = new HashSet<WPScanResult>();
	private Handler handler = new Handler();
	/**
	 * Holds the most recent task that re-enables the switch after its five-second lockout; each
	 * accepted click replaces it.
	 */
	private Runnable resetSwitchTask;

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("debug", "ShowWiFiActivity resume");
		// Fills the list straight away from the cached scan results, before any broadcast arrives.
		scanWifi();

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		// Registered here and unregistered in onPause, so the list and status change only while
		// the activity is in the foreground.
		registerReceiver(mReceiver, mIntentFilter);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mReceiver);
		// Once the receiver is gone, the background service runs only if the auto-connect
		// preference is true; a preference that was never set reads as false and stops it.
		serviceState(mPref.getBoolean(WIFI_AUTO_CONNECT, false));
		super.onPause();
	}

	private SharedPreferences mPref;

	public static final String WIFI_AUTO_CONNECT = "wifi_auto_connect";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_show_wifi);
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Must run before the two checks below, because they use the wifi and locManager fields
		// that initView assigns.
		initView();
		checkWifiEnabled();
		checkGPSEnabled();

	}

	public void initView() {

		mListView = (ListView) findViewById(R.id.WiFi_List);

		mScanButton = (Button) findViewById(R.id.scanWiFiButton);
		mScanButton.setOnClickListener(startScanWiFi);

		mWifiSwitch = (Button) findViewById(R.id.wifiSwitch);
		mWifiSwitch.setOnClickListener(WifiSwitch);

		mWifiStatus = (TextView) findViewById(R.id.show_wifi_status_status);

		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The order of the tests decides ties: a capabilities string such as "[WPA2-PSK-CCMP][ESS]"
	 * gives "WPA/WPA2 PSK", "[WPA-EAP-TKIP]" gives "802.1x EAP", and a string with none of the
	 * three markers counts as open.
	 */
	public static String getScanResultDisplaySecurity(WPScanResult result) {
		String cap = result.capabilities;
		if (cap.contains("WEP")) {
			return "WEP";
		} else if (cap.contains("PSK")) {
			return "WPA/WPA2 PSK";
		} else if (cap.contains("EAP")) {
			return "802.1x EAP";
		} else {
			return "Open Network";
		}
	}



	private View.OnClickListener WifiSwitch = new View.OnClickListener() {

		public void onClick(View v) {

			// Acts only when the platform state and the button label agree, and checkState sets
			// that label from broadcasts. For example, if Wi-Fi is disabled but the label still
			// reads "Turn Off", the click does nothing.
			if ((getWifiStateStr().contentEquals("Disabling..."))
					|| getWifiStateStr().contentEquals("Disabled")) {
				if (mWifiSwitch.getText().equals("Turn On")) {
					// Turn off the Wi-Fi hotspot through the hidden API before enabling Wi-Fi
					try {
						// Calls the hotspot method by reflection, and any failure is swallowed so
						// Wi-Fi is still enabled.
						Method mSetWifiApEnabled = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
						mSetWifiApEnabled.invoke(wifi, null, false);
					} catch (Exception e) {
					}
					enableWifi(true);
					// Locks the button in its pressed look for 5000 ms so repeated taps can't
					// toggle again while the radio changes state.
					mWifiSwitch.setEnabled(false);
					mWifiSwitch.setBackgroundResource(R.drawable.bg_btn_scan_pressed);
					resetSwitchTask = new Runnable() {
						@Override
						public void run() {
							mWifiSwitch.setEnabled(true);
							mWifiSwitch.setBackgroundResource(R.drawable.bg_btn_scan_normal);
						}
					};
					handler.postDelayed(resetSwitchTask, 5000);
				}
			} else if ((getWifiStateStr().contentEquals("Enabling..."))
					|| getWifiStateStr().contentEquals("Enabled")) {
				if (mWifiSwitch.getText().equals("Turn Off")) {
					enableWifi(false);
					mWifiSwitch.setEnabled(false);
					mWifiSwitch.setBackgroundResource(R.drawable.bg_btn_scan_pressed);
					resetSwitchTask = new Runnable() {
						@Override
						public void run() {
							mWifiSwitch.setEnabled(true);
							mWifiSwitch.setBackgroundResource(R.drawable.bg_btn_scan_normal);
						}
					};
					handler.postDelayed(resetSwitchTask, 5000);
				}
			}

		}

	};

	/**
	 * Scans only when Wi-Fi is on; otherwise checkWifiEnabled shows the enable dialog and nothing
	 * else happens.
	 */
	private View.OnClickListener startScanWiFi = new View.OnClickListener() {

		public void onClick(View v) {
			checkWifiEnabled();
			if (wifi.isWifiEnabled() == true) {
				Runnable runnableScan = new Runnable() {
					public void run() {
						// startScan only requests a scan. The scanWifi call right after it redraws
						// from the cached results, and the fresh results arrive later through
						// SCAN_RESULTS_AVAILABLE_ACTION.
						wifi.startScan();
						scanWifi();
						((BaseAdapter) mListView.getAdapter())
								.notifyDataSetChanged();
					}
				};
				handler.post(runnableScan);
			}

		}
	};

	/**
	 * Sends each of the four registered actions to its handler: scan results rebuild the list,
	 * Wi-Fi state changes update the switch, and supplicant and network changes update the status
	 * line.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "mReceiverStart");
			String action = intent.getAction();

			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// Writes "Scanning..." only when no connection is up or being made, so a
				// "Connected to" status is not overwritten by every scan.
				if (!mWifi.isConnectedOrConnecting())
					mWifiStatus.setText("Scanning...");
				scanWifi();
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

				checkState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN));
			} else if (action
					.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				SupplicantState state = intent
						.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				// Turns the supplicant state into a DetailedState so that supplicant broadcasts
				// and network broadcasts share one status path.
				changeState(WifiInfo.getDetailedStateOf(state));
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo netInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				NetworkInfo.DetailedState state = netInfo.getDetailedState();
				changeState(state);
			}
		}

	};

	/**
	 * True only when the current connection has a non-null BSSID equal to the given one; with no
	 * connection info the result is false.
	 */
	private boolean isConnected(String BSSID) {
		if ((wifi.getConnectionInfo() != null)
				&& (wifi.getConnectionInfo().getBSSID() != null)
				&& (wifi.getConnectionInfo().getBSSID().contentEquals(BSSID)))
			return true;
		else
			return false;
	}

	public void displayWiFiNetworks() {
		// The HashSet below drops the order, so the list is sorted again afterwards; both removing
		// duplicates and sorting depend on WPScanResult's equality and ordering.
		Collections.sort(startResults);
		// Drop duplicate entries before showing the list
		Set<WPScanResult> endResults = new HashSet<WPScanResult>(startResults);
		List<WPScanResult> lsr = new ArrayList<WPScanResult>(endResults);
		Collections.sort(lsr);
		// A new adapter is made on each call rather than updating the old one, which is why the
		// scan button can notify whatever adapter is current.
		ScanViewAdapter adapter = new ScanViewAdapter(this,
				R.layout.show_wifi_row, lsr);

		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

	}

	private void serviceState(boolean state) {
		Intent intent = new Intent(getApplicationContext(),
				WiFiPassService.class);
		// Adds the TAG category to the intent that both starts and stops the service, so both
		// calls describe the same intent.
		intent.addCategory(TAG);
		if (state == true) {
			startService(intent);

		} else {
			stopService(intent);

		}
	}

	/**
	 * Packs the network's SSID, security label, signal drawable and BSSID into extras. It opens
	 * the connected-network screen, with frequency added, only when the tapped BSSID is the
	 * current connection and the supplicant has COMPLETED.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Intent intent = new Intent();
		boolean transfer = false;
		Bundle bundle = new Bundle();
		WPScanResult wpsr = (WPScanResult) parent
				.getAdapter().getItem(position);
		Log.v(TAG, "results.get(position).SSID = " + wpsr.SSID);
		bundle.putString("NETWORK_SSID", wpsr.SSID);
		bundle.putString("NETWORK_DISPLAY_SECURITY",
				getScanResultDisplaySecurity(wpsr));
		bundle.putInt("NETWORK_SIGNAL", determineSignalStrength(wpsr.level));
		bundle.putString("NETWORK_BSSID", wpsr.BSSID);
		if (wifi.isWifiEnabled()) {
			try {
				// Any exception in this check, for example when the connection has no BSSID, is
				// ignored, and the tap falls through to the normal screen.
				Log.v(TAG, "wifi.getConnectionInfo().getSupplicantState() = " + wifi.getConnectionInfo().getSupplicantState().toString());
				if ((wifi.getConnectionInfo().getBSSID()
						.contentEquals(wpsr.BSSID))
						&& (wifi.getConnectionInfo().getSupplicantState()
								.equals(SupplicantState.COMPLETED))) {
					bundle.putInt("NETWORK_FREQUENCY", wpsr.frequency);
					intent.putExtras(bundle);
					intent.setClass(this, NetworkInfoConnected.class);
					startActivity(intent);
					transfer = true;
				}
			} catch (Exception e) {
				//ignore
			}
		}
		// Every tap that didn't reach the connected screen opens the normal network screen.
		if (transfer == false) {
			intent.putExtras(bundle);
			intent.setClass(this, NetworkInfoNormal.class);
			startActivity(intent);
		}
	}

	/**
	 * Works in two passes. The first keeps every result whose SSID differs from the connected
	 * SSID. The second appends only the entry for the connected access point. Results that share
	 * the connected SSID but have another BSSID are left out. When Wi-Fi is off, the list is shown
	 * empty.
	 */
	public void scanWifi() {
		startResults.clear();

		if (wifi.isWifiEnabled() == true) {
			for (int i = 0; i < wifi.getScanResults().size(); i++) {
				ScanResult sr = null;
				try {
					// getScanResults is fetched again at each index, so a failed lookup leaves sr
					// null and that entry is skipped.
					sr = wifi.getScanResults().get(i);
				} catch (Exception e) {
				}
				try {
					if ((sr != null)
							&& (!wifi.getConnectionInfo().getSSID()
									.equals(sr.SSID))) {
						startResults.add(new WPScanResult(sr,
								isConnected(sr.BSSID)));
					}
				} catch (Exception ignore) {
					startResults.add(new WPScanResult(sr,
							isConnected(sr.BSSID)));
				}

			}

			try {
				// Appends the access point that matches both the connected SSID and BSSID. After
				// the sort, its position depends on WPScanResult's ordering.
				for (ScanResult sr : wifi.getScanResults()) {
					if (wifi.getConnectionInfo().getSSID().equals(sr.SSID)
							&& (isConnected(sr.BSSID))) {
						startResults.add(new WPScanResult(sr,
								isConnected(sr.BSSID)));
					}
				}
			} catch (Exception e) {
			}
		}
		displayWiFiNetworks();
	}

	/**
	 * Shows the dialog only while Wi-Fi is off. Its positive button turns the hotspot off by
	 * reflection before enabling Wi-Fi, and the other button just closes it.
	 */
	public void checkWifiEnabled() {
		boolean enabledWifi = wifi.isWifiEnabled();
		if (!enabledWifi) {
			final Dialog eWifi = new Dialog(this,R.style.ThemeDialogCustom);

			eWifi.requestWindowFeature(Window.FEATURE_NO_TITLE);
			eWifi.setContentView(R.layout.custom_dialog);
			((TextView) eWifi.findViewById(R.id.custom_dlg_header)).setText(getString(R.string.enable_wifi_title));
			((TextView) eWifi.findViewById(R.id.custom_dlg_body)).setText(getString(R.string.enable_wifi_message));

			TextView mPositiveButton = (TextView) eWifi.findViewById(R.id.custom_dlg_dlgButtonOK);
			mPositiveButton.setText(R.string.enable_wifi_on);
			mPositiveButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Method mSetWifiApEnabled = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
								mSetWifiApEnabled.invoke(wifi, null, false);
							} catch (Exception e) {
							}
							enableWifi(true);
							eWifi.dismiss();

						}
					});

			TextView mNeutralButton = (TextView) eWifi.findViewById(R.id.custom_dlg_dlgButtonNO);
			mNeutralButton.setText(R.string.enable_wifi_later);
			mNeutralButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							eWifi.dismiss();
						}
					});

			eWifi.show();
		}

	}

	/**
	 * Prompts only when both the GPS and the network location providers are off, and sends the
	 * user to the system location settings.
	 */
	public void checkGPSEnabled() {
		final boolean enabledGPS = locManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		final boolean enabledNetworkGPS = locManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!enabledGPS && !enabledNetworkGPS) {
			final Dialog eGPS = new Dialog(this,R.style.ThemeDialogCustom);

			eGPS.requestWindowFeature(Window.FEATURE_NO_TITLE);
			eGPS.setContentView(R.layout.custom_dialog);
			((TextView) eGPS.findViewById(R.id.custom_dlg_header)).setText(getString(R.string.enable_gps_title));
			((TextView) eGPS.findViewById(R.id.custom_dlg_body)).setText(getString(R.string.enable_gps_message));

			TextView mPositiveButton = (TextView) eGPS.findViewById(R.id.custom_dlg_dlgButtonOK);
			mPositiveButton.setText(R.string.enable_gps_setting);
			mPositiveButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					eGPS.dismiss();

				}

			});

			TextView mNeutralButton = (TextView)eGPS.findViewById(R.id.custom_dlg_dlgButtonNO);
			mNeutralButton.setText(R.string.enable_gps_later);
			mNeutralButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					eGPS.dismiss();
				}

			});

			eGPS.show();
		}
	}

	/**
	 * Maps a dBm level to a bar icon using inclusive lower bounds: -60 is excellent, -70 is good,
	 * -95 is fair, -110 is poor and -121 is none.
	 */
	public int determineSignalStrength(int level) {
		if (level >= -60)
			return R.drawable.img_signal_strength_excellent;
		else if (level >= -80)
			return R.drawable.img_signal_strength_good;
		else if (level >= -100)
			return R.drawable.img_signal_strength_fair;
		else if (level >= -120)
			return R.drawable.img_signal_strength_poor;
		else
			return R.drawable.img_signal_strength_none;
	}

	/**
	 * These exact strings are what the switch handler compares against. A state code not listed
	 * here leaves the result null.
	 */
	public String getWifiStateStr() {
		String szState = null;

		switch (wifi.getWifiState()) {
			case WifiManager.WIFI_STATE_DISABLING:
				szState = "Disabling...";
			break;
			case WifiManager.WIFI_STATE_DISABLED:
				szState = "Disabled";
			break;
			case WifiManager.WIFI_STATE_ENABLING:
				szState = "Enabling...";
			break;
			case WifiManager.WIFI_STATE_ENABLED:
				szState = "Enabled";
			break;
			case WifiManager.WIFI_STATE_UNKNOWN:
				szState = "Unknown";
			break;
			default:
		}

		return szState;
	}


	/**
	 * FAILED is only logged, and states not listed here leave the status text as it was.
	 */
	private void changeState(NetworkInfo.DetailedState state) {
		if (state == NetworkInfo.DetailedState.SCANNING) {
			Log.v("wifiSupplicanState", "SCANNING");
			mWifiStatus.setText("Scanning...");
		} else if (state == NetworkInfo.DetailedState.CONNECTING) {
			Log.v("wifiSupplicanState", "CONNECTING");
			mWifiStatus.setText("Connecting...");
		} else if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
			Log.v("wifiSupplicanState", "OBTAINING_IPADDR");
			mWifiStatus.setText("Obtaining IP Address...");
		} else if (state == NetworkInfo.DetailedState.CONNECTED) {
			Log.v("wifiSupplicanState", "CONNECTED");
			// The SSID is read from the live connection info rather than from the broadcast.
			if (wifi.getConnectionInfo().getSSID() != null)
				mWifiStatus.setText("Connected to "
						+ wifi.getConnectionInfo().getSSID());
			else
				mWifiStatus.setText("");
		} else if (state == NetworkInfo.DetailedState.DISCONNECTING) {
			Log.v("wifiSupplicanState", "DISCONNECTING");
			mWifiStatus.setText("Disconnecting...");
		} else if (state == NetworkInfo.DetailedState.DISCONNECTED) {
			Log.v("wifiSupplicanState", "DISCONNECTED");
			mWifiStatus.setText("Disconnected");
		} else if (state == NetworkInfo.DetailedState.FAILED) {
			Log.v("wifiSupplicanState", "FAILED");
		}
	}

	/**
	 * ENABLED changes only the button label, and ENABLING and DISABLING change only the status
	 * text. The label set here is what the switch handler checks before acting.
	 */
	public void checkState(int wifiState) {

		if (wifiState == WifiManager.WIFI_STATE_ENABLING) {
			Log.v("WifiManager", "WIFI_STATE_ENABLING");
			mWifiStatus.setText("Enabling Wi-Fi...");
		} else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
			Log.v("WifiManager", "WIFI_STATE_ENABLED");
			mWifiSwitch.setText("Turn Off");
		} else if (wifiState == WifiManager.WIFI_STATE_DISABLING) {
			Log.v("WifiManager", "WIFI_STATE_DISABLING");
			mWifiStatus.setText("Disabling Wi-Fi...");
		} else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
			Log.v("WifiManager", "WIFI_STATE_DISABLED");
			mWifiStatus.setText("Wi-Fi Disabled");
			mWifiSwitch.setText("Turn On");
		}

	}

	/**
	 * Posts the call to the handler with no delay, so setWifiEnabled runs after the current click
	 * handler has returned, on the thread the handler was created on.
	 */
	private void enableWifi(final boolean enable) {
		Runnable r = new Runnable() {
			public void run() {
				wifi.setWifiEnabled(enable);
			}
		};
		handler.postDelayed(r, 0);
	}

	/**
	 * Shows the upload-success toast for any request code, but only when the result is RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Toast.makeText(this, R.string.upload_network_success,
					Toast.LENGTH_SHORT).show();
		}
	}

}
