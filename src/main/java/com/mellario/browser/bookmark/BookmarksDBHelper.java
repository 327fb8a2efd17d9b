package com.mellario.browser.bookmark;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mellario.browser.utils.ApplicationUtils;

/**
 * Opens bookmarks.db, the browser's own store of bookmarks and visited pages (the platform's
 * bookmarks provider is no longer available). Two tables:
 * bookmarks (_id, title, url, created) and history (_id, title, url, date), times in ms.
 * BookmarkManager owns the bookmarks table and HistoryManager the history table.
 */
public class BookmarksDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "bookmarks.db";

    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_BOOKMARKS = "bookmarks";

    public static final String TABLE_HISTORY = "history";

    public static final String KEY_ID = "_id";

    public static final String KEY_TITLE = "title";

    public static final String KEY_URL = "url";

    /** bookmarks: when the bookmark was added. */
    public static final String KEY_CREATED = "created";

    /** history: when the page was last visited. */
    public static final String KEY_DATE = "date";

    private static final String BOOKMARKS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_BOOKMARKS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_TITLE + " TEXT, " + KEY_URL + " TEXT NOT NULL, "
            + KEY_CREATED + " INTEGER NOT NULL DEFAULT 0);";

    private static final String HISTORY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_HISTORY + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_TITLE + " TEXT, " + KEY_URL + " TEXT NOT NULL, "
            + KEY_DATE + " INTEGER NOT NULL DEFAULT 0);";

    private static BookmarksDBHelper sInstance = null;

    /**
     * One helper for the process, so that every thread shares one connection.
     */
    public static synchronized BookmarksDBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BookmarksDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The shared helper's database, open for writing, for BookmarkManager and HistoryManager. */
    public static SQLiteDatabase getDatabase() {
        return getInstance(ApplicationUtils.Context).getWritableDatabase();
    }

    private BookmarksDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BOOKMARKS_TABLE_CREATE);
        db.execSQL(HISTORY_TABLE_CREATE);
        db.execSQL("CREATE INDEX IF NOT EXISTS bookmarks_url ON " + TABLE_BOOKMARKS + " ("
                + KEY_URL + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS history_url ON " + TABLE_HISTORY + " ("
                + KEY_URL + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
