/*
 * Defines the database name, version, event table columns and CREATE statement that the helper and
 * StatisticsDatabase share.
 */
package com.mellario.browser.statistics;

public class StatisticsDBUtils {
	/** 数据库名 */
	public static final String DATABASE_NAME = "statistics.db";
	/** 数据库版本 */
	public static final int DATABASE_VERSION = 2;
	/** TAG */
	public static final String TAG = "StatisticsDBHelper";

	/**
	 * 事件表
	 */
	public static final String EVENT_RECORD_TABLE_NAME = "TBL_EVENT_RECORD";
	/**
	 * AUTOINCREMENT keeps row ids rising and never reused, so deleting every id up to a bound
	 * removes only older rows.
	 */
	public static final String EVENT_RECORD_ROWID = "_id";
	public static final String EVENT_RECORD_EVENT_TYPE = "event_type";
	public static final String EVENT_RECORD_SOURCE_TYPE = "source_type";
	public static final String EVENT_RECORD_SOURCE_DATA = "source_data";
	public static final String EVENT_RECORD_SOURCE_COUNT = "source_count";
	/**
	 * VARCHAR gives this column text affinity, so time filters compare values as strings, which
	 * matches numeric order only when they have equal digit counts.
	 */
	public static final String EVENT_RECORD_TIME = "event_time";
	public static final String EVENT_RECORD_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + EVENT_RECORD_TABLE_NAME + " ( "
			+ EVENT_RECORD_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + EVENT_RECORD_EVENT_TYPE + " INTEGER NOT NULL ,"
			+ EVENT_RECORD_SOURCE_TYPE + " INTEGER, " + EVENT_RECORD_SOURCE_DATA + " TEXT, " + EVENT_RECORD_SOURCE_COUNT + " INTEGER, "
			+ EVENT_RECORD_TIME + " VARCHAR(15) ); ";
}
