/*
 * Keeps one SQLiteOpenHelper per process, with a schema built from FavGridDao's column names.
 * SQLiteOpenHelper opens the file only when a database is first requested, and onCreate runs at
 * that point if the file is new.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens customnavigation.db, shared by FavGridDao and CustomNavigationDao, and creates the custom
 * navigation table when the file is first made.
 */
public class CustomNavigationDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "customnavigation.db";

	/**
	 * With version 1 and an empty onUpgrade, raising this number reaches onUpgrade, which as
	 * written leaves the table as it is.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * IF NOT EXISTS keeps the statement harmless if the table is already there. AUTOINCREMENT
	 * stops the ids of deleted rows from being reused.
	 */
	private static final String CUSTOM_NAVIGATION_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ FavGridDao.CUSTOM_NAVIGATION_TABLE_NAME + " ("
			+ FavGridDao.CUSTOM_NAVIGATION_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ FavGridDao.CUSTOM_NAVIGATION_SOURCE_ID + " INTEGER, "
			+ FavGridDao.CUSTOM_NAVIGATION_SOURCE_URL + " TEXT, "
			+ FavGridDao.CUSTOM_NAVIGATION_SOURCE_TITLE + " TEXT, "
			+ FavGridDao.CUSTOM_NAVIGATION_SOURCE_ICON_URL + " TEXT, "
			+ FavGridDao.CUSTOM_NAVIGATION_ICON_LOCAL_PATH + " TEXT, "
			+ FavGridDao.CUSTOM_NAVIGATION_SOURCE_TYPE + " INTEGER, "
			+ FavGridDao.CUSTOM_NAVIGATION_TYPE + " INTEGER, "
			+ FavGridDao.CUSTOM_NAVIGATION_CREATE_TIME + " INTEGER, "
			+ FavGridDao.CUSTOM_NAVIGATION_CREATE_IS_LOCAL + " INTEGER, "
			+ FavGridDao.CUSTOM_NAVIGATION_SOURCE_DESCRIPTION + " TEXT)";

	private static CustomNavigationDBHelper mInstance = null;

	/**
	 * The helper is built on the first call with the application context of the caller's one.
	 */
	public static synchronized CustomNavigationDBHelper getInstance(Context context) {
		if (mInstance == null) {
			// The application context keeps the helper from holding an activity for the life of
			// the process.
			mInstance = new CustomNavigationDBHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	private CustomNavigationDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CUSTOM_NAVIGATION_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
