/*
 * Opens advertisement.db through SQLiteOpenHelper and, when the file is first created, builds the
 * text, image and expire tables from the statements in AdvertisementDBUtils.
 */
package com.mellario.browser.advertisement;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdvertisementDBHelper extends SQLiteOpenHelper {

	public AdvertisementDBHelper(Context context) {
		super(context, AdvertisementDBUtils.DATABASE_NAME, null,
				AdvertisementDBUtils.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(AdvertisementDBUtils.TEXT_TABLE_CREATE);
		db.execSQL(AdvertisementDBUtils.IMAGE_TABLE_CREATE);
		db.execSQL(AdvertisementDBUtils.EXPIRE_TABLE_CREATE);
	}

	/**
	 * Does nothing, so raising DATABASE_VERSION leaves existing tables and rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
