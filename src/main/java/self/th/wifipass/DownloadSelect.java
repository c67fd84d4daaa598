/*
 * Lets the user pick a country and then a city, and downloads the shared networks for that city
 * into the local store. onCreate shows a progress dialog and fetches the country list on a worker
 * thread. The search button fetches cities for the chosen country the same way. The confirm button
 * checks connectivity and then starts the download thread. Each worker calls WifiPassWebApi off
 * the UI thread and hands every view change, dialog dismissal and result dialog back through
 * runOnUiThread. New rows go to DBHelper, skipping known BSSIDs, and a per-city entry in DBCityLog
 * records the date and a running count.
 */
package self.th.wifipass;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import guestbook.UserNetworkData;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

public class DownloadSelect extends Activity {
	private String TAG = "DownloadSelect";
	/**
	 * The one progress dialog shared by all stages; each stage dismisses the previous one before
	 * showing its own, so only one is on screen.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Created during field initialisation on the UI thread, so runnables posted to it run there.
	 */
	private Handler handler = new Handler();
	private WifiManager wifi;
	private DBHelper database;
	/**
	 * Per-city download log, checked, read and written by DownloadNetwork after each successful
	 * fetch.
	 */
	private DBCityLog downloadDB;
	private ClickHandler clickHandler = null;
	private Spinner sCountry;
	private Spinner sCity;
	private Button btnSearch;
	private Button btnConfirm;
	private TextView txtCity;

	/**
	 * Set by SearchCity and read by DownloadNetwork, so the logged country is the one that was
	 * searched, even if the country spinner has changed since.
	 */
	private String country;
	/**
	 * Set by DownloadNetwork from the city spinner at download time.
	 */
	private String city;

	private ArrayAdapter<String> countryAdapter;
	private ArrayAdapter<String> cityAdapter;

