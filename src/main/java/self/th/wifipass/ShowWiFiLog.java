/*
 * Shows the saved WiFi log rows for the username stored in default preferences, and lets the user
 * select rows and delete them. onResume and onRestart rebuild the list through showLogView, which
 * loads rows from DBHelper into a LogViewAdapter. The edit button switches to checkbox mode
 * through showEditView. Deleting needs WiFi to be enabled and connected; confirming shows a
 * progress dialog and starts a DeleteNetwork thread, which removes checked rows remotely and
 * locally and then refreshes the list on the UI thread. The fields dialog, dbList, adapter,
 * network and mEditCheckBox are shared between the UI callbacks and that thread.
 */
package self.th.wifipass;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ShowWiFiLog extends Activity implements AdapterView.OnItemClickListener{
	private ListView mWifiLog;
	/**
	 * Rows backing the adapter, in list order; DeleteNetwork maps a checked row to its entry by
	 * position, so this must match what the ListView shows.
	 */
	private List<DBHelper.Network> dbList;
	private DBHelper wifiLogDatabase;
	private DBHelper.Network network;
	private Button mEditButton;
	private Button mDeleteButton;
	private Button mCancelButton;
	private TextView mNoExistText;
	private CheckBox mEditCheckBox;
	private View lineBreak;
	private View titleView;
	/**
	 * Progress dialog for a running deletion; it is dismissed before a new one is shown and again
	 * when the worker finishes.
	 */
	private ProgressDialog dialog = null;
	private SharedPreferences mPref;
	private WifiManager wifi;
	private boolean deleteNetwork;
	private LogViewAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_wifi_log);
		// The database helper is kept for the activity's lifetime and queried again on every
		// showLogView.
		wifiLogDatabase = new DBHelper(getBaseContext());
		network = new DBHelper.Network();

		mWifiLog = (ListView)findViewById(R.id.wifi_log_list);
		// Item clicks stay unset until the first showLogView call.
		mWifiLog.setOnItemClickListener(null); 
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mEditButton = (Button)findViewById(R.id.log_edit_button);
		mEditButton.setOnClickListener(edit);
		titleView = findViewById(R.id.title_bar);
		titleView.setOnClickListener(clickBack);
		mDeleteButton = (Button)findViewById(R.id.log_delete_button);
		mDeleteButton.setOnClickListener(delete);
		lineBreak = findViewById(R.id.info_connected_connection_break);
		mCancelButton = (Button)findViewById(R.id.log_cancel_button);
		mCancelButton.setOnClickListener(cancel);
		mNoExistText = (TextView)findViewById(R.id.wifi_log_no_exist);
		wifi  = (WifiManager)getSystemService(WIFI_SERVICE);    
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt each time the activity returns to the foreground, so rows saved
		// elsewhere appear.
		showLogView();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		showLogView();
	}
	
	/**
	 * The list shows only rows for the saved username; with none, the no-entries text shows.
	 */
	public void displayWifiLog() { 
		// display empty log
		if(wifiLogDatabase.getNetwork(mPref.getString(getString(R.string.pref_username_key), "")).size() == 0) {
			mNoExistText.setVisibility(View.VISIBLE);
		}else{
			mNoExistText.setVisibility(View.GONE);
			//display wifi contents
			dbList = wifiLogDatabase.getNetwork(mPref.getString(getString(R.string.pref_username_key), ""));
			adapter = new LogViewAdapter(this, R.layout.show_wifi_log_row, dbList);
			mWifiLog.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	}
	
	/**
	 * Finishes the activity when the title bar at the top of the screen is clicked.
	 */
	private View.OnClickListener clickBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 *  This will listen for clicks on the edit button
	 */
	private View.OnClickListener edit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showEditView();
		}
	};
	
	/**
	 * This will listen for clicks on the Cancel button
	 */
	private View.OnClickListener cancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showLogView();	
		}	
	};
	
	/*
	 *This will listen for clicks on the delete button
	 */
	private View.OnClickListener delete = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Three outcomes: WiFi off offers to enable it, on but not connected shows an info
			// dialog, and connected asks for confirmation.
			if(wifi.isWifiEnabled() == true) {
				ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    		if (mWifi.isConnected()) {
	    			final Dialog deleteDialog = new Dialog(ShowWiFiLog.this, R.style.ThemeDialogCustom);
	    			deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    			deleteDialog.setContentView(R.layout.custom_dialog);
	    			((TextView)deleteDialog.findViewById(R.id.custom_dlg_header)).setText(R.string.wifi_pass_title);
	    			((TextView)deleteDialog.findViewById(R.id.custom_dlg_body)).setText(R.string.log_delete_message);
	    			TextView positiveButton = (TextView)deleteDialog.findViewById(R.id.custom_dlg_dlgButtonOK);
	    			positiveButton.setText(R.string.log_delete_confirm);
	    			positiveButton.setOnClickListener(new TextView.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					// The progress dialog is shown before the worker starts, so it covers
	    					// the whole deletion; any earlier dialog is dismissed first so that
	    					// the field refers to a single one.
	    					runOnUiThread(new Runnable() {
	    						public void run() {
	    							if(dialog != null) {
	    								dialog.dismiss();
	    							}
	    							String strTitle = getString(R.string.dialogTitle);
	    							String strText = getString(R.string.serv_dialog_deleting);
	    							dialog = ProgressDialog.show(ShowWiFiLog.this, strTitle, strText, true);
	    							new Thread(new DeleteNetwork()).start();	
	    						}					
	    					});
	    					// The confirmation dialog closes only after the progress dialog has
	    					// been posted.
	    					deleteDialog.dismiss();
	    				}		
	    			});
	    			TextView negativeButton = (TextView)deleteDialog.findViewById(R.id.custom_dlg_dlgButtonNO);
	    			negativeButton.setText(R.string.log_delete_cancel);
	    			negativeButton.setOnClickListener(new TextView.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					// Declining only resets this flag and closes the dialog; no rows are
	    					// touched.
	    					deleteNetwork = false;
	    					deleteDialog.dismiss();	
	    				}		
	    			});
	    			deleteDialog.show();
	    		}else{
	    			final Dialog existDialog = new Dialog(ShowWiFiLog.this, R.style.ThemeDialogCustom);
	    			existDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    			existDialog.setContentView(R.layout.custom_dlg_positive_only);
	    			((TextView)existDialog.findViewById(R.id.custom_dlg_positive_only_header)).setText(R.string.dlg_delete_title);
	    			((TextView)existDialog.findViewById(R.id.custom_dlg_positive_only_body)).setText(R.string.dlg_delete_text_no_wifi);
	    			TextView positiveButton = (TextView)existDialog.findViewById(R.id.custom_dlg_positiveButtonOK);
	    			positiveButton.setOnClickListener(new TextView.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					existDialog.dismiss();
	    				}
	    			});
	    			existDialog.show();
	    		}
	    	}else{
	    		checkWifiEnabled();
	    	}  			
	    }	
	};
	
	
	
	
	
	
	
	// displays the log and hides the selection views of the edit mode
	public void showLogView() {
		// Existing row views are redrawn before the adapter is reloaded.
		mWifiLog.invalidateViews();
		displayWifiLog();
		mWifiLog.setOnItemClickListener(this);
		mCancelButton.setVisibility(View.GONE);
		lineBreak.setVisibility(View.GONE);
		mDeleteButton.setVisibility(View.GONE);
		mEditButton.setVisibility(View.VISIBLE);
		// Only the rows currently laid out as children are visited, so checkboxes are hidden on
		// the visible rows.
		for(int i = 0; i < mWifiLog.getChildCount(); i++) {
			mWifiLog.getChildAt(i).setFocusableInTouchMode(false);
			mEditCheckBox = (CheckBox) mWifiLog.getChildAt(i).findViewById(R.id.log_row_checkbox);
			mEditCheckBox.setVisibility(View.GONE);
		}
	}
	
	public void showEditView() {
		
		// This will set each view into selectable view
		for(int i = 0; i < mWifiLog.getChildCount(); i++) {
			// Rows become focusable in touch mode so that their checkboxes can be used;
			// showLogView reverses this.
			mWifiLog.getChildAt(i).setFocusableInTouchMode(true);
			mEditCheckBox = (CheckBox) mWifiLog.getChildAt(i).findViewById(R.id.log_row_checkbox);
			mEditCheckBox.setVisibility(View.VISIBLE);
		}
		// This will show the cancel and delete buttons in place of the edit button
		mEditButton.setVisibility(View.GONE);
		mCancelButton.setVisibility(View.VISIBLE);
		mDeleteButton.setVisibility(View.VISIBLE);
		lineBreak.setVisibility(View.VISIBLE);
	}
	
	/**
	 * A dialog appears only when WiFi is disabled. Pressing OK turns WiFi on but does not resume
	 * the delete, so the user must press delete again.
	 */
	public void checkWifiEnabled() {
    	boolean enabledWifi;
    	enabledWifi = wifi.isWifiEnabled();
    	if(enabledWifi == false) {
    		final Dialog eWifi = new Dialog(ShowWiFiLog.this, R.style.ThemeDialogCustom);
			eWifi.requestWindowFeature(Window.FEATURE_NO_TITLE);
			eWifi.setContentView(R.layout.custom_dialog);
			((TextView)eWifi.findViewById(R.id.custom_dlg_header)).setText(R.string.enable_wifi_title);
			((TextView)eWifi.findViewById(R.id.custom_dlg_body)).setText(R.string.enable_wifi_message);
			// create OK button for confirmation.
			TextView positiveButton = (TextView)eWifi.findViewById(R.id.custom_dlg_dlgButtonOK);
			positiveButton.setText(R.string.enable_wifi_on);
			positiveButton.setOnClickListener(new TextView.OnClickListener() {
				public void onClick(View v) {	
						wifi.setWifiEnabled(true);
						eWifi.dismiss();
				}
			});
			// create button to leave WiFi disabled for now
			TextView negativeButton = (TextView)eWifi.findViewById(R.id.custom_dlg_dlgButtonNO);
			negativeButton.setText(R.string.enable_wifi_later);
			negativeButton.setOnClickListener(new TextView.OnClickListener() {
				public void onClick(View v) {
					eWifi.dismiss();
				}
			});
			eWifi.show();
    	}
	}
	
	// This class deletes the selected networks from the server and the local database
	private class DeleteNetwork implements Runnable {
		
		@Override 
		public void run() {
			
			// The checked state is read from the visible row views rather than from the data, so
			// only rows on screen can be selected for deletion.
			for(int i = 0; i < mWifiLog.getChildCount(); i++) {
				
				// Child index i maps to adapter position getFirstVisiblePosition() + i; for
				// example, with row 5 first on screen, child 2 selects dbList entry 7.
				mEditCheckBox = (CheckBox) mWifiLog.getChildAt(i).findViewById(R.id.log_row_checkbox);
					
				// if checkbox i is selected check against the db to find equivalent id
				if(mEditCheckBox.isChecked()) {
					
					// child views are numbered from the first visible row
					network = dbList.get(mWifiLog.getFirstVisiblePosition() + i);
					// The payload order is username, ssid, bssid, city, country; the username
					// falls back to the same default used when the list was loaded.
					String[] networkContent = {mPref.getString(getString(R.string.pref_username_key), ""),
									network.ssid, network.bssid, network.city, network.country};
					
					// The local row is deleted by bssid only when the web call returns true; a
					// failed call leaves the row in place, and the toast still reports completion.
					boolean b = WifiPassWebApi.delete(networkContent);
					if(b == true) {
						// delete equivalent rows from database
						wifiLogDatabase.delete(network.bssid);
					}
				}
			}
			
			// UI changes are posted back to the main thread. The adapter is refilled from a fresh
			// query, and showLogView then queries again and replaces dbList and the adapter when
			// rows remain.
			runOnUiThread(new Runnable() {
				public void run() {
					if(dialog != null) {
						dialog.dismiss();
					}
					if(adapter != null) {
						adapter.clear();
						adapter.addAll(wifiLogDatabase.getNetwork(mPref.getString(getString(R.string.pref_username_key), "")));
					}
					Toast.makeText(ShowWiFiLog.this, "Delete Complete", Toast.LENGTH_LONG).show();
					showLogView();
				}
			});
		}
	}

}
