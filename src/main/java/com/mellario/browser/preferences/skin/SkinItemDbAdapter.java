/*
 * Keeps the skin catalogue in one SQLite table. Each row ties a wapaid to a name, remote thumbnail
 * and wallpaper URLs, local file paths, a downloaded flag, a toolbar type and a timestamp. The
 * nested helper creates the table and seeds three built-in rows, wapaid 0, 1 and 2, only when the
 * database file is first created. open() must run before the other methods. The handle it stores
 * is static, so every instance shares it, and most queries and writes that throw call open() and
 * try once more. judgeSameSkin, insertRow and deleteOldList together let a list refresh stamp the
 * rows it still lists, add new ones and prune undownloaded rows it did not stamp.
 */
package com.mellario.browser.preferences.skin;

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

    public static final String DATABASE_NAME = "skin.db";
    public static final String DATABASE_TABLE = "skin";
    
    /**
     * _id is the SQLite row key, but every lookup and update in this class selects by wapaid
     * instead, which the schema does not declare unique.
     */
    public static final String SKIN_ID = "_id";
    /**
     * Passed to SQLiteOpenHelper; a higher value makes it call onUpgrade on existing databases,
     * which leaves the table as it is.
     */
    private static final int DATABASE_VERSION = 1;
    
    public static final String SKIN_WAPAID = "wapaid";
    public static final String SKIN_NAME = "name";
    public static final String SKIN_THNAURL = "thnaurl";
    public static final String SKIN_WAPAURL = "wapaurl";
    public static final String SKIN_THNAPATH = "thnapath";
    public static final String SKIN_WAPAPATH = "wapapath";
    public static final String SKIN_ISDOWNLOAD = "isdownload";
    public static final String SKIN_TOOLBARTYPE = "toolbartype";
    public static final String SKIN_CREATEDATE = "createdate";
    
    private final Context mContext;
    private DatabaseHelper mDbHelper;
    /**
     * Static, so every adapter instance shares it: open() on any instance replaces it for all of
     * them, and close() on the instance that opened it closes the handle the others use.
     */
    private static SQLiteDatabase mDb;
    /**
     * Column set used by every query here; values are read back by name through getColumnIndex, so
     * the order only matters to callers that read by position.
     */
    private static String[] skinProjection = new String[]{SKIN_ID,SKIN_WAPAID,SKIN_NAME,SKIN_THNAURL,SKIN_WAPAURL,
        SKIN_THNAPATH,SKIN_WAPAPATH,SKIN_ISDOWNLOAD,SKIN_TOOLBARTYPE,SKIN_CREATEDATE};
    
    /**
     * "if not exists" lets the statement run against a file that already holds the table.
     * createdate receives the millisecond timestamps that the list download passes in.
     */
    private static final String DATABASE_CREATE =
        "create table if not exists " + DATABASE_TABLE + " ( "+
        SKIN_ID + " integer primary key autoincrement, " +
        SKIN_WAPAID+ " integer not null, " +
        SKIN_NAME + " text, " +
        SKIN_THNAURL + " text not null, " +
        SKIN_WAPAURL+" text not null, " +
        SKIN_THNAPATH+" text, " +
        SKIN_WAPAPATH+" text, " +
        SKIN_ISDOWNLOAD+" integer not null, " +
        SKIN_TOOLBARTYPE+" integer not null, " +
        SKIN_CREATEDATE+" long " +        
        "); ";
        
    /**
     * Opens skin.db, and only when the file is new does it build the table and insert the built-in
     * rows.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private SkinItemDbAdapter mParent;
        private Context context;
        public DatabaseHelper(Context context,SkinItemDbAdapter parent) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
            mParent = parent;            
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
            // Row wapaid 0 is named from resources. Its isdownload of 1 keeps it out of
            // deleteOldList, which only removes rows with isdownload 0, even though its createdate
            // of 0 is older than any cutoff.
            String defaultSkinNmae = context.getResources().getString(R.string.skin_manager_default);
            ContentValues initialValues = new ContentValues();
            initialValues.put(SKIN_WAPAID, 0);
            initialValues.put(SKIN_NAME, defaultSkinNmae);
            initialValues.put(SKIN_THNAURL, "default");
            initialValues.put(SKIN_WAPAURL, "default");
            initialValues.put(SKIN_THNAPATH, "default");
            initialValues.put(SKIN_WAPAPATH, "default");
            initialValues.put(SKIN_ISDOWNLOAD, 1);
            initialValues.put(SKIN_TOOLBARTYPE, 0);
            initialValues.put(SKIN_CREATEDATE, 0);
            // If the insert throws, it is repeated once with the same values; an exception from
            // the repeat leaves onCreate.
            try {
                db.insert(DATABASE_TABLE, null, initialValues);
            } catch (Exception e) {
                db.insert(DATABASE_TABLE, null, initialValues);
            }
            
            //默认皮肤一
            ContentValues initialValues1 = new ContentValues();
            // Built-in rows 1 and 2 use fixed names such as thumbnail_default1 in place of URLs
            // and file paths, and toolbar type 1; like row 0 they are marked downloaded, so
            // pruning never removes them.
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
                db.insert(DATABASE_TABLE, null, initialValues1);
            }
            
            //默认皮肤二 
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
                db.insert(DATABASE_TABLE, null, initialValues2);
            }
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            
        }
    }
    
    /**
     * Stores the context only; nothing is opened until open() is called.
     */
    public SkinItemDbAdapter(Context ctx) {
        this.mContext = ctx;
    }
    
    /**
     * Closes any helper this instance already holds before creating a new one, then opens the
     * database for writing into the shared static handle. The catch blocks below call this to
     * recover, so it can run more than once per instance.
     */
    public SkinItemDbAdapter open() { 
        if (mDbHelper != null) {
            mDbHelper.close();
        }
        mDbHelper = new DatabaseHelper(mContext,this);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    /**
     * Closes only this instance's helper. It needs a prior open() on this same instance, since the
     * helper is null until then.
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Returns the shared handle, which is null before any open() and can be replaced by a later
     * open() on any instance.
     */
    public SQLiteDatabase getDatabase() {
        return mDb;
    }
    
    /**
     * 判断皮肤是否已经返回在皮肤列表中
     * @param id
     * @param createtime
     * @return 当数据库已经保存，则返回true,并且对皮肤的的创建时间进行更新。 不存在为false
     */
    public boolean judgeSameSkin(int id,long createtime) {
        boolean result = false;
        Cursor mCursor = null;
        try {
            // If the query throws, for example because the shared handle is null or closed, the
            // database is reopened and the query runs once more; a second failure propagates to
            // the caller.
            mCursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID+"="+id, null, null, null, null);
        } catch (Exception e) {
            open();
            mCursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID+"="+id, null, null, null, null);
        }
        try {
            // Any matching row stamps createtime on every row with that wapaid. For example,
            // judgeSameSkin(8, t) on an existing wapaid 8 sets its createdate to t, so a following
            // deleteOldList(t), which removes only createdate < t, keeps it.
            if(mCursor!=null && mCursor.moveToFirst()) {
                //存在，表明数据库中已经存在该皮肤         
                ContentValues initialValues = new ContentValues(); 
                initialValues.put(SkinItemDbAdapter.SKIN_CREATEDATE, createtime);  
                mDb.update(DATABASE_TABLE, initialValues, SKIN_WAPAID+"="+id, null);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(mCursor!=null) {
                mCursor.close();
            }
        }
        return result;
    }
    
    /**
     * Returns the new row id, or -1 as SQLiteDatabase.insert reports a failed insert. It does not
     * check for an existing row with the same wapaid; the list download calls judgeSameSkin first.
     */
    public long insertRow(int wapaid, String name, String thnaurl,
            String wapaurl, String thnapath, String wapapath, int isdownload, int toolbartype,long createdate) {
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
        try {
            return mDb.insert(DATABASE_TABLE, null, initialValues);
        } catch (Exception e) {
            open();
            return mDb.insert(DATABASE_TABLE, null, initialValues);
        }
    }

    /**
     * Removes every row with this wapaid; no files on disk are touched.
     */
    public void deleteRow(int wapaid) {
        try {
            mDb.delete(DATABASE_TABLE, SKIN_WAPAID +"="+ wapaid, null);
        } catch (Exception e) {
            open();
            mDb.delete(DATABASE_TABLE, SKIN_WAPAID +"="+ wapaid, null);
        }
    }
    
    /**
     * Empties the table, including the three built-in rows, which onCreate only inserts when the
     * database file is first created.
     */
    public void deleteAll() {
        try {
            mDb.delete(DATABASE_TABLE, null, null);
        } catch (Exception e) {
            open();
            mDb.delete(DATABASE_TABLE, null, null);
        }
    }
    
    /**
     * 删除皮肤文件夹下废弃或是老的不利用的皮肤文件
     * @param createdate 
     */
    public boolean deleteOldList(long createdate) {
    	// Rows qualify when isdownload is 0 and createdate is below the cutoff. With cutoff t, a
    	// listed but never downloaded skin stamped t in this run survives, while one last stamped
    	// in an earlier run is removed along with its thumbnail file.
    	boolean isChange = false;
    	final List<String> paths = new ArrayList<String>();
    	String whereClause = SkinItemDbAdapter.SKIN_ISDOWNLOAD+" = ? "+" and "+SkinItemDbAdapter.SKIN_CREATEDATE+" < ? ";
		// Both values are bound as strings; the cutoff is the decimal text of the long.
		String[] whereArgs = new String[]{"0",""+createdate};
    	Cursor mCursor = null;
    	try {
			mCursor = mDb.query(SkinItemDbAdapter.DATABASE_TABLE, skinProjection,whereClause, whereArgs,null,null,null);
		} catch (Exception e) {
			open();
	        mCursor = mDb.query(SkinItemDbAdapter.DATABASE_TABLE, skinProjection, 
	        		whereClause,
	                whereArgs, null, null, null);  
		}
        try {
			if(mCursor != null && mCursor.moveToFirst()) {
				isChange = true;
				do {
					// Only the thumbnail path of each matching row is kept for file removal.
					String mPath = mCursor.getString(mCursor.getColumnIndex(SKIN_THNAPATH));
					paths.add(mPath);
				} while (mCursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(mCursor != null) {
				mCursor.close();
			}
		}
        
        try {
			// The delete uses the same clause and arguments as the query and runs after the cursor
			// is closed, so it removes the rows whose paths were just collected.
			mDb.delete(SkinItemDbAdapter.DATABASE_TABLE, whereClause, whereArgs);
		} catch (Exception e) {
			open();
			mDb.delete(SkinItemDbAdapter.DATABASE_TABLE, whereClause, whereArgs);
		}
		
		// File removal runs on a new thread, so this method returns before the files are gone; the
		// paths list is not changed after this point.
		if(paths!=null && paths.size()>0){
			new Thread(new Runnable() {
				public void run() {
				   try {
					   for(String path:paths) {
						   if(path == null) {
							   continue;
						   }
						   if(path.equals("default1") || path.equals("default2")){
								return;
							}
						   File downloadThnaFile = new File(path);
						    if (downloadThnaFile.exists()) {
						    	downloadThnaFile.delete();
						    }
					   }
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				   }  
			}).start(); 
		}
		// True once the query reaches a first row, even if reading later rows fails; false when
		// nothing matched or the first move threw.
		return isChange;
    }
    
    /**
     * Changes only the thumbnail path; isdownload keeps its value, so a row still at 0 can still
     * be pruned.
     */
    public void updateThnaPath(int wapaid,String thnapath) {
        ContentValues values = new ContentValues();
        values.put(SKIN_THNAPATH, thnapath);
        try {
            mDb.update(DATABASE_TABLE, values, SKIN_WAPAID +"="+ wapaid, null);
        } catch (Exception e) {
            open();
            mDb.update(DATABASE_TABLE, values, SKIN_WAPAID +"="+ wapaid, null);
        }
    }
    
    /**
     * Setting the wallpaper path also marks the row downloaded, which exempts it from
     * deleteOldList from then on.
     */
    public void updateWapaPath(int wapaid,String wapapath) {
        ContentValues values = new ContentValues();
        values.put(SKIN_WAPAPATH, wapapath);
        values.put(SKIN_ISDOWNLOAD,1);
        try {
            mDb.update(DATABASE_TABLE, values, SKIN_WAPAID +"="+ wapaid, null);
        } catch (Exception e) {
            open();
            mDb.update(DATABASE_TABLE, values, SKIN_WAPAID +"="+ wapaid, null);
        }
    }
    
    /**
     * Sets both paths and leaves isdownload as it is.
     */
    public void updateThnaPathAndWapaPath(int wapaid,String thnapath,String wapapath) {
        ContentValues values = new ContentValues();
        values.put(SKIN_THNAPATH, thnapath);
        values.put(SKIN_WAPAPATH, wapapath);
        try {
            mDb.update(DATABASE_TABLE, values, SKIN_WAPAID +"="+ wapaid, null);
        } catch (Exception e) {
            open();
            mDb.update(DATABASE_TABLE, values, SKIN_WAPAID +"="+ wapaid, null);
        }
    }
    
    /**
     * Returns an open cursor positioned before the first row; the caller must move it and close
     * it.
     */
    public Cursor getSkinItemById(int wapaid) {
        try {
            return mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID +"="+ wapaid, null, null, null, null);
        } catch (Exception e) {
            open();
            return mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID+"="+wapaid, null, null, null, null); 
        }
    }
    
    /**
     * Sorted by wapaid ascending, so the built-in rows 0, 1 and 2 come first when present; the
     * caller closes the cursor.
     */
    public Cursor getAllSkinItem() {
        try {
           return mDb.query(DATABASE_TABLE, skinProjection, null, null, null, null, SKIN_WAPAID +" ASC ");
        } catch (Exception e) {
           open();
           return mDb.query(DATABASE_TABLE, skinProjection, null, null, null, null, SKIN_WAPAID +" ASC ");
        }
    }
    
    public String getThnaPathById(int wapaid) {
    	String result = null;
    	Cursor mCursor = null;
        try {
        	mCursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID +"="+ wapaid, null, null, null, null);
        } catch (Exception e) {
            open();
            mCursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID +"="+ wapaid, null, null, null, null);
        }
	   if(mCursor == null) {
		   if(mCursor!=null) {
			   mCursor.close();
		   }
		   return result;
	   }
	   // With no matching row, moveToFirst fails and reading the column throws. That exception is
	   // caught, so null is returned; with duplicate wapaid rows the first row returned wins.
	   try {
		   mCursor.moveToFirst();
		   result = mCursor.getString(mCursor.getColumnIndex(SKIN_THNAPATH));
	   } catch (Exception e) {
		   e.printStackTrace();
	   }finally {
		   if(mCursor!=null) {
			   mCursor.close();
		   }
	   }
       return result;
    }
    
    public String getWapaPathById(int wapaid) {
    	String result = null;
    	Cursor mCursor = null;
        try {
        	mCursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID +"="+ wapaid, null, null, null, null);
        } catch (Exception e) {
            open();
            mCursor = mDb.query(DATABASE_TABLE, skinProjection, SKIN_WAPAID +"="+ wapaid, null, null, null, null);
        }
	   if(mCursor == null) {
		   if(mCursor!=null) {
			   mCursor.close();
		   }
		   return result;
	   }
	   try {
		   mCursor.moveToFirst();
		   // Same lookup as getThnaPathById but reads the wallpaper path, with the same null
		   // result for a missing row.
		   result = mCursor.getString(mCursor.getColumnIndex(SKIN_WAPAPATH));
	   } catch (Exception e) {
		   e.printStackTrace();
	   }finally {
		   if(mCursor!=null) {
			   mCursor.close();
		   }
	   }
       return result;
    }
        
}
