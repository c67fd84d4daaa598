/*
 * Shows a list of menu rows built from three parallel arrays and opens the matching screen when a
 * row is tapped. createListAdapter turns each array index into a map of icon, title text and
 * action id. onItemClick reads the id back from the map at the tapped position and switches on it,
 * either starting an activity or, for the exit id, closing this one.
 */
package self.th.wifipass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MoreActivity extends Activity implements AdapterView.OnItemClickListener{
	
	
	private final String TAG = "MoreActivity";
	private static final String INDEX_ID    = "id";
	private static final String INDEX_ICON = "icon";
    private static final String INDEX_TITLE    = "title";
    
    
	ListView mListView;
	TextView mTitleView;
	ImageView mAccountTypeView;
	
    private static final int MORE_FAQ        = 100;
    private static final int MORE_PRIVACY    = 101;
    private static final int MORE_ABOUT      = 102;
    private static final int MORE_INVITE     = 103;
    private static final int MORE_DOWNLOAD  = 104;
    private static final int MORE_UPLOAD_LOG = 105;
    private static final int MORE_SETTINGS = 106;
    private static final int MORE_EXIT = 107;
    
    ArrayList<HashMap<String, Object>> mList=new ArrayList<HashMap<String, Object>>();
    /**
     * mIcon, mId and mTitle are read at the same index, so they must keep the same length and
     * order; the length of mTitle sets the number of rows.
     */
    private static final int[] mIcon = { R.drawable.icon_more_privacy, R.drawable.icon_more_upload, R.drawable.icon_more_exit };
    private static final int[] mId = { MORE_SETTINGS, MORE_UPLOAD_LOG, MORE_EXIT  };
    private static final int[] mTitle = { R.string.more_list_settings, 
    									  R.string.more_list_upload,
                                          R.string.more_list_exit
                                        };
    
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_list);
 
        mListView = (ListView) findViewById(R.id.more_list);
        mTitleView = (TextView) findViewById(R.id.more_number);
        mTitleView.setText(R.string.tab_more);
        ListAdapter adapter = createListAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
 	}
  	
    private ListAdapter createListAdapter() {

        // Appends to the mList field, which onItemClick indexes by position; onCreate is the only
        // caller, so this runs once.
        for (int i = 0; i < mTitle.length; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put(INDEX_ICON, mIcon[i]);
            item.put(INDEX_TITLE, getString(mTitle[i]));
            item.put(INDEX_ID, mId[i]);

            mList.add(item);
        }

        // Only the icon and title keys are bound, one to each view ID; the id entry has no view
        // and stays in the map for onItemClick.
        SimpleAdapter adapter = new SimpleAdapter(this,
                mList,
                R.layout.more_cell,
                new String [] {INDEX_ICON, INDEX_TITLE, INDEX_ID},
                new int[] { R.id.more_cell_icon, R.id.more_cell_text });

        return adapter;
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// Positions follow mList order, so position 0 yields MORE_SETTINGS and position 2 yields
		// MORE_EXIT.
		int intentId = (Integer)mList.get(position).get(INDEX_ID);
		Intent  intent = new Intent();
		
		switch (intentId) {
	     
	        case MORE_PRIVACY:
	        	intent.setClass(this, PrivacyActivity.class);
	            startActivity(intent);
	            break;

	        case MORE_ABOUT:
	        	intent.setClass(this, AboutActivity.class);
	            startActivity(intent);
	            break;
	            
	        case MORE_FAQ:
	        	intent.setClass(this, FAQActivity.class);
	            startActivity(intent);
	            break;
	                
	        case MORE_INVITE:
	        	intent.setClass(this, InviteActivity.class);
	            startActivity(intent);
	            break;

	        case MORE_DOWNLOAD:
	        	intent.setClass(this, NetworkDownload.class);
	            startActivity(intent);
	            break;
	                
	        case MORE_SETTINGS:
	        	intent.setClass(this, SettingActivity.class);
	            startActivity(intent);
	            break;
	            
	        case MORE_UPLOAD_LOG:
	        	intent.setClass(this, ShowWiFiLog.class);
	            startActivity(intent);
	            break;
	      
	        case MORE_EXIT:
	        	// Closes only this activity.
	        	finish();
	            break;
		}
	}
	
}
