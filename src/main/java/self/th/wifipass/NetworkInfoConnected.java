/*
 * Shows details of the Wi-Fi network the device is on, and lets the user forget it, change its
 * stored key, or pass its name and key to the NetworkUpload screen. onCreate fills the screen from
 * intent extras and the live WifiInfo, and ClickHandler sends button taps to dialogs. For a
 * secured network, changePassNetwork rewrites the stored configuration with the entered key, sets
 * beginConnect and reassociates. mReceiver, registered only between onResume and onPause, then
 * watches network-state broadcasts. It either opens the upload screen once the link is up or
 * reports a wrong key. A RESULT_OK from the upload screen closes this one with the same result.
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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetworkInfoConnected extends Activity{
	
	private static final String TAG = "NetworkInfoConnected";
	// list index is the 2.4 GHz channel number
	private static final ArrayList<Integer> channelsFrequency = new ArrayList<Integer>(
			Arrays.asList(0,2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447,
					2452, 2457, 2462, 2467, 2472, 2484));
	private ImageView mDisplaySignal;
	private TextView mDisplayMacAddress, mDisplaySSID, mDisplaySpeed,
			mDisplayIP, mDisplayChannel, mDisplaySecurity, mDisplayStatus;
	private Button mForgetButtonOpen, mForgetButtonSecured;
	private Button mUploadButton,mChangePasswordButton;
	private WifiManager wifi;
	private LocationManager locManager;
	private WifiInfo currentNetwork;
	private View lineBreak,titleView;
	private String networkSSID, networkDisplaySecurity,
			networkMacAddress,typedPassword;
	private String networkStatus;
	private int networkSignal, networkIP, networkChannel,
			networkSpeed;
	/**
	 * Set by changePassDialog to that dialog's own key field; the checkbox listener reads it
	 * through this field. The upload button's dialog uses a local field of the same name instead.
	 */
	private EditText inputPass;
	/**
	 * Set only after changePassNetwork has updated and enabled the stored network. While it is
	 * true, mReceiver treats the next connected or fully disconnected state as the result of that
	 * key change. It is cleared on either result and in onPause.
	 */
	private boolean beginConnect = false;
	private ClickHandler clickHandler = null;
	private CheckBox checkBox;
	int times = 0;
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v("debug", "ShowWiFiActivity resume");
	
		// Because the receiver is registered here and removed in onPause, broadcasts are seen only
		// while the screen is in front. A key change still pending when the screen leaves is
		// dropped, since onPause also clears beginConnect.
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// This action is registered, but mReceiver acts only on network-state changes, so
		// supplicant broadcasts are just logged.
		mIntentFilter
				.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		registerReceiver(mReceiver, mIntentFilter);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mReceiver);
		beginConnect = false;
		super.onPause();

	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.network_info_connected);
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Status, link speed, BSSID and IP come from the live connection. SSID, frequency,
		// security label and signal come from the extras supplied by the launching screen.
		currentNetwork = wifi.getConnectionInfo();

		// get info from intent and current connection
		Bundle bundle = getIntent().getExtras();
		networkSSID = bundle.getString("NETWORK_SSID");
		networkStatus = currentNetwork.getSupplicantState().toString();
		networkSpeed = currentNetwork.getLinkSpeed();
		networkMacAddress = currentNetwork.getBSSID();
		// The frequency in MHz is mapped to a 2.4 GHz channel, e.g. 2437 gives 6. Any frequency
		// not in the table, such as 5180, shows as -1.
		networkChannel = getChannelFromFrequency(bundle.getInt("NETWORK_FREQUENCY"));
		networkIP = currentNetwork.getIpAddress();
		networkDisplaySecurity = bundle.getString("NETWORK_DISPLAY_SECURITY");
		// NETWORK_SIGNAL holds a drawable resource id rather than a strength value; it is passed
		// straight to getDrawable below.
		networkSignal = bundle.getInt("NETWORK_SIGNAL");

		lineBreak = findViewById(R.id.linebreak);

		// display UI on screen
		mDisplaySSID = (TextView) findViewById(R.id.info_connected_ssid_display);
		mDisplaySSID.setText(networkSSID);
		mDisplayStatus = (TextView)findViewById(R.id.info_connected_status_display);
		mDisplayStatus.setText(networkStatus);
		mDisplaySpeed = (TextView) findViewById(R.id.info_connected_speed_display);
		mDisplaySpeed.setText(networkSpeed + "Mbps");
		mDisplayMacAddress = (TextView) findViewById(R.id.info_connected_mac_address_display);
		mDisplayMacAddress.setText(networkMacAddress);
		mDisplayChannel = (TextView) findViewById(R.id.info_connected_channel_display);
		mDisplayChannel.setText(String.valueOf(networkChannel));
		mDisplaySecurity = (TextView) findViewById(R.id.info_connected_security_display);
		mDisplaySecurity.setText(networkDisplaySecurity);
		mDisplayIP = (TextView) findViewById(R.id.info_connected_ip_display);
		mDisplayIP.setText(getIpAddr(networkIP));
		mDisplaySignal = (ImageView) findViewById(R.id.info_connected_signal_strength_display);
		mDisplaySignal.setImageDrawable(getResources().getDrawable(
				networkSignal));

		clickHandler = new ClickHandler();

		titleView = findViewById(R.id.title_bar);
		titleView.setOnClickListener(clickHandler);

		mForgetButtonOpen = (Button) findViewById(R.id.info_connected_forget_button_open);
		mForgetButtonOpen.setOnClickListener(clickHandler);

		mForgetButtonSecured = (Button) findViewById(R.id.info_connected_forget_button_secured);
		mForgetButtonSecured.setOnClickListener(clickHandler);

		mUploadButton = (Button) findViewById(R.id.info_connected_upload_button);
		mUploadButton.setOnClickListener(clickHandler);

		mChangePasswordButton=(Button)findViewById(R.id.info_connected_change_password_button);
		mChangePasswordButton.setOnClickListener(clickHandler);
		
		// The label must equal "Open Network" exactly here. Open networks lose the change-password
		// and secured forget buttons. Secured ones lose the open forget button and the line break,
		// and the upload button gets a layout weight of 11.
		if(networkDisplaySecurity.contentEquals("Open Network")){
			mChangePasswordButton.setVisibility(View.GONE);
			mForgetButtonSecured.setVisibility(View.GONE);
			mChangePasswordButton.setVisibility(View.GONE);
		}
		else{
			mForgetButtonOpen.setVisibility(View.GONE);
			lineBreak.setVisibility(View.GONE);
			TableLayout.LayoutParams textViewParam = new TableLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 11);
			mUploadButton.setLayoutParams(textViewParam);
		}			
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// The request code is ignored; both upload launches use 0. Only RESULT_OK from
		// NetworkUpload closes this screen and passes OK on to the caller; any other result leaves
		// it open.
		if(resultCode==Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
			finish();			
		}
	}
	
	/**
	 * One listener serves every button and the title bar, matching the tapped view by identity.
	 * Tapping the title bar closes the screen.
	 */
	private class ClickHandler implements OnClickListener {
		public void onClick(View v) {
			if (v == mForgetButtonOpen || v == mForgetButtonSecured) {
				final Dialog forgetDialog = new Dialog(
						NetworkInfoConnected.this, R.style.ThemeDialogCustom);
				forgetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				forgetDialog.setContentView(R.layout.custom_dialog);
				TextView mInfoHeader = (TextView)forgetDialog.findViewById(R.id.custom_dlg_header);
				mInfoHeader.setText(R.string.wifi_pass_title);
				TextView mInfoBody = (TextView)forgetDialog.findViewById(R.id.custom_dlg_body);
				mInfoBody.setText(R.string.forget_network_message);
				final TextView positiveButton = (TextView) forgetDialog.findViewById(R.id.custom_dlg_dlgButtonOK);
				positiveButton.setText(R.string.forget_network_confirm);
				positiveButton
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Uses the id of whatever network is connected when the button is
								// tapped, not a lookup by networkSSID. An id of -1 means no
								// configured entry, so only a toast is shown and the screen stays
								// open.
								int netid = wifi.getConnectionInfo()
										.getNetworkId();
								if (netid != -1) {
									boolean b = wifi
											.removeNetwork(netid);
									// Saving before the disconnect keeps the removal stored. The
									// dialog is dismissed after either branch, even after finish.
									wifi.saveConfiguration();
									Log.v(TAG, String.valueOf(b));
									wifi.disconnect();
									finish();
								} else
									Toast.makeText(
											NetworkInfoConnected.this,
											"Cannot find network in Configured Networks",
											Toast.LENGTH_SHORT).show();
								forgetDialog.dismiss();
							}

						});
				TextView negativeButton = (TextView) forgetDialog
						.findViewById(R.id.custom_dlg_dlgButtonNO);
				negativeButton.setText(R.string.forget_network_cancel);
				negativeButton
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								forgetDialog.dismiss();
							}
						});
				forgetDialog.show();
			}

			if (v == mUploadButton) {
				if (!networkDisplaySecurity.contentEquals("Open Network")) {
					// Both checks only show prompt dialogs and return at once, so the states below
					// are read as they are at tap time. If location or Wi-Fi is off, the tap shows
					// only the prompts, and upload must be tapped again afterwards.
					checkWifiEnabled();
					checkGPSEnabled();
					boolean enabledGPS = locManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER);
					boolean enabledNetworkGPS = locManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					boolean enabledWifi = wifi.isWifiEnabled();
					if (enabledGPS || enabledNetworkGPS) {
						if (enabledWifi == true) {
							final Dialog uploadDialog = new Dialog(
									NetworkInfoConnected.this,
									R.style.ThemeDialogCustom);
							uploadDialog
									.requestWindowFeature(Window.FEATURE_NO_TITLE);
							uploadDialog.setContentView(R.layout.custom_pass_dialog);
							final TextView mPassError = (TextView) uploadDialog
									.findViewById(R.id.dlg_pass_error);
							mPassError.setVisibility(View.INVISIBLE);
							TextView mPassHeader = (TextView) uploadDialog
							.findViewById(R.id.dlg_pass_header);
							mPassHeader.setText(R.string.pass_reenter_title);
							TextView mPassText = (TextView) uploadDialog
							.findViewById(R.id.dlg_pass_text);
							mPassText.setText(R.string.pass_reenter_text);
							final EditText inputPass = (EditText) uploadDialog
									.findViewById(R.id.dlg_pass_input);
							final TextView positiveButton = (TextView) uploadDialog
									.findViewById(R.id.dlg_pass_dlgButtonOK);
							positiveButton.setText(R.string.pass_reenter_yes);
							positiveButton
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											// A blank or whitespace-only key keeps the dialog open
											// with an error. A non-blank key is stored untrimmed,
											// so leading and trailing spaces stay part of it.
											if (inputPass.getText()
													.toString().trim()
													.contentEquals("")) {
												mPassError
														.setText(R.string.msg_network_info_error_no_pass);
												mPassError
														.setVisibility(View.VISIBLE);
											} else {
												typedPassword = inputPass.getText()
														.toString();
												// This only starts the attempt; mReceiver opens the
												// upload screen later, once the link comes up.
												changePassNetwork(typedPassword);
												uploadDialog
														.dismiss();
											}
										}
									});
							TextView negativeButton = (TextView) uploadDialog
									.findViewById(R.id.dlg_pass_dlgButtonNO);
							negativeButton
									.setText(R.string.pass_reenter_cancel);
							negativeButton
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											uploadDialog.dismiss();
										}
									});
							uploadDialog.show();
						}
					}
				} else {
					// Open networks skip key entry and go straight to the upload screen with an
					// empty password.
					Bundle bundle = new Bundle();
					bundle.putString("NETWORK_SSID", networkSSID);
					bundle.putString("NETWORK_PASSWORD", "");
					bundle
							.putString("NETWORK_DISPLAY_SECURITY",
									networkDisplaySecurity);
					Intent intent = new Intent();
					intent.setClass(NetworkInfoConnected.this, NetworkUpload.class);
					intent.putExtras(bundle);
					startActivityForResult(intent,0);
				}
			}

			if (v == mChangePasswordButton) {
				changePassDialog();
			}
			if(v==titleView){
				finish();
			}

		}
	}
	
	private OnClickListener changePassword = new OnClickListener() {
		public void onClick(View v) {
			Log.v(TAG,"checkbox clicked");
			if(checkBox.isChecked()==false){
				inputPass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			else{
				inputPass.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			
			
		}
	};

	/**
	 * Builds the key-entry dialog used by the change-password button and by the retry after a
	 * failed connection. It stores its key field and checkbox in activity fields for the checkbox
	 * listener. It rejects a blank key the same way the upload dialog does and hands a non-blank
	 * key to changePassNetwork.
	 */
	public void changePassDialog() {
		final Dialog changePass = new Dialog(NetworkInfoConnected.this,
				R.style.ThemeDialogCustom);
		changePass.requestWindowFeature(Window.FEATURE_NO_TITLE);
		changePass.setContentView(R.layout.custom_pass_dialog);
		final TextView mPassError = (TextView) changePass
		.findViewById(R.id.dlg_pass_error);
		mPassError.setVisibility(View.INVISIBLE);
		TextView mPassHeader = (TextView) changePass
		.findViewById(R.id.dlg_pass_header);
		mPassHeader.setText(R.string.pass_reenter_title);
		TextView mPassText = (TextView) changePass
				.findViewById(R.id.dlg_pass_text);
		mPassText.setText(R.string.pass_reenter_text);
		inputPass = (EditText) changePass.findViewById(R.id.dlg_pass_input);
		final TextView positiveButton = (TextView) changePass
				.findViewById(R.id.dlg_pass_dlgButtonOK);
		checkBox = (CheckBox) changePass
				.findViewById(R.id.dlg_pass_checkbox);
		checkBox.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v){
				Log.v(TAG,"checkbox clicked");
				// Unchecked masks the key with dots; checked removes the transformation so the key
				// shows as typed.
				if(checkBox.isChecked()==false){
					inputPass.setTransformationMethod(new PasswordTransformationMethod());
				}
				else{
					inputPass.setTransformationMethod(null);
				}
				
			}
			
		});
		
		positiveButton.setText(R.string.pass_reenter_yes);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (inputPass.getText().toString().trim().contentEquals("")) {
					mPassError
							.setText(R.string.msg_network_info_error_no_pass);
					mPassError.setVisibility(View.VISIBLE);
				} else {
					// Kept in the field, which mReceiver hands to the upload screen.
					typedPassword = inputPass.getText().toString();
					changePassNetwork(typedPassword);
					changePass.dismiss();
				}
			}
		});
		TextView negativeButton = (TextView) changePass
				.findViewById(R.id.dlg_pass_dlgButtonNO);
		negativeButton.setText(R.string.pass_reenter_cancel);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changePass.dismiss();
			}
		});
		changePass.show();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "mReceiverStart");
			String action = intent.getAction();
			// Other registered actions fall through here and are only logged.
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				ConnectivityManager man = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

				// Connection state is read from ConnectivityManager at the time the broadcast
				// arrives rather than from the intent's extras.
				NetworkInfo mWifi = man
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				Log.v(TAG, "mWifi = "
						+ String.valueOf(mWifi.isConnectedOrConnecting()));

				if (beginConnect == true) {
					// Only a connection that is up proves the key; one still connecting is waited
					// for, and any other state fails the attempt once.
					if (mWifi.isConnected()) {
						// Cleared before the launch, so later broadcasts for the same connection
						// do not open the upload screen a second time.
						beginConnect = false;
						Bundle bundle = new Bundle();
						bundle.putString("NETWORK_SSID", networkSSID);
						// typedPassword is the field filled in by the upload dialog.
						bundle.putString("NETWORK_PASSWORD", typedPassword);
						bundle.putString("NETWORK_DISPLAY_SECURITY",
								networkDisplaySecurity);
						Intent i = new Intent();
						i.setClass(NetworkInfoConnected.this,
								NetworkUpload.class);
						i.putExtras(bundle);
						startActivityForResult(i,0);

					} else if (!mWifi.isConnectedOrConnecting()) {
						// Cleared so that a later reconnect is not taken as success. The dialog's
						// OK button reopens changePassDialog for another try.
						beginConnect = false;
						final Dialog incorrectPassDialog = new Dialog(
								NetworkInfoConnected.this,
								R.style.ThemeDialogCustom);
						incorrectPassDialog
								.requestWindowFeature(Window.FEATURE_NO_TITLE);
						incorrectPassDialog
								.setContentView(R.layout.custom_dlg_positive_only);
						TextView headerView = (TextView) incorrectPassDialog
								.findViewById(R.id.custom_dlg_positive_only_header);
						headerView.setText(R.string.dlg_exist_title);
						TextView bodyView = (TextView) incorrectPassDialog
								.findViewById(R.id.custom_dlg_positive_only_body);
						bodyView.setText(R.string.dlg_exist_text);
						TextView positiveButton = (TextView) incorrectPassDialog
								.findViewById(R.id.custom_dlg_positiveButtonOK);
						positiveButton
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										changePassDialog();
										incorrectPassDialog.dismiss();
									}
								});
						incorrectPassDialog.show();
					}
				}
			}
		}
	};

	/**
	 * Prompts only when both GPS and network location are off; one enabled provider is enough. The
	 * positive button opens the system location settings and returns without waiting, so callers
	 * re-read provider state themselves.
	 */
	public void checkGPSEnabled() {
		boolean enabledGPS = locManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean enabledNetworkGPS = locManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (enabledGPS == false && enabledNetworkGPS == false) {
			final Dialog eGPS = new Dialog(this, R.style.ThemeDialogCustom);
			eGPS.requestWindowFeature(Window.FEATURE_NO_TITLE);
			eGPS.setContentView(R.layout.custom_dialog);
			TextView mInfoHeader = (TextView) eGPS
					.findViewById(R.id.custom_dlg_header);
			mInfoHeader.setText(R.string.enable_gps_title);
			TextView mInfoBody = (TextView) eGPS
					.findViewById(R.id.custom_dlg_body);
			mInfoBody.setText(R.string.enable_gps_message);
			TextView positiveButton = (TextView) eGPS
					.findViewById(R.id.custom_dlg_dlgButtonOK);
			positiveButton.setText(R.string.enable_gps_setting);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					eGPS.dismiss();
				}
			});
			TextView negativeButton = (TextView) eGPS
					.findViewById(R.id.custom_dlg_dlgButtonNO);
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
	 * Prompts only when Wi-Fi is off. The positive button calls setWifiEnabled(true) directly and
	 * does not wait for Wi-Fi to come up.
	 */
	public void checkWifiEnabled() {
		boolean enabledWifi = wifi.isWifiEnabled();
		if (enabledWifi == false) {
			final Dialog eWifi = new Dialog(this, R.style.ThemeDialogCustom);
			eWifi.requestWindowFeature(Window.FEATURE_NO_TITLE);
			eWifi.setContentView(R.layout.custom_dialog);
			TextView mInfoHeader = (TextView) eWifi
					.findViewById(R.id.custom_dlg_header);
			mInfoHeader.setText(R.string.enable_wifi_title);
			TextView mInfoBody = (TextView) eWifi
					.findViewById(R.id.custom_dlg_body);
			mInfoBody.setText(R.string.enable_wifi_message);
			TextView positiveButton = (TextView) eWifi
					.findViewById(R.id.custom_dlg_dlgButtonOK);
			positiveButton.setText(R.string.enable_wifi_on);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					wifi.setWifiEnabled(true);
					eWifi.dismiss();
				}
			});
			TextView negativeButton = (TextView) eWifi
					.findViewById(R.id.custom_dlg_dlgButtonNO);
			negativeButton.setText(R.string.enable_wifi_later);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					eWifi.dismiss();
				}
			});
			eWifi.show();
		}
	}

	/**
	 * Returns the index of the exact frequency in the list: 2412 gives 1 and 2484 gives 14. Any
	 * absent value gives -1, while 0 gives 0 because index 0 holds 0.
	 */
	public static int getChannelFromFrequency(int frequency) {
		return channelsFrequency.indexOf(frequency);
	}

	public String getIpAddr(int networkIP) {
		return String.format("%d.%d.%d.%d", networkIP & 0xff,
				networkIP >> 8 & 0xff, networkIP >> 16 & 0xff, networkIP >> 24 & 0xff);
	}

	/**
	 * Returns the networkId of the first configured network whose SSID contains clickedSSID, or -1
	 * if there is none. It tests containment, not equality: stored SSIDs carry quotes, and "Home"
	 * also matches a stored "Home2" that comes first.
	 */
	public int checkConfigured(String clickedSSID) {
		List<WifiConfiguration> configList = wifi.getConfiguredNetworks();
		int networkId = -1;
		for (int i = 0; i < wifi.getConfiguredNetworks().size(); i++) {
			if (configList.get(i).SSID.contains(clickedSSID)) {
				networkId = configList.get(i).networkId;
				break;
			}
		}
		return (networkId);
	}

	/**
	 * Builds a configuration for the current network with the new key, then applies it to the
	 * first stored entry named networkSSID. It updates, saves, enables and reassociates.
	 * beginConnect is set only when both the update and the enable succeed; otherwise it is
	 * cleared and an error dialog is shown.
	 */
	public void changePassNetwork(String password) {
		WifiConfiguration conf = new WifiConfiguration();
		// Wrapping the SSID and string keys in double quotes marks them as text for
		// WifiConfiguration, as opposed to hex.
		conf.SSID = "\"" + networkSSID + "\"";
		// Reusing the connected network's id makes updateNetwork edit that entry instead of adding
		// a new one.
		conf.networkId = wifi.getConnectionInfo().getNetworkId();
		// The branch is chosen by a substring of the label, and WEP is tested first. A label that
		// matches no branch leaves conf with only the SSID and the id.
		if (networkDisplaySecurity.contains("WEP")) {
			Log.v(TAG, "WEP");
			// The key goes in slot 0, which wepTxKeyIndex then selects for sending.
			conf.wepKeys[0] = "\"" + password + "\"";
			conf.wepTxKeyIndex = 0;
			conf.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher
					.NONE);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			conf.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			conf.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher
					.CCMP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher
					.TKIP);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

		} else if (networkDisplaySecurity.contains("WPA")
				|| networkDisplaySecurity.contains("WPA2")) {
			// A contains("WPA") match already covers labels that mention WPA2.
			Log.v(TAG, "WPA/WPA2 PSK");
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			conf
					.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.IEEE8021X);

			conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

			conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

			// The passphrase is quoted so it is taken as text, not as a hex key.
			conf.preSharedKey = "\"" + password + "\"";
			Log.v(TAG,"PSK pass set");

		} else if (networkDisplaySecurity.contains("Open Network")) {
			Log.v(TAG, "Open Network");
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		}

		List<WifiConfiguration> wifiConf = wifi.getConfiguredNetworks();

		// Each stored SSID has its first and last characters stripped as quotes and is then
		// trimmed, so every entry must be at least two characters long. With no match, nothing is
		// changed and beginConnect keeps its value.
		for (int count = 0; count < wifiConf.size(); count++) {
			String configSSID = wifiConf.get(count).SSID;
			configSSID = configSSID.substring(1, configSSID.length() - 1)
					.trim();
			if (configSSID.contentEquals(networkSSID)) {
				int updateCheck = wifi.updateNetwork(conf);
				boolean b = wifi.saveConfiguration();
				// Passing true disables all other configured networks so the device joins only
				// this one. reassociate then forces a fresh connection that uses the new key.
				boolean enableCheck = wifi.enableNetwork(wifiConf.get(count).networkId, true);
				wifi.reassociate();
				Log.v(TAG, "saveConfiguration returned " + b);
				Log.v(TAG, "enableNetwork returned " + enableCheck);
				Log.v(TAG, "updateNetwork returned " + updateCheck);
				// updateNetwork returns -1 on failure. The result of saveConfiguration does not
				// affect this check; once it passes, mReceiver judges the key from the next state
				// change.
				if (updateCheck != -1 && enableCheck == true) {
					beginConnect = true;
				} else {
					beginConnect = false;
					final Dialog incorrectPassDialog = new Dialog(
							NetworkInfoConnected.this,
							R.style.ThemeDialogCustom);
					incorrectPassDialog
							.requestWindowFeature(Window.FEATURE_NO_TITLE);
					incorrectPassDialog
							.setContentView(R.layout.custom_dlg_positive_only);
					TextView headerView = (TextView) incorrectPassDialog
							.findViewById(R.id.custom_dlg_positive_only_header);
					headerView.setText(R.string.dlg_change_pass_title);
					TextView bodyView = (TextView) incorrectPassDialog
							.findViewById(R.id.custom_dlg_positive_only_body);
					bodyView.setText(R.string.msg_network_info_error_pass);
					TextView positiveButton = (TextView) incorrectPassDialog
							.findViewById(R.id.custom_dlg_positiveButtonOK);
					positiveButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							incorrectPassDialog.dismiss();
						}
					});
					incorrectPassDialog.show();

				}
				break;
			}
		}

	}
}
