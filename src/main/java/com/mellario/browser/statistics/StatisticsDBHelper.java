/*
 * Opens statistics.db at the version set in StatisticsDBUtils and creates the event table when the
 * file is first made.
 */
package com.mellario.browser.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatisticsDBHelper extends SQLiteOpenHelper {

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public StatisticsDBHelper(Context context) {
		super(context, StatisticsDBUtils.DATABASE_NAME, null, StatisticsDBUtils.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(StatisticsDBUtils.EVENT_RECORD_TABLE_CREATE);
	}

	/**
	 * A version change leaves the table and its rows untouched.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
