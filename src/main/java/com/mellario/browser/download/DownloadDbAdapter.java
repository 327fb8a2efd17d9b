/*
 * Stores download records in a SQLite table and returns them as cursors or as DownloadItem lists.
 * The nested helper creates the table and migrates older schema versions, either by adding columns
 * or by rebuilding the table. A worker thread, started by the constructor, takes queued messages
 * and runs the matching insert, update, delete or list load away from the caller's thread; callers
 * post work through the do* methods of getDataHandler(). mDb is set only in open(), so open() must
 * run before any database method or queued message is handled.
 */
package com.mellario.browser.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mellario.browser.utils.IOUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DownloadDbAdapter {
    private static final String TAG = "DownloadDbAdapter";

    /**
     * Column names of the download table. insertRow puts _id explicitly from the item's ID, so the
     * autoincrement in DATABASE_CREATE only supplies a value for rows inserted without it.
     */
    private static final String KEY_ID = "_id";
    private static final String KEY_USERAGENT = "userAgent";

    private static final String KEY_URL = "url";
    private static final String KEY_FILENAME = "filename";
    private static final String KEY_LASTMODIFY = "lastmodify";
    private static final String KEY_ETAG = "etag";
    private static final String KEY_DLEDLEN = "dledlen";
    private static final String KEY_TOTALLEN = "totallen";
    private static final String KEY_DATE = "date";
    private static final String KEY_STATUS = "status";
    private static final String KEY_INVISIBILITY = "invisibility";
    private static final String KEY_AUTOSTART = "autostart";
    private static final String KEY_FOLDER = "folderPath";
    private static final String KEY_REFERER = "referer";

    /**
     * Matches all fourteen columns of the version 6 schema. Every query in this class reads
     * through it, so the by-name getColumnIndex lookups find each column.
     */
    private static String[] sDownloadProjection = new String [] {
            KEY_URL, KEY_FILENAME, KEY_LASTMODIFY, KEY_ETAG,
            KEY_DLEDLEN, KEY_TOTALLEN, KEY_DATE, KEY_STATUS, KEY_ID, KEY_USERAGENT, KEY_INVISIBILITY, KEY_AUTOSTART, KEY_FOLDER, KEY_REFERER
    };

    /**
     * Columns present in a version 3 table. onUpgrade reads old rows through this list because
     * selecting the newer columns would fail before they are added.
     */
    private static String[] sDownloadProjectionOld_v3 = new String [] {
            KEY_URL, KEY_FILENAME, KEY_LASTMODIFY, KEY_ETAG,
            KEY_DLEDLEN, KEY_TOTALLEN, KEY_DATE, KEY_STATUS, KEY_ID, KEY_USERAGENT
    };

    /**
     * Columns of a version 4 table, which lacks folderPath and referer.
     */
    private static String[] sDownloadProjectionOld_v4= new String [] {
            KEY_URL, KEY_FILENAME, KEY_LASTMODIFY, KEY_ETAG,
            KEY_DLEDLEN, KEY_TOTALLEN, KEY_DATE, KEY_STATUS, KEY_ID, KEY_USERAGENT, KEY_INVISIBILITY, KEY_AUTOSTART
    };

    private static final String DATABASE_NAME = "maopao.db";
    private static final String DATABASE_TABLE = "download";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. Every in-place
     * branch there requires newVersion == 6, so any other target takes the branch that drops and
     * recreates the table.
     */
    private static final int DATABASE_VERSION = 6;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private DataControllerHandler mDataHandler;

    /**
     * "if not exists" lets onUpgrade reuse this after dropping the table. userAgent and date are
     * declared not null, so every insert must supply both, as insertRow does.
     */
    private static final String DATABASE_CREATE = "create table if not exists download "
            + "(_id integer primary key autoincrement, url text not null,"
            + "filename text not null,etag text,lastmodify text,totallen integer,dledlen integer,status integer," +
                    "userAgent not null,date not null,invisibility integer,autostart integer, folderPath text, " + " referer text " + ");";

    private DownloadMgr mMgr = null;
    private final Context mContext;

    /**
     * The worker thread starts here and can accept messages at once, but the database itself is
     * opened only by open().
     */
    public DownloadDbAdapter(Context ctx, DownloadMgr mgr) {
        this.mContext = ctx;
        mMgr = mgr;

        mDataHandler = new DataControllerHandler();
        mDataHandler.start();
    }

    public DataControllerHandler getDataHandler() {
        return mDataHandler;
    }

    /**
     * getWritableDatabase triggers onCreate on a new database or onUpgrade on an older version.
     * The method returns this so construction and opening can be chained.
     */
    public DownloadDbAdapter open() {
        mDbHelper = new DatabaseHelper(mContext, this);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    public SQLiteDatabase getDatabase() {
        return mDb;
    }

    /**
     * The date comes from currentTime(), lastmodify starts empty and dledlen starts at 0.
     * SQLiteDatabase.insert returns the new row id, or -1 on failure, for example when a row with
     * the same _id already exists.
     */
    public long insertRow(int id, String url, String fileName, String Etag,
            int totalLen, int status, String useragent, int invisibility, int autoStart, String folderPath, String referer) {
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_ID, id);
        initialValues.put(KEY_DATE, currentTime());
        initialValues.put(KEY_URL, url);
        initialValues.put(KEY_FILENAME, fileName);
        initialValues.put(KEY_LASTMODIFY, "");
        initialValues.put(KEY_ETAG, Etag);
        initialValues.put(KEY_DLEDLEN, 0);
        initialValues.put(KEY_TOTALLEN, totalLen);
        initialValues.put(KEY_STATUS, status);
        initialValues.put(KEY_USERAGENT, useragent);
        initialValues.put(KEY_INVISIBILITY, invisibility);
        initialValues.put(KEY_AUTOSTART, autoStart);
        initialValues.put(KEY_FOLDER, folderPath);
        initialValues.put(KEY_REFERER, referer);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public void deleteRow(int id) {
        // The where clauses in this class are built by concatenating int values, which cannot
        // carry quotes or extra SQL.
        mDb.delete(DATABASE_TABLE, KEY_ID + "=" + id, null);
    }

    public void deleteAll(int id) {
        mDb.delete(DATABASE_TABLE, KEY_ID + "=" + id, null);
    }

    public void deleteByInvisibility(int status) {
        mDb.delete(DATABASE_TABLE, KEY_INVISIBILITY  + "=" + status, null);
    }

    public void updateStatus(int id, int state) {
        ContentValues args = new ContentValues();
        args.put(KEY_STATUS, state);
        // On any exception the helper is closed and reopened, then the update is retried once. A
        // second failure is not caught and reaches the caller.
        try {
            mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + id, null);
        } catch (Exception ex) {
            close();
            open();
            mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + id, null);
        }
    }

    public void updateFileSize(int id, int FileSize) {
        ContentValues args = new ContentValues();
        args.put(KEY_TOTALLEN, FileSize);
        mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + id, null);
    }

    public void updatedledSize(int id, int FileSize) {
        ContentValues args = new ContentValues();
        args.put(KEY_DLEDLEN, FileSize);
        mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + id, null);
    }

    public void updatEtag(int id, String Etag) {
        ContentValues args = new ContentValues();
        args.put(KEY_ETAG, Etag);
        mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + id, null);
    }

    public void updatLastModify(int id, String lastModify) {
        ContentValues args = new ContentValues();
        args.put(KEY_LASTMODIFY, lastModify);
        mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + id, null);
    }

    /**
     * If no row has this id, moveToFirst fails, so getInt throws. The exception is caught and the
     * method returns 0. The cursor is closed in finally either way.
     */
    public int getInvisibility (int id) {
        int res = 0;
        Cursor cursor = mDb.query(DATABASE_TABLE,
                sDownloadProjection, KEY_ID + "=" + id, null, null, null, null);
        if(cursor == null) {
            return 0;
        }

        try {
            cursor.moveToFirst();
            res = cursor.getInt(cursor.getColumnIndex(KEY_INVISIBILITY));
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return res;
    }
    
    /**
     * Returns null when no row matches, and also when the row's folderPath is null, as in rows
     * migrated from versions 3 and 4.
     */
    public String getFolder(int id) {
          String res = null;
          Cursor cursor = mDb.query(DATABASE_TABLE,
                  sDownloadProjection, KEY_ID + "=" + id, null, null, null, null);
          if(cursor == null) {
              return null;
          }
          
          try {
              cursor.moveToFirst();
              res = cursor.getString(cursor.getColumnIndex(KEY_FOLDER));
          } catch (Exception e) {
              e.printStackTrace();
          }
          finally {
              if(cursor != null) {
                  cursor.close();
              }
          }
          
          return res;
     }

    public void updateInvisibility(int id, int state) {    
        ContentValues args = new ContentValues();
        args.put(KEY_INVISIBILITY, state);
        mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + id, null);
    }

    public int getAutostart (int id) {
        int res = 0;
        Cursor cursor = mDb.query(DATABASE_TABLE,
                sDownloadProjection, KEY_ID + "=" + id, null, null, null, null);
        if(cursor == null) {
            return 0;
        }

        try {
            cursor.moveToFirst();
            res = cursor.getInt(cursor.getColumnIndex(KEY_AUTOSTART));
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    public void updateAutostart(int id, int state) {    
        ContentValues args = new ContentValues();
        args.put(KEY_AUTOSTART, state);
        mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + id, null);
    }

    public void deleteById(int id) {
        mDb.delete(DATABASE_TABLE, KEY_ID + "=" + id, null);
    }

    public void deleteByFileName(String fileName) {
        // Removes every row with this file name, using a bound argument. Because valueOf takes the
        // Object overload, a null name becomes the text "null" and matches only a file with that
        // literal name.
        mDb.delete(DATABASE_TABLE, KEY_FILENAME + "=?", new String[] { String.valueOf(fileName) });
    }

    /**
     * Returns only rows whose invisibility is 0, newest date first. When eq is true it keeps rows
     * with the given status; when false it drops them. The caller must close the cursor.
     */
    public Cursor queryByStatus(int state, boolean eq) {
        Cursor mCursor = null;

        if (eq) {
            mCursor = mDb.query(DATABASE_TABLE,
                    sDownloadProjection, KEY_STATUS + "=" + state +  " AND " + KEY_INVISIBILITY + "=0", null, null, null,
                            KEY_DATE + " DESC");
        } else {
            mCursor = mDb.query(DATABASE_TABLE,
                    sDownloadProjection, KEY_STATUS + "!=" + state + " AND " + KEY_INVISIBILITY + "=0", null, null, null,
                            KEY_DATE + " DESC");
        }

        return mCursor;
    }

    /**
     * Unlike queryByStatus, invisible rows are included. The equality branch has no ordering; the
     * other branch sorts newest first.
     */
    public Cursor queryAllByStatus(int state, boolean eq) {
        Cursor mCursor = null;

        if (eq) {
            mCursor = mDb.query(DATABASE_TABLE,
                    sDownloadProjection, KEY_STATUS + "=" + state, null, null, null, null);
        } else {
            mCursor = mDb.query(DATABASE_TABLE,
                    sDownloadProjection, KEY_STATUS + "!=" + state, null, null, null,
                            KEY_DATE + " DESC");
        }
        return mCursor;
    }

    /**
     * Dates are stored as text in a fixed-width pattern with the year first, so string order
     * equals time order.
     */
    public Cursor queryAllByDate() {
        return mDb.query(DATABASE_TABLE, sDownloadProjection, null, null, null, null, KEY_DATE + " DESC");
    }

    public Cursor queryAll() {
        return mDb.query(DATABASE_TABLE, sDownloadProjection, null, null, null, null, null);
    }

    public Cursor queryById(int id) {
        Cursor mCursor = null;
        mCursor = mDb.query(DATABASE_TABLE,
                sDownloadProjection, KEY_ID + "=" + id, null, null, null, null);

        return mCursor;
    }

    public boolean downloadExist(String url) {
        return false;
    }

    /**
     * First rewrites statuses, then walks the newest-first cursor from its last row backwards, so
     * the returned list runs from oldest to newest. An exception stops the walk and returns the
     * items read so far.
     */
    public List<DownloadItem> getDownloadListItem() {

        // Every row whose status is not 4 is reset to status 2 before loading
        String selection = KEY_STATUS + " != " + 4;
        ContentValues args = new ContentValues();
        args.put(KEY_STATUS, 2);
        // Because this write runs before the read, every item loaded below has status 4 or 2.
        mDb.update(DATABASE_TABLE, args, selection, null);

        List<DownloadItem> items = new ArrayList<DownloadItem>();
        Cursor cursor = queryAllByDate();
        try {
            if (cursor.moveToLast()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                    String url = cursor.getString(cursor.getColumnIndex(KEY_URL));
                    String fileName = cursor.getString(cursor.getColumnIndex(KEY_FILENAME));
                    String userAgent = cursor.getString(cursor.getColumnIndex(KEY_USERAGENT));
                    String Etag = cursor.getString(cursor.getColumnIndex(KEY_ETAG));
                    String lastModify = cursor.getString(cursor.getColumnIndex(KEY_LASTMODIFY));
                    int totalLen = cursor.getInt(cursor.getColumnIndex(KEY_TOTALLEN));
                    int invisibility = cursor.getInt(cursor.getColumnIndex(KEY_INVISIBILITY));
                    int autostart = cursor.getInt(cursor.getColumnIndex(KEY_AUTOSTART));
                    String folderPath = cursor.getString(cursor.getColumnIndex(KEY_FOLDER));
                    String referer = cursor.getString(cursor.getColumnIndex(KEY_REFERER));
                    
                    File folderFile;
                    // A null folder falls back to the download folder from IOUtils. Rows added by
                    // the migration ALTERs default to null.
                    if(folderPath == null) {
                        folderFile = IOUtils.getDownloadFolder();
                    } else {
                        folderFile = new File(folderPath);
                    }
                    DownloadItem item = new DownloadItem(mMgr, url, id, fileName, userAgent, Etag, lastModify, totalLen, invisibility, autostart, folderFile, referer);
                    // The status is set after construction, from the row value that has already
                    // been normalised above.
                    item.setStatus(cursor.getInt(cursor.getColumnIndex(KEY_STATUS)));
                    items.add(item);
                    
                } while (cursor.moveToPrevious());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * A new SimpleDateFormat is made on each call. That class is not thread-safe, so no instance
     * is shared between the worker and other threads.
     */
    private String currentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss:SSS");
        return sdf.format(new Date());
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private DownloadDbAdapter mParent;

        public DatabaseHelper(Context context, DownloadDbAdapter parent) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.mParent = parent;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        /**
         * Only upgrades from 3, 4 or 5 to 6 keep their data. Any other pair drops the table and
         * recreates it empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(oldVersion == 3 && newVersion == 6) {
                Cursor cursor = db.query(DATABASE_TABLE, sDownloadProjectionOld_v3, null, null, null, null, null);

                if (cursor.moveToFirst()) {
                    int id;
                    Random random = new Random();
                    do {
                        id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                        // Negative ids are replaced with random.nextInt(Integer.MAX_VALUE), which
                        // lies between 0 and 2147483646. For example, a row with id -5 gets some
                        // non-negative id.
                        if(id < 0) {
                            ContentValues args = new ContentValues();
                            args.put(KEY_ID, random.nextInt(Integer.MAX_VALUE));

                            db.update(DATABASE_TABLE, args, KEY_ID + "=" + id, null);
                        }
                    } while (cursor.moveToNext());
                }
                // The cursor is closed before the ALTER statements change the table.
                cursor.close();

                // The new integer columns default to 0, so old rows load as visible and not
                // auto-started.
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD " + KEY_INVISIBILITY + " integer default 0");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD " + KEY_AUTOSTART + " integer default 0");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD " + KEY_FOLDER + " text default null");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD " + KEY_REFERER + " text default null");
            } else if(oldVersion == 4 && newVersion == 6) {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD " + KEY_FOLDER + " text default null");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD " + KEY_REFERER + " text default null");
            } else if(oldVersion == 5 && newVersion == 6) {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD " + KEY_REFERER + " text default null");
            } else {
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
                db.execSQL(DATABASE_CREATE);
            }
        }
    }

    /**
     * Message codes that handleMessage switches on. Each do* method posts exactly one of them.
     */
    private static final int DATABASE_GET_LIST = 199;
    private static final int DATABASE_INSERT_DATA = 200;
    private static final int DATABASE_UPDATE_STAUTS = 201;
    private static final int DATABASE_DELETE_BYID = 202;
    private static final int DATABASE_DELETE_BYFILENAME = 203;
    private static final int DATABASE_UPDATE_FILESIZE = 204;
    private static final int DATABASE_UPDATE_DLEDSIZE = 205;

    private static final int DATABASE_TO_CLOSE = 206;
    private static final int DATABASE_TO_DESTORY = 207;

    /**
     * A single consumer thread takes messages in FIFO order. Operations posted for an item
     * therefore run in the order they were sent.
     */
    class DataControllerHandler extends Thread {
        private BlockingQueue<DCMessage> mMessageQueue = new LinkedBlockingQueue<DCMessage>();
        private boolean mDestory = false;

        public DataControllerHandler() {
            super("DataControllerHandler");
        }

        /**
         * Only sets the flag. The loop checks it after finishing the current message, so a thread
         * blocked in take() stays there until another message arrives; doDestroy posts one so the
         * worker sets the flag itself and then exits.
         */
        public void destory() {
            mDestory = true;
        }

        @Override
        public void run() {
            setPriority(Thread.MIN_PRIORITY);
            try {
                while (!mDestory) {
                    // take() blocks until a message is queued. An interrupt ends the thread
                    // through the outer catch.
                    DCMessage am = mMessageQueue.take();
                    try {
                        handleMessage(am);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }

            } catch (InterruptedException ie) {
            }

        }

        public void doQueryAllByData(DownloadMgr.DownLoadDataInitCallBack callback) {
            sendMessage(DATABASE_GET_LIST, callback);
        }

        public void doInsertRow(DownloadItem item) {
            sendMessage(DATABASE_INSERT_DATA, item);
        }

        public void doUpdateStauts(DownloadItem item) {
            sendMessage(DATABASE_UPDATE_STAUTS, item);
        }

        public void doDeleteById(DownloadItem item) {
            sendMessage(DATABASE_DELETE_BYID, item);
        }

        public void doDeleteByFileName(DownloadItem item) {
            sendMessage(DATABASE_DELETE_BYFILENAME, item);
        }

        public void doUpdateFileSize(DownloadItem item) {
            sendMessage(DATABASE_UPDATE_FILESIZE, item);
        }

        public void doUpdateDledSize(DownloadItem item) {
            sendMessage(DATABASE_UPDATE_DLEDSIZE, item);
        }

        public void doClose() {
            sendMessage(DATABASE_TO_CLOSE, null);
        }

        public void doDestroy() {
            sendMessage(DATABASE_TO_DESTORY, null);
        }

        /**
         * The queue is an unbounded LinkedBlockingQueue, so add never blocks the posting thread.
         */
        void sendMessage(int what, Object obj) {
            DCMessage m = new DCMessage(what, obj);
            mMessageQueue.add(m);
        }

        private void handleMessage(DCMessage msg) {
            DownloadItem item = null;
            // GET_LIST carries a callback and CLOSE carries null, so neither is cast. DESTORY also
            // carries null, and casting null succeeds.
            if (msg.what != DATABASE_GET_LIST && msg.what != DATABASE_TO_CLOSE) {
                item = (DownloadItem) msg.obj;
            }

            switch (msg.what) {
                case DATABASE_GET_LIST:
                    doGetDownloadList(msg.obj);
                    break;
                case DATABASE_INSERT_DATA:
                    // The folder is stored as an absolute path, which getDownloadListItem turns
                    // back into a File.
                    insertRow(item.getID(), item.getUrl(),
                            item.getFileName(), item.getEtag(),
                            item.getFileSize(), item.getStatus(), item
                            .getUserAgent(), item.getInvisibility(), item.getAutostart(), item.getFolder().getAbsolutePath(), item.getReferer());
                    break;
                case DATABASE_UPDATE_STAUTS:
                    updateStatus(item.getID(), item.getStatus());
                    break;
                case DATABASE_DELETE_BYID:
                    deleteById(item.getID());
                    break;
                case DATABASE_DELETE_BYFILENAME:
                    deleteByFileName(item.getFileName());
                    break;
                case DATABASE_UPDATE_FILESIZE:
                    updateFileSize(item.getID(), item.getFileSize());
                    break;
                case DATABASE_UPDATE_DLEDSIZE:
                    updatedledSize(item.getID(), item.getRecSize());
                    break;
                case DATABASE_TO_CLOSE:
                    // Closes only the helper. Later database work needs open() again, which
                    // updateStatus does in its retry path.
                    DownloadDbAdapter.this.close();
                    break;
                case DATABASE_TO_DESTORY:
                    destory();
                    break;
                default:
                    break;
            }
        }

        /**
         * The callback runs on this worker thread, not on the thread that posted the request.
         */
        private void doGetDownloadList(Object ob) {
            DownloadMgr.DownLoadDataInitCallBack callback = (DownloadMgr.DownLoadDataInitCallBack) ob;
            callback.DownListItemInit(getDownloadListItem());
        }

    }

    /**
     * Pairs a message code with its payload: a DownloadItem, a callback, or null.
     */
    private static class DCMessage {
        int what;
        Object obj;

        Object replyTo;

        DCMessage(int w, Object o) {
            what = w;
            obj = o;
        }
    }
}
