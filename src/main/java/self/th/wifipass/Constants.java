package self.th.wifipass;

import android.provider.BaseColumns;

public class Constants {
	/***** GLOBAL CONSTANTS *****/
	public static final String ACCOUNT_TYPE = "org.pribeno.android.juikersync";
	public static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE;
	

	/***** Self-defined Status Fields *****/
	public static class Status implements BaseColumns {
		/*
		 * Custom presence (data10).
		 */
		public static final String PRESENCE = "data10";

		// Sync difference flag (data11)
		public static final String SYNCDIFF = "data11";
		/*
		 * V.I.P. group flag (data12)
		 */
		public static final String VIPGROUP = "data12";
		/*
		 * Toggle of Legacy IM service (data13)
		 */
		public static final String LEGACYIM = "data13";

	}

	/***** Contacts content provider authority *****/
	public static class Contact implements BaseColumns {
		public static final String AUTHORITY = "org.pribeno.juiker.contact.content";

	}
}
