package self.th.wifipass;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

/**
 * Model of a scanned wireless access point.
 */
public class WPScanResult implements Comparable<WPScanResult> {
	
	public String SSID;
	public String capabilities;
	public String BSSID;
	public int level;
	public int frequency;
	public boolean connected;
	public WifiManager wifi;
	
	public WPScanResult(ScanResult sr, boolean connected) {

		this(sr.SSID, sr.BSSID, sr.capabilities, sr.level, sr.frequency, connected);
		
	}
	
	public WPScanResult(String SSID, String BSSID, String capabilities, int level, int frequency, boolean connected) {
		
		// trim throws on a null SSID, and names that differ only in surrounding spaces compare
		// equal.
		this.SSID = SSID.trim();
		this.BSSID = BSSID;
		this.capabilities = capabilities;
		this.level = level;
		this.frequency = frequency;
		this.connected = connected;
		
	}
	
	public String getSSID() {
		return SSID;
	}
	
	public String getCapabilities() {
		return capabilities;
	}
	
	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		// Only the SSID feeds the hash. BSSID, level and the other fields are ignored, as in
		// equals.
		result = prime * result + ((SSID == null) ? 0 : SSID.toLowerCase().hashCode());

		return result;
		
	}
	
	/** Two wireless hotspots are determined to be 'equal' if each of their SSID broadcast name is 
	 * found to be the identical.  
	 * 
	 * Two networks are grouped into the same set if they share the same SSID
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		WPScanResult other = (WPScanResult) obj;
		if (SSID == null) {
			if (other.SSID != null) {
				return false;
			}
		} else if (!SSID.equalsIgnoreCase(other.SSID)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns compared result of this instance of WPScanResult and the other instance.
	 * Ranking would be accomplished by the strength of the scanned wireless network.
	 */
	@Override
	public int compareTo(WPScanResult other) {
		
		// the currently connected network ranks first
		if (connected != other.connected) {
			// A connected entry sorts first. Among unconnected entries, a higher level (in dBm)
			// sorts first, e.g. -45 before -70.
			return connected ? -1 : 1;
		} else if (other.SSID == SSID && !other.connected) {
			return 0;
		} else if (level > other.level  && !other.connected) {
			return -1;
		} else if (level < other.level && !other.connected) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Simplistic toString function which returns the SSID of this instance of WPScanResult
	 * @return SSID of the wireless network
	 */
	@Override
	public String toString() {
		return SSID;
	}
}
