/*
 * Adds a custom navigation entry from a screen with two tabs hosting the bookmarks list and the
 * history list. Each tab's activity is started with an isCustom flag and a CustomNavigationHandler
 * wrapping mHandler. Picks from those activities come back as messages that either fill the title
 * and address fields or close this screen and open a URL in a new browser tab. The add button
 * checks both fields, stores the entry through CustomNavigationDao and reports the result by
 * toast. updateTabBackground restyles the two tab indicators after setup and on every tab change.
 */
package com.mellario.browser.navigation;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.bookmark.BookmarksListActivity;
import com.mellario.browser.controller.Controller;
import com.mellario.browser.history.HistoryListActivity;
import com.mellario.browser.main.MainActivity;
import com.mellario.browser.preferences.skin.SkinManager;
import com.mellario.browser.statistics.StatisticsUpdateRunnable;

public class CustomNavigationAdd extends TabActivity {

    private TabHost mTabHost;

    private BookmarksListActivity bookactivity;

    private HistoryListActivity hisactivity;

    private Button mAddButton;

    private EditText mEditTextTitle;

    private EditText mEditTextAddress;

    private CustomNavigationDao customNavigationDao;

    private Context context;

    /**
     * Indicator views for the bookmarks and history tabs, restyled by updateTabBackground.
     */
    RelativeLayout tabStyle1;

    RelativeLayout tabStyle2;

    private TextView text1;

    private TextView text2;

    /**
     * Marker images shown only under the selected tab's indicator.
     */
    private ImageView tabImage1;

    private ImageView tabImage2;

    /**
     * Message codes that mHandler dispatches on; the tab activities send them through the
     * CustomNavigationHandler in their intents.
     */
    private static final int HANDLER_BOORMARK = 1;

    private static final int HANDLER_HISTORY = 2;

    private static final int HANDLER_LOAD_URL = 3;

    private RelativeLayout mLayout;

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the activity, and messages are handled there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_BOORMARK:
                    // Only non-empty values overwrite the fields, so a pick without a title keeps
                    // whatever the user already typed.
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String urlStr = bundle.getString("EXTRA_ID_URL");
                        String title = bundle.getString("EXTRA_ID_TITLE");
                        if (urlStr != null && !urlStr.equals("")) {
                            mEditTextAddress.setText(urlStr);
                        }

