/*
 * Shows every bookmark in a ListView through a SimpleCursorAdapter whose cursor comes from
 * BookmarkManager.getAllBookmarksSync; it is replaced on each resume and after a delete, and
 * closed by changeCursor(null) on destroy. A click and the context menu read title, URL and _id
 * from the adapter's cursor at the touched position, and pass the choice to
 * BookmarksHistoryActivity.choose, which either sends a message to the picker handler or ends the
 * host. The handler read in onCreate decides, for the whole life of the activity, which host is
 * served and whether the back and home buttons are wired.
 */
package com.mellario.browser.bookmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;

/**
 * The bookmarks list, a tab of BookmarksHistoryActivity or of uiframe.FavGridAddActivity.
 *
 * In FavGridAddActivity the intent carries a Handler (extra "com.mellario.browser.SiteItemHandler")
 * and two message codes: a click sends the "OnItemSelected" code and "open in new tab" the
 * "OpenItem" code, each with EXTRA_ID_URL, EXTRA_ID_TITLE and EXTRA_URL_FROM "BOOKMARK" in the
 * message data; the tool bar is hidden there. Otherwise a click finishes the host with RESULT_OK
 * and the URL in EXTRA_ID_URL, "open in new tab" with result code 5, and the home button with
 * "about:start".
 */
