/*
 * Stores and reads event statistics in the single table from StatisticsDBUtils through a writable
 * database opened in the constructor. Reads turn each cursor row into a StatisticsRecord, newest
 * row id first, and on error print the trace and return what was gathered. Writes report failure
 * only by returning false. Every data method is synchronized on the instance, so calls from
 * several threads run one at a time, and none should run after destroy.
 */
package com.mellario.browser.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件处理数据库
 */
public class StatisticsDatabase {
	/**
	 * Owns the connection; closing it in destroy also closes mDatabase.
	 */
	private StatisticsDBHelper mHelper; // 数据库Helper类
	private SQLiteDatabase mDatabase; // 数据库

	/**
	 * Getting the writable database here runs onCreate on first use, so the table exists before
	 * any query.
	 */
	public StatisticsDatabase(Context context) {
		this.mHelper = new StatisticsDBHelper(context);
		this.mDatabase = mHelper.getWritableDatabase();
	}

	/**
	 * A later data call hits the null mDatabase inside its try block, so it prints the stack trace
	 * and returns false, zero or an empty list.
	 */
	public void destroy() {
		this.mHelper.close();
		this.mHelper = null;
		this.mDatabase = null;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// 数据操作方法
	// ////////////////////////////////////////////////////////////////////////////////

	public synchronized boolean haeRecord(int eventType, int sourceType, String sourceData) {
		// Reports whether at least one row matches all three of event type, source type and source
		// data; only the row id is fetched since just the presence of a row matters, and any query
		// error gives false.
		boolean result = false;

		Cursor cursor = null;
		StringBuffer selection = new StringBuffer();
		selection.append(StatisticsDBUtils.EVENT_RECORD_EVENT_TYPE).append(" = ? ");
		selection.append(" and ");
		selection.append(StatisticsDBUtils.EVENT_RECORD_SOURCE_TYPE).append(" = ?  ");
		selection.append(" and ");
		selection.append(StatisticsDBUtils.EVENT_RECORD_SOURCE_DATA).append(" = ? ");
		
		String[] selectionArgs = new String[] { eventType + "", sourceType + "", sourceData };
		String[] columns = new String[] { StatisticsDBUtils.EVENT_RECORD_ROWID };
		try {
			cursor = mDatabase.query(StatisticsDBUtils.EVENT_RECORD_TABLE_NAME, columns, selection.toString(), selectionArgs, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	// 插入数据
	public synchronized boolean insertRecord(StatisticsRecord record) {
		// toContentValues runs before the try, so only the insert's own exceptions are caught;
		// insert returns -1 on failure, hence the positive row id test.
		boolean result = false;
		ContentValues contentValue = record.toContentValues();
		try {
			long rowid = mDatabase.insert(StatisticsDBUtils.EVENT_RECORD_TABLE_NAME, null, contentValue);
			if (rowid > 0) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns rows whose event_time lies in the hour ending at time, both ends included, newest
	 * row id first; e.g. time 7200000 selects times from 3600000 to 7200000.
	 */
	public synchronized List<StatisticsRecord> getAllEventRecordWithCurrentTime(long time) {
		List<StatisticsRecord> recordList = new ArrayList<StatisticsRecord>();

		// 只取最近一小时内的记录
		long beforeTime = time - 3600000L;
		Cursor cursor = null;
		String[] columns = new String[] { StatisticsDBUtils.EVENT_RECORD_ROWID, StatisticsDBUtils.EVENT_RECORD_SOURCE_COUNT,
				StatisticsDBUtils.EVENT_RECORD_SOURCE_TYPE, StatisticsDBUtils.EVENT_RECORD_SOURCE_DATA, StatisticsDBUtils.EVENT_RECORD_EVENT_TYPE,
				StatisticsDBUtils.EVENT_RECORD_TIME };
		String selection = " " + StatisticsDBUtils.EVENT_RECORD_TIME + " >= ? AND " + StatisticsDBUtils.EVENT_RECORD_TIME + " <= ? ";
		String[] selectionArgs = new String[] { beforeTime + "", time + "" };
		String OrderBy = StatisticsDBUtils.EVENT_RECORD_ROWID + " DESC ";
		try {
			cursor = mDatabase.query(StatisticsDBUtils.EVENT_RECORD_TABLE_NAME, columns, selection, selectionArgs, null, null, OrderBy);
			if (cursor != null && cursor.getCount() > 0) {
				// getCount above guarantees a first row, so the do-while reads it before
				// moveToNext is tested and visits every row once.
				cursor.moveToFirst();
				do {
					StatisticsRecord record = new StatisticsRecord(cursor);
					recordList.add(record);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return recordList;
	}

	/**
	 * Same read as the time window but unfiltered, returning every stored event newest first; an
	 * empty table yields an empty list, never null.
	 */
	public synchronized List<StatisticsRecord> getAllEventRecord() {
		List<StatisticsRecord> recordList = new ArrayList<StatisticsRecord>();

		Cursor cursor = null;
		String[] columns = new String[] { StatisticsDBUtils.EVENT_RECORD_ROWID, StatisticsDBUtils.EVENT_RECORD_SOURCE_COUNT,
				StatisticsDBUtils.EVENT_RECORD_SOURCE_TYPE, StatisticsDBUtils.EVENT_RECORD_SOURCE_DATA, StatisticsDBUtils.EVENT_RECORD_EVENT_TYPE,
				StatisticsDBUtils.EVENT_RECORD_TIME };
		String OrderBy = StatisticsDBUtils.EVENT_RECORD_ROWID + " DESC ";
		try {
			cursor = mDatabase.query(StatisticsDBUtils.EVENT_RECORD_TABLE_NAME, columns, null, null, null, null, OrderBy);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					StatisticsRecord record = new StatisticsRecord(cursor);
					recordList.add(record);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return recordList;
	}

	/**
	 * Returns every row of one event type, newest first, built the same way as the other reads.
	 */
	public synchronized List<StatisticsRecord> getEventRecordsWithType(int eventType) {
		List<StatisticsRecord> recordList = new ArrayList<StatisticsRecord>();

		Cursor cursor = null;
		String[] columns = new String[] { StatisticsDBUtils.EVENT_RECORD_ROWID, StatisticsDBUtils.EVENT_RECORD_SOURCE_COUNT,
				StatisticsDBUtils.EVENT_RECORD_SOURCE_TYPE, StatisticsDBUtils.EVENT_RECORD_SOURCE_DATA, StatisticsDBUtils.EVENT_RECORD_EVENT_TYPE,
				StatisticsDBUtils.EVENT_RECORD_TIME };
		StringBuffer selection = new StringBuffer();
		selection.append(StatisticsDBUtils.EVENT_RECORD_EVENT_TYPE).append(" = ? ");
		String[] selectionArgs = new String[] { eventType + "" };
		String OrderBy = StatisticsDBUtils.EVENT_RECORD_ROWID + " DESC ";
		try {
			cursor = mDatabase.query(StatisticsDBUtils.EVENT_RECORD_TABLE_NAME, columns, selection.toString(), selectionArgs, null, null, OrderBy);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					StatisticsRecord record = new StatisticsRecord(cursor);
					recordList.add(record);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return recordList;
	}

	/**
	 * True means only that delete did not throw, including when the table was already empty.
	 */
	public synchronized boolean deleteAllEventRecord() {
		boolean result = false;
		try {
			mDatabase.delete(StatisticsDBUtils.EVENT_RECORD_TABLE_NAME, null, null);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Removes the row with this id and every older one, e.g. rowId 50 clears ids 1 to 50, so rows
	 * inserted after that id survive.
	 */
	public synchronized boolean deleteEventRecordWithRowId(long rowId) {
		boolean result = false;
		try {
			String whereClause = StatisticsDBUtils.EVENT_RECORD_ROWID + "<= ? ";
			String[] whereArgs = new String[] { rowId + "" };
			mDatabase.delete(StatisticsDBUtils.EVENT_RECORD_TABLE_NAME, whereClause, whereArgs);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Removes rows whose event_time is at or before time, compared as text like the read window;
	 * true means only that no exception occurred.
	 */
	public synchronized boolean deleteEventRecordWithTime(long time) {
		boolean result = false;
		try {
			String whereClause = StatisticsDBUtils.EVENT_RECORD_TIME + "<= ? ";
			String[] whereArgs = new String[] { time + "" };
			mDatabase.delete(StatisticsDBUtils.EVENT_RECORD_TABLE_NAME, whereClause, whereArgs);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}



	/**
	 * Counts matching rows by fetching only ids and taking the cursor's row count.
	 */
	public synchronized int getRecordCount(int eventType, int sourceType, String sourceData) {
		int result = 0;

		Cursor cursor = null;
		String[] columns = new String[] { StatisticsDBUtils.EVENT_RECORD_ROWID };
		StringBuilder selection = new StringBuilder();
		selection.append(StatisticsDBUtils.EVENT_RECORD_EVENT_TYPE).append(" = ?");
		// 广告展示的话 要判断 sourceType 等
		// PV 来说 直接 eventtype
		String[] selectionArgs = new String[] { eventType + "" };
		// PV and any other event type count by event type alone, while ad shows also match
		// source type and data.
		if (eventType == StatisticsConstant.EVENT_TYPE_PV) {
			selectionArgs = new String[] { eventType + "" };
		}else if(eventType == StatisticsConstant.EVENT_TYPE_AD_SHOW){
			// For an ad show, e.g. eventType 3 with sourceType 2, all three values are bound, so
			// each ad's shows are counted separately.
			selection.append(" and ");
			selection.append(StatisticsDBUtils.EVENT_RECORD_SOURCE_TYPE).append(" = ?  ");
			selection.append(" and ");
			selection.append(StatisticsDBUtils.EVENT_RECORD_SOURCE_DATA).append(" = ? ");
			selectionArgs = new String[] { eventType + "", sourceType + "", sourceData };
		}
		
		try {
			cursor = mDatabase.query(StatisticsDBUtils.EVENT_RECORD_TABLE_NAME, columns, selection.toString(), selectionArgs, null, null, null);
			// A failed query leaves the count at 0.
			if (cursor != null) {
				result = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
