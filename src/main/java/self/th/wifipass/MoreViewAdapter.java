/*
 * Lists scan results by SSID and reuses row views. A new row is inflated and given a holder that
 * caches its SSID TextView, while a recycled row gets its holder back from the view tag. Rows
 * alternate between two backgrounds by position.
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

public class MoreViewAdapter extends ArrayAdapter<WPScanResult> {
	Context context;
	int layoutResourceId;
	List<WPScanResult> data = null;

	public MoreViewAdapter(Context context, int layoutResourceId,
			List<WPScanResult> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ScanViewHolder holder = null;

		if (row == null) {
			Log.v("debug", "row == null");
			// The context must be an Activity, because it is cast to one to get its inflater.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new ScanViewHolder();
			holder.txtSSID = (TextView) row.findViewById(R.id.show_wifi_row_ssid);
			
			row.setTag(holder);

		} else {
			Log.v("debug", "row != null");
			holder = (ScanViewHolder) row.getTag();
		}

		WPScanResult wpsr = data.get(position);

		holder.txtSSID.setText(wpsr.SSID);

		// Even positions, starting at 0, use the first background and odd positions the second.
		// The background is set on every call because a recycled row keeps its old one.
		if (position % 2 == 0)
			row.setBackgroundResource(R.drawable.bg_listview_1);
		else
			row.setBackgroundResource(R.drawable.bg_listview_2);

		return row;

	}

	static class ScanViewHolder {

		TextView txtSSID;
	}
}
