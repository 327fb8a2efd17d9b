/*
 * Holds the database file name and version, plus the table names, column names and CREATE TABLE
 * statements for three tables: text ads, image ads, and a per-position expire time.
 * AdvertisementDBHelper runs the statements, and AdvertisementDatabase builds its queries and
 * where clauses from the column names.
 */
package com.mellario.browser.advertisement;

public class AdvertisementDBUtils {

	public static final String DATABASE_NAME = "advertisement.db";
	/**
	 * Passed to SQLiteOpenHelper; changing it makes the helper call onUpgrade when it opens an
	 * existing database.
	 */
	public static final int DATABASE_VERSION = 1;
	public static final String TAG = "AdvertisementDBUtils";

	public static final String TEXT_TABLE_NAME = "TEXT_TABLE_NAME";
	/**
	 * row_id is AUTOINCREMENT, so later inserts get larger ids. AdvertisementDatabase sorts on it
	 * to return records in insertion order.
	 */
	public static final String TEXT_ROWID = "row_id";
	public static final String TEXT_BLOCKID = "block_id";
	public static final String TEXT_ADID = "ad_id";
	public static final String TEXT_POSITION = "position";
	public static final String TEXT_ICONURL = "icon_url";
	public static final String TEXT_COLOR = "color";
	public static final String TEXT_CONTENT = "content";
	public static final String TEXT_AD_URL = "ad_url";
	/**
	 * show holds 0 or 1 as written by the update methods in AdvertisementDatabase. An insert
	 * stores whatever value the caller passes.
	 */
	public static final String TEXT_SHOW = "show";
	public static final String TEXT_COUNT = "count";
	public static final String TEXT_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " 
			+ TEXT_TABLE_NAME + " ( "
			+ TEXT_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
			+ TEXT_BLOCKID + " INTEGER NOT NULL ,"
			+ TEXT_ADID + " INTEGER NOT NULL ,"
			+ TEXT_POSITION + " INTEGER NOT NULL ,"
			+ TEXT_ICONURL + " TEXT, "
			+ TEXT_COLOR + " TEXT, "
			+ TEXT_CONTENT + " TEXT, "
			+ TEXT_AD_URL + " TEXT, "
			+ TEXT_SHOW + " INTEGER ,"
			+ TEXT_COUNT + " INTEGER ); ";
	
	public static final String IMAGE_TABLE_NAME = "IMAGE_TABLE_NAME";
	public static final String IMAGE_ROWID = "row_id";
	public static final String IMAGE_BLOCKID = "block_id";
	public static final String IMAGE_ADID = "ad_id";
	public static final String IMAGE_POSITION = "position";
	public static final String IMAGE_IMAGE_URL = "image_url";
	public static final String IMAGE_CONTENT = "content";
	public static final String IMAGE_AD_URL = "ad_url";
	public static final String IMAGE_SHOW = "show";
	public static final String IMAGE_COUNT = "count";
	public static final String IMAGE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " 
			+ IMAGE_TABLE_NAME + " ( "
			+ IMAGE_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ IMAGE_BLOCKID + " INTEGER NOT NULL ,"
			+ IMAGE_ADID + " INTEGER NOT NULL ,"
			+ IMAGE_POSITION + " INTEGER NOT NULL ,"
			+ IMAGE_IMAGE_URL + " TEXT, "
			+ IMAGE_CONTENT + " TEXT, "
			+ IMAGE_AD_URL + " TEXT, "
			+ IMAGE_SHOW + " INTEGER ,"
			+ IMAGE_COUNT + " INTEGER ); ";
	
	/**
	 * AdvertisementDatabase's update-or-insert keeps this table to one row per position.
	 * expire_time is read back as a long.
	 */
	public static final String EXPIRE_TABLE_NAME = "EXPIRE_TABLE_NAME";
	public static final String EXPIRE_ROWID = "row_id";
	public static final String EXPIRE_POSITION = "position";
	public static final String EXPIRE_TIME = "expire_time";
	public static final String EXPIRE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " 
			+ EXPIRE_TABLE_NAME + " ( "
			+ EXPIRE_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ EXPIRE_POSITION + " INTEGER NOT NULL ,"
			+ EXPIRE_TIME + " INTEGER NOT NULL ); ";
	
}
