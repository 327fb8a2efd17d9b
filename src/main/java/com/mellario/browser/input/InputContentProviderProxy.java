/*
 * Wraps inserts, queries and deletes on one content-provider table of input entries. The data
 * column marks each row's kind: 1 for typed history, 2 for recommended and 3 for head entries, and
 * each query filters on one of these values. Inserts stamp time as a "yyyy-MM-dd HH:mm:ss:SSS"
 * string. Because every field is fixed width and the most significant field comes first, ordering
 * by this text column is chronological, and the queries and the comparison in
 * clearInputHistoryWhenExit rely on that.
 */
package com.mellario.browser.input;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InputContentProviderProxy {
    public static int ACITVITY_RESUME = 0;
    public static int ACITVITY_PAUSE = 1;
    /**
     * Columns read by judgeSameInputUrl; the other queries pass null and get every column.
     */
    private static String[] sInputProjection = new String[] {
            "_id", "tittle", "url",
            "time", "data"
    };
    private static final Uri CONTENT_URI = Uri.parse("content://com.mellario.browser.input.InputContentProvider/input");
    /**
     * Always stores data = 1, so the row shows up in getStockInput.
     */
    public static void addUrl(ContentResolver contentResolver, String tittle ,String url) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        ContentValues mNewValues = new ContentValues();
        mNewValues.put("time", sdf.format(new Date()));
        mNewValues.put("tittle", tittle);
        mNewValues.put("url", url);
        mNewValues.put("data", 1);
        contentResolver.insert(CONTENT_URI, mNewValues);
    }
    
    /**
     * Same as addUrl, but the caller chooses the kind.
     */
    public static void addHotWOrReUrl(ContentResolver contentResolver, String tittle ,String url,int data) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        ContentValues mNewValues = new ContentValues();
        mNewValues.put("time", sdf.format(new Date()));
        mNewValues.put("tittle", tittle);
        mNewValues.put("url", url);
        mNewValues.put("data", data);
        contentResolver.insert(CONTENT_URI, mNewValues);
    }
    
    public static Cursor getStockInput(ContentResolver contentResolver) {
    	String whileCome = "data = 1";
        Cursor mCursor = contentResolver.query(CONTENT_URI, null, whileCome, null,
                "time");
        return mCursor;
    }
    
    public static Cursor getInputHead(ContentResolver contentResolver) {
        String whilecome  = "data = 3";
        Cursor mCursor = contentResolver.query(CONTENT_URI, null, whilecome, null,
                "time");
        return mCursor;
    }
    
    public static Cursor getRecommendUrl(ContentResolver contentResolver) {
    	String whilecome  = "data = 2";
        Cursor mCursor = contentResolver.query(CONTENT_URI, null, whilecome, null,
                "time");
        return mCursor;
    }
    
    public static boolean judgeSameInputUrl(ContentResolver contentResolver,String url) {
    	// quotes would break the literal in the where clause
    	if (url != null && !url.equals("")){
    		// Quotes become spaces, so "it's" is looked up as "it s". A null url makes the clause
    		// url = 'null'.
    		url = url.replaceAll("'", " ");
    		url = url.replaceAll("\"", " ");
    	}
      	boolean isFlag = false;
    	 // Matches rows of every data kind, not only history.
    	 Cursor cursor = contentResolver.query(CONTENT_URI, sInputProjection,
				 "url = '" + url + "'", null, null);  
	            try {
   	                if ((cursor != null) && (cursor.moveToFirst())) {
   	                	 isFlag= true;
   	                }
   	            } catch (Exception e) {
   	            	e.printStackTrace();
   	            } finally {
   	                if (cursor != null) {
   	                    cursor.close();
   	                }
   	            }
         return isFlag;
    }

    public static void delData(ContentResolver contentResolver,String where){
    	contentResolver.delete(CONTENT_URI, where, null);
    }
    
    public static void clearInputHistoryWhenExit(ContentResolver contentResolver, long createdTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        // Deletes every row, of any kind, stamped after createdTime; rows stamped in that same
        // millisecond are kept.
        String whereClause = "time > '" + sdf.format(createdTime) + "'";
        contentResolver.delete(CONTENT_URI, whereClause, null);
    }
    
    public static void delAllHotDOrReUrl(ContentResolver contentResolver, int data) {
        String where = "data = " + data;
        contentResolver.delete(CONTENT_URI, where, null);
    }
}
