/*
 * Stores saved Wi-Fi network records in one SQLite table and converts them to and from plain
 * Network objects. The constructor builds the inner open helper and opens a writable handle at
 * once. insert, update and checkDB reopen that handle if close has cleared it, while the other
 * reads and deletes use the field as it stands. Every read asks for the columns in COLUMNS order,
 * so the numeric cursor indexes in the mapping blocks depend on that order. The table is created
 * on first open and dropped and rebuilt whenever DB_VERSION rises.
 */
package self.th.wifipass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DBHelper {
	private static final String CLASSNAME = DBHelper.class.getSimpleName();

	public static final String DB_NAME = "wifiLogDB";
	/**
	 * Raising this number makes DBOpenHelper.onUpgrade run on the next open, which discards every
	 * stored row and recreates the table.
	 */
	public static final int DB_VERSION = 3;

	public static final String DB_TABLE = "saved_networks";
	public static final String C_ID = "_id";

	public static final String C_PHONE = "phone";
	public static final String C_SSID = "ssid";
	public static final String C_BSSID = "bssid";
	public static final String C_PASSWORD = "password";
	public static final String C_SECURITY = "security";
	public static final String C_PAYMENT = "payment";
	public static final String C_UPLOADTYPE = "uploadtype";
	public static final String C_LATITUDE = "latitude";
	public static final String C_LONGITUDE = "longitude";
	public static final String C_ADDRESS = "address";
	public static final String C_CITY = "city";
	public static final String C_COUNTRY = "country";
	public static final String C_NAME = "name";

	/**
	 * Projection for every read; its order fixes the cursor indexes used below: 0 is the id, 3 the
	 * bssid, 13 the name. A new column must be added here, in DB_CREATE and in each mapping block
	 * at the same position.
	 */
	private static final String[] COLUMNS = new String[] { C_ID, C_PHONE,
			C_SSID, C_BSSID, C_PASSWORD, C_SECURITY, C_PAYMENT, C_UPLOADTYPE,
			C_LATITUDE, C_LONGITUDE, C_ADDRESS, C_CITY, C_COUNTRY, C_NAME };

	private final DBOpenHelper dbOpenHelper;
	/**
	 * Null until open runs and again after close; open relies on that null to decide whether a new
	 * handle is needed.
	 */
	private SQLiteDatabase db;

	public DBHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context); // Construct DBOpenHelper
		open(); // open the database
	}

	// -- Open and close the database --
	private void open() {
		// The guard lets every write call open freely without stacking handles.
		if (db == null) {
			db = dbOpenHelper.getWritableDatabase();
		}
	}

	public void close() {
		if (db != null) {
			db.close();
			// The helper is closed as well, so a later open asks it for a fresh writable database.
			dbOpenHelper.close();
			db = null;
		}
	}

	// -- Add new network to the database --
	public void insert(Network pn) {
		// Reopens after a close so this object stays usable for its whole life.
		open();
		// No id is put, so SQLite assigns the next INTEGER PRIMARY KEY to the new row.
		ContentValues newPnValues = new ContentValues(); // assigned the Network
															// attributes
		newPnValues.put(C_PHONE, pn.phone);
		newPnValues.put(C_SSID, pn.ssid);
		newPnValues.put(C_BSSID, pn.bssid);
		newPnValues.put(C_PASSWORD, pn.password);
		newPnValues.put(C_SECURITY, pn.security);
		newPnValues.put(C_PAYMENT, pn.payment);
		newPnValues.put(C_UPLOADTYPE, pn.uploadtype);
		newPnValues.put(C_LATITUDE, pn.latitude);
		newPnValues.put(C_LONGITUDE, pn.longitude);
		newPnValues.put(C_ADDRESS, pn.address);
		newPnValues.put(C_CITY, pn.city);
		newPnValues.put(C_COUNTRY, pn.country);
		newPnValues.put(C_NAME, pn.name);
		// Insert the row.
		db.insert(DB_TABLE, null, newPnValues);
	}

	// -- Change an existing pn by id --
	public void update(Network pn) {
		// Every column is overwritten from pn, so fields left null on the object are written as
		// NULL. The row is found only by pn.id, which must come from an earlier read because a new
		// Network has id 0.
		open();
		ContentValues upPnValues = new ContentValues();
		upPnValues.put(C_PHONE, pn.phone);
		upPnValues.put(C_SSID, pn.ssid);
		upPnValues.put(C_BSSID, pn.bssid);
		upPnValues.put(C_PASSWORD, pn.password);
		upPnValues.put(C_SECURITY, pn.security);
		upPnValues.put(C_PAYMENT, pn.payment);
		upPnValues.put(C_UPLOADTYPE, pn.uploadtype);
		upPnValues.put(C_LATITUDE, pn.latitude);
		upPnValues.put(C_LONGITUDE, pn.longitude);
		upPnValues.put(C_ADDRESS, pn.address);
		upPnValues.put(C_CITY, pn.city);
		upPnValues.put(C_COUNTRY, pn.country);
		upPnValues.put(C_NAME, pn.name);
		// Update the row in the database.
		db.update(DB_TABLE, upPnValues, C_ID + "=" + pn.id, null);
	}

	// -- Delete an existing pn by id --
	public void delete(long id) {
		// The numeric id is concatenated into the where text; an id with no row deletes nothing.
		db.delete(DB_TABLE, C_ID + "=" + id, null);
	}

	// -- Delete an existing pn by bssid --
	public void delete(String bssid) {
		// Removes every row holding this bssid, since the schema does not make bssid unique.
		db.delete(DB_TABLE, C_BSSID + "=?",
				new String[] { String.valueOf(bssid) });
	}

	/**
	 * Reports whether any row stores exactly this bssid. The query already filters on it, so the
	 * loop only confirms that the string in column 3 matches. With no rows the loop never runs and
	 * the method returns false. The download flow calls it before each insert to skip networks
	 * that are already saved.
	 */
	public boolean checkDB(String bssid) {
		open();
		Cursor c = db.query(true, DB_TABLE, COLUMNS, C_BSSID + "=?",
				new String[] { String.valueOf(bssid) }, null, null, null, null);
		int i = c.getCount();
		// On an empty cursor this returns false, which is harmless because the loop below runs
		// zero times.
		c.moveToFirst();
		for (int j = 0; j < i; j++) {
			if (bssid.contentEquals(c.getString(3))) {
				c.close();
				return true;
			} else {
				c.moveToNext();
			}
		}
		c.close();
		return false;
	}

	// -- Get an existing pn by bssid --
	public Network get(String bssid) {
		// Null when nothing matches. With several matches only the first is mapped.
		Network ret = null;
		// query(true, ...) is a DISTINCT select; with _id in the projection no two rows are ever
		// merged.
		Cursor cursor = db.query(true, DB_TABLE, COLUMNS, C_BSSID + "=?",
				new String[] { String.valueOf(bssid) }, null, null, null, null);

		if ((cursor.getCount() > 0)) {
			// Move to FIRST record
			cursor.moveToFirst();
			ret = new Network(); // instantiate a Network object
			ret.id = cursor.getLong(0);
			ret.phone = cursor.getString(1);
			ret.ssid = cursor.getString(2);
			ret.bssid = cursor.getString(3);
			ret.password = cursor.getString(4);
			ret.security = cursor.getString(5);
			ret.payment = cursor.getString(6);
			ret.uploadtype = cursor.getString(7);
			ret.latitude = cursor.getString(8);
			ret.longitude = cursor.getString(9);
			ret.address = cursor.getString(10);
			ret.city = cursor.getString(11);
			ret.country = cursor.getString(12);
			ret.name = cursor.getString(13);
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return ret;
	}

	// -- Get an existing pn by id --
	public Network get(long id) {
		Network ret = null;
		// The id is compared as a quoted text literal. The INTEGER affinity of _id converts it, so
		// id 5 becomes the where text _id='5' and still matches row 5.
		Cursor cursor = db.query(true, DB_TABLE, COLUMNS, C_ID + "=" + "'" + id
				+ "'", null, null, null, null, null);

		if ((cursor.getCount() > 0)) {
			// Move to FIRST record
			cursor.moveToFirst();
			ret = new Network(); // instantiate a Network object
			ret.id = cursor.getLong(0);
			ret.phone = cursor.getString(1);
			ret.ssid = cursor.getString(2);
			ret.bssid = cursor.getString(3);
			ret.password = cursor.getString(4);
			ret.security = cursor.getString(5);
			ret.payment = cursor.getString(6);
			ret.uploadtype = cursor.getString(7);
			ret.latitude = cursor.getString(8);
			ret.longitude = cursor.getString(9);
			ret.address = cursor.getString(10);
			ret.city = cursor.getString(11);
			ret.country = cursor.getString(12);
			ret.name = cursor.getString(13);
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return ret;
	}

	/**
	 * Returns every row whose phone column equals user, in the order SQLite yields them. When
	 * nothing matches it returns an empty list, never null.
	 */
	public List<Network> getNetwork(String user) {
		List<Network> ret = new ArrayList<Network>();
		Cursor c = db.query(true, DB_TABLE, COLUMNS, C_PHONE + "=?",
				new String[] { String.valueOf(user) }, null, null, null, null);
		// Counting first and calling moveToNext exactly numRows times visits each row once. With 0
		// rows, moveToFirst fails but the loop body never runs.
		int numRows = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < numRows; ++i) {
			Network pn = new Network();
			pn.id = c.getLong(0);
			pn.phone = c.getString(1);
			pn.ssid = c.getString(2);
			pn.bssid = c.getString(3);
			pn.password = c.getString(4);
			pn.security = c.getString(5);
			pn.payment = c.getString(6);
			pn.uploadtype = c.getString(7);
			pn.latitude = c.getString(8);
			pn.longitude = c.getString(9);
			pn.address = c.getString(10);
			pn.city = c.getString(11);
			pn.country = c.getString(12);
			pn.name = c.getString(13);

			ret.add(pn);
			c.moveToNext();
		}
		c.close();
		return ret;
	}

	public List<Network> getAll() {
		List<Network> ret = new ArrayList<Network>();
		// There is no selection, so every row is read; unlike the other reads, this is a plain
		// non-distinct query.
		Cursor c = db.query(DB_TABLE, COLUMNS, null, null, null, null, null);
		int numRows = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < numRows; ++i) {
			Network pn = new Network();
			pn.id = c.getLong(0);
			pn.phone = c.getString(1);
			pn.ssid = c.getString(2);
			pn.bssid = c.getString(3);
			pn.password = c.getString(4);
			pn.security = c.getString(5);
			pn.payment = c.getString(6);
			pn.uploadtype = c.getString(7);
			pn.latitude = c.getString(8);
			pn.longitude = c.getString(9);
			pn.address = c.getString(10);
			pn.city = c.getString(11);
			pn.country = c.getString(12);
			pn.name = c.getString(13);

			ret.add(pn);
			c.moveToNext();
		}
		c.close();
		return ret;
	}

	/**
	 * Framework helper that creates the table on first open and rebuilds it when the version
	 * changes; the outer class only asks it for a writable handle.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {

		/**
		 * Declaring _id as INTEGER PRIMARY KEY makes it the rowid alias, so inserts without an id
		 * get one automatically. Every other column, coordinates included, is stored as TEXT.
		 */
		private static final String DB_CREATE = "CREATE TABLE " + DB_TABLE
				+ " (" + C_ID + " INTEGER PRIMARY KEY," + C_PHONE + " TEXT,"
				+ C_SSID + " TEXT," + C_BSSID + " TEXT," + C_PASSWORD
				+ " TEXT," + C_SECURITY + " TEXT," + C_PAYMENT + " TEXT,"
				+ C_UPLOADTYPE + " TEXT," + C_LATITUDE + " TEXT,"
				+ C_LONGITUDE + " TEXT," + C_ADDRESS + " TEXT," + C_CITY
				+ " TEXT," + C_COUNTRY + " TEXT," + C_NAME + " TEXT" + ");";

		public DBOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQL errors are logged and swallowed, so opening completes even if the table was not
			// created.
			try {
				db.execSQL(DB_CREATE);
			} catch (SQLException e) {
				Log.e("ProviderWidgets", CLASSNAME, e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(CLASSNAME, "Upgrading database from version " + oldVersion
					+ " to " + newVersion);

			// There is no migration: the old table and its rows are discarded, and onCreate then
			// builds the current schema even if the drop failed.
			String query = "DROP TABLE IF EXISTS " + DB_TABLE;
			try {
				db.execSQL(query);
				Log.d(CLASSNAME, "Upgrade done");
			} catch (SQLException e) {
				Log.e(CLASSNAME, "Upgrade fail...", e);
			}

			onCreate(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

	}

	/**
	 * Plain row holder whose fields mirror the columns. id stays 0 until a read sets it.
	 */
	public static class Network {
		public long id;
		public String phone;
		public String ssid;
		public String bssid;
		public String password;
		public String security;
		public String payment;
		public String uploadtype;
		public String latitude;
		public String longitude;
		public String address;
		public String city;
		public String country;
		public String name;
	}
}
