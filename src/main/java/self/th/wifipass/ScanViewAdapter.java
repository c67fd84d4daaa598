/*
 * Binds a list of WPScanResult items to rows that show the SSID, a security label and a signal
 * icon. Inflated rows are reused through a ScanViewHolder stored in each row's tag. The static
 * helpers turn a result's capabilities text and level into the label and the icon resource.
 */
package self.th.wifipass;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ScanViewAdapter extends ArrayAdapter<WPScanResult> {

	int layoutResourceId;
	Context context;
	List<WPScanResult> data = null;
	
	public ScanViewAdapter(Context context, int layoutResourceId, List<WPScanResult> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ScanViewHolder holder;
		
		if(row == null)
		{
			// context is cast to Activity to reach its inflater, so the adapter must be built with
			// an Activity context.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new ScanViewHolder();
			holder.view = row.findViewById(R.id.show_wifi_row_layout);
			holder.imgIcon = (ImageView)row.findViewById(R.id.show_wifi_row_security_image);
			holder.txtSSID = (TextView) holder.view.findViewById(R.id.show_wifi_row_ssid);
			holder.txtSecurity = (TextView) holder.view.findViewById(R.id.show_wifi_row_security);
			
			// The holder saved in the tag lets a recycled row skip the findViewById lookups.
			row.setTag(holder);
		}
		else
		{
			holder = (ScanViewHolder)row.getTag();
		}
		
		WPScanResult wpsr = data.get(position);
		holder.txtSSID.setText(wpsr.SSID);
		holder.txtSecurity.setText(getScanResultDisplaySecurity(wpsr));
		holder.imgIcon.setImageResource(getScanResultImageSecurity(wpsr));
		
		// Rows alternate by position parity: 0, 2, 4 get bg_listview_1 and odd rows get
		// bg_listview_2. It is set on every bind because a recycled row keeps its previous
		// background.
		if (position % 2 == 0) {
			row.setBackgroundResource(R.drawable.bg_listview_1);
		}
		else {
			row.setBackgroundResource(R.drawable.bg_listview_2);
		}
		
		return row;
	}
	
	static class ScanViewHolder
	{
		View view;
		ImageView imgIcon;
		TextView txtSSID;
		TextView txtSecurity;
	}
	
	public static String getScanResultDisplaySecurity(WPScanResult wpsr) {
		final String cap = wpsr.capabilities;
		// Checked in the order WEP, PSK, EAP, so a capabilities text holding both PSK and EAP,
		// such as "[WPA2-PSK][WPA2-EAP]", is labelled "WPA/WPA2 PSK". No match means "Open
		// Network".
		return cap.contains("WEP") ? "WEP":
			cap.contains("PSK") ? "WPA/WPA2 PSK":
			cap.contains("EAP") ? "802.1x EAP":
			"Open Network";
	}
	
	public static int getScanResultImageSecurity(WPScanResult wpsr) {
		final String cap = wpsr.capabilities;
		final String[] securityModes = { "WEP", "PSK", "EAP" };
		boolean isSecured = false;

		// Only whether any mode matches matters, so the scan direction does not change the result.
		for (int i = securityModes.length - 1; i >= 0; i--) {
			if (cap.contains(securityModes[i])) {
				isSecured = true;
				break;
			}
		}

		return determineSignalStrength(wpsr.level, isSecured);
	}

	public static int determineSignalStrength(int level, boolean isSecured) {
		int imgRes;
		// Bands: -60 and above is excellent, -80 to -61 good, -100 to -81 poor, and below -100
		// none. For example, -75 on a secured network gives the secured good icon.
		if (level >= -60) {
			imgRes = isSecured ? R.drawable.icon_network_secured_excellent : R.drawable.icon_network_open_excellent;
		} else if (level >= -80) {
			imgRes = isSecured ? R.drawable.icon_network_secured_good : R.drawable.icon_network_open_good;
		} else if (level >= -100) {
			imgRes = isSecured ? R.drawable.icon_network_secured_poor : R.drawable.icon_network_open_poor;
		} else {
			imgRes = isSecured ? R.drawable.icon_network_secured_none : R.drawable.icon_network_open_none;
		}
		return imgRes;
	}

}
