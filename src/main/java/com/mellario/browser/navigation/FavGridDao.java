/*
 * Stores and reads custom navigation grid entries in one SQLite table, using a single writable
 * database opened when the singleton is first built. Inserts are guarded by a duplicate check on
 * source id, URL and title together, and deletes match on the same three columns. Reads map every
 * column into CustomNavigationItem objects ordered by creation time. getAllItems also appends a
 * synthetic add-button entry after the stored rows, while getItemsWithType filters by the is_local
 * flag and appends nothing.
 */
package com.mellario.browser.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

public class FavGridDao {
	/**
	 * Every query here shares these table and column names; hasAdded selects only the _id column,
	 * as an existence probe.
	 */
	public static final String CUSTOM_NAVIGATION_TABLE_NAME = "TBL_CUSTOM_NAVIGATION";

	public static final String CUSTOM_NAVIGATION_ROWID = "_id";

	public static final String CUSTOM_NAVIGATION_SOURCE_ID = "source_id";

	public static final String CUSTOM_NAVIGATION_SOURCE_URL = "source_url";

	public static final String CUSTOM_NAVIGATION_SOURCE_TITLE = "source_title";

	public static final String CUSTOM_NAVIGATION_SOURCE_ICON_URL = "source_icon_url";

	public static final String CUSTOM_NAVIGATION_ICON_LOCAL_PATH = "icon_local_path";

	public static final String CUSTOM_NAVIGATION_SOURCE_TYPE = "source_type";

	public static final String CUSTOM_NAVIGATION_TYPE = "type";

	public static final String CUSTOM_NAVIGATION_CREATE_TIME = "create_time";

	public static final String CUSTOM_NAVIGATION_CREATE_IS_LOCAL = "is_local";

	public static final String CUSTOM_NAVIGATION_SOURCE_DESCRIPTION = "source_description";

	/**
	 * Icon of the synthetic add-button entry, loaded from the app's asset folder.
	 */
	private static final String ADD_ICON_URL = "file:///android_asset/images/favorite_grid_add_button.png";

	/**
	 * Created lazily by getInstance; every later caller gets this instance, whatever Context it
	 * passes.
	 */
	private static FavGridDao mFavGridDao = null;

	private Context mContext;

	private CustomNavigationDBHelper customNavigationDBHelper;

	/**
	 * Opened once in the constructor and reused by every method; no method here closes it.
	 */
	private SQLiteDatabase mDatabase;

	public static FavGridDao getInstance(Context context) {
		if (null == mFavGridDao) {
			mFavGridDao = new FavGridDao(context);
		}
		return mFavGridDao;
	}

	private FavGridDao(Context context) {
		this.mContext = context;
		customNavigationDBHelper = CustomNavigationDBHelper
				.getInstance(context);
		mDatabase = customNavigationDBHelper.getWritableDatabase();
	}

	/**
	 * Returns 0 when a new row is stored, 1 when a row with the same source id, URL and title
	 * already exists, and -1 when the insert fails or throws. create_time is stamped with the
	 * current millisecond clock, which the read methods sort by. icon_local_path and
	 * source_description are left unset here.
	 */
	public int insertItem(long sourceId, String sourceIconUrl, String sourceTitle, String sourceUrl, int sourceType, int type, int isLocal) {
		int result = -1;
		if (!hasAdded(sourceId, sourceUrl, sourceTitle)) {
			ContentValues cv = new ContentValues();
			cv.put(CUSTOM_NAVIGATION_SOURCE_ID, sourceId);
			cv.put(CUSTOM_NAVIGATION_SOURCE_URL, sourceUrl);
			cv.put(CUSTOM_NAVIGATION_SOURCE_TITLE, sourceTitle);
			cv.put(CUSTOM_NAVIGATION_SOURCE_ICON_URL, sourceIconUrl);
			cv.put(CUSTOM_NAVIGATION_SOURCE_TYPE, sourceType);
			cv.put(CUSTOM_NAVIGATION_TYPE, type);
			cv.put(CUSTOM_NAVIGATION_CREATE_TIME, System.currentTimeMillis());
			cv.put(CUSTOM_NAVIGATION_CREATE_IS_LOCAL, isLocal);
			try {
				// SQLiteDatabase.insert returns the new row id, or -1 on error, so any positive id
				// maps to 0: row id 7 gives 0, and -1 gives -1.
				result = (mDatabase.insert(CUSTOM_NAVIGATION_TABLE_NAME, null,
						cv) > 0) ? 0 : -1;
			} catch (Exception e) {
				e.printStackTrace();
				result = -1;
			} 
		} else {
			result = 1;
		}

		return result;
	}
	
