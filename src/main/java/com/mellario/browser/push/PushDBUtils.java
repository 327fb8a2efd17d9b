package com.mellario.browser.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database Helper class to deal with database creation and version management
 */
public class PushDBUtils extends SQLiteOpenHelper {

	/** Database name */
	public static final String DATABASE_NAME = "push.db";

	/** Database version */
	public static final int DATABASE_VERSION = 1;

	/**
	 * A single helper is shared by the whole process and built from the first context passed.
	 */
	private static PushDBUtils mDbHelper;

	/** Table name for push */
	public static final String PUSH_TABLE_NAME = "TBL_PUSH_RECORD";

	/** Column name for source id */
	public static final String PUSH_SOURCE_ID = "source_id";

	/** Column name for source type */
	public static final String PUSH_SOURCE_TYPE = "source_type";

	/** Column name for source time info */
	public static final String PUSH_SOURCE_TIME = "source_time";

	/** Column name for rowid */
	public static final String PUSH_ROWID = "_id";

	/** Column name for source title info */
	public static final String PUSH_SOURCE_TITLE = "event_title";

	/** Column name for source message info */
	public static final String PUSH_SOURCE_MESSAGE = "source_message";

	/** Column name for source url info */
	public static final String PUSH_SOURCE_URL = "source_url";

	/** SQL statement to create push table */
	public static final String PUSH_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS"
			+ " " + PUSH_TABLE_NAME + " ( " + PUSH_ROWID + " INTEGER PRIMARY"
			+ " KEY AUTOINCREMENT, " + PUSH_SOURCE_ID
			+ " TEXT NOT NULL ," + PUSH_SOURCE_TYPE + " TEXT, "
			+ PUSH_SOURCE_TITLE + " TEXT, " + PUSH_SOURCE_MESSAGE
			+ " TEXT, " + PUSH_SOURCE_URL + " TEXT, " + PUSH_SOURCE_TIME
			+ " VARCHAR(15) ); ";

	/**
	 * log information tag
	 */
	public static final String TAG = "PushDBUtils";

	/**
	 * @param context
	 *            context of activity
	 */
	public PushDBUtils(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	/**
	 * 
	 * @param context
	 *            context of activity
	 * @return the shared PushDBUtils instance
	 */
	public static PushDBUtils getInstance(Context context) {
		// Later calls ignore their context argument.
		if (mDbHelper == null) {
			mDbHelper = new PushDBUtils(context);
		}
		return mDbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// source_id has no unique constraint, so duplicates are kept out only by callers checking
		// haeRecord first.
		db.execSQL(PUSH_TABLE_CREATE);
	}

	/**
	 * Raising DATABASE_VERSION reaches this method, which leaves the existing table as it is.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion,
			int newVersion) {

	}

}
