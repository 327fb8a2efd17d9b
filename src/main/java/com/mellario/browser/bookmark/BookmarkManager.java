package com.mellario.browser.bookmark;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.history.HistoryManager;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.utils.ApplicationUtils;

/**
 * Static access to the bookmarks table of bookmarks.db. "Sync" methods run on the caller's
 * thread; "Async" ones on a thread of their own.
 */
public class BookmarkManager {

    /**
     * Adds a bookmark for the page unless one with this URL exists, then tells the user which of
     * added, already there or failed happened (a toast, posted to the UI thread).
     */
    public static void addBookmarkAsync(final String title, final String url) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int tip;
                try {
                    if (hasBookmarkUrlSync(url)) {
                        tip = R.string.bookmark_add_exist;
                    } else {
                        insertBookmark(BookmarksDBHelper.getDatabase(), title, url);
                        tip = R.string.bookmark_add_success;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    tip = R.string.bookmark_add_fail;
                }
                final int message = tip;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message == R.string.bookmark_add_success) {
                            // Counted like a bookmark saved from EditBookmarkActivity.
                            StatisticsManager.getInstance().addStatistic(8, 0, url, 0);
                        }
                        Toast.makeText(ApplicationUtils.Context, message, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes all history entries (clearHistory) and/or all bookmarks (clearBookmarks).
     */
    public static void clearBookmarkAndOrHistoryAsync(final boolean clearHistory,
            final boolean clearBookmarks) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (clearHistory) {
                    HistoryManager.clearAllHistorySync();
                }
                if (clearBookmarks) {
                    BookmarksDBHelper.getDatabase().delete(BookmarksDBHelper.TABLE_BOOKMARKS, null,
                            null);
                }
            }
        }).start();
    }

    /**
     * True if a bookmark with exactly this title and this URL exists.
     */
    public static boolean judgeSameBookmarksSync(String title, String url) {
        return exists(BookmarksDBHelper.KEY_TITLE + " = ? AND " + BookmarksDBHelper.KEY_URL + " = ?",
                title, url);
    }

    /**
     * With isBookmark true: saves title and URL into the bookmark with this id, or adds a new
     * bookmark when no such bookmark exists (id -1 for a new one). With isBookmark false: removes
     * the bookmark with this id, or, for id -1, every bookmark of this URL.
     */
    public static void setAsBookmarkSync(long id, String title, String url, boolean isBookmark) {
        SQLiteDatabase db = BookmarksDBHelper.getDatabase();
        String[] idArgs = new String[] { String.valueOf(id) };
        if (isBookmark) {
            ContentValues values = new ContentValues();
            values.put(BookmarksDBHelper.KEY_TITLE, title);
            values.put(BookmarksDBHelper.KEY_URL, url);
            if (id == -1 || db.update(BookmarksDBHelper.TABLE_BOOKMARKS, values,
                    BookmarksDBHelper.KEY_ID + " = ?", idArgs) == 0) {
                insertBookmark(db, title, url);
            }
        } else if (id == -1) {
            db.delete(BookmarksDBHelper.TABLE_BOOKMARKS, BookmarksDBHelper.KEY_URL + " = ?",
                    new String[] { url });
        } else {
            deleteBookmarkSync(id);
        }
    }

    /**
     * True if any bookmark has this URL.
     */
    public static boolean hasBookmarkUrlSync(String url) {
        return exists(BookmarksDBHelper.KEY_URL + " = ?", url);
    }

    /**
     * All bookmarks, the most recently added first, with columns _id, title, url. The caller
     * closes the cursor.
     */
    public static Cursor getAllBookmarksSync() {
        return BookmarksDBHelper.getDatabase().query(BookmarksDBHelper.TABLE_BOOKMARKS,
                new String[] { BookmarksDBHelper.KEY_ID, BookmarksDBHelper.KEY_TITLE,
                        BookmarksDBHelper.KEY_URL }, null, null, null, null,
                BookmarksDBHelper.KEY_CREATED + " DESC, " + BookmarksDBHelper.KEY_ID + " DESC");
    }

    public static void deleteBookmarkSync(long id) {
        BookmarksDBHelper.getDatabase().delete(BookmarksDBHelper.TABLE_BOOKMARKS,
                BookmarksDBHelper.KEY_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /** True if any bookmark matches the where clause with its arguments. */
    private static boolean exists(String where, String... args) {
        Cursor cursor = BookmarksDBHelper.getDatabase().query(BookmarksDBHelper.TABLE_BOOKMARKS,
                new String[] { BookmarksDBHelper.KEY_ID }, where, args, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    private static void insertBookmark(SQLiteDatabase db, String title, String url) {
        ContentValues values = new ContentValues();
        values.put(BookmarksDBHelper.KEY_TITLE, title);
        values.put(BookmarksDBHelper.KEY_URL, url);
        values.put(BookmarksDBHelper.KEY_CREATED, System.currentTimeMillis());
        db.insertOrThrow(BookmarksDBHelper.TABLE_BOOKMARKS, null, values);
    }

}
