/*
 * Lists the city and country entries stored in DBCityLog and lets the user delete checked rows or
 * move on to DownloadSelect. The screen switches between a log mode and an edit mode: showLogView
 * and showEditView swap which buttons, dividers and row checkboxes are visible. The Download
 * button checks for a mobile, WiMAX or Wi‑Fi connection and opens DownloadSelect; without one,
 * checkWifiEnabled explains what is missing. Deletion runs on a worker thread behind a progress
 * dialog, then refreshes the list on the UI thread. displayLog fills dbList and adapter, and
 * DeleteCity and its UI callback later read them.
 */
package self.th.wifipass;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

import self.th.wifipass.DBCityLog.DBCC;

public class NetworkDownload extends Activity {
    /**
     * Progress dialog shown during deletion; an earlier one is dismissed before a new one replaces
     * it, and the worker's UI callback dismisses it when deletion finishes.
     */
    private ProgressDialog dialog = null;
    /**
     * Scratch field that each row loop overwrites, so it never refers to one particular row after
     * a loop ends.
     */
    private CheckBox mCheckBox;
    private Button mDeleteButton;
    private View lineBreak;
    private Button mCancelButton;
    private ListView mDownloadLog;
    private DownloadViewAdapter adapter;
    private DBCityLog downloadDB;
    /**
     * Rows backing the adapter, indexed by list position in DeleteCity; only displayLog assigns
     * it, and it stays null while the table has never had rows.
     */
    private List<DBCC> dbList;
    private Button btnDownload;
    private Button btnEdit;
    private WifiManager wifi;
    private SharedPreferences mPref;
    private DBHelper database;
    private View dlLineBreak;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private Handler handler = new Handler();
	

	
	 private OnClickListener clickBack = new OnClickListener(){
			@Override
			public void onClick(View v) {

				NetworkDownload.this.finish();
			} 
	 };
	    @Override
		public void onCreate(Bundle icicle) {
		        super.onCreate(icicle);
		        setContentView(R.layout.activity_network_download);
		        
		        mDownloadLog = (ListView) findViewById(R.id.network_download_list);
		        // Rows react to nothing when tapped; rows are selected only through their
		        // checkboxes in edit mode.
		        mDownloadLog.setOnItemClickListener(null);
		       
		        
		        downloadDB = new DBCityLog(getBaseContext());

			    wifi =(WifiManager) getSystemService(Context.WIFI_SERVICE);
			    mPref = PreferenceManager.getDefaultSharedPreferences(this);

		        btnDownload = (Button) findViewById(R.id.network_download_button);
		        btnDownload.setOnClickListener(download);
		        btnEdit = (Button) findViewById(R.id.network_edit_button);
		        btnEdit.setOnClickListener(edit);
		        
		        
				mDeleteButton = (Button) findViewById(R.id.dl_delete_button);
				mDeleteButton.setOnClickListener(delete);
		        
		        
				lineBreak = findViewById(R.id.dl_edit_break);

		        
		        
		        mCancelButton = (Button) findViewById(R.id.dl_cancel_button);
		        mCancelButton.setOnClickListener(cancel);
		        
		        dlLineBreak=  findViewById(R.id.network_download_break);
		        database = new DBHelper(getBaseContext());

		        
	    }
	    
	    @Override
	    public void onResume(){
	    	super.onResume();  		
 
	    	// Rebuilds the list each time the activity returns to the foreground, so rows added
	    	// from DownloadSelect appear.
	    	showLogView();

	    	
	    	
	    }
	    
	    @Override
		protected void onRestart() {

	        super.onRestart();   
		    // The lifecycle calls onResume right after onRestart, so on a restart the list is
		    // rebuilt by both methods.
		    showLogView();


	    }
		private OnClickListener download = new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    		boolean is3g,isWifi;    		

	    		
	    		  // getNetworkInfo returns null for a type the device lacks, so isConnected() on
	    		  // the WiMAX entry can throw; the catch then checks mobile alone and null-checks
	    		  // it.
	    		  try {

	        			
	    			 // nw = wimax, else mobile
		    		    is3g = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected()
		    		    		|| manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();


	    		  } catch (Exception e){  
	        			
		    			 // nw = mobile, on a device that has it
		    		    NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    		    is3g = mobile != null && mobile.isConnected();


	    		  }