public class BookmarksListActivity extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Ids of the four context menu entries; onContextItemSelected switches on them, so they must
     * stay distinct.
     */
    private static final int MENU_OPEN_IN_TAB = 1;

    private static final int MENU_EDIT = 2;

    private static final int MENU_COPY_URL = 3;

    private static final int MENU_DELETE = 4;

    /**
     * Picker handler from the intent. It is null inside BookmarksHistoryActivity, and then choose
     * ends the host instead and the tool bar stays visible.
     */
    private Handler mSiteItemHandler;

    /**
     * Message code for a plain click; it is 0 when the extra is absent, which matters only when
     * mSiteItemHandler is set.
     */
    private int mItemSelectedWhat;

    /**
     * Message code for "open in new tab", under the same rule as mItemSelectedWhat.
     */
    private int mOpenItemWhat;

    private ListView mList;

    /**
     * Built with no cursor; the list stays empty until fillData runs in the first onResume.
     */
    private SimpleCursorAdapter mAdapter;

    /**
     * Set only outside the picker; in the picker both buttons stay null and onClick matches
     * neither.
     */
    private View mBackButton;

    private View mHomeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks_list_activity);

        Intent intent = getIntent();
        mSiteItemHandler = (Handler) intent
                .getSerializableExtra("com.mellario.browser.SiteItemHandler");
        mItemSelectedWhat = intent.getIntExtra("com.mellario.browser.OnItemSelected", 0);
        mOpenItemWhat = intent.getIntExtra("com.mellario.browser.OpenItem", 0);

        mList = (ListView) findViewById(R.id.BookmarksListActivity_List);
        mList.setEmptyView(findViewById(R.id.BookmarksListActivity_EmptyTextView));
        // The cursor from getAllBookmarksSync carries _id, which CursorAdapter needs, besides the
        // title and url columns bound here.
        mAdapter = new SimpleCursorAdapter(this, R.layout.bookmark_row, null,
                new String[] { BookmarksDBHelper.KEY_TITLE, BookmarksDBHelper.KEY_URL },
                new int[] { R.id.BookmarkRow_Title, R.id.BookmarkRow_Url });
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // A bookmark saved without a title shows its URL in the title line.
                if (view.getId() == R.id.BookmarkRow_Title && cursor.isNull(columnIndex)) {
                    ((TextView) view).setText(cursor.getString(cursor
                            .getColumnIndex(BookmarksDBHelper.KEY_URL)));
                    return true;
                }
                // False lets the adapter bind the value itself, as it does for every URL and every
                // non-null title.
                return false;
            }
        });
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mList);

        View toolbar = findViewById(R.id.bktoolbar);
        // The picker host gets no tool bar, so no button listeners are set there.
        if (mSiteItemHandler != null) {
            toolbar.setVisibility(View.GONE);
        } else {
            mBackButton = findViewById(R.id.book_back);
            mHomeButton = findViewById(R.id.book_home);
            mBackButton.setOnClickListener(this);
            mHomeButton.setOnClickListener(this);
        }
    }

    /**
     * Reloads on every resume: the history tab or the bookmark editor may have changed the list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fillData();
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the cursor it replaces, so passing null closes the last one.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    private void fillData() {
        // Each reload swaps in a fresh cursor and changeCursor closes the old one, so only one
        // stays open.
        mAdapter.changeCursor(BookmarkManager.getAllBookmarksSync());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns the adapter's cursor moved to this position, so the column reads below
        // come from the touched row.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        String title = cursor.getString(cursor.getColumnIndex(BookmarksDBHelper.KEY_TITLE));
        String url = cursor.getString(cursor.getColumnIndex(BookmarksDBHelper.KEY_URL));
        // title is null for an untitled bookmark and is passed on as null, although the row itself
        // shows the URL in its place.
        BookmarksHistoryActivity.choose(this, mSiteItemHandler, mItemSelectedWhat,
                RESULT_OK, title, url, "BOOKMARK");
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            // The host finishes without setResult, so the caller receives RESULT_CANCELED and no
            // URL.
            BookmarksHistoryActivity.hostOf(this).finish();
        } else if (v == mHomeButton) {
            BookmarksHistoryActivity.openUrl(this, "about:start", RESULT_OK);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        String title = cursor.getString(cursor.getColumnIndex(BookmarksDBHelper.KEY_TITLE));
        // An untitled bookmark gets its URL as the menu title, the same fallback as the row binder
        // uses.
        menu.setHeaderTitle(title != null ? title
                : cursor.getString(cursor.getColumnIndex(BookmarksDBHelper.KEY_URL)));
        menu.add(0, MENU_OPEN_IN_TAB, 0, R.string.BookmarksListActivity_MenuOpenInTab);
        menu.add(0, MENU_EDIT, 0, R.string.BookmarksListActivity_MenuEditBookmark);
        menu.add(0, MENU_COPY_URL, 0, R.string.BookmarksHistoryActivity_MenuCopyLinkUrl);
        menu.add(0, MENU_DELETE, 0, R.string.BookmarksListActivity_MenuDeleteBookmark);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        // final so that the delete dialog's listener, which runs later, still has the id after
        // fillData may have replaced the cursor.
        final long id = cursor.getLong(cursor.getColumnIndex(BookmarksDBHelper.KEY_ID));
        String title = cursor.getString(cursor.getColumnIndex(BookmarksDBHelper.KEY_TITLE));
        String url = cursor.getString(cursor.getColumnIndex(BookmarksDBHelper.KEY_URL));
        switch (item.getItemId()) {
        case MENU_OPEN_IN_TAB:
            BookmarksHistoryActivity.choose(this, mSiteItemHandler, mOpenItemWhat,
                    BookmarksHistoryActivity.RESULT_OPEN_IN_NEW_TAB, title, url, "BOOKMARK");
            return true;
        case MENU_EDIT: {
            // The editor gets id, title and URL; when it closes, onResume reloads the list with
            // any change.
            Intent intent = new Intent(this, EditBookmarkActivity.class);
            intent.putExtra("EXTRA_ID_BOOKMARK_ID", id);
            intent.putExtra("EXTRA_ID_BOOKMARK_TITLE", title);
            intent.putExtra("EXTRA_ID_BOOKMARK_URL", url);
            startActivity(intent);
            return true;
        }
        case MENU_COPY_URL:
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(url);
            Toast.makeText(this, R.string.Commons_UrlCopyToastMessage, Toast.LENGTH_SHORT).show();
            return true;
        case MENU_DELETE:
            // Built on the activity that hostOf returns, not on this embedded tab.
            new AlertDialog.Builder(BookmarksHistoryActivity.hostOf(this))
                    .setTitle(R.string.bookmarklistactivity_delete_title)
                    .setMessage(R.string.bookmarklistactivity_delete_message)
                    .setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BookmarkManager.deleteBookmarkSync(id);
                            // A dialog does not pause the activity, so no onResume follows; the
                            // list is reloaded here.
                            fillData();
                        }
                    })
                    .setNegativeButton(R.string.Commons_Cancel, null)
                    .show();
            return true;
        }
        // Ids other than these four go to the default handling.
        return super.onContextItemSelected(item);
    }
}
