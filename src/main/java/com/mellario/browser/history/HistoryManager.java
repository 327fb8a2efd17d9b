package com.mellario.browser.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellario.browser.bookmark.BookmarksDBHelper;
import com.mellario.browser.config.ConfigManager;

/**
 * Static access to the history table of bookmarks.db: one row per visited URL with its title and
 * the time of the last visit. All methods run on the caller's thread.
 */
public class HistoryManager {

    /**
     * Records a visit of url. Called while a page loads and again when its title arrives, so the
     * row of the URL is updated rather than a new one added. A title that is missing or just the
     * URL does not replace a title already known; a new row then takes the URL as its title.
     * When the page was reached by a redirect (originalUrl differs) and only the original URL has
     * a row yet, that row moves to the final URL. Nothing is recorded in no-trace mode, nor for
     * about: and javascript: URLs.
     */
    public static void update(String title, String url, String originalUrl) {
        if (ConfigManager.getBrowserEnableNoTrace(false)) {
            return;
        }
        if (url == null || url.length() == 0 || url.startsWith("about:")
                || url.startsWith("javascript:")) {
            return;
        }
        boolean hasTitle = title != null && title.length() > 0 && !title.equals(url);
        SQLiteDatabase db = BookmarksDBHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put(BookmarksDBHelper.KEY_URL, url);
        values.put(BookmarksDBHelper.KEY_DATE, System.currentTimeMillis());
        if (hasTitle) {
            values.put(BookmarksDBHelper.KEY_TITLE, title);
        }
        String where = BookmarksDBHelper.KEY_URL + " = ?";
        if (db.update(BookmarksDBHelper.TABLE_HISTORY, values, where, new String[] { url }) > 0) {
            return;
        }
        if (originalUrl != null && !originalUrl.equals(url)
                && db.update(BookmarksDBHelper.TABLE_HISTORY, values, where,
                        new String[] { originalUrl }) > 0) {
            return;
        }
        if (!hasTitle) {
            values.put(BookmarksDBHelper.KEY_TITLE, url);
        }
        db.insert(BookmarksDBHelper.TABLE_HISTORY, null, values);
    }

    /**
     * Removes the history of this session: every page visited since the main activity was
     * created (PREFERENCE_MAINACTIVITY_CREATE_TIME). Without that time (0) all history goes.
     */
    public static void clearHistoryWhenExitSync() {
        long createTime = ConfigManager.getLong(
                ConfigManager.PREFERENCE_MAINACTIVITY_CREATE_TIME, 0);
        BookmarksDBHelper.getDatabase().delete(BookmarksDBHelper.TABLE_HISTORY,
                BookmarksDBHelper.KEY_DATE + " > ?", new String[] { String.valueOf(createTime) });
    }

    public static void clearAllHistorySync() {
        BookmarksDBHelper.getDatabase().delete(BookmarksDBHelper.TABLE_HISTORY, null, null);
    }

    public static void deleteHistorySync(long id) {
        BookmarksDBHelper.getDatabase().delete(BookmarksDBHelper.TABLE_HISTORY,
                BookmarksDBHelper.KEY_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * All history, the most recent visit first, with columns _id, title, url, date. The caller
     * closes the cursor.
     */
    public static Cursor getAllHistorySync() {
        return BookmarksDBHelper.getDatabase().query(BookmarksDBHelper.TABLE_HISTORY,
                new String[] { BookmarksDBHelper.KEY_ID, BookmarksDBHelper.KEY_TITLE,
                        BookmarksDBHelper.KEY_URL, BookmarksDBHelper.KEY_DATE }, null, null,
                null, null, BookmarksDBHelper.KEY_DATE + " DESC");
    }

}