	private SharedPreferences mPref;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.download_select);

		clickHandler = new ClickHandler();

		// The default preferences hold the username that DownloadNetwork sends with each download.
		mPref = PreferenceManager.getDefaultSharedPreferences(this);

		database = new DBHelper(getBaseContext());
		downloadDB = new DBCityLog(getBaseContext());
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		sCountry = (Spinner) findViewById(R.id.spinner_country);
		sCity = (Spinner) findViewById(R.id.spinner_city);
		// The city spinner, confirm button and label stay hidden until a city list arrives.
		sCity.setVisibility(View.GONE);
		btnSearch = (Button) findViewById(R.id.btn_country);
		btnSearch.setOnClickListener(clickHandler);
		btnConfirm = (Button) findViewById(R.id.btn_city);
		btnConfirm.setOnClickListener(clickHandler);
		btnConfirm.setVisibility(View.GONE);
		txtCity = (TextView) findViewById(R.id.cityText);
		txtCity.setVisibility(View.GONE);

		if (dialog != null) {
			dialog.dismiss();
		}

		String strTitle = getString(R.string.dialogTitle);
		String strText = getString(R.string.dlg_search_country_msg);

		// The indeterminate dialog stays up until SearchCountry reports back on the UI thread.
		dialog = ProgressDialog.show(this, strTitle, strText, true);

		// WifiPassWebApi returns its list synchronously, so the lookup runs on a new thread to
		// keep the UI thread free.
		new Thread(new SearchCountry()).start();

	}

	// search city in country
	private class SearchCity implements Runnable {
		@Override
		public void run() {
			try {
				// Runs on the worker thread. If nothing is selected, getSelectedItem returns null
				// and toString throws; the catch below then shows the error dialog.
				country = sCountry.getSelectedItem().toString();
				// A null list is treated as a failed lookup; an empty list still builds an empty
				// adapter and shows the city step.
				List<String> lCity = WifiPassWebApi.searchCity(country);
				if (lCity != null) {
					// The list is copied into an array for ArrayAdapter's array constructor.
					String[] sa = new String[lCity.size()];
					int i = 0;
					for (String s : lCity) {
						sa[i] = s;
						i++;
					}

					// The adapter is built here but attached only on the UI thread below.
					cityAdapter = new ArrayAdapter<String>(DownloadSelect.this,
							android.R.layout.simple_dropdown_item_1line, sa);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog != null) {
								dialog.dismiss();
							}
							// The second step appears only now, so confirm cannot be pressed
							// before a city list exists.
							sCity.setAdapter(cityAdapter);
							sCity.setVisibility(View.VISIBLE);
							btnConfirm.setVisibility(View.VISIBLE);
							txtCity.setVisibility(View.VISIBLE);
						}
					});
				} else {
					Log.v("TAG", "CALL EXCEPTION");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog != null)
								dialog.dismiss();
							errorDlg();
						}
					});
				}

			} catch (Exception e) {
				// Any exception, including one from a null selection, ends in the same error
				// dialog.
				Runnable rExc = new Runnable() {
					@Override
					public void run() {
						if (dialog != null)
							dialog.dismiss();
						errorDlg();
					}
				};
				runOnUiThread(rExc);
			}
		}
	}

	// search country
	private class SearchCountry implements Runnable {
		@Override
		public void run() {
			try {
				// Same pattern as SearchCity, but it fills the country spinner, which stays
				// visible from the start.
				List<String> lCountry = WifiPassWebApi.searchCountry();
				if (lCountry != null) {
					String[] sa = new String[lCountry.size()];
					int i = 0;
					for (String s : lCountry) {
						sa[i] = s;
						i++;
					}

					countryAdapter = new ArrayAdapter<String>(
							DownloadSelect.this,
							android.R.layout.simple_dropdown_item_1line, sa);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog != null) {
								dialog.dismiss();
							}
							sCountry.setAdapter(countryAdapter);
						}
					});
				} else {
					Log.v("TAG", "CALL EXCEPTION");
					Runnable rError = new Runnable() {
						@Override
						public void run() {
							if (dialog != null)
								dialog.dismiss();
							errorDlg();
						}
					};
					runOnUiThread(rError);
				}
			} catch (Exception e) {
				Runnable rExc = new Runnable() {
					@Override
					public void run() {
						if (dialog != null)
							dialog.dismiss();
						errorDlg();
					}
				};
				runOnUiThread(rExc);
			}
		}
	}

	private class ClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Search replaces any open dialog and starts the city lookup for the currently
			// selected country.
			if (v == btnSearch) {
				if (dialog != null) {
					dialog.dismiss();
				}

				String strTitle = DownloadSelect.this
						.getString(R.string.dialogTitle);
				String strText = DownloadSelect.this
						.getString(R.string.dlg_search_city_msg);

				dialog = ProgressDialog.show(DownloadSelect.this, strTitle,
						strText, true);

				new Thread(new SearchCity()).start();
			}

			if (v == btnConfirm) {
				ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				boolean is3g;
				boolean isWifi = manager.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI).isConnected();

				// Devices without WiMAX return null here, so the NullPointerException sends the
				// check to the mobile network instead; a device without either has neither.
				try {
					is3g = manager.getNetworkInfo(
							ConnectivityManager.TYPE_WIMAX).isConnected()
							|| manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
				} catch (Exception e) {
					NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					is3g = mobile != null && mobile.isConnected();
				}

				// When there is no data path, isWifi is false, so checkWifiEnabled shows either
				// its enable-Wi-Fi dialog or its no-connection dialog, and no download starts.
				if (!is3g && !isWifi) {
					checkWifiEnabled();
				} else {
					if (dialog != null) {
						dialog.dismiss();
					}

					String strTitle = DownloadSelect.this
							.getString(R.string.dialogTitle);
					String strText = DownloadSelect.this
							.getString(R.string.serv_dialog_downloading);

					dialog = ProgressDialog.show(DownloadSelect.this, strTitle,
							strText, true);

					new Thread(new DownloadNetwork()).start();
				}
			}

		}
	}

	// download the networks of the selected city
	private class DownloadNetwork implements Runnable {

		@Override
		public void run() {
			try {
				// An unset username falls back to the empty string, which is still passed to the
				// lookup.
				String user = mPref.getString(
						getString(R.string.pref_username_key), "");

				// city is read at download time, unlike country, which was captured when the city
				// search ran.
				city = sCity.getSelectedItem().toString();

				Log.v(TAG, user);
				Log.v(TAG, country);
				Log.v(TAG, city);

				// A null result is shown as a failure. A non-null list, even an empty one, counts
				// as success and updates the city log.
				List<UserNetworkData> lund = WifiPassWebApi.read(user, country,
						city);

				if (lund != null) {
					// n counts only rows actually inserted, so networks that were already stored
					// add nothing.
					int n = 0;
					Log.v("TAG", String.valueOf(lund.size()));
					for (UserNetworkData und : lund) {
						// Skips any BSSID already saved, by anyone; name is not copied and is
						// stored as NULL.
						if (!database.checkDB(und.getBSSID())) {
							DBHelper.Network pn = new DBHelper.Network();
							pn.ssid = und.getSSID();
							pn.phone = und.getPhoneNumber();
							pn.bssid = und.getBSSID();
							pn.password = und.getPassword();
							pn.security = und.getSecurity();
							pn.payment = und.getPayment();
							pn.uploadtype = und.getUploadType();
							pn.latitude = und.getLatitude();
							pn.longitude = und.getLongitude();
							pn.address = und.getAddress();
							pn.city = und.getCity();
							pn.country = und.getCountry();
							database.insert(pn);
							n++;
						}
					}

					// The first download of a city creates its log entry; later ones refresh the
					// date and add n to the stored count. For example, 4 new networks and then 2
					// more give a count of 6.
					if (!downloadDB.checkDB(city, country)) {
						DBCityLog.DBCC loggedCity = new DBCityLog.DBCC();
						// The key joins city and country with no separator, so Paris in France
						// gives ParisFrance.
						loggedCity.cc = city + country;
						loggedCity.city = city;
						loggedCity.country = country;
						Calendar c = Calendar.getInstance();
						String year = String.valueOf(c.get(Calendar.YEAR));
						// Calendar.MONTH is zero-based, hence the +1. Parts are not zero-padded,
						// so the fifth day of the third month gives year-3-5.
						String month = String.valueOf(c.get(Calendar.MONTH) + 1);
						String day = String
								.valueOf(c.get(Calendar.DAY_OF_MONTH));
						loggedCity.date = year + "-" + month + "-" + day;
						loggedCity.number = n;

						downloadDB.insert(loggedCity);
					} else {
						DBCityLog.DBCC loggedCity = downloadDB.get(city, country);

						Calendar c = Calendar.getInstance();
						String year = String.valueOf(c.get(Calendar.YEAR));
						String month = String.valueOf(c.get(Calendar.MONTH) + 1);
						String day = String
								.valueOf(c.get(Calendar.DAY_OF_MONTH));
						loggedCity.date = year + "-" + month + "-" + day;
						loggedCity.number += n;

						downloadDB.update(loggedCity);
					}

					// The completion dialog is shown even when n is 0 because every network was
					// already stored.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog != null) {
								dialog.dismiss();
							}
							Log.v("TAG", "CALL NO EXCEPTION ");
							completeDlg();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog != null) {
								dialog.dismiss();
							}
							Log.v("TAG", "CALL EXCEPTION lund = null");
							errorDlg();
						}
					});
				}
			} catch (Exception e) {
				Runnable rErr = new Runnable() {
					@Override
					public void run() {
						// errorDlg dismisses the progress dialog itself, so the order of these two
						// steps makes no difference.
						errorDlg();
						if (dialog != null) {
							dialog.dismiss();
						}
						Log.v("TAG", "CALL EXCEPTION lund = exception");
					}
				};
				runOnUiThread(rErr);
			}
		}
	}

	// error
	public void errorDlg() {
		// Must run on the UI thread; each worker's failure path reaches it through runOnUiThread.
		// It clears any progress dialog and then shows a one-button failure notice.
		if (dialog != null) {
			dialog.dismiss();
		}

		final Dialog errorDialog = new Dialog(DownloadSelect.this,
				R.style.ThemeDialogCustom);
		errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorDialog.setContentView(R.layout.custom_dlg_positive_only);

		TextView tvHeader = (TextView) errorDialog
				.findViewById(R.id.custom_dlg_positive_only_header);
		TextView tvBody = (TextView) errorDialog
				.findViewById(R.id.custom_dlg_positive_only_body);

		tvHeader.setText(R.string.dlg_download_fail_title);
		tvBody.setText(R.string.dlg_download_fail_text);

		TextView positiveButton = (TextView) errorDialog
				.findViewById(R.id.custom_dlg_positiveButtonOK);
		positiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				errorDialog.dismiss();
			}
		});

		errorDialog.show();
	}

	// download complete
	public void completeDlg() {
		// Shown on the UI thread after a download succeeds; its OK button finishes the activity.
		if (dialog != null) {
			dialog.dismiss();
		}

		final Dialog complete = new Dialog(DownloadSelect.this,
				R.style.ThemeDialogCustom);
		complete.requestWindowFeature(Window.FEATURE_NO_TITLE);
		complete.setContentView(R.layout.custom_dlg_positive_only);

		TextView tvHeader = (TextView) complete
				.findViewById(R.id.custom_dlg_positive_only_header);
		TextView tvBody = (TextView) complete
				.findViewById(R.id.custom_dlg_positive_only_body);

		tvHeader.setText(R.string.dlg_download_complete_title);
		tvBody.setText(R.string.dlg_download_complete_text);

		TextView positiveButton = (TextView) complete
				.findViewById(R.id.custom_dlg_positiveButtonOK);
		positiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadSelect.this.finish();
				complete.dismiss();
			}
		});

		complete.show();
	}

	// check Wi-Fi enabled/disabled
	public void checkWifiEnabled() {
		// Only two cases produce a dialog: the radio is off, or it is on but not connected. A
		// connected Wi-Fi shows nothing.
		boolean enabledWifi = wifi.isWifiEnabled();

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Wi-Fi disabled
		if (!enabledWifi) {
			final Dialog eWifi = new Dialog(this, R.style.ThemeDialogCustom);

			eWifi.requestWindowFeature(Window.FEATURE_NO_TITLE);
			eWifi.setContentView(R.layout.custom_dialog);

			TextView tvHeader = (TextView) eWifi
					.findViewById(R.id.custom_dlg_header);
			TextView tvBody = (TextView) eWifi
					.findViewById(R.id.custom_dlg_body);

			tvHeader.setText(R.string.enable_wifi_title);
			tvBody.setText(R.string.enable_wifi_message);

			TextView positiveButton = (TextView) eWifi
					.findViewById(R.id.custom_dlg_dlgButtonOK);
			positiveButton.setText(R.string.enable_wifi_on);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// disable mobile hotspot
						Method setWifiApEnabled = wifi.getClass().getMethod(
								"setWifiApEnabled", WifiConfiguration.class,
								boolean.class);
						setWifiApEnabled.invoke(wifi, null, false);
					} catch (Exception e) {
					}

					Runnable r = new Runnable() {
						@Override
						public void run() {
							wifi.setWifiEnabled(true);
						}
					};
					// Posted with no delay to the UI handler, so Wi-Fi is switched on after this
					// click handler returns and the dialog is gone.
					handler.postDelayed(r, 0);
					eWifi.dismiss();
				}
			});

			TextView negativeButton = (TextView) eWifi
					.findViewById(R.id.custom_dlg_dlgButtonNO);
			negativeButton.setText(R.string.enable_wifi_later);
			// Later only closes the dialog; the user must press confirm again once connected.
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					eWifi.dismiss();
				}
			});

			eWifi.show();
		}
		// Wi-Fi is enabled but no connection
		else if (!mWifi.isConnected()) {
			final Dialog notConnected = new Dialog(this,
					R.style.ThemeDialogCustom);

			notConnected.requestWindowFeature(Window.FEATURE_NO_TITLE);
			notConnected.setContentView(R.layout.custom_dlg_positive_only);

			TextView tvHeader = (TextView) notConnected
					.findViewById(R.id.custom_dlg_positive_only_header);
			TextView tvBody = (TextView) notConnected
					.findViewById(R.id.custom_dlg_positive_only_body);

			tvHeader.setText(R.string.dlg_no_connection_download_title);
			tvBody.setText(R.string.dlg_no_connection_msg);

			TextView positiveButton = (TextView) notConnected
					.findViewById(R.id.custom_dlg_positiveButtonOK);
			positiveButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishing the activity leaves this screen without downloading; the chosen
					// country and city are not kept.
					DownloadSelect.this.finish();
					notConnected.dismiss();
				}
			});

			notConnected.show();
		}
	}
}
