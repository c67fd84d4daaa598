/*
 * Binds a list of DBCityLog.DBCC records to list rows, each showing a city, country, last-updated
 * date and network count. getView inflates the row layout only when the list offers no recycled
 * view. It caches the four TextViews in a holder stored as the view's tag and refills them from
 * the record at that position on every call. addAll replaces the contents rather than appending,
 * so the local list and the base adapter's list keep the same positions.
 */
package self.th.wifipass;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DownloadViewAdapter extends ArrayAdapter<DBCityLog.DBCC> {

	Context context;
	int layoutResourceId;
	/**
	 * getView reads rows from this list by position, so it must hold the same items in the same
	 * order as the base adapter's list.
	 */
	List<DBCityLog.DBCC> data = null;
	private static final String TAG = "DownloadViewAdapter";
	
	public DownloadViewAdapter(Context context, int layoutResourceId, List<DBCityLog.DBCC> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}
	
	public void addAll(List<DBCityLog.DBCC> data) {
		// The rows shown are the new list's: the base adapter counts and redraws them too.
		clear();
		super.addAll(data);
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
        DownloadViewHolder holder = null;
        
        if (row == null) {
        	Log.v(TAG,"row == null");
            // The cast means the adapter must be built with an Activity context; an application
            // context would throw ClassCastException here.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new DownloadViewHolder();
            holder.txtCity = (TextView)row.findViewById(R.id.row_city);
            holder.txtCountry = (TextView)row.findViewById(R.id.row_country);
            holder.txtDate = (TextView)row.findViewById(R.id.row_date);
            holder.txtNumber = (TextView)row.findViewById(R.id.row_number);
            
            row.setTag(holder);
        }
        else {
        	Log.v(TAG,"row != null");
            holder = (DownloadViewHolder)row.getTag();
        }
        
        // Every field is rewritten on each call because a recycled row still shows its previous
        // item's text; for example, number 12 becomes "# of Networks: 12".
        DBCityLog.DBCC cc = data.get(position);
        holder.txtCity.setText(cc.city + ",");
        holder.txtCountry.setText(cc.country);
        holder.txtDate.setText("Last Updated: " + cc.date);
        holder.txtNumber.setText("# of Networks: "+ String.valueOf(cc.number));
        
        
        row.setBackgroundResource(R.drawable.bg_list_wifi_1);
        return row;
	}
	
	static class DownloadViewHolder {
		TextView txtCity;
        TextView txtCountry;
        TextView txtDate;
        TextView txtNumber;
	}

}