	/**
	 * A row counts as added only if all three values match, so the same id and URL under a
	 * different title is not a duplicate. The id is bound as text, so 42 becomes "42". A query
	 * exception is logged and reported as not added, which lets insertItem go ahead.
	 */
	public boolean hasAdded(long sourceId,String sourceUrl,String sourceTitle){
		boolean result = false;
		Cursor cursor = null;
		String[] columns = {
				CUSTOM_NAVIGATION_ROWID
		};
		StringBuffer buffer = new StringBuffer();
		buffer.append(CUSTOM_NAVIGATION_SOURCE_ID + " = ?");
		buffer.append(" and " + CUSTOM_NAVIGATION_SOURCE_URL + " = ? ");
		buffer.append(" and " + CUSTOM_NAVIGATION_SOURCE_TITLE + " = ? ");
		String[] selectIds = { "" + sourceId ,sourceUrl,sourceTitle};
		try{
			cursor = mDatabase.query(CUSTOM_NAVIGATION_TABLE_NAME, columns,
					buffer.toString(), selectIds, null, null, null);
			if(null != cursor && cursor.getCount()>0){
				result = true;
			}
		}catch(Exception e){
			e.printStackTrace();
			result = false;
		}finally{
			// Closing in finally releases the cursor on both the success path and the exception
			// path.
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
		return result;
	}

	public List<CustomNavigationItem> getAllItems() {
		return getAllItems(null);
	}

	/**
	 * Fills the given list in place after clearing it, or a new list when null is passed, so a
	 * caller can reuse one list across reloads. Stored rows come oldest first, by ascending
	 * create_time.
	 */
	public List<CustomNavigationItem> getAllItems(
			List<CustomNavigationItem> list) {
		if (null == list) {
			list = new ArrayList<CustomNavigationItem>();
		} else {
			list.clear();
		}

		Cursor cursor = null;
		String[] columns = { CUSTOM_NAVIGATION_SOURCE_ID,
				CUSTOM_NAVIGATION_SOURCE_URL, CUSTOM_NAVIGATION_SOURCE_TITLE,
				CUSTOM_NAVIGATION_SOURCE_ICON_URL,
				CUSTOM_NAVIGATION_SOURCE_TYPE, CUSTOM_NAVIGATION_TYPE,
				CUSTOM_NAVIGATION_CREATE_TIME, CUSTOM_NAVIGATION_CREATE_IS_LOCAL,
				CUSTOM_NAVIGATION_ICON_LOCAL_PATH,
				CUSTOM_NAVIGATION_SOURCE_DESCRIPTION };
		String orderBy = CUSTOM_NAVIGATION_CREATE_TIME + " ASC ";
		try {
			cursor = mDatabase.query(CUSTOM_NAVIGATION_TABLE_NAME, columns,
					null, null, null, null, orderBy);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						CustomNavigationItem item = new CustomNavigationItem();
						item.setCreateTime(cursor.getLong(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_CREATE_TIME)));
						item.setIconLocalPath(cursor
								.getString(cursor
										.getColumnIndex(CUSTOM_NAVIGATION_ICON_LOCAL_PATH)));
						item.setIsLocal(cursor.getInt(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_CREATE_IS_LOCAL)));
						item.setSourceDescription(cursor
								.getString(cursor
										.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_DESCRIPTION)));
						item.setSourceIconUrl(cursor.getString(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_ICON_URL)));
						item.setSourceId(cursor.getLong(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_ID)));
						item.setSourceTitle(cursor
								.getString(cursor
										.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_TITLE)));
						item.setSourceType(cursor.getInt(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_TYPE)));
						item.setSourceUrl(cursor.getString(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_URL)));
						item.setType(cursor.getInt(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_TYPE)));
						list.add(item);
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			// A failed query is only logged: rows read before the failure stay in the list, and
			// the add entry is still appended.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		// Trailing "add" button entry
		CustomNavigationItem addItem = new CustomNavigationItem();
		// The add entry is built fresh on each call and never stored, so the result always has one
		// more item than the table: 3 rows give 4 items, and an empty table gives 1. Type 2 marks
		// it, and its URL comes from the config value custom_img_index.
		addItem.setCreateTime(System.currentTimeMillis());
		addItem.setSourceTitle(mContext.getString(R.string.custom_nav_add_button_text));
		addItem.setType(2);
		addItem.setSourceUrl(ConfigManager.getMetaDataString("custom_img_index"));
		addItem.setSourceIconUrl(ADD_ICON_URL);
		list.add(addItem);

		return list;
	}

	/**
	 * Same mapping as getAllItems, but only for rows whose is_local equals the argument, always
	 * into a new list and with no add entry. For example, 0 returns the rows that
	 * FavGridPage.addGridItem inserts.
	 */
	public List<CustomNavigationItem> getItemsWithType(int isLocal) {
		List<CustomNavigationItem> list = new ArrayList<CustomNavigationItem>();
		Cursor cursor = null;
		String[] columns = { CUSTOM_NAVIGATION_SOURCE_ID,
				CUSTOM_NAVIGATION_SOURCE_URL, CUSTOM_NAVIGATION_SOURCE_TITLE,
				CUSTOM_NAVIGATION_SOURCE_ICON_URL,
				CUSTOM_NAVIGATION_SOURCE_TYPE, CUSTOM_NAVIGATION_TYPE,
				CUSTOM_NAVIGATION_CREATE_TIME, CUSTOM_NAVIGATION_CREATE_IS_LOCAL,
				CUSTOM_NAVIGATION_ICON_LOCAL_PATH,
				CUSTOM_NAVIGATION_SOURCE_DESCRIPTION };
		String orderBy = CUSTOM_NAVIGATION_CREATE_TIME + " ASC ";
		try {
			cursor = mDatabase.query(CUSTOM_NAVIGATION_TABLE_NAME, columns,
					CUSTOM_NAVIGATION_CREATE_IS_LOCAL + " = ? ",
					new String[] { isLocal + "" }, null, null, orderBy);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						CustomNavigationItem item = new CustomNavigationItem();
						item.setCreateTime(cursor.getLong(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_CREATE_TIME)));
						item.setIconLocalPath(cursor
								.getString(cursor
										.getColumnIndex(CUSTOM_NAVIGATION_ICON_LOCAL_PATH)));
						item.setIsLocal(cursor.getInt(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_CREATE_IS_LOCAL)));
						item.setSourceDescription(cursor
								.getString(cursor
										.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_DESCRIPTION)));
						item.setSourceIconUrl(cursor.getString(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_ICON_URL)));
						item.setSourceId(cursor.getLong(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_ID)));
						item.setSourceTitle(cursor
								.getString(cursor
										.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_TITLE)));
						item.setSourceType(cursor.getInt(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_TYPE)));
						item.setSourceUrl(cursor.getString(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_URL)));
						item.setType(cursor.getInt(cursor
								.getColumnIndex(CUSTOM_NAVIGATION_TYPE)));
						list.add(item);
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return list;
	}

	/**
	 * Sets icon_local_path on rows matching both the source id and the stored remote icon URL, and
	 * returns true if at least one row changed. A null local path skips the update and returns
	 * false. Exceptions from update are not caught here.
	 */
	public boolean updateIconPath(long sourceId,
			String iconLocalPath, String iconRemotePath) {
		boolean ret = false;
		if (null != iconLocalPath) {
			ContentValues values = new ContentValues();
			values.put(CUSTOM_NAVIGATION_ICON_LOCAL_PATH, iconLocalPath);
			StringBuffer buffer = new StringBuffer();
			buffer.append(CUSTOM_NAVIGATION_SOURCE_ID);
			buffer.append(" = ? ");
			buffer.append(" and ");
			buffer.append(CUSTOM_NAVIGATION_SOURCE_ICON_URL);
			buffer.append(" = ? ");
			String[] selectIds = new String[] { sourceId + "", iconRemotePath };
			int num = mDatabase.update(CUSTOM_NAVIGATION_TABLE_NAME, values,
					buffer.toString(), selectIds);
			if (num > 0) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Joins the source ids of rows with is_local 0 into a comma list with no trailing comma: ids
	 * 5, 9 and 12 give "5,9,12". No sort order is requested. No matching rows give an empty
	 * string, and an exception before the join gives null.
	 */
	public String getAllItemId() {
		String ret = null;
		Cursor cursor = null;
		String[] columns = { CUSTOM_NAVIGATION_SOURCE_ID,
				CUSTOM_NAVIGATION_CREATE_IS_LOCAL };
		StringBuffer ids = new StringBuffer();
		// Despite its name, this string is the WHERE clause, bound to the single argument "0".
		String orderBy = CUSTOM_NAVIGATION_CREATE_IS_LOCAL + " = ? ";
		String[] localTypes = { "0" };
		try {
			List<String> tempList = new ArrayList<String>();
			cursor = mDatabase.query(CUSTOM_NAVIGATION_TABLE_NAME, columns,
					orderBy, localTypes, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						long id = cursor
								.getLong(cursor
										.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_ID));
						tempList.add(id + "");
					} while (cursor.moveToNext());
				}
			}
			if (tempList != null) {
				for (int i = 0; i < tempList.size(); i++) {
					ids.append(tempList.get(i));
					if (i != tempList.size() - 1) {
						ids.append(",");
					}
				}
			}
			ret = ids.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return ret;
	}

	/**
	 * Deletes every row that matches all three values; the deleted count is discarded and
	 * exceptions propagate. The parameter order is id, URL, title, unlike
	 * FavGridPage.deletGridItem, which takes id, title, href.
	 */
	public void deleteItem(long sourceId, String url,
			String title) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(CUSTOM_NAVIGATION_SOURCE_ID);
		buffer.append(" = ? ");
		buffer.append(" and ");
		buffer.append(CUSTOM_NAVIGATION_SOURCE_URL);
		buffer.append(" =?");
		buffer.append(" and ");
		buffer.append(CUSTOM_NAVIGATION_SOURCE_TITLE);
		buffer.append(" =? ");
		String[] whereArgs = new String[] { sourceId + "", url, title };
		
		mDatabase.delete(CUSTOM_NAVIGATION_TABLE_NAME, buffer.toString(), whereArgs);
	}
	
}
