package com.mellario.browser.bookmark;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.history.HistoryListActivity;
import com.mellario.browser.main.SystemManager;
import com.mellario.browser.tools.SystemTools;

/**
 * Bookmarks and history as two tabs (BookmarksListActivity, HistoryListActivity). Opened by
 * MainController with request code 0. The lists finish this activity with a result whose extra
 * EXTRA_ID_URL is the URL to show: RESULT_OK loads it in the current tab, 5 in a new tab, and
 * "about:start" returns to the navigation view (UIFrame.onReceiveBookmarkActivityResult).
 */
public class BookmarksHistoryActivity extends TabActivity {

    /** Result code for "open in a new tab", as UIFrame.onReceiveBookmarkActivityResult reads it. */
    public static final int RESULT_OPEN_IN_NEW_TAB = 5;

    private ImageView mBookmarksTabSelector;

    private ImageView mHistoryTabSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemManager.createInstance(this);
        SystemManager.getInstance().initStep0();
        SystemManager.getInstance().initStep1();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bookmarks_history_activity);

        TabHost tabHost = getTabHost();
        mBookmarksTabSelector = addTab("bookmarks", R.string.Commons_Bookmarks,
                BookmarksListActivity.class);
        mHistoryTabSelector = addTab("history", R.string.Commons_History,
                HistoryListActivity.class);
        tabHost.setCurrentTab(0);
        updateTabSelectors();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateTabSelectors();
            }
        });
        SystemTools.setActivityBrightness(this);
    }

    /** Adds the list as a tab under the label; returns the bar under the label. */
    private ImageView addTab(String tag, int label, Class<? extends Activity> list) {
        View indicator = LayoutInflater.from(this).inflate(R.layout.tabstyle, null);
        ((TextView) indicator.findViewById(R.id.tab_labelrrrrr)).setText(label);
        getTabHost().addTab(getTabHost().newTabSpec(tag).setIndicator(indicator)
                .setContent(new Intent(this, list)));
        return (ImageView) indicator.findViewById(R.id.his_tab_bottom_imageview);
    }

    /**
     * The bar under the current tab's label is shown, the other one hidden.
     */
    private void updateTabSelectors() {
        boolean bookmarksCurrent = getTabHost().getCurrentTab() == 0;
        mBookmarksTabSelector.setVisibility(bookmarksCurrent ? View.VISIBLE : View.INVISIBLE);
        mHistoryTabSelector.setVisibility(bookmarksCurrent ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The tab host a bookmark or history list lives in (the list itself outside a host); results
     * and dialogs belong to it.
     */
    public static Activity hostOf(Activity list) {
        return list.getParent() != null ? list.getParent() : list;
    }

    /** Ends the host with the chosen URL, for UIFrame.onReceiveBookmarkActivityResult. */
    public static void openUrl(Activity list, String url, int resultCode) {
        Intent result = new Intent();
        result.putExtra("EXTRA_ID_URL", url);
        hostOf(list).setResult(resultCode, result);
        hostOf(list).finish();
    }

    /**
     * Hands the chosen entry to FavGridAddActivity's handler as message what when the list is its
     * picker (from is "BOOKMARK" or "HISTORY"), or else ends the host with its URL and resultCode.
     */
    public static void choose(Activity list, Handler picker, int what, int resultCode, String title,
            String url, String from) {
        if (picker == null) {
            openUrl(list, url, resultCode);
            return;
        }
        Message msg = picker.obtainMessage(what);
        Bundle data = new Bundle();
        data.putString("EXTRA_ID_URL", url);
        data.putString("EXTRA_ID_TITLE", title);
        data.putString("EXTRA_URL_FROM", from);
        msg.setData(data);
        msg.sendToTarget();
    }
}
