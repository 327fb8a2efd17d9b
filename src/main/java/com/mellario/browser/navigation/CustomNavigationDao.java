/*
 * Stores custom navigation entries in one SQLite table and reads them back as CustomNavigationItem
 * lists. The constructor opens a writable database from the shared helper, and every method runs
 * against that handle. In practice a row is identified by source id, URL and title together.
 * hasAdded checks that triple, insertItem uses it to refuse duplicates, and deleteItem removes
 * rows by it. The read methods return rows sorted by the create time that insertItem fills from
 * the clock. updateIconPath later records a local icon path for an entry matched by id and icon
 * URL.
 */
package com.mellario.browser.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CustomNavigationDao {
	
	private static CustomNavigationDao mCustomNavigationDao;
	private SQLiteDatabase database;
	private CustomNavigationDBHelper customNavigationDBHelper;
	
	/**
	 * Table and column names shared by every query here. The column named by
	 * CUSTOM_NAVIGATION_CREATE_IS_LOCAL holds the is_local value passed to insertItem, and
	 * getItemsWithType and getAllItemId filter on it.
	 */
	public static final String CUSTOM_NAVIGATION_TABLE_NAME = "TBL_CUSTOM_NAVIGATION";
	public static final String CUSTOM_NAVIGATION_ROWID 		  = "_id";
	public static final String CUSTOM_NAVIGATION_SOURCE_URL 	= "source_url";
	public static final String CUSTOM_NAVIGATION_SOURCE_ID	  = "source_id";
	public static final String CUSTOM_NAVIGATION_SOURCE_TITLE = "source_title";
	public static final String CUSTOM_NAVIGATION_SOURCE_ICON_URL = "source_icon_url";
	public static final String CUSTOM_NAVIGATION_SOURCE_TYPE	= "source_type";
	public static final String CUSTOM_NAVIGATION_TYPE		= "type";
	public static final String CUSTOM_NAVIGATION_CREATE_TIME = "create_time";
	public static final String CUSTOM_NAVIGATION_CREATE_IS_LOCAL = "is_local";
	public static final String CUSTOM_NAVIGATION_ICON_LOCAL_PATH = "icon_local_path";
	public static final String CUSTOM_NAVIGATION_SOURCE_DESCRIPTION = "source_description";
	
	/**
	 * Opens the writable database once at construction, so each DAO keeps one handle for its whole
	 * lifetime.
	 */
	public CustomNavigationDao(Context context){
		customNavigationDBHelper = CustomNavigationDBHelper.getInstance(context);
		database = customNavigationDBHelper.getWritableDatabase();
	}
	
	
	/**
	 * Returns true when at least one row matches all three of source id, URL and title. The id is
	 * bound as a decimal string, so 42 becomes "42". A query failure is logged and reported as
	 * false, so callers see the same result for an error as for no match.
	 */
	public boolean hasAdded(long custom_nav_id, String customer_nav_url, String custom_nav_title) {
		boolean hasAdd = false;
		Cursor cursor = null;
		
		// Only the row id is fetched, because only the row count matters.
		String[] columns = new String[] {CUSTOM_NAVIGATION_ROWID};
		StringBuffer querySB = new StringBuffer();
		querySB.append(CUSTOM_NAVIGATION_SOURCE_ID + " = ?");
		querySB.append(" and " + CUSTOM_NAVIGATION_SOURCE_URL + " = ? ");
		querySB.append(" and " + CUSTOM_NAVIGATION_SOURCE_TITLE + " = ? ");
		
		String[] selectionArgs = new String[] {"" + custom_nav_id, customer_nav_url, custom_nav_title};
        try {
            cursor = database.query(CUSTOM_NAVIGATION_TABLE_NAME, columns, querySB.toString(), selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0 ) {
            	hasAdd = true; 
            }
        } catch(Exception e) {
        	e.printStackTrace();
        	hasAdd = false;
        }finally {
            // Closing in finally releases the cursor on the match, no-match and exception paths
            // alike.
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return hasAdd;
	}
	
	
	
	/**
	 * Returns 1 when the same id, URL and title are already stored, 0 when a new row was written,
	 * and -1 when the insert failed or threw. The null_img argument is what goes into the icon URL
	 * column. icon_local_path and source_description are not written here; updateIconPath is what
	 * sets the path.
	 */
	public int insertItem(long id, String null_img, String title, String source_url, int source_type, int type, int is_local) {
		
		int error = 1;
		if (hasAdded(id, source_url, title)) {
			return error;
		} else {
			error = 0;
		}
		
		ContentValues values = new ContentValues();
		values.put(CUSTOM_NAVIGATION_SOURCE_ID, id);
		values.put(CUSTOM_NAVIGATION_SOURCE_URL, source_url);
		values.put(CUSTOM_NAVIGATION_SOURCE_TITLE, title);
		values.put(CUSTOM_NAVIGATION_SOURCE_ICON_URL, null_img);
		
		values.put(CUSTOM_NAVIGATION_SOURCE_TYPE, source_type);
		values.put(CUSTOM_NAVIGATION_TYPE, type);
		
		// The read methods sort on this millisecond creation time, so entries come back in the
		// order they were inserted.
		values.put(CUSTOM_NAVIGATION_CREATE_TIME, System.currentTimeMillis());
		values.put(CUSTOM_NAVIGATION_CREATE_IS_LOCAL, is_local);
		
		try {
			// SQLiteDatabase.insert returns the new row id, or -1 on error, so any positive id
			// counts as success.
			long result = database.insert(CUSTOM_NAVIGATION_TABLE_NAME, null, values);
			if (result > 0) {
				error = 0;
			} else {
				error = -1;
			}
		} catch(Exception e) {
			e.printStackTrace();
			error = -1;
		}
		return error;
	}
	
	/**
	 * Reads every row, oldest first, into a new list. An empty table gives an empty list. If
	 * reading throws partway, the rows mapped before the error stay in the list and the exception
	 * is only logged.
	 */
	public List<CustomNavigationItem> getAllItem() {
		List<CustomNavigationItem> list = new ArrayList<CustomNavigationItem>();
		
        Cursor cursor = null;
	        
	    String[] columns = new String[] { CUSTOM_NAVIGATION_SOURCE_ID,
	    	CUSTOM_NAVIGATION_SOURCE_URL,
	    	CUSTOM_NAVIGATION_SOURCE_TITLE,
	    	CUSTOM_NAVIGATION_SOURCE_ICON_URL,
	    	CUSTOM_NAVIGATION_SOURCE_TYPE,
	    	CUSTOM_NAVIGATION_TYPE,
	    	CUSTOM_NAVIGATION_CREATE_TIME,
	    	CUSTOM_NAVIGATION_CREATE_IS_LOCAL,
	    	CUSTOM_NAVIGATION_ICON_LOCAL_PATH,
	    	CUSTOM_NAVIGATION_SOURCE_DESCRIPTION
	    };
	    
        StringBuffer querySB = new StringBuffer();
        querySB.append(CUSTOM_NAVIGATION_CREATE_TIME + " ASC ");
	   	try {
	        cursor = database.query(CUSTOM_NAVIGATION_TABLE_NAME, columns, null, null, null, null, querySB.toString());
	        // moveToFirst returns false when there are no rows, which leaves the list empty.
	        if (cursor != null && cursor.moveToFirst()) { 
	        	do {
	        		CustomNavigationItem item = new CustomNavigationItem();
	        		// Columns are looked up by name, so the order of the columns array has no
	        		// effect on which setter gets which value.
	        		item.setCreateTime(cursor.getLong(cursor.getColumnIndex(CUSTOM_NAVIGATION_CREATE_TIME)));
	        		item.setIconLocalPath(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_ICON_LOCAL_PATH)));
	        		item.setIsLocal(cursor.getInt(cursor.getColumnIndex(CUSTOM_NAVIGATION_CREATE_IS_LOCAL)));
	        		item.setSourceDescription(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_DESCRIPTION)));
	        		item.setSourceIconUrl(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_ICON_URL)));
	        		item.setSourceId(cursor.getLong(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_ID)));
	        		item.setSourceTitle(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_TITLE)));
	        		item.setSourceType(cursor.getInt(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_TYPE)));
	        		item.setSourceUrl(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_URL)));
	        		item.setType(cursor.getInt(cursor.getColumnIndex(CUSTOM_NAVIGATION_TYPE)));
	        		list.add(item);
	        		
	        	}while(cursor.moveToNext());	
	        }
	   	}catch(Exception e) {
	   		e.printStackTrace();
	   	}finally {
	           if (cursor != null) {
	               cursor.close();
	           }
	    }
	        
	    return list;
	}
	
	/**
	 * Runs the same read as getAllItem() but fills the caller's list after clearing it, then
	 * returns that same object, so anyone already holding the list sees the new contents. A null
	 * argument gets a fresh list instead.
	 */
	public List<CustomNavigationItem> getAllItem(List<CustomNavigationItem> list) {
		if(list == null)
			list = new ArrayList<CustomNavigationItem>();
		list.clear();
        Cursor cursor = null;
	        
	    String[] columns = new String[] { CUSTOM_NAVIGATION_SOURCE_ID,
	    	CUSTOM_NAVIGATION_SOURCE_URL,
	    	CUSTOM_NAVIGATION_SOURCE_TITLE,
	    	CUSTOM_NAVIGATION_SOURCE_ICON_URL,
	    	CUSTOM_NAVIGATION_SOURCE_TYPE,
	    	CUSTOM_NAVIGATION_TYPE,
	    	CUSTOM_NAVIGATION_CREATE_TIME,
	    	CUSTOM_NAVIGATION_CREATE_IS_LOCAL,
	    	CUSTOM_NAVIGATION_ICON_LOCAL_PATH,
	    	CUSTOM_NAVIGATION_SOURCE_DESCRIPTION
	    };
	    
        StringBuffer querySB = new StringBuffer();
        querySB.append(CUSTOM_NAVIGATION_CREATE_TIME + " ASC ");
	   	try {
	        cursor = database.query(CUSTOM_NAVIGATION_TABLE_NAME, columns, null, null, null, null, querySB.toString());
	        if (cursor != null && cursor.moveToFirst()) { 
	        	do {
	        		CustomNavigationItem item = new CustomNavigationItem();
	        		item.setCreateTime(cursor.getLong(cursor.getColumnIndex(CUSTOM_NAVIGATION_CREATE_TIME)));
	        		item.setIconLocalPath(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_ICON_LOCAL_PATH)));
	        		item.setIsLocal(cursor.getInt(cursor.getColumnIndex(CUSTOM_NAVIGATION_CREATE_IS_LOCAL)));
	        		item.setSourceDescription(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_DESCRIPTION)));
	        		item.setSourceIconUrl(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_ICON_URL)));
	        		item.setSourceId(cursor.getLong(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_ID)));
	        		item.setSourceTitle(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_TITLE)));
	        		item.setSourceType(cursor.getInt(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_TYPE)));
	        		item.setSourceUrl(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_URL)));
	        		item.setType(cursor.getInt(cursor.getColumnIndex(CUSTOM_NAVIGATION_TYPE)));
	        		list.add(item);
	        		
	        	}while(cursor.moveToNext());	
	        }
	   	}catch(Exception e) {
	   		e.printStackTrace();
	   	}finally {
	           if (cursor != null) {
	               cursor.close();
	           }
	    }
	        
	    return list;
	}
	
	/**
	 * Entries come back oldest first.
	 */
	public List<CustomNavigationItem> getItemsWithType(int isLocal) {
		// Uses the same mapping as getAllItem but keeps only rows whose is_local column equals the
		// argument, which is bound as a string (0 gives "0").
		List<CustomNavigationItem> list = new ArrayList<CustomNavigationItem>();
        Cursor cursor = null;
	        
	    String[] columns = new String[] { CUSTOM_NAVIGATION_SOURCE_ID,
	    	CUSTOM_NAVIGATION_SOURCE_URL,
	    	CUSTOM_NAVIGATION_SOURCE_TITLE,
	    	CUSTOM_NAVIGATION_SOURCE_ICON_URL,
	    	CUSTOM_NAVIGATION_SOURCE_TYPE,
	    	CUSTOM_NAVIGATION_TYPE,
	    	CUSTOM_NAVIGATION_CREATE_TIME,
	    	CUSTOM_NAVIGATION_CREATE_IS_LOCAL,
	    	CUSTOM_NAVIGATION_ICON_LOCAL_PATH,
	    	CUSTOM_NAVIGATION_SOURCE_DESCRIPTION
	    };
	    
        StringBuffer querySB = new StringBuffer();
        querySB.append(CUSTOM_NAVIGATION_CREATE_TIME + " ASC ");
        String[] selectionArgs = new String[] {"" + isLocal};
	   	try {
	        cursor = database.query(CUSTOM_NAVIGATION_TABLE_NAME, columns, CUSTOM_NAVIGATION_CREATE_IS_LOCAL + " = ? ", selectionArgs, null, null, querySB.toString());
	        if (cursor != null && cursor.moveToFirst()) { 
	        	do {
	        		CustomNavigationItem item = new CustomNavigationItem();
	        		item.setCreateTime(cursor.getLong(cursor.getColumnIndex(CUSTOM_NAVIGATION_CREATE_TIME)));
	        		item.setIconLocalPath(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_ICON_LOCAL_PATH)));
	        		item.setIsLocal(cursor.getInt(cursor.getColumnIndex(CUSTOM_NAVIGATION_CREATE_IS_LOCAL)));
	        		item.setSourceDescription(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_DESCRIPTION)));
	        		item.setSourceIconUrl(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_ICON_URL)));
	        		item.setSourceId(cursor.getLong(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_ID)));
	        		item.setSourceTitle(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_TITLE)));
	        		item.setSourceType(cursor.getInt(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_TYPE)));
	        		item.setSourceUrl(cursor.getString(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_URL)));
	        		item.setType(cursor.getInt(cursor.getColumnIndex(CUSTOM_NAVIGATION_TYPE)));
	        		list.add(item);
	        		
	        	}while(cursor.moveToNext());	
	        }
	   	}catch(Exception e) {
	   		e.printStackTrace();
	   	}finally {
	           if (cursor != null) {
	               cursor.close();
	           }
	    }
	        
	    return list;
	}
	
	/**
	 * Sets icon_local_path on rows that match both the source id and the icon URL stored at insert
	 * time, and returns true when at least one row changed. A null path returns false without
	 * touching the database. There is no try block here, so an exception from update reaches the
	 * caller.
	 */
	public boolean updateIconPath(long cus_id, String path, String icon_url) {
		boolean result = false;
		
		if(path == null)
			return result;
		
		ContentValues values = new ContentValues();
		values.put(CUSTOM_NAVIGATION_ICON_LOCAL_PATH, path);
		
		String whereString = CUSTOM_NAVIGATION_SOURCE_ID + " = ?  and " + CUSTOM_NAVIGATION_SOURCE_ICON_URL + " = ? ";
		String[] whereArgs = new String[] {"" + cus_id, icon_url};
		
		int row = database.update(CUSTOM_NAVIGATION_TABLE_NAME, values, whereString, whereArgs);
		if (row > 0) {
			result = true;
		}
		
		return result;
	}
	
	
	/**
	 * Builds a comma-separated string of the source ids of rows with is_local 0, in the order the
	 * query returns them; for example, ids 5, 9 and 12 give "5,9,12". No matching rows gives an
	 * empty string, and an exception before the join leaves the result null.
	 */
	public String getAllItemId(){
		String id_list = null;
		Cursor cursor = null;
	    String[] columns = new String[] {CUSTOM_NAVIGATION_SOURCE_ID,
			CUSTOM_NAVIGATION_CREATE_IS_LOCAL};
	    
	    StringBuffer querySB = new StringBuffer();
		String whereString = CUSTOM_NAVIGATION_CREATE_IS_LOCAL + " = ? ";
		String[] whereArgs = new String[] {"0"};
		try {
			List<String> idList = new ArrayList<String>();
			cursor = database.query(CUSTOM_NAVIGATION_TABLE_NAME, columns, whereString, whereArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
	        	do {
	        		long id = cursor.getLong(cursor.getColumnIndex(CUSTOM_NAVIGATION_SOURCE_ID));
	        		idList.add(""+id);
	        	}while(cursor.moveToNext());	
	        }
			
			if(idList != null) {
				// The separator is skipped after the last id, so the string ends without a
				// trailing comma.
				for(int i = 0; i < idList.size(); i++) {
					querySB.append(idList.get(i));
					
					if(i != idList.size() - 1) {
						querySB.append(",");
					}
				}
			}
			
			id_list = querySB.toString();
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
	           if (cursor != null) {
	               cursor.close();
	           }
	    }
		
		return id_list;

	}
	
	/**
	 * Deletes every row matching id, URL and title together, which is the same key hasAdded
	 * checks. The count of deleted rows from delete is discarded.
	 */
	public void deleteItem(long id, String url, String title) {
		String whereString = CUSTOM_NAVIGATION_SOURCE_ID + " = ?  and " + CUSTOM_NAVIGATION_SOURCE_URL + " =? and " + CUSTOM_NAVIGATION_SOURCE_TITLE + " =? ";
		String[] whereArgs = new String[] {"" + id, url, title};
		database.delete(CUSTOM_NAVIGATION_TABLE_NAME, whereString, whereArgs);
	}

}
