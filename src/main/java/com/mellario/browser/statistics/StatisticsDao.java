/*
 * Stores statistics events in the SQLite table TBL_EVENT_RECORD. Each row holds an event type,
 * source type, source data, count and millisecond event time under an _id. One writable database
 * is opened in the constructor and reused by every query. A static instance is created lazily by
 * init or getInstance and dropped by destroy. The list reads map rows into StatisticsRecord
 * objects, newest _id first. The other methods insert, count, check for a match, or delete by _id
 * or time. Each query and update method catches exceptions and reports failure through its return
 * value instead of throwing.
 */
package com.mellario.browser.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库的增删改查
 */

public class StatisticsDao {
	/**
	 * The helper and the database opened from it are held for the life of the instance. This class
	 * never closes them.
	 */
	private StatisticsDBHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * Shared instance. init and getInstance both create it only when it is null.
	 */
	private static StatisticsDao statisticsDao = null;
	
	/**
	 * 构造函数,初始化StatisticsDBHelper 并且获取 可写 database
	 * @param context
	 */
	public StatisticsDao(Context context) {
		// 获取StatisticsDBHelper 对象
		dbHelper = new StatisticsDBHelper(context);
		// 获取database
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * 初始化StatisticsDao
	 * @param context
	 */
	public static void init(Context context) {
		// If an instance already exists, the given context is ignored.
		if (statisticsDao == null)
			statisticsDao = new StatisticsDao(context);
	}
	
	/**
	 * 移除StatisticsDao
	 */
	public static void destroy() {
		// Drops the reference only. The database opened by the old instance is not closed here.
		statisticsDao  = null;
	}

	/**
	 * 获取StatisticsDao, 不存在时创建
	 * @param context
	 * @return
	 */
	public static StatisticsDao getInstance(Context context) {
		if (statisticsDao == null)
			statisticsDao = new StatisticsDao(context);
		return statisticsDao;
	}

	/**
	 * 判断数据 是否存在
	 * 返回true 已经存在 返回false 不存在
	 * @param eventtype
	 * @param sourcetype
	 * @param data
	 * @return
	 */
	public boolean haeRecord(int eventtype, int sourcetype, String data) {
		// Returns true when at least one row matches all three columns exactly. A failed query
		// also yields false, so an error cannot be told apart from "not found".
		boolean iDHave = false;

		Cursor cursor = null;
		// 需要返回的列
		String columns[] = new String[] { "_id" };
		// 查询条件
		StringBuffer selection = new StringBuffer();
		selection.append("event_type = ?");
		selection.append(" and source_type = ?  and source_data = ?");
		// 条件查询参数
		String[] selectionArgs = new String[] { eventtype + "", sourcetype + "", data };

		try {
			cursor = database.query("TBL_EVENT_RECORD", columns, selection.toString(), selectionArgs, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				iDHave = true;
			} else {
				iDHave = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			iDHave = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return iDHave;
	}

	/**
	 * 插入记录
	 * 
	 * @param eventtype
	 * @param sourcetype
	 * @param data
	 * @param count
	 * @return
	 */
	public boolean insertRecord(int eventtype, int sourcetype, String data, int count) {
		// Returns true only when insert reports a positive row id. SQLiteDatabase.insert returns
		// -1 on failure, and a thrown exception also gives false.
		boolean insertSuccess = false;
		// 这里就是相当于生成map,讲 列名 和查询的值传进去
		ContentValues values = new ContentValues();
		values.put("event_type", eventtype);
		values.put("source_type", sourcetype);
		values.put("source_data", data);
		values.put("source_count", count);
		// event_time is always the insertion time, never caller-supplied. The one-hour window
		// query and deleteEventRecordWithTime both compare against it.
		values.put("event_time", System.currentTimeMillis());

		// 执行插入
		try {
			long rowId = database.insert("TBL_EVENT_RECORD", null, values);
			if (rowId > 0) {
				insertSuccess = true;
			} else {
				insertSuccess = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			insertSuccess = false;
		}

		return insertSuccess;
	}

	/**
	 * 和当前时间间隔一小时的所有记录
	 * 
	 * @param currentTime
	 * @return
	 */
	public List<StatisticsRecord> getAllEventRecordWithCurrentTime(long currentTime) {
		// The window is one hour, 3,600,000 ms, and both ends are inclusive. Example: currentTime
		// 10,000,000 selects event_time 6,400,000 through 10,000,000. The l suffixes keep the
		// arithmetic in long.
		long startTime = currentTime - 1 * 60l * 60l * 1000l;
		List<StatisticsRecord> recordList = new ArrayList<StatisticsRecord>();

		Cursor cursor = null;

		// 需要返回的列
		String columns[] = new String[] { "_id",
				"source_count", "source_type",
				"source_data", "event_type",
				"event_time" };

		// 查询条件
		String selection = "event_time >= ? AND event_time <= ?";
		// 条件查询参数
		String[] selectionArgs = new String[] { startTime + "",
				currentTime + "" };

		// 选择聚合条件 分组条件
		String groupBy = null;
		// 选择过滤条件
		String having = null;
		// 排序条件, 按 _id 降序
		String orderBy = "_id DESC ";
		// 执行查询
		try {
			// 返回游标
			cursor = database.query("TBL_EVENT_RECORD", columns, selection,
					selectionArgs, groupBy, having, orderBy);
			// With no rows, moveToFirst is false and an empty list is returned. An error also
			// returns whatever was read so far, never null.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					StatisticsRecord record = new StatisticsRecord();
					// set the value
					// 事件类型
					int eventtype = cursor.getInt(cursor
							.getColumnIndex("event_type"));
					record.et = eventtype;
					// 对象类型
					int sourcetype = cursor.getInt(cursor
							.getColumnIndex("source_type"));
					record.st = sourcetype;
					// 对象数据
					String sourcedata = cursor.getString(cursor
							.getColumnIndex("source_data"));
					record.d = sourcedata;
					// 采集次数
					int sourcecount = cursor.getInt(cursor
							.getColumnIndex("source_count"));
					record.c = sourcecount;
					// 事件时间
					long eventtime = cursor.getLong(cursor
							.getColumnIndex("event_time"));
					record.t = eventtime;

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
	 * 取出数据库中所有的记录
	 * 
	 * @return
	 */
	public List<StatisticsRecord> getAllEventRecord() {
		// Reads every row with no filter, newest _id first. The result is empty on an empty table
		// or a failed query.
		List<StatisticsRecord> recordList = new ArrayList<StatisticsRecord>();

		Cursor cursor = null;

		// 需要返回的列
		String columns[] = new String[] { "_id",
				"source_count", "source_type",
				"source_data", "event_type",
				"event_time" };

		// 查询条件
		String selection = null;
		// 条件查询参数
		String[] selectionArgs = null;

		// 选择聚合条件 分组条件
		String groupBy = null;
		// 选择过滤条件
		String having = null;
		// 排序条件, 按 _id 降序
		String orderBy = "_id DESC ";
		// 执行查询
		try {
			// 返回游标
			cursor = database.query("TBL_EVENT_RECORD", columns, selection,
					selectionArgs, groupBy, having, orderBy);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					StatisticsRecord record = new StatisticsRecord();
					// set the value
					// 事件类型
					int eventtype = cursor.getInt(cursor
							.getColumnIndex("event_type"));
					record.et = eventtype;
					// 对象类型
					int sourcetype = cursor.getInt(cursor
							.getColumnIndex("source_type"));
					record.st = sourcetype;
					// 对象数据
					String sourcedata = cursor.getString(cursor
							.getColumnIndex("source_data"));
					record.d = sourcedata;
					// 采集次数
					int sourcecount = cursor.getInt(cursor
							.getColumnIndex("source_count"));
					record.c = sourcecount;
					// 事件时间
					long eventtime = cursor.getLong(cursor
							.getColumnIndex("event_time"));
					record.t = eventtime;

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
	 * 依据 type 取出记录, 目前始终返回null
	 * 
	 * @param eventtype
	 * @param sourcetype
	 * @return
	 */
	public StatisticsRecord getSingleEventRecordsWithType(int eventtype, int sourcetype) {
		return null;
	}

	/**
	 * 依据 type 取出 所有记录
	 * 
	 * @param eventtype
	 * @return
	 */
	public List<StatisticsRecord> getEventRecordsWithType(int eventtype) {
		// Unlike the other list reads, this returns null, not an empty list, when no row matches
		// or the query fails. Callers must check for null.
		List<StatisticsRecord> recordList = null;

		Cursor cursor = null;

		// 需要返回的列
		String columns[] = new String[] { "_id",
				"source_count", "source_type",
				"source_data", "event_type",
				"event_time" };

		// 查询条件
		String selection = "event_type = ? ";
		// 条件查询参数
		String[] selectionArgs = new String[] { eventtype + "" };

		// 选择聚合条件 分组条件
		String groupBy = null;
		// 选择过滤条件
		String having = null;
		// 排序条件, 按 _id 降序
		String orderBy = "_id DESC ";
		// 执行查询
		try {
			// 返回游标
			cursor = database.query("TBL_EVENT_RECORD", columns, selection,
					selectionArgs, groupBy, having, orderBy);
			if (cursor != null && cursor.moveToFirst()) {
				// The list is created only once a first row exists, which is why the empty case
				// stays null.
				recordList = new ArrayList<StatisticsRecord>();
				do {
					StatisticsRecord record = new StatisticsRecord();
					// set the value
					// 事件类型
					int eventtypeT = cursor.getInt(cursor
							.getColumnIndex("event_type"));
					record.et = eventtypeT;
					// 对象类型
					int sourcetypeT = cursor.getInt(cursor
							.getColumnIndex("source_type"));
					record.st = sourcetypeT;
					// 对象数据
					String sourcedata = cursor.getString(cursor
							.getColumnIndex("source_data"));
					record.d = sourcedata;
					// 采集次数
					int sourcecount = cursor.getInt(cursor
							.getColumnIndex("source_count"));
					record.c = sourcecount;
					// 事件时间
					long eventtime = cursor.getLong(cursor
							.getColumnIndex("event_time"));
					record.t = eventtime;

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
	 * 删除所有纪录
	 * 
	 * @return
	 */
	public boolean deleteAllEventRecord() {

		boolean deleteSuccess = false;
		try {
			// A null where clause deletes every row. The method returns true whenever no exception
			// occurs, even if the table was already empty.
			database.delete("TBL_EVENT_RECORD", null, null);
			deleteSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
			deleteSuccess = false;
		}
		return deleteSuccess;
	}

	/**
	 * 删除数据库中id小于等于参数的数据
	 * 
	 * @return
	 */
	public boolean deleteEventRecordWithRowId(long rowId) {
		// Deletes rows with _id at or below rowId. It returns true even when nothing matched.
		boolean deleteSuccess = false;

		try {
			// delete conditions
			String whereClause = "_id<= ?";
			// where args
			String[] whereArgs = new String[] { rowId + "" };

			database.delete("TBL_EVENT_RECORD", whereClause, whereArgs);

			deleteSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deleteSuccess;
	}

	/**
	 * 删除数据库中 采集时间小于等于参数的数据
	 * 
	 * @return
	 */
	public boolean deleteEventRecordWithTime(long time) {
		// Inclusive bound. Example: time 5000 removes rows stamped 5000 and earlier and keeps a
		// row stamped 5001.
		boolean deleteSuccess = false;

		try {
			// delete conditions
			String whereClause = "event_time<= ?";
			// where args
			String[] whereArgs = new String[] { time + "" };

			database.delete("TBL_EVENT_RECORD", whereClause, whereArgs);

			deleteSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deleteSuccess;
	}
	
	/**
	 * 获取数据库中 对应的 数据条数
	 * @param eventtype
	 * @param sourcetype
	 * @param sourcedata
	 * @return
	 */
	public int getRecordCount(int eventtype, int sourcetype, String sourcedata) {
		// Counts matching rows through cursor.getCount. It returns 0 on a failed query, the same
		// as when no rows match.
		int result = 0;
		Cursor cursor = null;
		// 需要返回的列
		String columns[] = new String[] { "_id" };

		// 查询条件
		StringBuffer selection = new StringBuffer();
		selection.append("event_type = ?");

		// 条件查询参数
		String[] selectionArgs = new String[] { eventtype + "" };

		// Type 6 and other types count every row of that type, while type
		// 3 also matches source type and data.
		if (eventtype == 6) {
			selectionArgs = new String[] { eventtype + "" };
		} else if (eventtype == 3) {
			selection.append(" and source_type = ?  and source_data = ?");
			selectionArgs = new String[] { eventtype + "", sourcetype + "", sourcedata };
		}


		try {
			cursor = database.query("TBL_EVENT_RECORD", columns, selection.toString(), selectionArgs, null, null, null);
			if (cursor != null) {
				result = cursor.getCount();
			} else {
				result = 0;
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
