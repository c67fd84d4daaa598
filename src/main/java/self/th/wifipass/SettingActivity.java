/*
 * Shows the preference screen from R.xml.preferences. While the activity is started, any
 * preference change is turned into the auto-connect flag and a start or stop of WiFiPassService.
 * Tapping the title bar closes the screen.
 */
package self.th.wifipass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

public class SettingActivity extends PreferenceActivity
{
	private static final String TAG = "SettingActivity";
	private View titleView;
	private SharedPreferences mPref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		// With readAgain set to false, defaults are written only the first time, so values the
		// user has set are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		addPreferencesFromResource(R.xml.preferences); //Load the preferences
		// findPreference returns null if no preference has the key "testKey", so that key must
		// exist in the XML.
		Preference p = findPreference("testKey");
		p.setOnPreferenceClickListener(null);
		// A custom layout for a PreferenceActivity must contain a ListView with id
		// android.R.id.list for the preferences to show.
		setContentView(R.layout.activity_settings);
		titleView = findViewById(R.id.title_bar);
		titleView.setOnClickListener(back);
	}

	/* -------------------------------------------------------------------------- */
	/* -------------------------- onClick ----------------------------------------- */
	/* -------------------------------------------------------------------------- */
	private View.OnClickListener back = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	 /* -----------------------------------------------
	 * Access Preferences               *
	 *-----------------------------------------------
	 */

	@Override
	protected void onStart()
	{
	    super.onStart();
	    // The listener is registered in onStart and removed in onStop, so changes are handled only
	    // while the screen is visible. It is kept in a field because SharedPreferences holds its
	    // listeners weakly.
	    PreferenceManager.getDefaultSharedPreferences(this)
	            .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	@Override
	protected void onStop()
	{
	    PreferenceManager.getDefaultSharedPreferences(this)
	            .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	    super.onStop();
	}
	
	private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			Log.v(TAG,key);
			// The value of whichever key changed is copied to WIFI_AUTO_CONNECT. Every preference
			// handled here is therefore read as a boolean, false if absent, and getBoolean throws
			// ClassCastException for any other type.
			mPref.edit().putBoolean(ShowWiFiActivity.WIFI_AUTO_CONNECT, sharedPreferences.getBoolean(key, false)).commit();
			serviceState(sharedPreferences.getBoolean(key, false));
		}
	};
	
	private void serviceState(boolean serviceOn) 
	{
		// Uses an explicit intent to WiFiPassService. startService on a running service only
		// delivers the intent again, and stopService on a stopped one does nothing.
		Intent intent = new Intent(getApplicationContext(), WiFiPassService.class);
		intent.addCategory("ShowWiFiActivity");
		if (serviceOn)
			startService(intent);
		else
			stopService(intent);
	}
}
