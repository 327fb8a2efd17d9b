/*
 * Wraps a one-table SQLite database, videourl.db, that stores URL strings keyed by an
 * autoincrement id. The constructor opens the writable database at once and keeps it in mDb. Every
 * insert, delete and query uses mDb until close() shuts the helper.
 */
package com.mellario.browser.videourl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoUrlDbAdaper {
	public static final String KEY_ID = "_id";
	public static final String KEY_URL = "videourl";// 视频地址

	private static final String TAG = "VideoUrlDbAdaper";

	private Context mContext = null;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE = "create table if not exists "
			+ "videourl" + " (" + KEY_ID
			+ " integer primary key autoincrement, " + KEY_URL
			+ " text not null);";

	private static final String DATABASE_NAME = "videourl.db";
	private static final String DATABASE_TABLE = "videourl";
	private static final int DATABASE_VERSION = 1;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created. The IF NOT EXISTS clause makes
			// the statement harmless if the table is already there.
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public VideoUrlDbAdaper(Context context) {
		this.mContext = context;
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
	}

	public SQLiteDatabase getDatabase() {
		return mDb;
	}
	
	public long insertRow(String url) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_URL, url);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	public void deleteAll() {
		// Removes every row except those whose url is exactly 'delete'. VideoUrlManager calls this
		// just before it reinserts the server list.
		mDb.delete(DATABASE_TABLE, KEY_URL +"!='delete'", null);
	}

	/**
	 * Despite the name, this removes only the row with the given id, the same as deleteById.
	 */
	public void deleteAll(int rowId) {
		mDb.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null);
	}

	public void deleteById(int rowId) {
		mDb.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null);
	}

	/**
	 * queryAll returns the url column first and the id second. Callers find the url column by name
	 * rather than by position.
	 */
	private static String[] sVideoUrlProjection = 
    {
        KEY_URL,KEY_ID
    };  
	 
	public Cursor queryAll() {
		return mDb.query(DATABASE_TABLE, sVideoUrlProjection,
				null, null, null, null, null);
	}

}