	    		// nw = wifi 
	    	     isWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected(); 

	    		
	    		// Either kind of connection is enough to continue; with neither, the user gets a
	    		// Wi‑Fi dialog instead.
	    		if (is3g || isWifi){
		    		Intent intent = new Intent ();
		    		intent.setClass(NetworkDownload.this, DownloadSelect.class);
		    		startActivity(intent);

	    		
	    		}else{

	    			checkWifiEnabled();

	    			
	    			
	    		}

	    		
	    	}
	    	
	    };
		

	    
		private OnClickListener delete = new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		
	    		if (dialog != null) {
	    			dialog.dismiss();
	    		}
	    		String strTitle = getString(R.string.dialogTitle);
	    		String strText = getString(R.string.dlg_city_delete_msg);
	    		// The final true makes the progress indeterminate, since the delete loop reports
	    		// no count.
	    		dialog = ProgressDialog.show(NetworkDownload.this, strTitle, strText, true);
	    		// The database deletes run off the UI thread; only the list refresh below returns
	    		// to it.
	    		new Thread(new DeleteCity()).start();
	    		
	    		
	    	}
	    	
	    };
	    private class DeleteCity implements Runnable {
	    	@Override
	    	public void run() {
	    		// Rows are matched by position: child views are numbered from the first visible row.
	    		for (int i = 0; i < mDownloadLog.getChildCount(); i++) {
	    			mCheckBox = (CheckBox) mDownloadLog.getChildAt(i).findViewById(R.id.row_checkbox);
	    			if (mCheckBox.isChecked()) {
	    				// Child index i maps to list position firstVisible + i; for example, with
	    				// row 5 at the top, the third child (i = 2) deletes dbList entry 7.
	    				DBCC row = dbList.get(mDownloadLog.getFirstVisiblePosition() + i);
	    				
	    				// Entries are removed by their city and country pair.
	    				downloadDB.delete(row.city, row.country);
	    				
	    			}
	    		}
	    		// Adapter, dialog and toast changes must happen on the main thread, so they are
	    		// posted back from the worker.
	    		NetworkDownload.this.runOnUiThread(new Runnable() {
	    			public void run() {
	    				if (dialog != null) {
	    			    	dialog.dismiss();
	    				}		
	    				// Clearing matters when the table becomes empty: displayLog then keeps the
	    				// old adapter, so without this the deleted rows would stay on screen.
	    				adapter.clear();
	    				adapter.addAll(downloadDB.getAll());
	    				
	    				Toast.makeText(NetworkDownload.this,
	    			    		 "Delete Complete",
	    			    		 Toast.LENGTH_LONG).show();
	    				
	    				// Returns to log mode and rebuilds the adapter from the database.
	    				showLogView();
	    			}
	    		});
	    			 
	    	}
	    }
	    private OnClickListener edit = new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		
	    		showEditView();
	    	}
	    	
	    };
	    
	    
	    private OnClickListener cancel = new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		
	    		showLogView();
	    		
	    	}
	    	
	    };
	/**
	 * Log mode: rebuilds the list, shows Edit and Download, hides Cancel, Delete, their divider
	 * and every attached row checkbox.
	 */
	public void showLogView(){
		mDownloadLog.invalidateViews();
	    	displayLog();
	    	mCancelButton.setVisibility(View.GONE);  
	  		lineBreak.setVisibility(View.GONE);
	  		mDeleteButton.setVisibility(View.GONE); 
	        btnEdit.setVisibility(View.VISIBLE);
	        
	        btnDownload.setVisibility(View.VISIBLE);
	        dlLineBreak.setVisibility(View.VISIBLE);
	  		// Only row views currently attached to the ListView are reached by this loop.
	  		for(int i = 0; i < mDownloadLog.getChildCount(); i++){
	  			mDownloadLog.getChildAt(i).setFocusableInTouchMode(false);
	  			
	  			mCheckBox = (CheckBox) mDownloadLog.getChildAt(i).findViewById(R.id.row_checkbox);
	  			mCheckBox.setVisibility(View.GONE);
	  			

	  		}
		
		
	}
	/**
	 * Edit mode, the mirror of showLogView: attached rows show checkboxes and become focusable,
	 * and the Delete and Cancel buttons replace Edit and Download.
	 */
	public void showEditView(){
		for(int i = 0; i < mDownloadLog.getChildCount(); i++){
  			mDownloadLog.getChildAt(i).setFocusableInTouchMode(true);
  			
  			mCheckBox = (CheckBox) mDownloadLog.getChildAt(i).findViewById(R.id.row_checkbox);
  			mCheckBox.setVisibility(View.VISIBLE);
  			

  		}
  		
  		btnDownload.setVisibility(View.GONE);
  		btnEdit.setVisibility(View.GONE);
  		mCancelButton.setVisibility(View.VISIBLE);
  		mDeleteButton.setVisibility(View.VISIBLE);
  		lineBreak.setVisibility(View.VISIBLE);
  		dlLineBreak.setVisibility(View.GONE);  		
	}
	    
	
	/**
	 * getAll is queried twice, once for the size test and once for the rows; with an empty table,
	 * neither dbList nor the adapter is replaced.
	 */
	public void displayLog() {
		if ((downloadDB.getAll().size()) != 0) {
			dbList = downloadDB.getAll();
			adapter = new DownloadViewAdapter(NetworkDownload.this, R.layout.download_database_row, dbList);
		    mDownloadLog.setAdapter(adapter);

		}
	}
	
	
	

	/**
	 * Called only after the Download button found no connection; this method itself rechecks only
	 * Wi‑Fi, and shows no dialog when Wi‑Fi is enabled and connected.
	 */
	public void checkWifiEnabled(){

		boolean enabledWifi = wifi.isWifiEnabled();
		
	    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// Wi‑Fi radio off: offer to switch it on.
		if(enabledWifi == false){
			 final Dialog eWifi = new Dialog(this, R.style.ThemeDialogCustom);
			 eWifi.requestWindowFeature(Window.FEATURE_NO_TITLE);
	 		 eWifi.setContentView(R.layout.custom_dialog);
	 		 TextView iTitle = (TextView) eWifi.findViewById(R.id.custom_dlg_header);
	 		 iTitle.setText(R.string.enable_wifi_title);
	 		 TextView iBody = (TextView) eWifi.findViewById(R.id.custom_dlg_body);
	 		 iBody.setText(R.string.enable_wifi_message);
	 		 TextView bYes = (TextView) eWifi.findViewById(R.id.custom_dlg_dlgButtonOK);
	 		 bYes.setText(R.string.enable_wifi_on);
	 		 bYes.setOnClickListener(new OnClickListener() {
	 			@Override
	 			public void onClick(View v) {
	 				// Disable Hotspot first before switching Wifi
	 				try {
		 	            // setWifiApEnabled is looked up by reflection; any failure, including a
		 	            // missing method, is ignored so that Wi‑Fi is still enabled afterwards.
		 	            Method setWifiApEnabled = wifi.getClass().getMethod("setWifiApEnabled",WifiConfiguration.class, boolean.class);
		 	            // A null configuration with false asks for the hotspot to be turned off.
		 	            setWifiApEnabled.invoke(wifi, null, false);
		 	        } catch (Exception e) {}
	 				
	 		    	Runnable r = new Runnable() {
	 		    		public void run() {
	 		    			wifi.setWifiEnabled(true);
	 		    		}
	 		    	};
	 		    	// A zero delay still defers the call until this click handler has returned and
	 		    	// the dialog has been dismissed.
	 		    	handler.postDelayed(r, 0);
	 		    	eWifi.dismiss();
					
				}
	 			 
	 		 });
	 		 
	 		 TextView bNo = (TextView) eWifi.findViewById(R.id.custom_dlg_dlgButtonNO);
	 		 bNo.setText(R.string.enable_wifi_later);
	 		 bNo.setOnClickListener(new OnClickListener() {
	 			@Override
	 			public void onClick(View v) {
	 				eWifi.dismiss();
					
				}
	 			 
	 		 });

			eWifi.show();

		}else{
		
			// Wi‑Fi is on but not connected, so the user can only acknowledge the problem.
			if(!mWifi.isConnected()){
				
				
				 final Dialog notConnected = new Dialog(this, R.style.ThemeDialogCustom);

				 notConnected.requestWindowFeature(Window.FEATURE_NO_TITLE);
				 notConnected.setContentView(R.layout.custom_dlg_positive_only);
				 
			 	TextView iWifiDlgTitle = (TextView) notConnected.findViewById(R.id.custom_dlg_positive_only_header);
				iWifiDlgTitle.setText(R.string.dlg_no_connection_download_title);
			 	TextView iWifiDlgMsg = (TextView) notConnected.findViewById(R.id.custom_dlg_positive_only_body);
				iWifiDlgMsg.setText(R.string.dlg_no_connection_msg);
				TextView iWifiDlgOK = (TextView) notConnected.findViewById(R.id.custom_dlg_positiveButtonOK);
				iWifiDlgOK.setOnClickListener(new OnClickListener() {
					@Override
						public void onClick(View v) {
						// Acknowledging closes this screen as well as the dialog.
						NetworkDownload.this.finish();
						notConnected.dismiss();
							
							
						}
						 
				 });


			    	notConnected.show();

	
				
			}
		}
	}
	
}