                        if (title != null && !title.equals("")) {
                            mEditTextTitle.setText(title);
                        }
                    }

                    break;
                case HANDLER_HISTORY:
                    // The bundle variable declared in the first case is reused, because all case
                    // labels share one switch scope.
                    bundle = msg.getData();
                    if (bundle != null) {
                        String urlStr = bundle.getString("EXTRA_ID_URL");
                        String title = bundle.getString("EXTRA_ID_TITLE");
                        if (urlStr != null && !urlStr.equals("")) {
                            mEditTextAddress.setText(urlStr);
                        }

                        if (title != null && !title.equals("")) {
                            mEditTextTitle.setText(title);
                        }
                    }
                    break;
                case HANDLER_LOAD_URL:
                    bundle = msg.getData();
                    if (bundle != null) {
                        String url = bundle.getString("EXTRA_ID_URL");
                        String urlfrom = bundle.getString("EXTRA_URL_FROM");
                        // A present URL is logged with a source code that depends on
                        // EXTRA_URL_FROM; a missing URL falls back to the GeneralHomePage
                        // preference, or "about:start" if it is unset.
                        if (url != null) {
                            if (urlfrom != null && urlfrom.equals("BOOKMARK")) {
                                startStaticsUpdaterRunnable(9, 1, null, 1);
                            } else if (urlfrom != null && urlfrom.equals("HISTORY")) {
                                startStaticsUpdaterRunnable(9, 2, null, 1);
                            }
                        } else {
                            url = PreferenceManager.getDefaultSharedPreferences(CustomNavigationAdd.this).getString(
                                    "GeneralHomePage", "about:start");
                        }
                        // The screen is closed first, and the URL is then opened as a new tab in
                        // the main activity.
                        finish();
                        MainActivity.INSTANCE.getTabManager().buildNewTab(url, true);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_navigation_add_activity);
        mAddButton = (Button)findViewById(R.id.custom_navigation_add_title_button);
        mEditTextTitle = (EditText)findViewById(R.id.custom_navigation_add_edit_edit1);
        mEditTextAddress = (EditText)findViewById(R.id.custom_navigation_add_edit_edit2);
        mLayout = (RelativeLayout)findViewById(R.id.custom_navigation_layout);
        // Fills in the shared preferences if they are not yet set, so the getInt call below never
        // runs on a null.
        if (Controller.getInstance().getPreferences() == null) {
            Controller.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        }
        // A non-zero SkinCurrentId applies the SkinManager skin as the background; if no skin can
        // be loaded, an error toast is shown and the default background stays.
        if (Controller.getInstance().getPreferences().getInt("SkinCurrentId", 0) != 0) {
            BitmapDrawable skin = SkinManager.getInstant(this).getSkin();
            if (skin != null) {
                mLayout.setBackgroundDrawable(skin);
            } else {
                Toast.makeText(this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
            }
        }
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // Both indicators are inflated from the same tabstyle layout and differ only in their
        // label text.
        tabStyle1 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabstyle, null);
        text1 = (TextView)tabStyle1.findViewById(R.id.tab_labelrrrrr);
        tabImage1 = (ImageView)tabStyle1.findViewById(R.id.his_tab_bottom_imageview);
        text1.setText(context.getString(R.string.Main_MenuShowBookmarks));
        tabStyle2 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabstyle, null);
        text2 = (TextView)tabStyle2.findViewById(R.id.tab_labelrrrrr);
        tabImage2 = (ImageView)tabStyle2.findViewById(R.id.his_tab_bottom_imageview);
        text2.setText(context.getString(R.string.Main_MenuShowHistory));
        Intent bookmarkintent = new Intent().setClass(this, BookmarksListActivity.class);
        bookmarkintent.putExtra("isCustom", true);
        // Each tab gets its own handler object, but both wrap the same mHandler, so picks from
        // either tab land in the same switch.
        CustomNavigationHandler handler1 = new CustomNavigationHandler();
        handler1.setmHandler(mHandler);
        bookmarkintent.putExtra("handler", handler1);

        TabHost.TabSpec bookmarkspec = mTabHost.newTabSpec("tab1");
        bookmarkspec.setIndicator(tabStyle1);
        bookmarkspec.setContent(bookmarkintent);
        mTabHost.addTab(bookmarkspec);
        Intent hisintent = new Intent().setClass(this, HistoryListActivity.class);
        hisintent.putExtra("isCustom", true);

        CustomNavigationHandler handler2 = new CustomNavigationHandler();
        handler2.setmHandler(mHandler);
        hisintent.putExtra("handler", handler2);
        // The bookmarkspec variable is reused to build the history tab's spec.
        bookmarkspec = mTabHost.newTabSpec("tab2");
        bookmarkspec.setIndicator(tabStyle2);
        bookmarkspec.setContent(hisintent);
        mTabHost.addTab(bookmarkspec);
        // Tab 0 is selected before getCurrentActivity, so the cast to BookmarksListActivity
        // matches the activity actually shown.
        mTabHost.setCurrentTab(0);
        updateTabBackground(mTabHost);
        bookactivity = (BookmarksListActivity)getCurrentActivity();
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                if (tabId.equals("tab1")) {
                    bookactivity = (BookmarksListActivity)getCurrentActivity();


                } else if (tabId.equals("tab2")) {
                    setTitle(R.string.HistoryListActivity_Title);
                    hisactivity = (HistoryListActivity)getCurrentActivity();
                    // If bookmarks were deleted or edited in the first tab, the history list is
                    // refilled on switching. Clearing both flags stops the next switch from
                    // refilling again.
                    if (bookactivity.getIsDeleteItem() || bookactivity.getIsEditItem()) {
                        hisactivity.fillData();
                        bookactivity.setIsDeleteItem(false);
                        bookactivity.setIsEditItem(false);
                    }
                } else if (tabId.equals("weave")){
                    setTitle(R.string.WeaveBookmarksListActivity_Title);

                } else {
                    setTitle(R.string.ApplicationName);
                }
                updateTabBackground(mTabHost);
            }
        });

        customNavigationDao = new CustomNavigationDao(context);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String address = mEditTextAddress.getText().toString();
                String title = mEditTextTitle.getText().toString();

                // The address is checked before the title; values that are blank after trimming
                // are rejected with a toast and nothing is stored.
                if (address == null || address.trim().equals("")) {
                    Toast.makeText(context, context.getString(R.string.custom_nav_add_text_address_toast),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (title == null || title.trim().equals("")) {
                    Toast.makeText(context, context.getString(R.string.custom_nav_add_text_title_toast),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Result 0 means stored, so statistics are logged, a toast shows the quoted title
                // and the screen closes. -1 shows a failure toast, and any other value is reported
                // as an existing entry.
                int rusult = customNavigationDao.insertItem(-1L, null, title, address, 0,
                        1, 1);

                if (rusult == 0) {
                    startStaticsUpdaterRunnable(12, 2, address, 1);
                    Toast.makeText(context,
                            "\"" + title + "\"" + getString(R.string.custom_nav_add_success), Toast.LENGTH_SHORT)
                            .show();
                    finish();
                } else if (rusult == -1) {
                    Toast.makeText(context, context.getString(R.string.custom_nav_add_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.custom_nav_add_exist), Toast.LENGTH_SHORT).show();
                }

            }
        });
        Controller.getInstance().allActivitySetting(this);

    }

    /**
     * Styles the tab labels and markers: the selected tab gets input_text_color and a visible
     * marker, and the other gets default_gray and an invisible marker.
     */
    private void updateTabBackground(TabHost tabs) {

        for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
            final View view = tabs.getTabWidget().getChildAt(i);
            if (tabs.getCurrentTab() == i) {
                // 选中状态
            } else {
                // 非选中状态
            }
            // The styling depends only on the current tab, not on i, so each pass of the loop
            // applies the same state; index 0 highlights the bookmarks tab.
            if (tabs.getCurrentTab() == 0) {
                text1.setTextColor(getResources().getColor(R.color.input_text_color));
                text2.setTextColor(getResources().getColor(R.color.default_gray));
                tabImage1.setVisibility(View.VISIBLE);
                tabImage2.setVisibility(View.INVISIBLE);
            } else {
                text2.setTextColor(getResources().getColor(R.color.input_text_color));
                text1.setTextColor(getResources().getColor(R.color.default_gray));
                tabImage2.setVisibility(View.VISIBLE);
                tabImage1.setVisibility(View.INVISIBLE);
            }

        }
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {

        super.onResume();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Drops the DAO reference when the activity is destroyed.
        customNavigationDao = null;
    }

    /**
     * Forwards to StatisticsUpdateRunnable with this activity as the context.
     */
    private void startStaticsUpdaterRunnable(int eventType, int sourceType, String sourceData, int sourceCount) {
        StatisticsUpdateRunnable.startStaticsUpdaterRunnable(context, eventType, sourceType, sourceData, sourceCount);
    }

}
