/*
 * Stores saved city entries in the SQLite table saved_cities, mapping each row to a DBCC. Lookups
 * by city and country match the cc column against city concatenated with country. DBOpenHelper
 * creates the table, and on any version change it drops and recreates it, which loses all rows.
 * The database opens lazily: insert, update and checkDB call open() first, while delete, get,
 * getDBCC and getAll use db directly and so need a handle that close() has not cleared.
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

public class DBCityLog {

	public static final String DB_NAME = "DBCityLog";
	private static final String CLASSNAME = DBCityLog.class.getSimpleName();
	public static final int DB_VERSION = 3;
	public static final String DB_TABLE = "saved_cities";

	private final DBOpenHelper dbOpenHelper;
	private SQLiteDatabase db;

	/**
	 * The cursor reads below use column indexes 0 to 5, so they depend on this order.
	 */
	private static final String[] COLUMNS = new String[] { "_id",
		"cc", "city", "country", "date", "number" };

	public static class DBCC {
		public long id;
		public String cc;
		public String city;
		public String country;
		public String date;
		public int number;
	}

	public DBCityLog(final Context context) {
		dbOpenHelper = new DBOpenHelper(context);
		open();
	}

	/**
	 * close() sets db back to null, so the next open() obtains a new writable handle.
	 */
	private void open() {
		if (db == null)
			db = dbOpenHelper.getWritableDatabase();
	}

	public void close() {
		if (db != null) {
			db.close();
			dbOpenHelper.close();
			db = null;
		}
	}

	/**
	 * cc.cc is stored exactly as given; lookups by city and country find the row only if it equals
	 * city plus country, for example "Paris" and "France" giving "ParisFrance".
	 */
	public void insert(DBCC cc) {
		open();
		final ContentValues values = new ContentValues();
		values.put("cc", cc.cc);
		values.put("city", cc.city);
		values.put("country", cc.country);
		values.put("date", cc.date);
		values.put("number", cc.number);
		db.insert(DB_TABLE, null, values);
	}

	public void update(DBCC cc) {
		open();
		final ContentValues values = new ContentValues();
		values.put("cc", cc.cc);
		values.put("city", cc.city);
		values.put("country", cc.country);
		values.put("date", cc.date);
		values.put("number", cc.number);
		db.update(DB_TABLE,values,"_id="+cc.id,null);
	}

	/**
	 * Checking the city and country columns as well matters because different splits give the same
	 * key: ("Ab", "c") and ("A", "bc") both match cc "Abc".
	 */
	public boolean checkDB(String city,String country) {
		open();
		final Cursor c = db.query(true, DB_TABLE, COLUMNS,"cc=?",
			new String[] { city + country }, null, null, null, null);
		final int numRows = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < numRows; ++i) {
			if (city.contentEquals(c.getString(2)) && country.contentEquals(c.getString(3))) {
				c.close();
				return true;
			}
			c.moveToNext();
		}
		c.close();
		return false;
	}

	public void delete(long id) {
		db.delete(DB_TABLE,"_id="+id,null);
	}

	/**
	 * Removes every row whose key equals the concatenation, not just one.
	 */
	public void delete(String city, String country) {
		db.delete(DB_TABLE,"cc=?",new String[] { city + country });
	}

	/**
	 * Returns null when no row matches.
	 */
	public DBCC get(String city, String country) {
		// When several rows share the key, only the first row in cursor order is returned.
		final Cursor c = db.query(true, DB_TABLE, COLUMNS,"cc=?",
			new String[] { city + country }, null, null, null, null);
		DBCC ret = null;
		if (c.getCount() > 0) {
			c.moveToFirst();
			ret = new DBCC();
			ret.id = c.getLong(0);
			ret.cc = c.getString(1);
			ret.city = c.getString(2);
			ret.country = c.getString(3);
			ret.date = c.getString(4);
			ret.number = c.getInt(5);
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return ret;
	}

	public DBCC get(long id) {
		final Cursor c = db.query(true, DB_TABLE, COLUMNS,"_id='"+id+"'",
			null, null, null, null, null);
		DBCC ret = null;
		if (c.getCount() > 0) {
			c.moveToFirst();
			ret = new DBCC();
			ret.id = c.getLong(0);
			ret.cc = c.getString(1);
			ret.city = c.getString(2);
			ret.country = c.getString(3);
			ret.date = c.getString(4);
			ret.number = c.getInt(5);
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return ret;
	}

	/**
	 * The rows returned have only city, country, date and number filled in; id and cc keep their
	 * defaults.
	 */
	public List<DBCC> getDBCC(String phone) {
		final List<DBCC> ret = new ArrayList<DBCC>();
		final Cursor c = db.query(true, DB_TABLE, COLUMNS
			,"phone=?", new String[] { String.valueOf(phone) }, null, null, null, null);
		final int numRows = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < numRows; ++i) {
			final DBCC cc = new DBCC();
			cc.city = c.getString(2);
			cc.country = c.getString(3);
			cc.date = c.getString(4);
			cc.number = c.getInt(5);
			ret.add(cc);
			c.moveToNext();
		}
		c.close();
		return ret;
	}

	/**
	 * Every row is returned, each with its id and key.
	 */
	public List<DBCC> getAll() {
		final List<DBCC> ret = new ArrayList<DBCC>();
		// Unlike the other queries this one is not distinct, so duplicate rows are all returned.
		final Cursor c = db.query(DB_TABLE, COLUMNS, null, null, null, null, null);
		final int numRows = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < numRows; ++i) {
			final DBCC cc = new DBCC();
			cc.id = c.getLong(0);
			cc.cc = c.getString(1);
			cc.city = c.getString(2);
			cc.country = c.getString(3);
			cc.date = c.getString(4);
			cc.number = c.getInt(5);
			ret.add(cc);
			c.moveToNext();
		}
		c.close();
		return ret;
	}

	private static class DBOpenHelper extends SQLiteOpenHelper {

		private static final String DB_CREATE = "CREATE TABLE " + DB_TABLE
			+ " (_id INTEGER PRIMARY KEY,"
			+ "cc TEXT,"
			+ "city TEXT,"
			+ "country TEXT,"
			+ "date TEXT,"
			+ "number INTEGER);";

		public DBOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			try {
				db.execSQL(DB_CREATE);
			} catch (final SQLException e) {
				Log.e("ProviderWidgets", CLASSNAME, e);
			}
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
							  final int newVersion) {
			Log.w(CLASSNAME, "Upgrading database from version " + oldVersion
				+ " to " + newVersion);
			try {
				db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
				Log.d(CLASSNAME, "Upgrade done");
			} catch (final SQLException e) {
				Log.e(CLASSNAME, "Upgrade fail...", e);
			}
			onCreate(db);
		}

		@Override
		public void onOpen(final SQLiteDatabase db) {
			super.onOpen(db);
		}

	}

}
