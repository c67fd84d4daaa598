package self.th.wifipass;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;

/**
 *  Controller class that produces a TabActivity employing a custom layout for
 *  the actionbar below the device space (where the actionbar normally would appear). <p>  
 *
 *  The class utilizes an implementation of the SlidingDrawer and a Framelayout to produce an actionbar equivalent. 
 */
public class TabLayoutActivity extends TabActivity {

	private static final String TAG = "TabLayoutActivity";
	private SharedPreferences mPref;
	private MultiDirectionSlidingDrawer slidingDrawer;
	private View coverView;
	/**
	 * Request code that lets onActivityResult recognise the result returned by Welcome.
	 */
	private static final int FIRST_LOGIN_ACTIVITY = 101;
	/**
	 * When this key is absent, getBoolean falls back to true, so a first launch goes to Welcome
	 * before any tab is built.
	 */
	public static final String PREF_FIRST_LAUNCH = "pref_first_launch";
	// Tag names to signify the tab id
	public final static String WIFI_TAB = "wifi";
	public final static String MAP_TAB = "map";
	public final static String LOG_TAB = "log";
	public final static String MORE_TAB = "more";
	
	// Handler that listens for the closing of the slid open drawer and hides the View that covers the layout 
	// and prevents view from responding to touch. 
	private MultiDirectionSlidingDrawer.OnDrawerCloseListener onClick_DrawerClosed = new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {

        @Override
        public void onDrawerClosed () {
            Log.v("debug", "OnDrawerCloseListener onstart");
            // Hiding the cover lets touches reach the tab content again.
            coverView.setVisibility(View.GONE);
            coverView.postInvalidate();
        }
    };

    // Handler that listens for the opening of the slid open drawer and shows the View that covers the layout 
	// and prevents view from responding to touch. 
    private MultiDirectionSlidingDrawer.OnDrawerOpenListener onClick_DrawerOpened = new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {

        @Override
        public void onDrawerOpened () {
            Log.v("debug", "OnDrawerOpenListener onstart");
            coverView.setVisibility(View.VISIBLE);
            // The cover is raised first and the drawer after it. The drawer stays above the cover
            // and keeps its touches, while the cover catches the rest.
            coverView.bringToFront();
            slidingDrawer.bringToFront();
            coverView.postInvalidate();
        }
    };

    // Handler that closes the slide drawer when the covering view is clicked.
    public View.OnClickListener closeDrawer = new View.OnClickListener() {

        @Override
        public void onClick (View v) {
            Log.v("debug", "ocl onstart");
            slidingDrawer.close();
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sliding_drawer);
	
		// set reference to layout drawer
        slidingDrawer = (MultiDirectionSlidingDrawer)findViewById(R.id.drawer);

        // set listeners also to handle the closing and opening of the slide drawer
        slidingDrawer.setOnDrawerOpenListener(onClick_DrawerOpened);      
        // The cover's visibility depends on these two listeners.
        slidingDrawer.setOnDrawerCloseListener(onClick_DrawerClosed);
        
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // set reference to view to be set at FrameLayout's foreground
        coverView = findViewById(R.id.disable_view);
        
        // set listener to close the sliding drawer when the covering view is clicked
        coverView.setOnClickListener(closeDrawer);
        
        // hide the covering view while the drawer is closed
        coverView.setVisibility(View.GONE);
        
        // Show the first login on the first launch, otherwise add the tabs
        if(mPref.getBoolean(PREF_FIRST_LAUNCH, true)) {
        		// Tabs are built only after Welcome returns RESULT_OK.
        		startFirstLogin();
        } else {
        		fillTabHost();
        }        
	}
	
	private void startFirstLogin() {
		Intent intent = new Intent();
		intent.setClass(TabLayoutActivity.this, Welcome.class);
		startActivityForResult(intent, FIRST_LOGIN_ACTIVITY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Only results from Welcome are handled here. Any result other than OK reopens Welcome
		// while PREF_DOING_LOGIN is true or absent, and closes the app once it is false.
		if(requestCode == FIRST_LOGIN_ACTIVITY) {
			if(resultCode == RESULT_OK) {
				fillTabHost();
			} else {
				if(mPref.getBoolean(LoginActivity.PREF_DOING_LOGIN, true)) {
					startFirstLogin();
				} else {
					finishWifipass();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Tabs are added in display order: wifi, map, log, more. Each child activity receives this
	 * activity's intent data.
	 */
	public void fillTabHost() {
		
        getTabHost();
        
        // Create the WiFi tab
        startActivityInTab(WIFI_TAB,
                           new Intent().setClass(this, ShowWiFiActivity.class)
                               .setData(getIntent().getData()), R.drawable.tab_wifi);

        // Create the map tab
        startActivityInTab(MAP_TAB, 
	                       new Intent().setClass(this, MapWifi.class)
	                          .setData(getIntent().getData()), R.drawable.tab_map);
        		
        // Create the log tab
        startActivityInTab(LOG_TAB, 
        					new Intent().setClass(this, NetworkDownload.class)
            					.setData(getIntent().getData()), R.drawable.tab_log);

        // Create the more tab
        startActivityInTab(MORE_TAB,
        					new Intent().setClass(this, MoreActivity.class)
        						.setData(getIntent().getData()), R.drawable.tab_more);		
	}
	
	public void finishWifipass() {
		finish();
 }
	
	/**
	 * Private helper function for adding intents to tabs
	 * 
	 * @param tag  - tag to identify tab to be added
	 * @param intent - intent to be started in the specified tab.
	 * @param drawableId - image shown as the tab indicator
	 */
	private void startActivityInTab(String tag, Intent intent, int drawableId) {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each tab gets a freshly inflated indicator, because a view can have only one parent.
        LinearLayout linear = (LinearLayout)inflater.inflate(R.layout.tab_layout_new, null);
        ImageView tabImage = (ImageView)linear.findViewById(R.id.tab_image_new);
        tabImage.setImageResource(drawableId);
		TabHost.TabSpec spec = getTabHost().newTabSpec(tag).setIndicator(linear).setContent(intent);
		getTabHost().addTab(spec);
		
	}
	
}
