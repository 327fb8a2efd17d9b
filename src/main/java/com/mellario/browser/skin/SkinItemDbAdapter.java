/*
 * Stores the skin catalogue in one SQLite table, seeds it with three built-in rows, and looks up,
 * inserts, updates and deletes entries by the wapaid column. Every instance shares one static
 * database handle. open() builds a fresh helper and replaces that handle, so open() must run
 * before any query. The data methods call open() and retry once when their first database call
 * throws; a second failure propagates unless the method catches it. The downloader uses
 * judgeSameSkin, insertRow and deleteOldList with one shared timestamp, so only the entries named
 * by the latest server list are kept, while rows marked downloaded through updateWapaPath survive
 * that purge.
 */
package com.mellario.browser.skin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mellario.browser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkinItemDbAdapter {
    public static final String SKIN_ID = "_id";
    public static final String SKIN_WAPAID= "wapaid";
    public static final String SKIN_NAME= "name";
    public static final String SKIN_THNAURL = "thnaurl";
    public static final String SKIN_WAPAURL = "wapaurl";
    public static final String SKIN_THNAPATH = "thnapath";
    public static final String SKIN_WAPAPATH = "wapapath";
    public static final String SKIN_ISDOWNLOAD = "isdownload";
    public static final String SKIN_TOOLBARTYPE = "toolbartype";
    public static final String SKIN_CREATEDATE = "createdate";
    
    
    /**
     * wapaid is the key every lookup, update and delete here matches on; _id is only SQLite's row
     * id. isdownload and createdate together decide which rows deleteOldList removes.
     */
    private static final String DATABASE_CREATE =
        "create table if not exists skin ( _id integer primary key autoincrement, "
        + "wapaid integer not null, "
        + "name text, "
        + "thnaurl text not null, "
        + "wapaurl text not null, "
        + "thnapath text, "
        + "wapapath text, "
        + "isdownload integer not null, "
        + "toolbartype integer not null, "
        + "createdate long "
        + "); ";
    
    public static final String DATABASE_TABLE = "skin";
         
    /**
     * Every query returns all ten columns in this order, so callers can find a column with
     * getColumnIndex and the SKIN_* names.
     */
    private static String[] skinProjection = new String[] {SKIN_ID, SKIN_WAPAID, SKIN_NAME, SKIN_THNAURL, SKIN_WAPAURL, SKIN_THNAPATH, SKIN_WAPAPATH,
                                                 SKIN_ISDOWNLOAD, SKIN_TOOLBARTYPE, SKIN_CREATEDATE};

    public static final String DATABASE_NAME = "skin.db";
    private static final int DATABASE_VERSION = 1;
       
    private final Context mContext;  
    private DatabaseHelper mDbHelper; 
    /**
     * Static, so every adapter instance reads and writes through whichever handle the most recent
     * open() produced, even if another instance opened it.
     */
    private static SQLiteDatabase mDb;
  
    /**
     * Creates the table and its seed rows the first time the database file is built. The context
     * is kept so onCreate can read the localized name of the default skin.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private Context context = null;
     
        public DatabaseHelper(Context context) { 
    	 	super(context, DATABASE_NAME, null, DATABASE_VERSION); 
    	 	this.context = context;
        }
    
        @Override 
        public void onCreate(SQLiteDatabase db) {
		     db.execSQL(DATABASE_CREATE); 
		     
		     //add default table item
		     String defaultSkinTitle = context.getResources().getString(R.string.skin_manager_default);
		     String defaultThumbnail = "default";
		     String defaultBg = "default";
    		 // The seed row with wapaid 0 is the default skin; its thumbnail and wallpaper fields
    		 // hold the marker string default rather than file paths. Every seed row is marked
    		 // downloaded (isdownload 1), which keeps it out of deleteOldList's purge.
    		 ContentValues initialValues = new ContentValues();
    		 initialValues.put(SKIN_WAPAID, 0);
    		 initialValues.put(SKIN_NAME, defaultSkinTitle);
    		 initialValues.put(SKIN_THNAURL, defaultThumbnail);
    		 initialValues.put(SKIN_WAPAURL, defaultBg);
    		 initialValues.put(SKIN_THNAPATH, defaultThumbnail);
    		 initialValues.put(SKIN_WAPAPATH, defaultBg);
    		 initialValues.put(SKIN_ISDOWNLOAD, 1);
    		 initialValues.put(SKIN_TOOLBARTYPE, 0);
    		 initialValues.put(SKIN_CREATEDATE, 0);
    		 // A failed seed insert is only logged, so the remaining seed rows are still
    		 // attempted.
    		 try { 
    			 db.insert(DATABASE_TABLE, null, initialValues); 
    		 } catch (Exception e) {
    			 e.printStackTrace();
    		 }
    		 
    		 // The seed rows with wapaid 1 and 2 use toolbartype 1, unlike the default row's 0.
    		 ContentValues initialValues1 = new ContentValues();
    		 initialValues1.put(SKIN_WAPAID, 1);
    		 initialValues1.put(SKIN_NAME, "烟雨西湖");
    		 initialValues1.put(SKIN_THNAURL, "thumbnail_default1");
    		 initialValues1.put(SKIN_WAPAURL, "wallpaper_default1");
    		 initialValues1.put(SKIN_THNAPATH, "thumbnail_default1");
    		 initialValues1.put(SKIN_WAPAPATH, "wallpaper_default1");
    		 initialValues1.put(SKIN_ISDOWNLOAD, 1);
    		 initialValues1.put(SKIN_TOOLBARTYPE, 1);
    		 initialValues1.put(SKIN_CREATEDATE, 0);
    		 try { 
    			 db.insert(DATABASE_TABLE, null, initialValues1); 
    		 } catch (Exception e) {
    			 e.printStackTrace();
    		 }
    		 
    		 ContentValues initialValues2 = new ContentValues();
    		 initialValues2.put(SKIN_WAPAID, 2);
    		 initialValues2.put(SKIN_NAME, "春之气息");
    		 initialValues2.put(SKIN_THNAURL, "thumbnail_default2");
    		 initialValues2.put(SKIN_WAPAURL, "wallpaper_default2");
    		 initialValues2.put(SKIN_THNAPATH, "thumbnail_default2");
    		 initialValues2.put(SKIN_WAPAPATH, "wallpaper_default2");
    		 initialValues2.put(SKIN_ISDOWNLOAD, 1);
    		 initialValues2.put(SKIN_TOOLBARTYPE, 1);
    		 initialValues2.put(SKIN_CREATEDATE, 0);
    		 try { 
    			 db.insert(DATABASE_TABLE, null, initialValues2); 
    		 } catch (Exception e) {
    			 e.printStackTrace();
    		 }
        }  
    
        /**
         * Empty, and DATABASE_VERSION is 1, so existing installs keep whatever table onCreate
         * first built.
         */
        @Override 
        public void onUpgrade(SQLiteDatabase db, 
    				      int oldVersion, 
    				      int newVersion) {
        }
     }
      
     public SkinItemDbAdapter(Context ctx) {     
        this.mContext = ctx; 
     }   
     
     /**
      * Closes any helper this instance already holds, builds a new one and replaces the shared
      * static handle. getWritableDatabase runs onCreate when the file does not exist yet. Returns
      * this so construction and opening can be chained.
      */
     public SkinItemDbAdapter open() { 
    	 if (mDbHelper != null) {
    		 mDbHelper.close();
    	 }
    	 mDbHelper = new DatabaseHelper(mContext);
    	 mDb = mDbHelper.getWritableDatabase();
         return this; 
     }  
     
     /**
      * Closes only this instance's helper. It throws if open() was never called, because mDbHelper
      * is still null.
      */
     public void close() {         
        mDbHelper.close(); 
     }
     
     /**
      * Returns the shared handle, which is null until some instance has called open().
      */
     public SQLiteDatabase getDatabase(){
    	 return mDb;
     }
     
    //判重
    public boolean judgeSameSkin(int id, long createdate){
    	// Reports whether a row with this wapaid exists and, if so, stamps every such row with
    	// createdate so deleteOldList will not treat it as stale. Example: a server skin stored as
    	// wapaid 8 is found, its createdate becomes the current sync time, and true is returned.
    	// With no match nothing is written and false is returned.
    	Cursor cursor;
    	try {
    		// The id is concatenated into the selection. Only this query is retried through
    		// open(); the update below is not.
    		cursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID + "=" + id, null, null, null, null);
    	} catch(Exception e){
    		open();
    		cursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID + "=" + id, null, null, null, null);
    	}
    	try{
    		if(cursor != null && cursor.moveToFirst())
    		{
    			ContentValues initialValues = new ContentValues();
    			initialValues.put(SKIN_CREATEDATE, createdate);
    			mDb.update(DATABASE_TABLE, initialValues, SKIN_WAPAID + "=" + id, null);
    			return true;
    		}
    	} catch(Exception e){
    		e.printStackTrace();
    	}finally
    	{
    		if(cursor != null)
    			cursor.close();
    	}
    	
    	return false;
    }
      
     /**
      * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails without
      * throwing. If the retried insert also throws, the exception reaches the caller.
      */
     public long insertRow(int wapaid, String name, String thnaurl, String wapaurl, 
    		 			   String thnapath, String wapapath, int isdownload, int toolbartype, long createdate) { 
         ContentValues initialValues = new ContentValues();
         initialValues.put(SKIN_WAPAID, wapaid);
         initialValues.put(SKIN_NAME, name);
         initialValues.put(SKIN_THNAURL, thnaurl);
         initialValues.put(SKIN_WAPAURL, wapaurl);
         initialValues.put(SKIN_THNAPATH, thnapath);
         initialValues.put(SKIN_WAPAPATH, wapapath);
         initialValues.put(SKIN_ISDOWNLOAD, isdownload);
         initialValues.put(SKIN_TOOLBARTYPE, toolbartype);
         initialValues.put(SKIN_CREATEDATE, createdate);
         long rid = 0;
         try {
             rid = mDb.insert(DATABASE_TABLE, null, initialValues);
         } catch(Exception e){
        	 open();
        	 rid = mDb.insert(DATABASE_TABLE, null, initialValues);
         }
         return rid;
     }   
     
     /**
      * Deletes by wapaid, not by _id, so every row sharing that wapaid is removed.
      */
     public void deleteRow(int id) {
    	 try{
    		 mDb.delete(DATABASE_TABLE, SKIN_WAPAID + "=" + id, null);
    	 } catch(Exception e){
        	 open();
        	 mDb.delete(DATABASE_TABLE, SKIN_WAPAID + "=" + id, null);
    	 }
     }
     
     /**
      * Removes every row, the seed rows included. Only onCreate inserts seed rows, so they return
      * only when the database file is created again.
      */
     public void deleteAll() {
    	 try{
    		 mDb.delete(DATABASE_TABLE, null, null);
    	 } catch(Exception e){
        	 open();
        	 mDb.delete(DATABASE_TABLE, null, null);
    	 }
     }
     
     //删除本地多余的皮肤数据库数据及本地下载的皮肤图片文件
     public boolean deleteOldList(final long newDate){
    	 // Purges entries that were never downloaded (isdownload 0) and whose createdate is older
    	 // than newDate, then deletes their thumbnail files. Returns true when the query found at
    	 // least one such row.
    	 final List<String> paths = new ArrayList<String>();
    	 boolean isChange = false;
    	 
    	// The query and the delete use the same selection and arguments, so both touch the same
    	// set of rows.
    	String where = "isdownload = ?  and createdate < ? ";
     	String []where_Value = {"0",newDate + ""};
     	Cursor cursor;
     	try{
     		cursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_ISDOWNLOAD+ " = ?  and " + SKIN_CREATEDATE + " < ? ", where_Value, null, null, null);
     	} catch(Exception e){
     		open();
     		cursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_ISDOWNLOAD+ " = ?  and " + SKIN_CREATEDATE + " < ? ", where_Value, null, null, null);
     	}
     	try{
     		// Collects each matching row's thumbnail path. The path can be null, because the
     		// downloader inserts rows without local paths.
     		if(cursor != null && cursor.moveToFirst())
     		{
     			isChange = true;
     			
     			do {
     				String mPath = cursor.getString(cursor.getColumnIndex(SKIN_THNAPATH));
        			paths.add(mPath);
     			} while(cursor.moveToNext());
     		}
     	} catch(Exception e){
    		e.printStackTrace();
    	}finally
    	{
    		if(cursor != null)
    			cursor.close();
    	}
     	
     	// The delete runs after the cursor is closed, and it runs even if the query failed.
     	try{
     		//delete from database table
     		mDb.delete(DATABASE_TABLE, where, where_Value);
     	} catch(Exception e){
    		open();
    		mDb.delete(DATABASE_TABLE, where, where_Value);
     	}
     	//delete the downloaded thumbnail files
		if(null != paths && paths.size()>0){
			// Files are deleted on a new thread, so the method returns before they are gone. Null
			// paths are skipped, and the loop stops at the first path equal to default1 or
			// default2.
			new Thread(new Runnable(){
				@Override
				public void run() {
					for(String path : paths){
						if(path == null){
							continue;
						}
						if(!path.equals("default1") && !path.equals("default2")){
							File downloadThnaFile = new File(path);
							if(downloadThnaFile.exists()){
								downloadThnaFile.delete();
							}
						} else {
							break;
						}
		    		}
				}
    		}).start();
		}
     	
     	return isChange;
     }
     
     /**
      * Sets only the thumbnail path and leaves isdownload unchanged, so deleteOldList can still
      * purge the row.
      */
     public void updateThnaPath(int id, String thnapath) {  
    	 ContentValues args = new ContentValues(); 
    	 args.put(SKIN_THNAPATH, thnapath);
    	 try {
    		 mDb.update(DATABASE_TABLE, args, SKIN_WAPAID + "=" + id, null); 
    	 } catch(Exception e){
    		 open();
    		 mDb.update(DATABASE_TABLE, args, SKIN_WAPAID + "=" + id, null); 
    	 }
    }  
     
     public void updateWapaPath(int id, String wapapath) { 
    	 ContentValues args = new ContentValues(); 
    	 args.put(SKIN_WAPAPATH, wapapath);
    	 // Storing a wallpaper path also marks the row downloaded, which exempts it from
    	 // deleteOldList from then on.
    	 args.put(SKIN_ISDOWNLOAD, 1);
    	 try{
    		 mDb.update(DATABASE_TABLE, args, SKIN_WAPAID + "=" + id, null);  
    	 } catch(Exception e){
    		 open();
    		 mDb.update(DATABASE_TABLE, args, SKIN_WAPAID + "=" + id, null); 
    	 }
     } 
     
     /**
      * Updates both paths without touching isdownload.
      */
     public void updateThnaPathAndWapaPath(int id, String thnapath, String wapapath) { 
    	 ContentValues args = new ContentValues(); 
    	 args.put(SKIN_THNAPATH, thnapath);
    	 args.put(SKIN_WAPAPATH, wapapath);
    	 try {
    		 mDb.update(DATABASE_TABLE, args, SKIN_WAPAID + "=" + id, null); 
    	 } catch(Exception e){
    		 open();
    		 mDb.update(DATABASE_TABLE, args, SKIN_WAPAID + "=" + id, null);
    	 }
     }   
     
     /**
      * Returns an open cursor positioned before the first row; the caller must close it.
      */
     public Cursor getSkinItemById(int id){
    	 Cursor cursor;
    	 String where = SKIN_WAPAID + "=" + id;
    	 try{
    		 cursor = mDb.query(DATABASE_TABLE, skinProjection, where, null, null, null, null);
    	 } catch(Exception e){
    		 open();
    		 cursor = mDb.query(DATABASE_TABLE, skinProjection, where, null, null, null, null);
    	 }
     	return cursor;
     }
     
     /**
      * All rows sorted by wapaid ascending, so any seed rows 0, 1 and 2 come before rows with
      * larger wapaid.
      */
     public Cursor getAllSkinItem(){
    	 Cursor cursor;
    	 String orderby = SKIN_WAPAID + " ASC ";
    	 try{
    		 cursor = mDb.query(DATABASE_TABLE, skinProjection, null, null, null, null, orderby);
    	 } catch(Exception e){
    		 open();
    		 cursor = mDb.query(DATABASE_TABLE, skinProjection, null, null, null, null, orderby);
    	 }
     	return cursor;
     }
     
     public String getThnaPathById(int id){
    	 Cursor cursor;
    	 try{
    		 cursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID + "=" + id, null, null, null, null);
    	 } catch(Exception e){
    		 open();
    		 cursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID + "=" + id, null, null, null, null);
    	 }
    	 String path = null;
     	try
     	{
     		if(cursor == null)
     		{
     			return null;
     		}else{
    			// If no row matches, moveToFirst returns false and getString throws; the catch
    			// logs it and null is returned. With several matches, the first row's path is
    			// used.
    			cursor.moveToFirst();
     			path = cursor.getString(cursor.getColumnIndex(SKIN_THNAPATH));
     		}
     	} catch(Exception e){
    		e.printStackTrace();
    	}finally
    	{
    		if(cursor != null)
    			cursor.close();
    	}
     	
     	return path;
     }
     
     /**
      * Same lookup as getThnaPathById, but for the wallpaper path.
      */
     public String getWapaPathById(int id){
    	 Cursor cursor = null;
    	 String path = null;
     	try
     	{
     		// The query and its retry sit inside the outer try, so a second query failure is
     		// logged and null is returned instead of the exception propagating.
     		try{
     			cursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID + "=" + id, null, null, null, null);
     		} catch(Exception e){
     			open();
     			cursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID + "=" + id, null, null, null, null);
     		}
     		if(cursor == null)
     		{
     			return null;
     		}else{
	     		cursor.moveToFirst();
	     		path = cursor.getString(cursor.getColumnIndex(SKIN_WAPAPATH));
     		} 
     	} catch(Exception e){
    		e.printStackTrace();
    	}finally
    	{
    		if(cursor != null)
    			cursor.close();
    	}
     	
     	return path;
     }
}
