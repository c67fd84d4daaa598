/*
 * Binds DBHelper.Network records to list rows that show the SSID, the security text and an icon
 * chosen from the record's uploadtype. A row is inflated only when the list offers no recycled
 * view. Its image and two text views are cached in a LogViewHolder kept as the row's tag, so reuse
 * skips the lookups. addAll clears and refills the base adapter and then swaps in the new list, so
 * the positions getView reads match the rows the list view counts.
 */
package self.th.wifipass;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LogViewAdapter extends ArrayAdapter<DBHelper.Network> {

	Context context;
	int layoutResourceId;
	/**
	 * This is the list getView indexes into; it must stay the same length and order as the base
	 * adapter's list, or a position may fall out of range.
	 */
	List<DBHelper.Network> data = null;
	private static final String TAG = "LogViewAdapter";
	
	
	public LogViewAdapter(Context context, int layoutResourceId, List<DBHelper.Network> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}
	
	public void addAll(List<DBHelper.Network> data) {
		// The rows shown are the new list's: the base adapter counts and redraws them too.
		clear();
		super.addAll(data);
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
        LogViewHolder holder = null;
        
        if (row == null) {
        	Log.v(TAG,"row == null");
            // The context must be an Activity, because the inflater is taken from it.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            // Passing parent with attachToRoot false applies the layout's own size parameters
            // while leaving it to the list view to add the row.
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new LogViewHolder();
            holder.imgIcon = (ImageView)row.findViewById(R.id.log_row_image);
            holder.txtSSID = (TextView)row.findViewById(R.id.log_row_text);
            holder.txtSecurity = (TextView)row.findViewById(R.id.log_row_security);
            
            row.setTag(holder);
        }
        else {
        	Log.v(TAG,"row != null");
            holder = (LogViewHolder)row.getTag();
        }
        
        // uploadtype must be non-null, since every branch below calls contentEquals on it.
        DBHelper.Network network = data.get(position);
        holder.txtSSID.setText(network.ssid);
        holder.txtSecurity.setText(network.security);
        
        // Matching is exact and case-sensitive, so "cafe" matches no branch. An uploadtype not
        // listed here sets no image and leaves the ImageView holding whatever it last displayed.
        if (network.uploadtype.contentEquals("Airport")) {
            holder.imgIcon.setImageResource(R.drawable.filter_airport);
        }
    	else if (network.uploadtype.contentEquals("Cafe")) {
            holder.imgIcon.setImageResource(R.drawable.filter_cafe);
        }
    	else if (network.uploadtype.contentEquals("Hospital")) {
            holder.imgIcon.setImageResource(R.drawable.filter_hospital);
        }
    	else if (network.uploadtype.contentEquals("Library")) {
            holder.imgIcon.setImageResource(R.drawable.filter_library);
        }
    	else if (network.uploadtype.contentEquals("Hotel/Resort")) {
            holder.imgIcon.setImageResource(R.drawable.filter_hotel);
        }
    	else if (network.uploadtype.contentEquals("Restaurant")) {
            holder.imgIcon.setImageResource(R.drawable.filter_restaurant);
        }
    	else if (network.uploadtype.contentEquals("Store/Shopping Mall")) {
            holder.imgIcon.setImageResource(R.drawable.filter_store_or_mall);
        }
    	else if (network.uploadtype.contentEquals("Office")) {
            holder.imgIcon.setImageResource(R.drawable.filter_office);
        }
    	else if (network.uploadtype.contentEquals("School")) {
            holder.imgIcon.setImageResource(R.drawable.filter_school);
        }
        
        // The background is set on new and recycled rows alike.
        row.setBackgroundResource(R.drawable.bg_list_wifi_1);
        return row;
	}
	
	static class LogViewHolder {
		ImageView imgIcon;
        TextView txtSSID;
        TextView txtSecurity;
	}

}
