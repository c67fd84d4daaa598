/*
 * Runs in the background and tries to join a Wi-Fi network whose BSSID is stored in the local
 * database, after each scan that finishes while Wi-Fi is not connected. The receiver, registered
 * in onStartCommand and removed in onDestroy, starts a scanWifi worker thread when scan results
 * arrive. The worker either re-enables a network the system already has with the same SSID or
 * calls connectNetwork to add one from the stored password and security type. beginConnect and
 * netId are shared by the worker, connectNetwork and the receiver. On a later network-state
 * broadcast, the receiver uses them to remove and forget a network that did not connect.
 */
package self.th.wifipass;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WiFiPassService extends Service {
	
	static final String TAG = "WiFiPassService";
	private WifiManager wifi;
	private DBHelper db;
	/**
	 * Set to true when this service asks the system to join a network. The receiver only removes a
	 * network while it is true, and it clears it afterwards.
	 */
	private boolean beginConnect=false;
	private Handler handler = new Handler();
	/**
	 * -1 means no network has been chosen. Otherwise it holds the id passed to enableNetwork,
	 * which the receiver may later remove.
	 */
	private int netId=-1;
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// Scan results start a join attempt, and network-state changes check how that attempt
		// turned out. Each start command registers the same receiver.
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mReceiver, mIntentFilter);
		// The system will not recreate the service on its own after killing it; a new start intent
		// is needed.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onCreate(){
		Log.v(TAG,"WiFiPassService onCreate");
		// onCreate runs before onStartCommand, so wifi is set before the receiver can fire.
		wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		db = new DBHelper(getBaseContext());		
	}
	
	@Override
	public void onDestroy() {

		unregisterReceiver(mReceiver);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver(){ 
		
		@Override
		public void onReceive(Context context, Intent intent) { 
			Log.v(TAG,"mReceiverStart"); 
			String action = intent.getAction();
			// A worker starts only while Wi-Fi is not connected, so an existing connection is
			// never replaced by this service.
			if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){ //When the system publishes SCAN_RESULTS
				Log.v(TAG,"scanWifi Start");
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				Log.v(TAG,"Check Wifi connected");
				if(mWifi.isConnected()==false)//if wifi not CONNECTED
					new Thread(new scanWifi()).start();
			} else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); 
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				Log.v(TAG,"mWifi = " + String.valueOf(mWifi.isConnectedOrConnecting()));
				Log.v(TAG,"beginConnect = " + String.valueOf(beginConnect));
				Log.v(TAG,"netId = "+String.valueOf(netId));
				if(beginConnect==true){
					Log.v(TAG,"ssid = "+ wifi.getConnectionInfo().getSSID());
						// A null SSID while netId is set is taken to mean the join did not produce
						// a connection. The network is removed, the change is saved so it
						// persists, and beginConnect is cleared so later broadcasts are ignored
						// until the next attempt.
						if(wifi.getConnectionInfo().getSSID() == null && netId != -1){
							Log.v(TAG,"wifi removenetwork netid");
							boolean b = wifi.removeNetwork(netId);
							wifi.saveConfiguration();
							Log.v(TAG,String.valueOf(b));
							wifi.disconnect();
							beginConnect = false;		
						}
				}
			}
			
		} 
	}; 
	/**
	 * Worker started from the receiver for each qualifying scan. It makes at most one join attempt
	 * per run.
	 */
	private class scanWifi implements Runnable{
		
		@Override
		public void run(){
			// Each scan's own list: only the networks of this scan are joined.
			List<WPScanResult> startResults = new ArrayList<WPScanResult>();
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Wi-Fi is checked again, because its state can change between the broadcast and the
			// thread starting. A connection that is still in progress also stops the worker.
			if (mWifi.isConnectedOrConnecting()!=true)//if wifi not CONNECTED
			{
				Log.v(TAG,"Initiating Scan");
				// getScanResults is called again for the size and for each index. A null entry or
				// a failed read skips only that index.
				for(int i=0; i<wifi.getScanResults().size(); i++)
				{
					ScanResult sr;
					try{
						sr = wifi.getScanResults().get(i);
						if(sr == null)
							continue;
					} catch (Exception e){//catch when fail to read results
						Log.v(TAG,"Scanning failed EXCEPTION");
						continue;
					}
					try{
						startResults.add(new WPScanResult(sr,false));
					}catch (Exception ex){
					}
				} //for loop ends for scanning ssids in hotspot
				try{
					// Duplicates, as WPScanResult's equals and hashCode define them, are dropped.
					// lsr then follows the set's iteration order, not the scan order.
					Set<WPScanResult> endResults = new HashSet<WPScanResult>(startResults);
					List<WPScanResult> lsr = new ArrayList<WPScanResult>(endResults);
					boolean dbClosed=false;
					if(wifi.isWifiEnabled()){
						// This local helper shadows the field db and is closed on both paths
						// below.
						DBHelper db = new DBHelper(getBaseContext());
						for(WPScanResult wpsr : lsr){
							// The first scanned BSSID found in the database wins, and the loop
							// breaks after that one attempt.
							if(db.checkDB(wpsr.BSSID)){
								DBHelper.Network network = db.get(wpsr.BSSID);
								List<WifiConfiguration> wifiConf = wifi.getConfiguredNetworks();
								netId=-1;
								if(wifiConf.size() != 0){
									for(int count=0; count < wifiConf.size(); ++count){
										String configSSID = wifiConf.get(count).SSID;
										// Configured SSIDs carry surrounding quotes, so the first
										// and last characters are cut before comparing. For
										// example, "\"Cafe\"" becomes Cafe and matches a stored
										// ssid of " Cafe" after trimming.
										if(configSSID.substring(1, configSSID.length()-1).trim().contentEquals(network.ssid.trim())){
											netId = wifiConf.get(count).networkId;
											break;
										}
										netId=-1;
									}
								}
								if(netId != -1){		
									beginConnect=true;
									boolean b = wifi.enableNetwork(netId, true);
									Log.v(TAG,"enableNetwork returned " + b );	
								} else {
									Log.v(TAG,"start connectnetwork()");
									connectNetwork(network.ssid, network.password, network.security );
								}
								
								//break from looping through each hotspot ssid
								db.close();
								dbClosed=true;
								break; 
							}
						}
						// Reached when no scanned BSSID was in the database, so the break path
						// never closed it.
						if(dbClosed==false){
							Log.v(TAG,"db not closed");
							db.close();
							}
					}
				}catch (Exception e){
					
				}
			}
		}
	}
	/**
	 * Builds a WifiConfiguration from the security string and tests it in this order: "WEP", then
	 * "WPA", which also covers "WPA2", then "Open Network". Any other value leaves only the quoted
	 * SSID set. beginConnect is set first so the receiver reacts to the resulting state change.
	 * The id from addNetwork is kept in netId, and enableNetwork with true asks the system to use
	 * this network over the others.
	 */
	public void connectNetwork(String SSID, String password, String security ) {
		beginConnect=true;
		// Initializing WIFI configuration.
		WifiConfiguration conf = new WifiConfiguration();
		// Please note the quotes. String should contain ssid in quotes
		conf.SSID = "\"" + SSID+ "\"";
		if (security.contains("WEP")){
			Log.v(TAG,"WEP");
			//WEP
			// A hex key (10, 26 or 58 digits) stays as it is; a text key is quoted.
			conf.wepKeys[0] = password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}") ? password
					: "\"" + password + "\"";
	        conf.wepTxKeyIndex = 0;
	        // WEP allows both SHARED and OPEN authentication and both WEP40 and WEP104 group
	        // ciphers, so either key length and either auth mode can be negotiated.
	        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
	        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
	        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
	        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
	        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
	        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
	        
	        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
	        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
	        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
	        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		} else if (security.contains("WPA")|| security.contains("WPA2")){
			Log.v(TAG,"WPA/WPA2 PSK");
			//WPA/WPA2 PSK
	        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
	        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
	        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
	        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
	        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

	        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
	        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
	        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

	        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
	        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
	        // The quoted key is read as a passphrase. For example, a stored password abc12345
	        // becomes "\"abc12345\"".
	        conf.preSharedKey = "\""+password+"\""; 
	        Log.v(TAG,"PSK pass set");
		} else if (security.contains("Open Network")){
			Log.v(TAG,"Open Network");
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		netId = wifi.addNetwork(conf);
		boolean b = wifi.enableNetwork(netId, true);
		Log.v(TAG,"enableNetwork returned "+b);

	}
}
