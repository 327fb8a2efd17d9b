/*
 * Wraps one writable SQLite connection to the advertisement database. It can insert a text or
 * image ad row, delete rows by position, read rows for a block and position, mark which ad is
 * shown, and store or read a per-position expire time. The constructor opens the connection, and
 * every method shares it through mDatabase. destroy closes it and nulls the field, so any later
 * call throws NullPointerException. Where clauses are built by concatenating int arguments, and
 * read methods return null rather than an empty list when nothing matches.
 */
package com.mellario.browser.advertisement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AdvertisementDatabase {

	private AdvertisementDBHelper mAdHelper;
	private SQLiteDatabase mDatabase;
	
	/**
	 * The projection for image queries. AdvertisementImageRecord looks columns up by name, so
	 * their order here does not matter to it, but each column must be present.
	 */
	String[] ImageColumns = {
			AdvertisementDBUtils.IMAGE_ROWID,
			AdvertisementDBUtils.IMAGE_BLOCKID,
			AdvertisementDBUtils.IMAGE_ADID,
			AdvertisementDBUtils.IMAGE_POSITION,
			AdvertisementDBUtils.IMAGE_CONTENT,
			AdvertisementDBUtils.IMAGE_IMAGE_URL,
			AdvertisementDBUtils.IMAGE_AD_URL,
			AdvertisementDBUtils.IMAGE_SHOW,
			AdvertisementDBUtils.IMAGE_COUNT,
	};
	
	String[] TextColumns = {
			AdvertisementDBUtils.TEXT_ROWID,
			AdvertisementDBUtils.TEXT_BLOCKID,
			AdvertisementDBUtils.TEXT_ADID,
			AdvertisementDBUtils.TEXT_POSITION,
			AdvertisementDBUtils.TEXT_ICONURL,
			AdvertisementDBUtils.TEXT_COLOR,
			AdvertisementDBUtils.TEXT_CONTENT,
			AdvertisementDBUtils.TEXT_AD_URL,
			AdvertisementDBUtils.TEXT_SHOW,
			AdvertisementDBUtils.TEXT_COUNT,
	};
	
	String[] ExpireColumns = {
			AdvertisementDBUtils.EXPIRE_ROWID,
			AdvertisementDBUtils.EXPIRE_POSITION,
			AdvertisementDBUtils.EXPIRE_TIME,
	};
	
	/**
	 * getWritableDatabase runs the helper's onCreate when the file does not exist yet, so this
	 * constructor may create the tables.
	 */
	public AdvertisementDatabase(Context context) {
		mAdHelper = new AdvertisementDBHelper(context);
		mDatabase = mAdHelper.getWritableDatabase();
	}
	
	public void destroy(){
		mAdHelper.close();
		mAdHelper = null;
		mDatabase = null;
	}
	
	/**
	 * 插入文本广告数据库的底层方法
	 * @param blockid
	 * @param adid
	 * @param position
	 * @param iconurl
	 * @param color
	 * @param content
	 * @param adurl
	 * @return 
	 */
	public long AdTextInsertRow( int blockid, long adid, int position, String iconurl, String color,  String content, String adurl,	int show,	int count){
		ContentValues initialValues = new ContentValues();
		initialValues.put(AdvertisementDBUtils.TEXT_BLOCKID, blockid);
		initialValues.put(AdvertisementDBUtils.TEXT_ADID, adid);
		initialValues.put(AdvertisementDBUtils.TEXT_POSITION, position);
		initialValues.put(AdvertisementDBUtils.TEXT_ICONURL, iconurl);
		initialValues.put(AdvertisementDBUtils.TEXT_COLOR, color);
		initialValues.put(AdvertisementDBUtils.TEXT_CONTENT, content);
		initialValues.put(AdvertisementDBUtils.TEXT_AD_URL, adurl);
		initialValues.put(AdvertisementDBUtils.TEXT_SHOW, show);
		initialValues.put(AdvertisementDBUtils.TEXT_COUNT, count);
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		return mDatabase.insert(AdvertisementDBUtils.TEXT_TABLE_NAME, null, initialValues);
	}
	
	/**
	 * 插入图片广告数据库的底层方法
	 * @param blockid
	 * @param adid
	 * @param position
	 * @param imageurl
	 * @param content
	 * @param adurl
	 * @return
	 */
	public long AdImageInsertRow( int blockid, long adid, int position, String imageurl, String content, String adurl,	int show,	int count){
		ContentValues initialValues = new ContentValues();
		initialValues.put(AdvertisementDBUtils.IMAGE_BLOCKID, blockid);
		initialValues.put(AdvertisementDBUtils.IMAGE_ADID, adid);
		initialValues.put(AdvertisementDBUtils.IMAGE_POSITION, position);
		initialValues.put(AdvertisementDBUtils.IMAGE_IMAGE_URL, imageurl);
		initialValues.put(AdvertisementDBUtils.IMAGE_CONTENT, content);
		initialValues.put(AdvertisementDBUtils.IMAGE_AD_URL, adurl);
		initialValues.put(AdvertisementDBUtils.IMAGE_SHOW, show);
		initialValues.put(AdvertisementDBUtils.IMAGE_COUNT, count);
		return mDatabase.insert(AdvertisementDBUtils.IMAGE_TABLE_NAME, null, initialValues);
	}
	
	public long AdTextDeleteByPosition(int position){
		String whereClause = AdvertisementDBUtils.TEXT_POSITION + " = " + position;
		// Removes the rows for this position in every block and returns the number of rows
		// deleted.
		return mDatabase.delete(AdvertisementDBUtils.TEXT_TABLE_NAME, whereClause, null);
	}
	
	public long AdImageDeleteByPosition(int position){
		String whereClause = AdvertisementDBUtils.IMAGE_POSITION + " = " + position;
		return mDatabase.delete(AdvertisementDBUtils.IMAGE_TABLE_NAME, whereClause, null);
	}
	/**
	 * 
	 * @param blockid
	 * @param position
	 * @return 位置为U position的所有文字广告的记录
	 */
	public List<AdvertisementTextRecord> AdTextRecordByBlockIdAndPosition(int blockid, int position){
		
		String whereClause = AdvertisementDBUtils.TEXT_BLOCKID + " = " + blockid +
				" AND " + AdvertisementDBUtils.TEXT_POSITION + " = " + position;
		
		List<AdvertisementTextRecord> recordList = new ArrayList<AdvertisementTextRecord>();
		AdvertisementTextRecord record = null;
		
		Cursor cursor = null;
		try {
			// Rows come back newest first by row_id, and the loop walks from the last cursor row
			// back to the first. The list therefore ends up oldest first: stored ids 3, 9 and 5
			// are read as 9, 5, 3 and added as 3, 5, 9.
			cursor = mDatabase.query(AdvertisementDBUtils.TEXT_TABLE_NAME, TextColumns, whereClause, null, null, null, AdvertisementDBUtils.TEXT_ROWID + " DESC");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToLast();
				do {
					record = new AdvertisementTextRecord(cursor);
					recordList.add(record);
				} while(cursor.moveToPrevious());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// An empty result becomes null, so callers must check for null rather than isEmpty.
		if (recordList.size() == 0) {
			recordList = null;
		}
		return recordList;
	}
	
	/**
	 * 
	 * @param blockid
	 * @param position
	 * @return 位置为U position的所有图片广告的记录
	 */
	public List<AdvertisementImageRecord> AdImageRecordByBlockIdAndPosition(int blockid, int position){
		
		String whereClause = AdvertisementDBUtils.IMAGE_BLOCKID + " = " + blockid +
				" AND " + AdvertisementDBUtils.IMAGE_POSITION + " = " + position;
		
		List<AdvertisementImageRecord> recordList = new ArrayList<AdvertisementImageRecord>();
		AdvertisementImageRecord record = null;
		
		Cursor cursor = null;
		try {
			// Uses the same ordering and empty-to-null rules as the text query above.
			cursor = mDatabase.query(AdvertisementDBUtils.IMAGE_TABLE_NAME, ImageColumns, whereClause, null, null, null, AdvertisementDBUtils.IMAGE_ROWID + " DESC");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToLast();
				do {
					record = new AdvertisementImageRecord(cursor);
					recordList.add(record);
				} while(cursor.moveToPrevious());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (recordList.size() == 0) {
			recordList = null;
		}
		return recordList;
	}
	
	public void AdTextUpdateCurrentAdId(int blockid, int adid){
		ContentValues values = new ContentValues();
		values.put(AdvertisementDBUtils.TEXT_SHOW, 0);
		// Runs in two steps on one reused ContentValues. First every row of the block gets show 0.
		// Then the second put overwrites that value with 1 for rows whose ad_id matches, in any
		// block, because that where clause names no block_id.
		mDatabase.update(AdvertisementDBUtils.TEXT_TABLE_NAME, values, AdvertisementDBUtils.TEXT_BLOCKID + "=" + blockid, null);
		values.put(AdvertisementDBUtils.TEXT_SHOW, 1);
		mDatabase.update(AdvertisementDBUtils.TEXT_TABLE_NAME, values, AdvertisementDBUtils.TEXT_ADID + "=" + adid, null);
	}
	
	public void AdImageUpdateCurrentAdId(int blockid, int adid){
		ContentValues values = new ContentValues();
		values.put(AdvertisementDBUtils.IMAGE_SHOW, 0);
		// The same two-step update as the text table: clear show for the block, then set it for
		// the matching ad_id.
		mDatabase.update(AdvertisementDBUtils.IMAGE_TABLE_NAME, values, AdvertisementDBUtils.IMAGE_BLOCKID + "=" + blockid, null);
		values.put(AdvertisementDBUtils.IMAGE_SHOW, 1);
		mDatabase.update(AdvertisementDBUtils.IMAGE_TABLE_NAME, values, AdvertisementDBUtils.IMAGE_ADID + "=" + adid, null);
	}
	
	public void AdExpireTimeUpdateByPosition(long expiretime, int position) {
		ContentValues values = new ContentValues();
		int num = 0;
		values.put(AdvertisementDBUtils.EXPIRE_TIME, expiretime);
		values.put(AdvertisementDBUtils.EXPIRE_POSITION, position);
		// Update-or-insert: update returns the number of rows changed, and a new row is added only
		// when that number is 0. This keeps one row per position.
		num = mDatabase.update(AdvertisementDBUtils.EXPIRE_TABLE_NAME, values, AdvertisementDBUtils.EXPIRE_POSITION + "=" + position, null);
		if (num == 0) {
			mDatabase.insert(AdvertisementDBUtils.EXPIRE_TABLE_NAME, null,values);
		}
	}
	
	public long AdGetExpireTimeUpdateByPosition(int position) {
		
		String whereClause = AdvertisementDBUtils.EXPIRE_POSITION + " = " + position;
		int num = 0;
		long expiretime = -1;

		Cursor cursor = mDatabase.query(AdvertisementDBUtils.EXPIRE_TABLE_NAME, ExpireColumns, whereClause, null, null, null, null);
		num = cursor.getCount();
		try {
			// Walks from the last row to the first, so if several rows matched, the value kept
			// comes from the cursor's first row. The query has no ORDER BY, so that row is not
			// fixed.
			if (cursor.moveToLast()) {
				do {
					expiretime = cursor.getLong(cursor.getColumnIndex(AdvertisementDBUtils.EXPIRE_TIME));
				} while(cursor.moveToPrevious());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// When the position has no row, the result falls back to 60 * 60 * 1000 = 3,600,000, which
		// is one hour if read as milliseconds.
		if (num <= 0) {
			expiretime = 60 * 60 * 1000;
		}
		return expiretime;
	}
	
}
