package com.mellario.browser.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * PushDBDao class Data Access Object of push tables
 */
public class PushDBDao {
	/** Database object */
	private final SQLiteDatabase database;

	/** Database helper to get database object */
	private final PushDBUtils dbHelper;

	/** PushDBDao object to Do database operations */
	private static PushDBDao pushDao;

	/**
	 * @param context
	 *            context of activity
	 */
	public PushDBDao(Context context) {
		// All instances share one helper. The first writable open creates the table through
		// PushDBUtils.onCreate.
		dbHelper = PushDBUtils.getInstance(context);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * release pushDao instance
	 */
	public static void destroy() {
		// Only drops the reference; the next getInstance builds a new DAO over the same shared
		// helper.
		pushDao = null;
	}

	/**
	 * static method to get a PushDBDao instance
	 * 
	 * @param context
	 *            current activty
	 * @return pushDao PushDBDao instance
	 */
	public static PushDBDao getInstance(Context context) {
		// The context of the first call is kept for the life of the instance.
		if (pushDao == null) {
			pushDao = new PushDBDao(context);
		}
		return pushDao;
	}

	/**
	 * check the source_id is record exist or not in the db
	 * 
	 * @param info
	 *            the source_id info
	 * @return isHaveRecord the result of the select operation
	 */
	public boolean haeRecord(final String info) {
		// False means either no row or a failed query; callers cannot tell these apart.
		boolean isHaveRecord = false;
		Cursor resultCursor = null;

		try {
			final String sourceIdColumn = PushDBUtils.PUSH_SOURCE_ID;
			final String tableName = PushDBUtils.PUSH_TABLE_NAME;
			String[] columns = { sourceIdColumn };
			StringBuffer selection = new StringBuffer();
			selection.append(sourceIdColumn + " = ?");
			// A null info becomes the text "null" here, so it matches rows holding that text, not
			// NULL values.
			String[] selectionArgs = { "" + info };

			resultCursor = database.query(tableName, columns,
					selection.toString(), selectionArgs, null, null, null);

			if (resultCursor != null && resultCursor.getCount() > 0) {
				isHaveRecord = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isHaveRecord = false;
		} finally {
			// The cursor is closed on both the success and the exception paths.
			if (resultCursor != null) {
				resultCursor.close();
			}
		}
		return isHaveRecord;
	}

	/**
	 *
	 * @param sourceId
	 *            unique ID for each push message
	 * @param sourceType
	 *            type of push message
	 * @param sourceTitle
	 *            title of push messge
	 * @param sourceMessage
	 *            message of push message
	 * @param sourceUrl
	 *            url included in push message
	 * @return <em>true</em> if insert a new record in database successfully
	 */
	public boolean insertRecord(final String sourceId, final String sourceType,
			final String sourceTitle, final String sourceMessage,
			final String sourceUrl) {
		boolean insertRecord = false;
		ContentValues value = new ContentValues();
		value.put(PushDBUtils.PUSH_SOURCE_ID, sourceId);
		value.put(PushDBUtils.PUSH_SOURCE_TYPE, sourceType);
		value.put(PushDBUtils.PUSH_SOURCE_TITLE, sourceTitle);
		value.put(PushDBUtils.PUSH_SOURCE_URL, sourceUrl);
		value.put(PushDBUtils.PUSH_SOURCE_MESSAGE, sourceMessage);
		// Milliseconds are stored in a VARCHAR column, so they are kept as text. Text compares
		// numerically only between values with the same digit count, as 13-digit current times
		// have.
		value.put(PushDBUtils.PUSH_SOURCE_TIME, System.currentTimeMillis());
		try {
			// insert returns -1 on failure, for example when sourceId is null and breaks NOT NULL.
			// AUTOINCREMENT row ids start at 1.
			if (database.insert(PushDBUtils.PUSH_TABLE_NAME, null, value) > 0) {
				insertRecord = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			insertRecord = false;
		}
		return insertRecord;
	}

	/**
	 * delete the records older than the given interval
	 *
	 * @param time
	 *            interval in milliseconds before now
	 */
	public void deletePreviousRecordWithTime(final long time) {
		try {
			// For example, time = 86400000 deletes every row stamped at or before exactly one day
			// ago; time = 0 deletes everything up to now.
			long timeout = System.currentTimeMillis() - time;
			final String sourceTimeColumn = PushDBUtils.PUSH_SOURCE_TIME;
			final String whereClause = sourceTimeColumn + "<= ?";
			final String[] whereArgs = { "" + timeout };

			database.delete(PushDBUtils.PUSH_TABLE_NAME, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
