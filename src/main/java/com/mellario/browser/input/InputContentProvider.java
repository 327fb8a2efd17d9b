/*
 * Exposes one SQLite table as a content provider. Each of the four data operations first checks
 * the URI, then passes its arguments straight to the table. The table is reached through a helper
 * that opens input.db when first needed. onCreate only builds the helper, so the database file is
 * first opened, and the table created, by the first query or write, not when the provider starts.
 */
package com.mellario.browser.input;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Holds the input screen's entries in SQLite, reached through InputContentProviderProxy at
 * content://com.mellario.browser.input.InputContentProvider/input. One table, one row per entry:
 * tittle and url, time as "yyyy-MM-dd HH:mm:ss:SSS" text (sorts in time order), and data for the
 * kind (1 typed history, 2 recommended link, 3 hot word). Selections and sort orders from the
 * caller are passed on to SQLite as given, with their selection arguments.
 */
public class InputContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.mellario.browser.input.InputContentProvider";

	private static final String DATABASE_NAME = "input.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_INPUT = "input";

	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_INPUT
			+ " (_id integer primary key autoincrement, "
			+ "tittle text, "
			+ "url text, "
			+ "time text, "
			+ "data integer);";

	/**
	 * Besides NO_MATCH, INPUT is the only code the matcher returns. A URI with an id appended,
	 * such as .../input/5, does not match and is rejected.
	 */
	private static final int INPUT = 1;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, TABLE_INPUT, INPUT);
	}

	private DatabaseHelper mDbHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		/**
		 * With version 1 this is not called. Raising DATABASE_VERSION alone would leave an
		 * existing table unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mDbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		checkUri(uri);
		return "vnd.android.cursor.dir/vnd.mellario.input";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		checkUri(uri);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		return db.query(TABLE_INPUT, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		long rowId = db.insert(TABLE_INPUT, null, values);
		// SQLiteDatabase.insert returns -1 on failure, so null tells the caller no row was added.
		// Row 7, for example, is returned as .../input/7.
		if (rowId < 0) {
			return null;
		}
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return db.delete(TABLE_INPUT, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		checkUri(uri);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return db.update(TABLE_INPUT, values, selection, selectionArgs);
	}

	/**
	 * This check runs first in every operation, so an unknown URI throws before the database is
	 * opened.
	 */
	private void checkUri(Uri uri) {
		if (sUriMatcher.match(uri) != INPUT) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
