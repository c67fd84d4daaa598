/*
 * Shows one scanned Wi-Fi network, passed in through intent extras, and lets the user connect to
 * it, change its saved password, forget it, or connect with a password looked up in a local
 * database by BSSID. onCreate chooses which buttons and password widgets to show from two things:
 * whether the SSID is already saved in the system, and whether the network is labelled open.
 * Connecting adds or enables a system Wi-Fi configuration and sets beginConnect. checkNetwork then
 * runs from a five-second timer and from network-state broadcasts, and once the device reports
 * this SSID as connected it offers an upload through uploadWifi. The fields beginConnect, netId
 * and password carry state between the click handler, connectNetwork and checkNetwork, all on the
 * main thread.
 */
package self.th.wifipass;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class NetworkInfoNormal extends Activity {
		
	/**
	 * System Wi-Fi service obtained in onCreate; every read and change of saved networks here goes
	 * through it.
	 */
	private WifiManager wifi;
	private LocationManager locManager;
	private EditText mEditPass;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there and may
	 * show dialogs.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by setTimer, which replaces it on each call, so onDestroy cancels only the most recent
	 * posted check.
	 */
	private Runnable checkRunnable;
	/**
	 * Password field of the change-password dialog, reassigned each time that dialog opens; the
	 * shared click handler reads it for the dialog's check box.
	 */
	private EditText inputPass;

	private TextView mDisplaySSID;
	private TextView mDisplaySecurity;
	private ImageView mDisplaySignal;
	private TextView mPassError;

	private Button mConnectButton;
	private Button mDBButtonTop;
	private Button mDBButtonBot;
	private Button mForgetButtonTop;  //top and bottom refer to the position on the screen
	private Button mForgetButtonBot;
	private Button mBackButton;
	private Button mChangeButton;
	private TextView mPassText;
	private View lineBreakTop;
	private View lineBreakBot;
	private View titleView;

	private CheckBox mCheckPass;
	private CheckBox checkBox;

	/**
	 * The four network fields below come from the launching intent's extras in onCreate.
	 */
	private String networkSSID;	
	private String networkBSSID;
	private String networkDisplaySecurity;
	/**
	 * Password of the current attempt, set from the typed text or the database; checkNetwork
	 * passes it to uploadWifi. Enabling an already saved entry does not set it, so it keeps its
	 * earlier value, null if none.
	 */
	private String password;
	/**
	 * Used as a drawable resource id, since onCreate passes it straight to getDrawable.
	 */
	private int networkSignal;
	private boolean networkConfig;

	private static final String TAG = "NetworkInfo";
	/**
	 * Id of the system configuration being connected, or -1 for none; set by the connect click and
	 * by connectNetwork from addNetwork, and removed by checkNetwork when the attempt fails.
	 */
	int netId = -1;
	/**
	 * True while a connection started on this screen is awaited; checkNetwork acts only while it
	 * is set, and clears it on success and on failure.
	 */
	private boolean beginConnect = false;
	private ClickHandler clickHandler = null;
	private DBHelper db;

	/**
	 * Network-state broadcasts re-run checkNetwork, so the outcome is seen whether it settles
	 * before or after the timer fires.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "mReceiverStart");
			// The only action registered in onResume.
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				checkNetwork();
			}
		}
	};
	
	/**
	 * Registering here and unregistering in onPause keeps the receiver live only while the screen
	 * is in the foreground.
	 */
	protected void onResume() {
		super.onResume();
		Log.v("debug", "ShowWiFiActivity resume");
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mReceiver, mIntentFilter);
    }
	
	protected void onPause() {
		// Each onPause follows an onResume, so the receiver is registered at this point;
		// unregistering one that is not registered throws IllegalArgumentException.
		unregisterReceiver(mReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The connection check posted by setTimer must not run on a screen that is gone.
		handler.removeCallbacks(checkRunnable);
		super.onDestroy();
	}

	/**
	 * Requires the extras NETWORK_SSID, NETWORK_DISPLAY_SECURITY, NETWORK_SIGNAL and
	 * NETWORK_BSSID; with no extras at all getExtras returns null and the first getString throws.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);				
		setContentView(R.layout.network_info_open);
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Bundle bundle = getIntent().getExtras();
		db = new DBHelper(getBaseContext());		
		clickHandler = new ClickHandler();
		networkSSID = bundle.getString("NETWORK_SSID");			
		networkDisplaySecurity = bundle.getString("NETWORK_DISPLAY_SECURITY");
		networkSignal = bundle.getInt("NETWORK_SIGNAL");
		networkBSSID = bundle.getString("NETWORK_BSSID");
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);	
		mEditPass = (EditText) findViewById(R.id.edittext_pass);
		mPassText = (TextView) findViewById(R.id.info_password_text);
		titleView = findViewById(R.id.title_bar);
		titleView.setOnClickListener(clickHandler);
		
		mDisplaySSID = (TextView) findViewById(R.id.ssid_display);
		mDisplaySSID.setText(networkSSID);
					
		mDisplaySecurity = (TextView) findViewById(R.id.network_security_display);
		mDisplaySecurity.setText(networkDisplaySecurity);
		
		mDisplaySignal = (ImageView) findViewById(R.id.signal_strength_display);			
		mDisplaySignal.setImageDrawable(getResources().getDrawable(networkSignal));	
		
		mCheckPass = (CheckBox) findViewById(R.id.checkbox_password);
		mCheckPass.setOnClickListener(clickHandler);

		mConnectButton = (Button) findViewById(R.id.info_connect_button);
		mConnectButton.setOnClickListener(clickHandler);

		mChangeButton = (Button) findViewById(R.id.info_change_button);
		mChangeButton.setOnClickListener(clickHandler);

		mForgetButtonTop = (Button) findViewById(R.id.info_forget_button_top);
		mForgetButtonTop.setOnClickListener(clickHandler);

		mForgetButtonBot = (Button) findViewById(R.id.info_forget_button_bot);
		mForgetButtonBot.setOnClickListener(clickHandler);

		mDBButtonBot = (Button) findViewById(R.id.info_db_button_bot);
		mDBButtonBot.setOnClickListener(clickHandler);

		mDBButtonTop = (Button) findViewById(R.id.info_db_button_top);
		mDBButtonTop.setOnClickListener(clickHandler);

		mPassError = (TextView)findViewById(R.id.network_info_pass_error);
		// Stays hidden until a connect attempt finds an empty password.
		mPassError.setVisibility(View.GONE);

		lineBreakTop = findViewById(R.id.linebreak_top);		
		lineBreakBot = findViewById(R.id.linebreak_bot);
				
		//if network has already been configured in system or network is open
		if ((checkConfig()) || ((networkDisplaySecurity.contentEquals("Open Network")))) {
			Log.v(TAG, "network is secured");

			// A saved entry or an open network needs no password, so the password row and its
			// check box are hidden.
			mPassText.setVisibility(View.GONE);
			mEditPass.setVisibility(View.GONE);
			mCheckPass.setVisibility(View.GONE);

			if (networkDisplaySecurity.contentEquals("Open Network")) {
				//if open network, remove unnecessary widget and set Connect and DB button to work right
				mChangeButton.setVisibility(View.GONE);
				mForgetButtonTop.setVisibility(View.GONE);
				// When the database has this BSSID, the bottom database button is shown; otherwise
				// the bottom forget button is hidden and the connect button gets WRAP_CONTENT
				// params with a layout weight of 11.
				if (db.checkDB(networkBSSID)) {
					mDBButtonBot.setVisibility(View.VISIBLE);
				} else {
					TableLayout.LayoutParams textViewParam = new TableLayout.LayoutParams(
							TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 11.0f);
					mConnectButton.setLayoutParams(textViewParam);
					mForgetButtonBot.setVisibility(View.GONE);
				}

			} else {
				//if not open network, set Forget button to show at bottom 
				if (db.checkDB(networkBSSID)) {
					mPassText.setVisibility(View.GONE);
					mEditPass.setVisibility(View.GONE);
					mCheckPass.setVisibility(View.GONE);

					mForgetButtonBot.setVisibility(View.GONE);
					mDBButtonTop.setVisibility(View.VISIBLE);
				} else {
					mForgetButtonTop.setVisibility(View.GONE);					
					TableLayout.LayoutParams textViewParam = new TableLayout.LayoutParams(
							TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 11.0f);
					mConnectButton.setLayoutParams(textViewParam);
					lineBreakTop.setVisibility(View.GONE);
				}					
			}			
		//if network has not been configured in system
		} else {
			// Unsaved secured network: nothing to forget or change, so only connect and, with a
			// database entry, the top database button remain.
			mForgetButtonTop.setVisibility(View.GONE);
			mForgetButtonBot.setVisibility(View.GONE);
			lineBreakBot.setVisibility(View.GONE);
			mChangeButton.setVisibility(View.GONE);
			if (db.checkDB(networkBSSID)) {
				mDBButtonTop.setVisibility(View.VISIBLE);
			} else {
				TableLayout.LayoutParams textViewParam = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 11.0f);
				mConnectButton.setLayoutParams(textViewParam);
			}
		}
	}	

	/**
	 * Only labels equal to "WEP" or containing "WPA" are looked up among saved networks; any other
	 * label, "Open Network" included, gives false. Example: "WPA2 PSK" contains "WPA", so
	 * checkConfigured runs.
	 */
	public boolean checkConfig() {
		boolean result;

		if ((networkDisplaySecurity.contentEquals("WEP")) || (networkDisplaySecurity.contains("WPA"))) {
			result = checkConfigured(networkSSID);
		} else {
			result = false;
		}

		return result;
	}
	
	/**
	 * Saved SSIDs are stored quoted; substring(1, length-1) drops the first and last characters,
	 * so "\"Home\"" becomes Home, which is trimmed and compared with clickedSSID as given. The
	 * first match ends the loop.
	 */
	public boolean checkConfigured(String clickedSSID) {
		List<WifiConfiguration> lwc = wifi.getConfiguredNetworks();
		String configSSID;
		boolean result = false;
		int i = 0;

		// With Wi-Fi off there is no list of saved networks, so nothing counts as configured.
		while (lwc != null && i<lwc.size()) {
			configSSID = lwc.get(i).SSID;

			if ((configSSID.substring(1, configSSID.length()-1).trim()).contentEquals(clickedSSID)) {
				result = true;					
				break;				
			}
			i++;			
		}

		return result;	
	}	
	//finish this activity too when the started activity returns RESULT_OK
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked; the only activity started for a result here is
		// NetworkUpload, with code 0 from uploadWifi.
		if  (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Builds a new system configuration from the security label, adds it, saves, and enables it
	 * with disableOthers true. The label is tested for WEP first, then WPA, then open; a label
	 * matching none leaves a configuration with only the SSID. A new entry is added even when this
	 * SSID is already saved. beginConnect is set before any change so broadcasts caused by this
	 * attempt are handled.
	 */
	public void connectNetwork(String SSID, String password, String security) {
		beginConnect = true;
		WifiConfiguration conf = new WifiConfiguration();
		// Plain-text SSIDs are given to WifiConfiguration inside double quotes.
		conf.SSID = "\"" + SSID + "\"";
		
		if (security.contains("WEP")) {
			Log.v(TAG, "WEP");
			conf.hiddenSSID = true;
			conf.status = WifiConfiguration.Status.DISABLED;
			conf.priority = 40;

			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

			// A key of 10, 26 or 58 hex digits is stored as it is, which the framework reads as hex.
			// Any other key is text and is quoted, as changePassNetwork does.
			conf.wepKeys[0] = password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}") ? password
					: "\"" + password + "\"";
			conf.wepTxKeyIndex = 0;
		} else if (security.contains("WPA") || security.contains("WPA2")) {
			Log.v(TAG, "WPA/WPA2 PSK");
				
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);			
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);						
			// A quoted preSharedKey is read by the framework as an ASCII passphrase.
			conf.preSharedKey = "\"" + password + "\"";
			Log.v(TAG, "PSK pass set");

		} else if (security.contains("Open Network")) {
			Log.v(TAG, "Open Network");
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		Log.v(TAG, "Check Wifi connected");
		
		// If addNetwork fails it returns -1; enableNetwork then returns false and the failure
		// branch below runs.
		netId = wifi.addNetwork(conf);
		wifi.saveConfiguration();
		boolean enableCheck = wifi.enableNetwork(netId, true);
		Log.v(TAG, "enableNetwork returned " + String.valueOf(enableCheck));
		if (!enableCheck) {
			// On failure the entry just added is removed again and the wait is cancelled before
			// the password-error dialog shows.
			wifi.removeNetwork(netId);
			beginConnect = false;
			final Dialog incorrectPassDialog = new Dialog(this, R.style.ThemeDialogCustom);
			incorrectPassDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			incorrectPassDialog.setContentView(R.layout.custom_dlg_positive_only);
			((TextView)incorrectPassDialog.findViewById(R.id.custom_dlg_positive_only_header)).setText(R.string.dlg_connecting_title);
			((TextView)incorrectPassDialog.findViewById(R.id.custom_dlg_positive_only_body)).setText(R.string.msg_network_info_error_pass);
			TextView positiveButton = (TextView) incorrectPassDialog.findViewById(R.id.custom_dlg_positiveButtonOK);
			positiveButton.setText(R.string.txtBack);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					incorrectPassDialog.dismiss();
				}
			});
			incorrectPassDialog.show();		
		} else {
			// On success the timer gives checkNetwork a pass after five seconds, in addition to
			// the broadcasts.
			setTimer();
			// checkWebLogin performs HTTP I/O, which Android forbids on the main thread
			// (NetworkOnMainThreadException), so it gets its own thread.
			new Thread(new Runnable() {
				public void run() {
					checkWebLogin();
				}
			}).start();
		}		
	}

	protected void setTimer() {
		checkRunnable = new Runnable() {
			public void run() {
				checkNetwork();
			}
		};
		// 5000 ms delay; the runnable runs on the main thread through handler.
		handler.postDelayed(checkRunnable, 5000);
	}

	/**
	 * With the BSSID already in the database there is nothing to upload and the screen just
	 * closes. Otherwise the GPS prompt, if needed, is shown first, then a yes/no dialog: yes
	 * starts NetworkUpload with SSID, password and security label, and onActivityResult finishes
	 * this screen when that returns RESULT_OK; no finishes at once.
	 */
	private void uploadWifi(final String password) {
		if (!db.checkDB(networkBSSID)) {
			checkGPSEnabled();
			final Dialog uploadDialog = new Dialog(this, R.style.ThemeDialogCustom);
			uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			uploadDialog.setContentView(R.layout.custom_dialog);
			TextView title = (TextView) uploadDialog.findViewById(R.id.custom_dlg_header);
			title.setText("Upload Network: " + networkSSID);
			TextView text = (TextView) uploadDialog.findViewById(R.id.custom_dlg_body);
			text.setText(R.string.upload_network_message);
			TextView positiveButton = (TextView) uploadDialog.findViewById(R.id.custom_dlg_dlgButtonOK);
			positiveButton.setText(R.string.ok_label);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					uploadDialog.dismiss();
					Bundle bundle = new Bundle();
					bundle.putString("NETWORK_SSID", networkSSID);
					bundle.putString("NETWORK_PASSWORD", password);
					bundle.putString("NETWORK_DISPLAY_SECURITY", networkDisplaySecurity);
					Intent intent = new Intent();
					intent.setClass(NetworkInfoNormal.this, NetworkUpload.class);
					intent.putExtras(bundle);					
					startActivityForResult(intent,0);
				}
			});
			TextView negativeButton = (TextView) uploadDialog.findViewById(R.id.custom_dlg_dlgButtonNO);
			negativeButton.setText(R.string.no_label);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					uploadDialog.dismiss();
					NetworkInfoNormal.this.finish();
				}
			});
			uploadDialog.show();
		} else {
			this.finish();
		}		
	}

	/**
	 * When either the GPS or the network location provider is on, nothing is shown. Otherwise a
	 * dialog offers the location settings screen; the caller does not wait for the answer.
	 */
	public void checkGPSEnabled() {	  
		boolean enabledGPS = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean enabledNetworkGPS = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (enabledGPS || enabledNetworkGPS) {
		} 
		else {
			final Dialog eGPS = new Dialog(this, R.style.ThemeDialogCustom);
			eGPS.requestWindowFeature(Window.FEATURE_NO_TITLE);  
			eGPS.setContentView(R.layout.custom_dialog);

			TextView title = (TextView) eGPS.findViewById( R.id.custom_dlg_header);
			title.setText(R.string.enable_gps_title);
			TextView text = (TextView) eGPS.findViewById( R.id.custom_dlg_body);
			text.setText(R.string.enable_gps_message);
			TextView positiveButton = (TextView) eGPS.findViewById(R.id.custom_dlg_dlgButtonOK);
			positiveButton.setText(R.string.enable_gps_setting);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					eGPS.dismiss();
				}
			});
			TextView negativeButton = (TextView) eGPS.findViewById(R.id.custom_dlg_dlgButtonNO);
			negativeButton.setText(R.string.enable_gps_later);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					eGPS.dismiss();
				}
			});
			eGPS.show();
		}	  
	}

	/**
	 * Fetches a fixed page and compares the requested host with the host finally reached. The work
	 * runs on the calling thread, so connectNetwork calls it from a worker thread.
	 */
	public void checkWebLogin() {
		try {
			URL url = new URL("http://www.android.com/");
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			try {				
				Log.v(TAG, url.openConnection().toString());
				Log.v(TAG, url.getHost().toString());
				// Reading the input stream sends the request; HttpURLConnection follows redirects
				// within the same protocol, so afterwards getURL holds the final address.
				new BufferedInputStream(urlConnection.getInputStream());
				Log.v(TAG, "we were here!!!!!");
				Log.v(TAG, urlConnection.getURL().getHost());	
				HttpContext context = new BasicHttpContext();
				HttpHost host = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				if (host != null) {
					Log.v(TAG, host.toURI());
				}
								
				if (url.getHost().equals(urlConnection.getURL().getHost())) {
					//don't do anything because we were not redirected
				} else {
					Log.v(TAG, "we were redirect!!!!!");
					//we were redirected
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on IOException alike, releasing the connection.
				urlConnection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on the main thread from the timer and the receiver, and does nothing unless
	 * beginConnect is set. Three cases: the reported SSID, with quotes removed, equals networkSSID
	 * and Wi-Fi is connected or connecting, so the upload offer follows; the SSID is null and
	 * netId is set, so the attempt is treated as failed; any other SSID leaves the wait running
	 * for the next event.
	 */
	public void checkNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		Log.v(TAG, "mWifi = " + String.valueOf(mWifi.isConnectedOrConnecting()));
		Log.v(TAG, "beginConnect = " + String.valueOf(beginConnect));
		Log.v(TAG, "netId = " + String.valueOf(netId));
		if (beginConnect) {							
			Log.v(TAG, "ssid = " + wifi.getConnectionInfo().getSSID());
			if (wifi.getConnectionInfo().getSSID() != null) {
				Log.v(TAG, "contentequal wifi ssid not null");
				// getSSID returns the name quoted, e.g. "\"Cafe\"", and replace strips the quotes
				// to Cafe before comparing.
				if (wifi.getConnectionInfo().getSSID().replace("\"", "").contentEquals(networkSSID)) {
					Log.v(TAG, "contentequal wifi ssid true");
					if (mWifi.isConnectedOrConnecting()) {
						uploadWifi(password);
						beginConnect = false;
					}		
				}			
			} else if (netId != -1) {
				Log.v(TAG, "wifi removenetwork netid");
				// The failed entry is removed and saved and Wi-Fi disconnected, so the next
				// attempt starts from no saved entry.
				boolean removed = wifi.removeNetwork(netId);
				wifi.saveConfiguration();
				Log.v(TAG, String.valueOf(removed));
				wifi.disconnect();
				beginConnect = false;
				final Dialog incorrectPassDialog = new Dialog(this, R.style.ThemeDialogCustom);
				incorrectPassDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				incorrectPassDialog.setContentView(R.layout.custom_dlg_positive_only);
				((TextView)incorrectPassDialog.findViewById(R.id.custom_dlg_positive_only_header)).setText(R.string.dlg_connecting_title);
				((TextView)incorrectPassDialog.findViewById(R.id.custom_dlg_positive_only_body)).setText(R.string.msg_network_info_error_pass);
				TextView positiveButton = (TextView) incorrectPassDialog.findViewById(R.id.custom_dlg_positiveButtonOK);
				positiveButton.setText(R.string.txtBack);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						incorrectPassDialog.dismiss();
					}
				});
				incorrectPassDialog.show();
			}
		}        
	}

	/**
	 * Builds a fresh configuration for networkSSID with the new password and applies it to the
	 * saved entry with the same SSID, then saves, enables and reassociates. Unlike connectNetwork,
	 * a WEP key here is always quoted as text. When no saved SSID matches, nothing changes and no
	 * dialog shows.
	 */
	public void changePassNetwork(String password) {
		List<WifiConfiguration> wifiConf = wifi.getConfiguredNetworks();
		String configSSID;
		int i = 0;

		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + networkSSID + "\"";
		// updateNetwork finds the entry to change by networkId, so the loop below gives conf the
		// matched entry's own id, the one the enable call uses too.

		if (networkDisplaySecurity.contains("WEP")) {
			Log.v(TAG, "WEP");		

			conf.wepKeys[0] = "\"" + password + "\"";
			conf.wepTxKeyIndex = 0;

			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		} else if (networkDisplaySecurity.contains("WPA") || networkDisplaySecurity.contains("WPA2")) {
			Log.v(TAG, "WPA/WPA2 PSK");
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);			
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

			conf.preSharedKey = "\"" + password + "\"";
			Log.v(TAG, "PSK pass set");

		} else if (networkDisplaySecurity.contains("Open Network")) {
			Log.v(TAG, "Open Network");
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}		

		while (i<wifiConf.size()) {
			configSSID = wifiConf.get(i).SSID;

			if ((configSSID.substring(1, configSSID.length()-1).trim()).contentEquals(networkSSID)) {
				conf.networkId = wifiConf.get(i).networkId;
				// updateNetwork returns -1 on failure; that, or a false enableNetwork, brings up
				// the error dialog.
				int updateCheck = wifi.updateNetwork(conf);			
				boolean saved = wifi.saveConfiguration();
				boolean enableCheck = wifi.enableNetwork(wifiConf.get(i).networkId, true);
				// Reassociating makes the device reconnect to the access point with the updated
				// key.
				wifi.reassociate();
				Log.v(TAG, "saveConfiguration returned " + saved );
				Log.v(TAG, "enableNetwork returned " + enableCheck );
				Log.v(TAG, "updateNetwork returned " + updateCheck );
				if ((updateCheck == -1) || (!enableCheck)) {
					beginConnect = false;
					final Dialog incorrectPassDialog = new Dialog(this, R.style.ThemeDialogCustom);
					incorrectPassDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					incorrectPassDialog.setContentView(R.layout.custom_dlg_positive_only);
					((TextView)incorrectPassDialog.findViewById(R.id.custom_dlg_positive_only_header)).setText(R.string.dlg_change_pass_title);
					((TextView)incorrectPassDialog.findViewById(R.id.custom_dlg_positive_only_body)).setText(R.string.msg_network_info_error_pass);
					TextView positiveButton = (TextView) incorrectPassDialog.findViewById(R.id.custom_dlg_positiveButtonOK);
					positiveButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							incorrectPassDialog.dismiss();
						}
					});
					incorrectPassDialog.show();		
				}
				break;
			}
			i++;
		}		
	}
	// Click event for all the buttons
	private class ClickHandler implements View.OnClickListener {
		public void onClick(View v) {			
			if ((v == mCheckPass) || (v == checkBox)) {
				// Checked shows the password as plain text; unchecked masks it. The dialog's box acts
				// on the dialog's field.
				EditText field = (v == mCheckPass) ? mEditPass : inputPass;
				if (!((CheckBox) v).isChecked()) {
					field.setTransformationMethod(new PasswordTransformationMethod());
				} else {
					field.setTransformationMethod(null);
				}							
			}
			// A saved entry is enabled directly, with no timer, so only broadcasts drive
			// checkNetwork. Otherwise an empty or blank password is refused unless the network is
			// open, and any other text, kept untrimmed, goes to connectNetwork. Example: "  "
			// trims to "", so the error text shows.
			if (v == mConnectButton) {
				List<WifiConfiguration> wifiConf = wifi.getConfiguredNetworks();			
				String configSSID;
				int i = 0;

				// netId ends as the matching id, or -1 when nothing matched, the list is empty or
				// Wi-Fi is off and there is no list.
				netId = -1;
				if (wifiConf != null && wifiConf.size() != 0) {
					while (i<wifiConf.size()) {
						configSSID = wifiConf.get(i).SSID;

						// Compares against networkSSID trimmed, unlike the other SSID loops.
						if ((configSSID.substring(1, configSSID.length()-1).trim()).contentEquals(networkSSID.trim())) {
							netId = wifiConf.get(i).networkId;
							break;
						} else {
							netId = -1;
						}
						i++;
					}
				}

				if (netId != -1) {
					beginConnect = true;
					boolean enabled = wifi.enableNetwork(netId, true);
					Log.v(TAG, "enableNetwork returned " + enabled);
				} else if (mEditPass.getText().toString().trim().contentEquals("") && (!networkDisplaySecurity.contentEquals("Open Network"))) {						
					mPassError.setText(R.string.msg_network_info_error_no_pass);
					NetworkInfoNormal.this.mPassError.setVisibility(View.VISIBLE);
				} else {
					password = mEditPass.getText().toString();
					Log.v(TAG, "start connectnetwork()");
					connectNetwork(networkSSID, password, networkDisplaySecurity);
				}
			}
			if ((v == mBackButton) || (v == titleView)) {
				NetworkInfoNormal.this.finish();
			}
			// The dialog's own error view shadows the activity's mPassError field. inputPass and
			// checkBox are reassigned so the shared handler's check-box branch acts on this
			// dialog's field.
			if (v == mChangeButton) {
				final Dialog changePass = new Dialog(NetworkInfoNormal.this, R.style.ThemeDialogCustom);
				changePass.requestWindowFeature(Window.FEATURE_NO_TITLE);
				changePass.setContentView(R.layout.custom_pass_dialog);
				final TextView mPassError = (TextView) changePass.findViewById(R.id.dlg_pass_error);
				mPassError.setVisibility(View.INVISIBLE);

				TextView title = (TextView) changePass.findViewById(R.id.dlg_pass_header);
				title.setText(R.string.pass_reenter_title);
				TextView text = (TextView) changePass.findViewById(R.id.dlg_pass_text);
				text.setText(R.string.pass_reenter_text);
				inputPass = (EditText) changePass.findViewById(R.id.dlg_pass_input);

				TextView positiveButton = (TextView) changePass.findViewById(R.id.dlg_pass_dlgButtonOK);
				checkBox = (CheckBox) changePass.findViewById(R.id.dlg_pass_checkbox);
				checkBox.setOnClickListener(clickHandler);

				positiveButton.setText(R.string.pass_reenter_yes);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A blank entry keeps the dialog open with an error; any other text goes
						// to changePassNetwork untrimmed and closes the dialog.
						if (inputPass.getText().toString().trim().contentEquals("")) {
							mPassError.setText(R.string.msg_network_info_error_no_pass);
							mPassError.setVisibility(View.VISIBLE);
						} else {
							String newPass= inputPass.getText().toString();
							changePassNetwork(newPass);
							changePass.dismiss();
						}
					}
				});

				TextView negativeButton = (TextView) changePass.findViewById(R.id.dlg_pass_dlgButtonNO);
				negativeButton.setText(R.string.pass_reenter_cancel);
				negativeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {          	
						changePass.dismiss();
					}
				});
				changePass.show();
			}
			if ((v == mForgetButtonTop) || (v == mForgetButtonBot)) {
				final Dialog forgetDialog = new Dialog(NetworkInfoNormal.this, R.style.ThemeDialogCustom);
				forgetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				forgetDialog.setContentView(R.layout.custom_dialog);
				TextView title = (TextView) forgetDialog.findViewById(R.id.custom_dlg_header);
				title.setText(R.string.wifi_pass_title);
				TextView text = (TextView) forgetDialog.findViewById(R.id.custom_dlg_body);
				text.setText(R.string.forget_network_message);
				TextView positiveButton = (TextView) forgetDialog.findViewById(R.id.custom_dlg_dlgButtonOK);
				positiveButton.setText(R.string.forget_network_confirm);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// Forget acts on the saved entry matching this SSID; -1 when there is none
						// (or no list, with Wi-Fi off).
						int netid = -1;
						List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
						// The loop has no break, so with duplicate SSIDs the last matching entry
						// is the one removed.
						for (int i = 0; saved != null && i < saved.size(); i++) {
							String configSSID = saved.get(i).SSID;
							if ((configSSID.substring(1, configSSID.length()-1).trim()).contentEquals(networkSSID)) {
								netid = saved.get(i).networkId;
							}
						}
						if (netid != -1) {
							// After removal the change is saved, Wi-Fi disconnected and the screen
							// closed.
							boolean removed = wifi.removeNetwork(netid);
							wifi.saveConfiguration();
							Log.v(TAG, String.valueOf(removed));
							wifi.disconnect();
							NetworkInfoNormal.this.finish();
						} else {
							Toast toast = Toast.makeText(NetworkInfoNormal.this, "Cannot find network in Configured Networks", Toast.LENGTH_SHORT);
							toast.show();
						}
						forgetDialog.dismiss();
					}
				});
				TextView negativeButton = (TextView) forgetDialog.findViewById(R.id.custom_dlg_dlgButtonNO);
				negativeButton.setText(R.string.forget_network_cancel);
				negativeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {          		
						forgetDialog.dismiss();
					}
				});
				forgetDialog.show();
			}

			if ((v == mDBButtonTop) || (v == mDBButtonBot)) {
				// The stored password goes into the password field, as typed input would, and the
				// connection then follows the same path as a typed password.
				password = db.get(networkBSSID).password;
				connectNetwork(networkSSID, password, networkDisplaySecurity);
			}
		}

	}
}
