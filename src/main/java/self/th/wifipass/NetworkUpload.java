/*
 * Collects a Wi-Fi network's details, the device's location and the user's choices, then sends
 * them to a web API and records them locally. onCreate reads the SSID, password and security label
 * from the launching intent, fills the two spinners and starts autoAddress. autoAddress shows a
 * progress dialog while initAddress turns a location fix into address fields kept in instance
 * fields. Once checkUploadContent passes, the upload button starts UploadNetwork on its own
 * thread. UploadNetwork reads those fields, calls WifiPassWebApi.upload and, depending on the
 * response, inserts a DBHelper record or shows a result dialog before finishing with RESULT_OK.
 */
package self.th.wifipass;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class NetworkUpload extends Activity {

	private static final String TAG = "NetworkUpload";
	
	private ProgressDialog dialog = null;

	private SharedPreferences mPref;

	/**
	 * Filled from the intent extras in onCreate. networkSecurity is also compared with "Open
	 * Network" to decide whether a password is sent and stored.
	 */
	private String networkSSID = "";
	private String networkPassword = "";
	private String networkSecurity = "";

	private EditText mEditLocName;
	private TextView tSSID, tSecurity, tAddress;
	private Button mAddressButton, mUploadButton, mCancelButton;

	private Spinner uploadTypeSpinner, paymentSpinner;

	private WifiInfo currentNetwork;
	/**
	 * Written by the location callback and read by UploadNetwork; both stay 0.0 if no fix has
	 * arrived before upload.
	 */
	double lat, lng;

	private String[] networkContent;
	private WifiManager wifi;

	/**
	 * Created during construction on the main thread, so it posts to the main looper.
	 */
	private Handler handler = new Handler();

	/**
	 * Filled by the geocoding callback. They all stay null until an address is resolved, and
	 * UploadNetwork sends whatever they hold at that moment.
	 */
	private String Street, City, State, Zip, Country, fullAddress,
			networkCityCountry, networkCity, networkCountry;

	private DBHelper wifiLogDatabase;

	@Override
	public void onCreate(Bundle icicle) {
		// Setup Layout
		super.onCreate(icicle);
		setContentView(R.layout.activity_upload_network);
		// Keeps the keyboard hidden on entry even though mEditLocName is an editable field.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Setup Database
		wifiLogDatabase = new DBHelper(this.getBaseContext());

		//Preference
		mPref = PreferenceManager.getDefaultSharedPreferences(this);

		// Initiate view
		mEditLocName = (EditText) findViewById(R.id.upload_network_location_name);
		tSSID = (TextView) findViewById(R.id.ssid_display);
		tSecurity = (TextView) findViewById(R.id.security_display);
		tAddress = (TextView) findViewById(R.id.address_display);

		// Initiate Buttons
		mAddressButton = (Button) findViewById(R.id.upload_network_address_button);
		mAddressButton.setOnClickListener(getAddress);
		mUploadButton = (Button) findViewById(R.id.upload_network_upload_button);
		mUploadButton.setOnClickListener(upload);
		mCancelButton = (Button) findViewById(R.id.upload_network_cancel_button);
		mCancelButton.setOnClickListener(cancel);

		// Initiate Spinners
		uploadTypeSpinner = (Spinner) findViewById(R.id.upload_network_type_spinner);
		paymentSpinner = (Spinner) findViewById(R.id.upload_network_payment_spinner);

		// Get network details from intent
		Bundle bundle = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, so the launching code must
		// supply these keys; getString gives null for any key that is missing.
		networkSSID = bundle.getString("NETWORK_SSID");
		networkPassword = bundle.getString("NETWORK_PASSWORD");
		networkSecurity = bundle.getString("NETWORK_DISPLAY_SECURITY");

		tSSID.setText(networkSSID);
		tSecurity.setText(networkSecurity);

		// WiFi
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Captured once here. Its BSSID is what UploadNetwork sends and checks against the
		// database, so it reflects the connection at the time the screen opened.
		currentNetwork = wifi.getConnectionInfo();

		initAdapter();
		// Starts a location lookup as soon as the screen opens; the address button repeats it.
		autoAddress();
	}

	/*------------------------------- Main Application ----------------------------------------*/

	public void autoAddress() {
		// dialog holds only the latest progress dialog, so dismissing it first keeps repeated taps
		// of the address button from stacking dialogs.
		if (dialog != null) {
			dialog.dismiss();
		}
		String strTitle = getString(R.string.dialogTitle);
		String strText = getString(R.string.dialogLoading);
		dialog = ProgressDialog.show(NetworkUpload.this, strTitle, strText,
				false);
		// initAddress only posts work and returns at once, so this dialog stays up until the
		// location callback dismisses it.
		initAddress();
	}

	/*------------------------------- Spinner ----------------------------------------*/

	public void initAdapter() {
		String[] uploadList = getResources().getStringArray(
				R.array.upload_network_type_array);
		ArrayAdapter<String> uploadAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, uploadList) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View v;
				// Position 0 is replaced by a zero-height, GONE TextView, so it never appears as a
				// choice in the drop-down. The closed spinner still shows it while it is selected,
				// which is the case on start.
				if (position == 0) {
					TextView tv = new TextView(getContext());
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
					v = tv;
				} else
					v = super.getDropDownView(position, null, parent);
				parent.setVerticalScrollBarEnabled(false);
				return v;
			}
		};
		uploadAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		uploadTypeSpinner.setAdapter(uploadAdapter);

		String[] paymentList = getResources().getStringArray(
				R.array.upload_network_payment_array);
		ArrayAdapter<String> paymentAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, paymentList) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View v;
				// Same hidden-first-row scheme as the upload-type adapter.
				if (position == 0) {
					TextView tv = new TextView(getContext());
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
					v = tv;
				} else {
					v = super.getDropDownView(position, null, parent);
				}
				parent.setVerticalScrollBarEnabled(false);
				return v;
			}
		};
		paymentAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paymentSpinner.setAdapter(paymentAdapter);
	}

	/*-------------------------------- Latitude & Longitude ------------------------------------*/

	private Handler noLocationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog != null)
						dialog.dismiss();
					Toast.makeText(NetworkUpload.this,
							"Unable to find your current location.",
							Toast.LENGTH_SHORT).show();
				}
			});

		}
	};

	private void initAddress() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
					@Override
					public void gotLocation(Location location) {
						// A null location is the no-fix case, and the toast is sent through
						// noLocationHandler.
						if (location == null) {
							if (dialog != null)
								dialog.dismiss();
							noLocationHandler.sendEmptyMessage(0);
						} else {
							lat = location.getLatitude();
							lng = location.getLongitude();

							// Locale.ENGLISH asks for English address names, so the stored city
							// and country strings do not follow the device language.
							Geocoder geoCoder = new Geocoder(
									getApplicationContext(), Locale.ENGLISH);

							try {

								// Asks for at most one result. getFromLocation can throw
								// IOException, which the catch below handles by dismissing the
								// dialog and leaving the address fields as they were.
								List<Address> addresses = geoCoder
										.getFromLocation(lat, lng, 1);

								Log.v(TAG, lat + "," + lng);
								Log.v(TAG, location.getLatitude() + ","
										+ location.getLongitude());
								String add = "";

								Log.v(TAG, "Addresses.size = "
										+ addresses.size());
								if (addresses.size() > 0) {
									// add joins the first result's address lines and is only
									// logged; the shown and uploaded address is built from the
									// separate fields below.
									for (int i = 0; i < addresses.get(0)
											.getMaxAddressLineIndex(); i++) {
										add += addresses.get(0).getAddressLine(
												i)
												+ "\n";
									}
									Log.v(TAG, "Add = " + add);
									Log.v(TAG, addresses.get(0).getLatitude()
											+ ","
											+ addresses.get(0).getLongitude());

									Street = addresses.get(0)
											.getThoroughfare();
									City = addresses.get(0).getLocality();
									State = addresses.get(0).getAdminArea();
									Zip = addresses.get(0).getPostalCode();
									Country = addresses.get(0).getCountryName();

									// Each non-null part is appended with a trailing space, and
									// Country goes last without one. For example, a null street,
									// city "Springfield", state "IL", zip "62701" and country
									// "United States" give "Springfield IL 62701 United States".
									StringBuffer sb = new StringBuffer("");

									if (Street != null) {
										sb.append(Street).append(" ");
									}
									if (City != null) {
										sb.append(City).append(" ");
									}
									if (State != null) {
										sb.append(State).append(" ");
									}
									if (Zip != null) {
										sb.append(Zip).append(" ");
									}
									if (Country != null) {
										sb.append(Country);
									}

									fullAddress = sb.toString();
									// toString already produced a separate String, so clearing the
									// buffer leaves fullAddress unchanged.
									sb.delete(0, sb.length());
									networkCityCountry = State + ", " + Country;
									// networkCity takes the admin-area value (State), not
									// getLocality, and that is what UploadNetwork sends and stores
									// as the city.
									networkCity = State;
									networkCountry = Country;
									tAddress.setText(fullAddress);
									tAddress.invalidate();

									if (dialog != null)
										dialog.dismiss();

								} else if (dialog != null) {
									// No result came back: the dialog closes and the address text
									// keeps its previous value.
									dialog.dismiss();
								}
							} catch (IOException e) {
								e.printStackTrace();
								if (dialog != null)
									dialog.dismiss();
								Log.v(TAG, " IOException getAddress");
							}
						}
					}
				};

				MyLocation myLocation = new MyLocation();
				myLocation.getLocation(NetworkUpload.this, locationResult);
			}
		};

		// A delay of 0 still defers the lookup to a later pass of the main looper, after the
		// current onCreate or click has returned.
		handler.postDelayed(r, 0);
	}

	/*-----------------------------------------------------------------------------*/
	/* ------------------------------ OnClickListener ---------------------------- */
	/*-----------------------------------------------------------------------------*/

	private View.OnClickListener getAddress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			autoAddress(); // Call Location Manager
		}
	};

	private View.OnClickListener upload = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Validation runs on the main thread before any network work; when it fails, nothing
			// is sent.
			if (checkUploadContent()) {

				// Make a ProgressDialog for the connecting status
				if (dialog != null) {
					dialog.dismiss();
				}
				String strTitle = getString(R.string.dialogTitle);
				String strText = getString(R.string.serv_dialog_loading);
				// This dialog stays until one of UploadNetwork's outcomes dismisses it.
				dialog = ProgressDialog.show(NetworkUpload.this, strTitle,
						strText, true);

				// call runnable
				new Thread(new UploadNetwork()).start();
			} else {
				Toast.makeText(NetworkUpload.this,
						"Please fill in the empty areas", Toast.LENGTH_SHORT)
						.show();
			}

		}
	};

	private View.OnClickListener cancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/*-----------------------------------------------------------------------------*/
	/* ------------------------- Check Fields from User --------------------------- */
	/*-----------------------------------------------------------------------------*/
	private boolean checkUploadContent() {
		// Passes only when the location name is non-empty and neither spinner shows its
		// placeholder text. The check is an exact string comparison, so it relies on these texts
		// matching the array entries.
		return !mEditLocName.getText().toString().contentEquals("")
				&& !paymentSpinner.getSelectedItem().toString()
						.contentEquals("-Please Select Payment-")
				&& !uploadTypeSpinner.getSelectedItem().toString()
						.contentEquals("-Please Select Upload Type-");
	}

	/*-----------------------------------------------------------------------------*/
	/* -------------------------------- Upload WiFi Class ------------------------- */
	/*-----------------------------------------------------------------------------*/
	private class UploadNetwork implements Runnable {
		@Override
		public void run() {
			// Each index fixes a value's meaning for WifiPassWebApi.upload: 0 username preference,
			// 1 SSID, 2 BSSID, 3 password, 4 security, 5 payment, 6 upload type, 7 and 8 latitude
			// and longitude, 9 address, 10 city, 11 country, 12 location name.
			networkContent = new String[13];
			// Get Data from views
			networkContent[0] = mPref.getString(getString(R.string.pref_username_key), "");
			networkContent[1] = networkSSID;
			networkContent[2] = currentNetwork.getBSSID();
			// An open network is sent with an empty password whatever the intent supplied; the
			// stored record below applies the same rule.
			if (networkSecurity.contentEquals("Open Network")) {
				networkContent[3] = "";
			} else {
				networkContent[3] = networkPassword;
			}
			networkContent[4] = networkSecurity;
			networkContent[5] = paymentSpinner.getSelectedItem().toString();
			networkContent[6] = uploadTypeSpinner.getSelectedItem().toString();
			// String.valueOf gives "0.0" for each coordinate when no fix arrived.
			networkContent[7] = String.valueOf(lat);
			networkContent[8] = String.valueOf(lng);
			networkContent[9] = fullAddress;
			networkContent[10] = networkCity;
			networkContent[11] = networkCountry;
			networkContent[12] = mEditLocName.getText().toString();

			// Send the network to the web API
			int resp = WifiPassWebApi.upload(networkContent);

			// Status = 200 mean success
			if (resp == 200) {

				// Check if bssid already exist or not
				if (!wifiLogDatabase.checkDB(currentNetwork.getBSSID())) {

					// Insert into database
					DBHelper.Network newNetwork = new DBHelper.Network();
					// Reached only on response 200 with checkDB false for the current BSSID; the
					// record repeats the uploaded values field for field.
					newNetwork.phone = mPref.getString(getString(R.string.pref_username_key), "");
					newNetwork.ssid = networkSSID;
					newNetwork.bssid = currentNetwork.getBSSID();
					if (networkSecurity.contentEquals("Open Network")) {
						newNetwork.password = "";
					} else {
						newNetwork.password = networkPassword;
					}
					newNetwork.security = networkSecurity;
					newNetwork.payment = paymentSpinner.getSelectedItem()
							.toString();
					newNetwork.uploadtype = uploadTypeSpinner
							.getSelectedItem().toString();
					newNetwork.latitude = String.valueOf(lat);
					newNetwork.longitude = String.valueOf(lng);
					newNetwork.address = fullAddress;
					newNetwork.city = networkCity;
					newNetwork.country = networkCountry;
					newNetwork.name = mEditLocName.getText().toString();
					wifiLogDatabase.insert(newNetwork);

					Intent intent = new Intent();
					// setResult comes before finish so the caller receives RESULT_OK. Every
					// outcome in this method, failure included, ends with RESULT_OK.
					setResult(RESULT_OK, intent);

					if (dialog != null)
						dialog.dismiss();

					finish();
				} else {

					// The upload succeeded but checkDB reported this BSSID as already present, so
					// no row is inserted. The exists dialog is shown on the main thread, and its
					// OK button finishes the activity.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog != null)
								dialog.dismiss();

							Dialog existDialog = new Dialog(
									NetworkUpload.this,
									R.style.ThemeDialogCustom);
							existDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							existDialog.setContentView(R.layout.custom_dlg_positive_only);
							((TextView) existDialog
									.findViewById(R.id.custom_dlg_positive_only_header))
									.setText(R.string.dlg_exist_title);
							((TextView) existDialog
									.findViewById(R.id.custom_dlg_positive_only_body))
									.setText(R.string.dlg_exist_text);

							TextView positiveButton = (TextView) existDialog
									.findViewById(R.id.custom_dlg_positiveButtonOK);
							positiveButton
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent();
											setResult(RESULT_OK, intent);

											if (dialog != null)
												dialog.dismiss();

											finish();
										}
									});
							existDialog.show();

						}
					});

				}
			}

			else if (resp == 333) {
				// A response of 333 shows the same exists dialog as a duplicate BSSID and leaves
				// the database untouched.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (dialog != null)
							dialog.dismiss();

						Dialog existDialog = new Dialog(NetworkUpload.this,
								R.style.ThemeDialogCustom);
						existDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						existDialog.setContentView(R.layout.custom_dlg_positive_only);
						((TextView) existDialog
								.findViewById(R.id.custom_dlg_positive_only_header))
								.setText(R.string.dlg_exist_title);
						((TextView) existDialog
								.findViewById(R.id.custom_dlg_positive_only_body))
								.setText(R.string.dlg_exist_text);

						TextView positiveButton = (TextView) existDialog
								.findViewById(R.id.custom_dlg_positiveButtonOK);
						positiveButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent();
										setResult(RESULT_OK, intent);

										if (dialog != null)
											dialog.dismiss();

										finish();
									}
								});
						existDialog.show();

					}
				});
			}

			else {
				// Any other code is treated as failure: the fail dialog is shown, and as with the
				// other outcomes its OK button finishes with RESULT_OK.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (dialog != null)
							dialog.dismiss();

						Dialog failDialog = new Dialog(NetworkUpload.this,
								R.style.ThemeDialogCustom);
						failDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						failDialog.setContentView(R.layout.custom_dlg_positive_only);
						((TextView) failDialog
								.findViewById(R.id.custom_dlg_positive_only_header))
								.setText(R.string.dlg_fail_title);
						((TextView) failDialog
								.findViewById(R.id.custom_dlg_positive_only_body))
								.setText(R.string.dlg_fail_text);

						TextView positiveButton = (TextView) failDialog
								.findViewById(R.id.custom_dlg_positiveButtonOK);
						positiveButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent();
										setResult(RESULT_OK, intent);

										if (dialog != null)
											dialog.dismiss();

										finish();
									}
								});
						failDialog.show();

					}
				});
			}

		}
	}

}
