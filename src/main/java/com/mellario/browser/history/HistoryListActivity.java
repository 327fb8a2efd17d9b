/*
 * Builds a grouped, expandable list from HistoryManager.getAllHistorySync and marks each entry
 * whose URL is among the bookmark URLs from BookmarkManager.getAllBookmarksSync. fillData rebuilds
 * the adapter's two parallel lists, mGroupNames and mGroups, on every resume and after each delete
 * or clear. It keeps only non-empty groups, so a group position shifts with the data. A click, the
 * context menu and the star each act on a HistoryItem taken from the adapter. Choices go through
 * BookmarksHistoryActivity.choose and bookmark changes through BookmarkManager.setAsBookmarkSync.
 */
package com.mellario.browser.history;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.bookmark.BookmarksHistoryActivity;
import com.mellario.browser.bookmark.BookmarkManager;
import com.mellario.browser.bookmark.BookmarksDBHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The history list, a tab of BookmarksHistoryActivity or of uiframe.FavGridAddActivity. Visits are
 * grouped by age: today, yesterday, the last seven days, the last month, older. The star of a row
 * adds the page to the bookmarks or removes it.
 *
 * The two hosts are served as in bookmark.BookmarksListActivity (handler messages with
 * EXTRA_URL_FROM "HISTORY" in FavGridAddActivity, a result for the host otherwise); the tool bar
 * here also has a button that clears the whole history.
 */
public class HistoryListActivity extends ExpandableListActivity implements View.OnClickListener {

    /**
     * Ids of the three context menu entries that onContextItemSelected switches on.
     */
    private static final int MENU_OPEN_IN_TAB = 1;

    private static final int MENU_COPY_URL = 2;

    private static final int MENU_DELETE = 3;

    /**
     * One day in ms, 86,400,000. The long is needed for the group starts: 30 * DAY is
     * 2,592,000,000, which is above the int maximum of 2,147,483,647.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Picker handler from the intent; null inside BookmarksHistoryActivity, where choose ends the
     * host instead.
     */
    private Handler mSiteItemHandler;

    private int mItemSelectedWhat;

    private int mOpenItemWhat;

    private HistoryAdapter mAdapter;

    private View mBackButton;

    private View mHomeButton;

    private View mDeleteButton;

    /**
     * One row, copied out of the history cursor so the cursor can be closed in fillData.
     * bookmarked holds the bookmark state at load time, and toggleBookmark changes it in place.
     */
    private static class HistoryItem {
        long id;
        String title;
        String url;
        boolean bookmarked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_list_activity);

        Intent intent = getIntent();
        mSiteItemHandler = (Handler) intent
                .getSerializableExtra("com.mellario.browser.SiteItemHandler");
        mItemSelectedWhat = intent.getIntExtra("com.mellario.browser.OnItemSelected", 0);
        mOpenItemWhat = intent.getIntExtra("com.mellario.browser.OpenItem", 0);

        // Shown while the adapter has no groups, that is, when the history table is empty.
        getExpandableListView().setEmptyView(findViewById(R.id.HistoryListActivity_EmptyTextView));
        // Starts with no groups; fillData, called from onResume, fills it.
        mAdapter = new HistoryAdapter();
        setListAdapter(mAdapter);
        // Long presses reach both group headers and rows; getContextItem sorts out the headers.
        registerForContextMenu(getExpandableListView());

