package com.mellario.browser.apnurl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApnUrlDatabase {
	private static final String TAG = "ApnUrlDatabase";
	private Context mContext = null;

	private static final String DATABASE_CREATE = "create table if not exists apnurl (_id integer primary key autoincrement, apnurl text not null);";
	private static final String DATABASE_NAME = "apnurl.db";
	private static final String DATABASE_TABLE = "apnurl";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Column name for the apnurl
	 */
	public static final String KEY_URL = "apnurl";

	/**
	 * Column name for the _id
	 */
	public static final String KEY_ID = "_id";

	/* load specified column from database ,which name according below */
	private static String[] sVideoUrlProjection = new String[] { KEY_URL,
			KEY_ID };

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Database creation sql statement database version 1 only have one table
	 * named apnurl
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when apnurl.db does not yet exist; "if not exists" also keeps it harmless
			// if the table is already present.
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 */
	public ApnUrlDatabase(Context ctx) {
		mContext = ctx;
		mDbHelper = new DatabaseHelper(mContext);
		// Opening here runs onCreate on first use and touches disk on the calling thread, so
		// constructing this object is not free.
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
	}

	public SQLiteDatabase getDatabase() {
		return mDb;
	}

	/**
	 * insert one apnurl Record
	 */
	public long insertRow(String url) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_URL, url);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * delete all apnurl Record
	 */
	public void deleteAll() {
		// Only rows whose url is not the exact text 'delete' are removed; a row holding that text
		// survives.
		mDb.delete(DATABASE_TABLE, KEY_URL + "!='delete'", null);
	}

	/**
	 * delete apnurl items with given id
	 */
	public void deleteAll(int id) {
		mDb.delete(DATABASE_TABLE, KEY_ID + "=" + id, null);
	}

	/**
	 * delete apnurl items with given id
	 */
	public void deleteById(int id) {
		mDb.delete(DATABASE_TABLE, KEY_ID + "=" + id, null);
	}

	/**
	 * Return a Cursor over the list of all apnurl items in the database
	 * 
	 * @return Cursor over all apnurl items
	 */
	public Cursor queryAll() {
		// The caller owns the returned cursor and must close it.
		return mDb.query(DATABASE_TABLE, sVideoUrlProjection, null, null, null,
				null, null);
	}

}