        View toolbar = findViewById(R.id.histool);
        // The picker host gets no tool bar, so the three buttons stay null and onClick matches
        // none of them.
        if (mSiteItemHandler != null) {
            toolbar.setVisibility(View.GONE);
        } else {
            mBackButton = findViewById(R.id.his_back);
            mHomeButton = findViewById(R.id.his_home);
            mDeleteButton = findViewById(R.id.his_delete);
            mBackButton.setOnClickListener(this);
            mHomeButton.setOnClickListener(this);
            mDeleteButton.setOnClickListener(this);
        }
    }

    /**
     * Reloads on every resume: pages may have been visited or bookmarks changed meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fillData();
    }

    /**
     * Reads the history and the bookmarked URLs and regroups the list; the newest group is
     * expanded.
     */
    public void fillData() {
        // Every bookmark URL goes into one set, so each history row's star costs a lookup instead
        // of a query. Duplicate URLs collapse into one entry.
        Set<String> bookmarkUrls = new HashSet<String>();
        Cursor bookmarks = BookmarkManager.getAllBookmarksSync();
        try {
            int urlColumn = bookmarks.getColumnIndex(BookmarksDBHelper.KEY_URL);
            while (bookmarks.moveToNext()) {
                bookmarkUrls.add(bookmarks.getString(urlColumn));
            }
        } finally {
            bookmarks.close();
        }

        // Midnight at the start of today, in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();
        // Start times of the groups, newest first; a visit belongs to the first group it is not
        // older than.
        long[] groupStarts = new long[] { today, today - DAY, today - 7 * DAY, today - 30 * DAY,
                Long.MIN_VALUE };
        // Same order as groupStarts, so index i of both arrays describes one group.
        int[] groupNames = new int[] { R.string.HistoryListActivity_Today,
                R.string.HistoryListActivity_Yesterday, R.string.HistoryListActivity_LastSevenDays,
                R.string.HistoryListActivity_LastMonth, R.string.HistoryListActivity_Older };
        // One empty list for each of the five group starts.
        List<List<HistoryItem>> groups = new ArrayList<List<HistoryItem>>();
        for (int i = 0; i < groupStarts.length; i++) {
            groups.add(new ArrayList<HistoryItem>());
        }

        // Rows keep the cursor's order inside each group.
        Cursor history = HistoryManager.getAllHistorySync();
        try {
            while (history.moveToNext()) {
                HistoryItem item = new HistoryItem();
                item.id = history.getLong(history.getColumnIndex(BookmarksDBHelper.KEY_ID));
                item.title = history.getString(history.getColumnIndex(BookmarksDBHelper.KEY_TITLE));
                item.url = history.getString(history.getColumnIndex(BookmarksDBHelper.KEY_URL));
                // Exact string match, so a URL that differs from a bookmark in any character shows
                // the star off.
                item.bookmarked = bookmarkUrls.contains(item.url);
                long date = history.getLong(history.getColumnIndex(BookmarksDBHelper.KEY_DATE));
                // Example: a visit three days ago is below today and below today - DAY, but not
                // below today - 7 * DAY, so the loop stops at group 2, the last seven days. No
                // date is below Long.MIN_VALUE, so the index never passes 4. A date at or after
                // today's midnight stays in group 0.
                int group = 0;
                while (date < groupStarts[group]) {
                    group++;
                }
                groups.get(group).add(item);
            }
        } finally {
            history.close();
        }

        // Both lists are cleared and refilled together so that index i names group i. Dropping
        // empty groups means a position alone does not tell which age range a group is.
        mAdapter.mGroupNames.clear();
        mAdapter.mGroups.clear();
        for (int i = 0; i < groups.size(); i++) {
            if (!groups.get(i).isEmpty()) {
                mAdapter.mGroupNames.add(getString(groupNames[i]));
                mAdapter.mGroups.add(groups.get(i));
            }
        }
        // The adapter must report the new group count before expandGroup(0) is called below.
        mAdapter.notifyDataSetChanged();
        // Only the first non-empty group, the newest, is expanded; with no history nothing is
        // expanded.
        if (mAdapter.getGroupCount() > 0) {
            getExpandableListView().expandGroup(0);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        HistoryItem item = mAdapter.getChild(groupPosition, childPosition);
        BookmarksHistoryActivity.choose(this, mSiteItemHandler, mItemSelectedWhat,
                RESULT_OK, item.title, item.url, "HISTORY");
        // True marks the click as handled.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            // The host finishes without setResult, so the caller receives RESULT_CANCELED.
            BookmarksHistoryActivity.hostOf(this).finish();
        } else if (v == mHomeButton) {
            BookmarksHistoryActivity.openUrl(this, "about:start", RESULT_OK);
        } else if (v == mDeleteButton) {
            // Asks first, with the dialog on the host activity as the bookmarks list does.
            new AlertDialog.Builder(BookmarksHistoryActivity.hostOf(this))
                    .setTitle(R.string.historylistactivity_delete_title)
                    .setMessage(R.string.historylistactivity_delete_message)
                    .setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A dialog does not pause the activity, so the list is rebuilt right
                            // after the clear instead of waiting for onResume.
                            HistoryManager.clearAllHistorySync();
                            fillData();
                        }
                    })
                    .setNegativeButton(R.string.Commons_Cancel, null)
                    .show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        HistoryItem item = getContextItem(menuInfo);
        // Group headers get no menu.
        if (item == null) {
            return;
        }
        menu.setHeaderTitle(item.title);
        menu.add(0, MENU_OPEN_IN_TAB, 0, R.string.HistoryListActivity_MenuOpenInTab);
        menu.add(0, MENU_COPY_URL, 0, R.string.BookmarksHistoryActivity_MenuCopyLinkUrl);
        menu.add(0, MENU_DELETE, 0, R.string.HistoryListActivity_MenuDelete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Headers get no menu entries, so for these three ids item is a child row and not null.
        HistoryItem item = getContextItem(menuItem.getMenuInfo());
        switch (menuItem.getItemId()) {
        case MENU_OPEN_IN_TAB:
            BookmarksHistoryActivity.choose(this, mSiteItemHandler, mOpenItemWhat,
                    BookmarksHistoryActivity.RESULT_OPEN_IN_NEW_TAB, item.title, item.url, "HISTORY");
            return true;
        case MENU_COPY_URL:
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(item.url);
            Toast.makeText(this, R.string.Commons_UrlCopyToastMessage, Toast.LENGTH_SHORT).show();
            return true;
        case MENU_DELETE:
            // Removes this entry by its _id, then regroups, which may drop a group that became
            // empty.
            HistoryManager.deleteHistorySync(item.id);
            fillData();
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * The history entry a context menu was opened on, or null for a group header.
     */
    private HistoryItem getContextItem(ContextMenu.ContextMenuInfo menuInfo) {
        // The packed long encodes type, group and child position; ExpandableListView's static
        // helpers unpack it.
        long packed = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
        if (ExpandableListView.getPackedPositionType(packed)
                != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            return null;
        }
        return mAdapter.getChild(ExpandableListView.getPackedPositionGroup(packed),
                ExpandableListView.getPackedPositionChild(packed));
    }

    /**
     * The star switches the page between bookmarked and not, and says which it did.
     */
    private void toggleBookmark(HistoryItem item) {
        // Flipped first so that setAsBookmarkSync and the toast both use the new state. With id
        // -1, adding inserts a new bookmark and removing deletes every bookmark with this URL; a
        // URL saved twice loses both.
        item.bookmarked = !item.bookmarked;
        BookmarkManager.setAsBookmarkSync(-1, item.title, item.url, item.bookmarked);
        Toast.makeText(this, item.bookmarked ? R.string.HistoryListActivity_BookmarkAdded
                : R.string.HistoryListActivity_BookmarkRemoved, Toast.LENGTH_SHORT).show();
        // Redraws from the flipped flag without rereading the tables. Other rows with the same URL
        // keep their old star until the next fillData.
        mAdapter.notifyDataSetChanged();
    }

    private class HistoryAdapter extends BaseExpandableListAdapter {

        /**
         * Parallel to mGroups; only fillData writes the two lists.
         */
        final List<String> mGroupNames = new ArrayList<String>();

        final List<List<HistoryItem>> mGroups = new ArrayList<List<HistoryItem>>();

        @Override
        public int getGroupCount() {
            return mGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mGroups.get(groupPosition).size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return mGroupNames.get(groupPosition);
        }

        @Override
        public HistoryItem getChild(int groupPosition, int childPosition) {
            return mGroups.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are positions; with hasStableIds false the list does not rely on them across
            // reloads.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are the history _id values.
            return getChild(groupPosition, childPosition).id;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(HistoryListActivity.this).inflate(
                        R.layout.history_groups, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.histext)).setText(getGroup(groupPosition));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(HistoryListActivity.this).inflate(
                        R.layout.history_row, parent, false);
            }
            final HistoryItem item = getChild(groupPosition, childPosition);
            ((TextView) convertView.findViewById(R.id.HistoryRow_Title)).setText(item.title);
            ((TextView) convertView.findViewById(R.id.HistoryRow_Url)).setText(item.url);
            ImageView star = (ImageView) convertView.findViewById(R.id.HistoryRow_BookmarkStar);
            star.setImageResource(item.bookmarked ? R.drawable.his_btn_star_on
                    : R.drawable.his_btn_star_off);
            // A new listener on each bind captures this row's item, so a recycled view toggles the
            // entry it now shows.
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleBookmark(item);
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable, or onChildClick would not be called.
            return true;
        }
    }
}
