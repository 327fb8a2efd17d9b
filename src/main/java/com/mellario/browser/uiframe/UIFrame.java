/*
 * Builds the browser's main screen from an inflated layout: a top title bar, a bottom menu bar, a
 * content area holding either the home NavigationView or the current tab's page, a progress bar
 * and two floating full-screen buttons. The mDisplayState field decides whether each command
 * (back, forward, reload, stop, pause, resume) goes to the NavigationView or to the TabManager.
 * After each change, the shared DisplayInfo is refilled and pushed to both bars through
 * updateDisplayInfo and updateDisplay. The class is the listener for the bars, popup, dialogs and
 * tabs, and passes app-level actions such as settings, downloads, sharing, custom views and
 * context menus to its UIFrameListener. ConfigManager flags for full-screen mode, clean exit, skin
 * id and image loading are read and written here, and the constructor must finish before any other
 * call because it creates every view and the TabManager.
 */
package com.mellario.browser.uiframe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.bookmark.BookmarkManager;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.navigation.NavigationView;
import com.mellario.browser.skin.SkinManager;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.tab.TabListener;
import com.mellario.browser.tab.TabManager;
import com.mellario.browser.utils.DensityUtil;

import java.util.Locale;

/**
 * 管理不同的显示frame
 * 
 */
public class UIFrame implements
        TopTitleBar.TopTitleBarListener, BottomMenuBar.BottomMenuBarListener, View.OnClickListener,
        AddOperationsPopupWindow.AddOperationsListener, MenuDialog.MenuDialogListener,
        TabListDialog.TabListDialogListener, RecoveryDialog.RecoveryDialogListener, TabListener {
    /**
     * Display states: mDisplayState is only ever set to NAVIGATION_VIEW or TAB here, while
     * NAVIGATION_AND_TAB is only seen as a per-tab state read back from TabManager in changeToTab.
     */
    public static final int DISPLAY_STATE_NAVIGATION_VIEW = 1;
    public static final int DISPLAY_STATE_TAB = 2;
    public static final int DISPLAY_STATE_NAVIGATION_AND_TAB = 3;
    /**
     * Message code for mMainThreadHandler, posted by onTouchTabFullScreen to hide the show-menu
     * button after a delay.
     */
    private static final int HIDE_FULL_SCREEN_SHOW_MENU_BUTTON = 0;

    /**
     * Because only the two plain states are ever assigned, the branches below that test
     * NAVIGATION_VIEW and TAB together cover every value this field can hold.
     */
    private int mDisplayState = DISPLAY_STATE_NAVIGATION_VIEW;

    private Context mContext;
    private RelativeLayout mFrameLayout;
    private TopTitleBar mTitleBar;
    private BottomMenuBar mMenuBar;
    private FrameLayout mContent;

    /**
     * Receives every app-level request (orientation, full-screen, menu items, custom views); it is
     * dereferenced without null checks, so it must be set before any callback fires.
     */
    private UIFrameListener mListener;
    /**
     * Floating buttons that are only shown while full-screen mode has hidden the bars; the two are
     * shown and hidden by different methods below.
     */
    private ImageButton mFullScreenStopLoadingButton;
    private ImageButton mFullScreenShowMenuButton;
    private ProgressBar mProgressBar;

    private NavigationView mNavigationView;
    private TabManager mTabManager;

    // add operations button popup window
    private AddOperationsPopupWindow mAddOperationsPopupWindow;
    /**
     * Created once in the constructor and reused for every show; the tab list dialog gets a fresh
     * copy of the tab list each time it opens.
     */
    private MenuDialog mMenuDialog;
    private TabListDialog mTabListDialog;

    /**
     * True while the title and menu bars are visible; only showBars and hideBars change it, and
     * the full-screen buttons are only made visible while it is false.
     */
    private boolean mDisplayBars;
    /**
     * Holds the title, url, tab count, progress, loading flag and back/forward flags; many
     * callbacks write it, and updateDisplay hands it to both bars.
     */
    private DisplayInfo mDisplayInfo;

    private TabNavigationClient mNavigationClient;

    /**
     * Creates the views and wires their listeners, opens a first blank tab, and decides whether to
     * restore tabs after an unclean exit. It then marks the session as unclean until destroy()
     * runs, applies the skin and restores full-screen mode; savedStateWhenExit true restores tabs
     * without showing the recovery dialog.
     */
    public UIFrame(Context context, UIFrameListener listener,
            boolean savedStateWhenExit) {
        mContext = context;
        mListener = listener;
        mDisplayState = DISPLAY_STATE_NAVIGATION_VIEW;
        // Created before the views because createNavigationView passes it to TabNavigationClient,
        // and this object is registered as its TabListener.
        mTabManager = new TabManager(mContext, this);
        mDisplayBars = true;
        mDisplayInfo = new DisplayInfo();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFrameLayout = (RelativeLayout) inflater.inflate(R.layout.ui_frame,
                null);
        mTitleBar = (TopTitleBar) mFrameLayout.findViewById(R.id.top_title_bar);
        mTitleBar.setTopTitleBarListener(this);
        mMenuBar = (BottomMenuBar) mFrameLayout
                .findViewById(R.id.bottom_menu_bar);
        mMenuBar.setBottomMenuBarListener(this);
        mContent = (FrameLayout) mFrameLayout.findViewById(R.id.content);

        mFullScreenStopLoadingButton = (ImageButton) mFrameLayout
                .findViewById(R.id.fullscreen_stop_loading_button);

        mFullScreenShowMenuButton = (ImageButton) mFrameLayout
                .findViewById(R.id.fullscreen_show_menu_button);

        mFullScreenStopLoadingButton.setOnClickListener(this);
        mFullScreenShowMenuButton.setOnClickListener(this);

        mProgressBar = (ProgressBar) mFrameLayout
                .findViewById(R.id.progress_bar);
        // The progress bar starts hidden with a -3dp bottom margin; updateDisplayProgress switches
        // the margin to 0 when it shows the bar and back to -3dp when it hides it, so both places
        // must stay in step.
        mProgressBar.setVisibility(View.INVISIBLE);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mProgressBar
                .getLayoutParams();
        lp.setMargins(0, 0, 0, DensityUtil.dip2px(mContext, -3));
        mProgressBar.setLayoutParams(lp);

        // init add operations popup window
        mAddOperationsPopupWindow = new AddOperationsPopupWindow(mContext);
        mAddOperationsPopupWindow.setAddOperationsListener(this);

        mMenuDialog = new MenuDialog(mContext);
        mMenuDialog.setMenuDialogListener(this);

        mTabListDialog = new TabListDialog(mContext);
        mTabListDialog.setTabListDialogListener(this);

        // The NavigationView is the first child of mContent, which matches the initial
        // DISPLAY_STATE_NAVIGATION_VIEW.
        createNavigationView();
        // The first-login flag defaults to true when unset and is cleared at once, so only the
        // very first launch sees true and skips tab recovery.
        boolean firstLogin = ConfigManager
                .getFirstLoginStatus(true);
        if (firstLogin) {
            ConfigManager.setFirstLoginStatus(false);
        }
        // A blank tab always exists before recovery is considered; confirming recovery closes it
        // again along with any others.
        mTabManager.createNewTab(null, null);
        // 获取退出时的状态
        boolean lastExitSuccess = ConfigManager
                .getLastExitSuccess(true);
        boolean allLastTabUrlIsNull = mTabManager.allLastTabUrlIsNull();
        // Recovery is offered only when this is not the first launch, the last run never reached
        // destroy(), and at least one saved tab had a url; for example, a crash with two saved
        // pages gives lastExitSuccess false and allLastTabUrlIsNull false, so the dialog is shown,
        // or tabs are restored directly if savedStateWhenExit is true.
        if (!firstLogin) {
            if (!lastExitSuccess && !allLastTabUrlIsNull) {
                if (!savedStateWhenExit) {
                    recoveryTabStatus();
                } else {
                    onRecoveryConfirmButtonPressed();
                }
            }
        } else {
            ConfigManager.getFullScreenMode(false);
        }

        // 设置退出标志为异常退出
        ConfigManager.setLastExitSuccess(false);

        // The skin is applied after the dialogs exist, because changeBackgroundImage also reskins
        // the tab list dialog.
        changeBackgroundImage();
        
        // enterFullScreen hides the bars only when mDisplayState is already DISPLAY_STATE_TAB;
        // otherwise it only stores the flag and notifies the listener, and changeToTab hides the
        // bars later.
        boolean lastFullScreenMode = ConfigManager.getFullScreenMode(false);
        if(lastFullScreenMode) {
        	enterFullScreen();
        }

    }

    /**
     * 发生皮肤更改的时候调用，更改皮肤图片
     */
    public void changeBackgroundImage() {
        // Skin id 0 selects the default background colour; any other id loads the bitmap from
        // SkinManager, and if that yields null the user is warned and the stored id is reset to 0,
        // though the bars below still receive the id read at the start of this call.
        Bitmap bitmap = null;
        int currentId = ConfigManager.getSkinCurrentId(0);
        if (currentId != 0) {
            bitmap = SkinManager.getInstance().getSkin();
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(mContext
                        .getResources(), bitmap);
                mFrameLayout.setBackgroundDrawable(drawable);
            } else {
                Toast.makeText(mContext, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
                ConfigManager.setSkinCurrentId(0);
            }
        } else {
            mFrameLayout.setBackgroundResource(R.color.home_page_backgroup);
        }

        mTitleBar.changeSkin(currentId);
        mMenuBar.refresh(currentId);
        mTabListDialog.changeSkin(currentId);
    }

    /**
     * destroy() tears down the tabs and the navigation view before recording a clean exit, which
     * is what the constructor checks on the next launch.
     */
    public void destroy() {
        mTabManager.destroy();
        if (null != mNavigationView) {
            mNavigationView.destroy();
        }
        // 设置退出标志为正常退出
        ConfigManager.setLastExitSuccess(true);
    }

    /**
     * Shows the recovery dialog; the user's answer comes back through
     * onRecoveryConfirmButtonPressed or onRecoveryCancelButtonPressed.
     */
    public void recoveryTabStatus() {
        RecoveryDialog dialog = new RecoveryDialog(mContext);
        dialog.setListener(this);
        dialog.show();
    }

    /**
     * Creates the single NavigationView filling its parent and connects it to the tabs through a
     * TabNavigationClient, so navigation actions can reach TabManager and this frame.
     */
    private void createNavigationView() {

        mNavigationView = new NavigationView(mContext);
        if (Build.VERSION.SDK_INT < 8) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            mNavigationView.setLayoutParams(p);
        } else {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            mNavigationView.setLayoutParams(p);
        }

        // The client holds both this frame and mTabManager, which is why the TabManager has to
        // exist before this method runs.
        mNavigationClient = new TabNavigationClient(mContext, this,
                mTabManager);
        mNavigationView.setNavigationListener(mNavigationClient);
        mContent.addView(mNavigationView);
    }

    public void setUIFrameListener(UIFrameListener listener) {
        mListener = listener;
    }

    public View getView() {
        return mFrameLayout;
    }

    /**
     * Removes every child of the content area, including the NavigationView, before adding the
     * given view.
     */
    public void setContentView(View contentView) {
        mContent.removeAllViews();
        mContent.addView(contentView);
    }

    public void openMenuDialog() {
        // Opens the menu exactly as the menu bar's settings button does, positioned by the menu
        // bar's measured height.
        menuBarOnSettingButtonClick(mMenuBar);
    }

    /**
     * 清理标签页历史
     */
    public void clearTabHistory() {
        mTabManager.clearAllHistory();
    }

    /**
     * 进入全屏
     */
    public void enterFullScreen() {
        // The preference is saved first, so later switches to a tab page see it; the bars are
        // hidden at once only on a tab page, and on the home view they stay until changeToTab
        // hides them.
        ConfigManager.setFullScreenMode(true);
        if (mDisplayState == DISPLAY_STATE_TAB) {
            hideBars();
            showFullScreenViews();
            mFrameLayout.requestLayout();
        }
        mListener.onEnterFullScreen();
    }

    /**
     * 退出全屏
     */
    public void exitFullScreen() {
        // Unlike entering, leaving full screen shows the bars and hides the floating buttons
        // whatever the current display state is.
        ConfigManager.setFullScreenMode(false);
        showBars();
        hideFullScreenViews();
        mFrameLayout.requestLayout();
        mListener.onExitFullScreen();
    }

    /**
     * 全屏模式下隐藏按钮
     */
    public void hideFullScreenViews() {
        // The visibility checks only skip calls that would change nothing.
        if (View.INVISIBLE != mFullScreenShowMenuButton.getVisibility()) {
            mFullScreenShowMenuButton.setVisibility(View.INVISIBLE);
        }

        if (View.INVISIBLE != mFullScreenStopLoadingButton.getVisibility()) {
            mFullScreenStopLoadingButton.setVisibility(View.INVISIBLE);
        }

    }

    public void showFullScreenViews() {
        // Shows only the stop-loading button, and only when the bars are hidden and DisplayInfo
        // says a page is loading; the show-menu button is shown by onTouchTabFullScreen instead.
        if (!mDisplayBars
                && mFullScreenStopLoadingButton.getVisibility() != View.VISIBLE) {
            if (mDisplayInfo.getLoading()) {
                mFullScreenStopLoadingButton.setVisibility(View.VISIBLE);
            }
        }

    }

    public void hideBars() {
        // GONE rather than INVISIBLE, so the bars give up their space to the content area.
        if (View.GONE != mTitleBar.getVisibility()) {
            mTitleBar.setVisibility(View.GONE);
        }

        if (View.GONE != mMenuBar.getVisibility()) {
            mMenuBar.setVisibility(View.GONE);
        }
        mDisplayBars = false;
    }

    public void showBars() {
        if (mTitleBar.getVisibility() != View.VISIBLE) {
            mTitleBar.setVisibility(View.VISIBLE);
        }

        if (mMenuBar.getVisibility() != View.VISIBLE) {
            mMenuBar.setVisibility(View.VISIBLE);
        }
        mDisplayBars = true;
    }


    /**
     * Only the view that is currently showing is paused or resumed, so a hidden tab or navigation
     * view keeps whatever pause state the last switch gave it.
     */
    public void onPause() {
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
            mNavigationView.onPause();
        }
        if (mDisplayState == DISPLAY_STATE_TAB) {
            mTabManager.onPause();
        }
    }

    public void onResume() {
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
            mNavigationView.onResume();
        }

        if (mDisplayState == DISPLAY_STATE_TAB) {
            mTabManager.onResume();
        }
    }

    @Override
    public void changeToNavigationView() {
        // When coming from a tab, the tab's view is removed from mContent and paused before the
        // navigation view resumes and takes focus; the rest runs even when already on the home
        // view.
        if (mDisplayState == DISPLAY_STATE_TAB) {
            mDisplayState = DISPLAY_STATE_NAVIGATION_VIEW;
            mTabManager.currentTabHide(mContent);
            mTabManager.currentTabOnPause();
            mNavigationView.onResume();
            mNavigationView.requestFocus();
        }
        // The home view is locked to portrait, while tab pages release the orientation.
        mListener.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The per-tab state is stored so that switching back to this tab later picks the same view
        // in tabListDialogOnItemClick and onBackButtonPressed.
        mTabManager.currentTabSetDisplayState(DISPLAY_STATE_NAVIGATION_VIEW);
        // Full screen only hides the bars on tab pages, so they come back here while the
        // preference stays on.
        if (ConfigManager.getFullScreenMode(false)) {
            showBars();
        }
        updateDisplayInfo();
        // 添加统计
        StatisticsManager.getInstance()
                .addStatistic(
                        1,
                        mNavigationView.getViewPagerStatisticsArray(),
                        null,
                        1);
    }

    @Override
    public void changeToTab() {
        // When the current tab's stored state is NAVIGATION_AND_TAB, only mDisplayState and the
        // orientation change: the tab's view is not attached, not resumed and its stored state is
        // left alone.
        if (mTabManager.getTabDisplayState(mTabManager.getCurrentTabId()) == DISPLAY_STATE_NAVIGATION_AND_TAB) {
            mDisplayState = DISPLAY_STATE_TAB;
            mListener
                    .changeOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            updateDisplayInfo();
        } else {
            // The tab view is attached and resumed only when coming from the home view; if already
            // on a tab page, this block is skipped and only the orientation, stored state and bars
            // are refreshed.
            if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
                mDisplayState = DISPLAY_STATE_TAB;
                mNavigationView.onPause();
                mTabManager.currentTabDisplay(mContent);
                mTabManager.currentTabOnResume();
            }
            mListener
                    .changeOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mTabManager.currentTabSetDisplayState(DISPLAY_STATE_TAB);
            if (ConfigManager.getFullScreenMode(false)) {
                hideBars();
            }

            updateDisplayInfo();
        }
    }

    @Override
    public void forceChangeToNavigationView() {
        // Same steps as changeToNavigationView but without checking the current state and without
        // the statistics call; used after the current tab has been switched or closed, when the
        // old state says nothing about what mContent shows.
        mDisplayState = DISPLAY_STATE_NAVIGATION_VIEW;
        mTabManager.currentTabHide(mContent);
        mTabManager.currentTabOnPause();
        mNavigationView.onResume();
        mNavigationView.requestFocus();

        mListener.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mTabManager.currentTabSetDisplayState(DISPLAY_STATE_NAVIGATION_VIEW);
        if (ConfigManager.getFullScreenMode(false)) {
            showBars();
        }
        updateDisplayInfo();
    }

    @Override
    public void forceChangeToTab() {
        // Unconditional form of changeToTab, which always attaches and resumes the current tab's
        // view, for the same tab-switching callers.
        mDisplayState = DISPLAY_STATE_TAB;
        mNavigationView.onPause();
        mTabManager.currentTabDisplay(mContent);
        mTabManager.currentTabOnResume();
        mListener.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        mTabManager.currentTabSetDisplayState(DISPLAY_STATE_TAB);
        if (ConfigManager.getFullScreenMode(false)) {
            hideBars();
        }
        updateDisplayInfo();
    }

    @Override
    public void onCurrentTabHide() {
        // Removes the current tab's view from the content area without changing mDisplayState.
        mTabManager.currentTabHide(mContent);
    }

    public void hideTabForVideo(){
        // Used around video playback: it changes only visibility, leaving the tab attached and the
        // display state as it was.
        mTabManager.currentTabSetVisibility(View.INVISIBLE);
    }

    public void displayTabForVideo(){
        mTabManager.currentTabSetVisibility(View.VISIBLE);
    }

    /**
     * On a tab page this is always true, because goBack falls back to the parent tab and then to
     * the home view.
     */
    public boolean canGoBack() {
        boolean result = false;
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
            result = mNavigationView.canGoBack();
        } else if (mDisplayState == DISPLAY_STATE_TAB) {
            result = true;
        }
        return result;
    }

    public boolean canGoForward() {
        boolean result = false;
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
            result = mNavigationView.canGoForward();
            // From the home view, forward can reopen the current tab's history even when the
            // navigation view itself has nowhere to go.
            if (!result) {
                result = mTabManager.currentTabHasHistory();
            }
        } else if (mDisplayState == DISPLAY_STATE_TAB) {
            result = mTabManager.currentTabCanGoForward();
        }
        return result;
    }

    public void goForward() {
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
            // Mirrors canGoForward: navigation history first, else the current tab's first history
            // entry.
            if (mNavigationView.canGoForward()) {
                mNavigationView.goForward();
            } else {
                mTabManager.currentTabLoadFirstHistory();
            }
        } else if (mDisplayState == DISPLAY_STATE_TAB) {
            mTabManager.currentTabGoForward();
        }
    }

    public void goBack() {
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
            mNavigationView.goBack();
        } else if (mDisplayState == DISPLAY_STATE_TAB) {
            // After a tab step back the progress is reset to 0 so the bar hides until the tab
            // reports a new start; with no tab history the parent tab is tried, and only if that
            // fails does the home view appear.
            if (mTabManager.currentTabCanGoBack()) {
                mTabManager.currentTabGoBack();
                mDisplayInfo.setLoadProgress(0);
            } else {
                if (!mTabManager.currentTabChangeToParentTab()) {
                    changeToNavigationView();
                }
            }
        }
    }

    /**
     * Reads live progress from whichever view is showing; 0 is returned for any other state.
     */
    public int getLoadProgress() {
        int progress = 0;
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
            progress = mNavigationView.getProgress();
        } else if (mDisplayState == DISPLAY_STATE_TAB) {
            progress = mTabManager.currentTabGetLoadProgress();
        }
        return progress;
    }

    @Override
    public void updateDisplayInfo() {

        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
            mDisplayInfo.setTabCount(mTabManager.getTabCount());
            String url = mNavigationView.getUrl();
            String title = mNavigationView.getTitle();
            // On the home view a null title becomes the url-input hint text, while on a tab page a
            // null or empty title becomes the url.
            if (title == null) {
                title = mContext.getResources().getString(
                        R.string.urlInputTextTip);
            }
            mDisplayInfo.setTitle(title);
            mDisplayInfo.setUrl(url);
            if (mNavigationView.isNavigationWebPage()) {
                mDisplayInfo.setType(2);
            } else {
                mDisplayInfo.setType(1);
            }
        }

        if (mDisplayState == DISPLAY_STATE_TAB) {
            mDisplayInfo.setTabCount(mTabManager.getTabCount());
            String url = mTabManager.currentTabGetUrl();
            String title = mTabManager.currentTabGetTitle();
            if (title == null || title.equals("")) {
                title = url;
            }
            mDisplayInfo.setTitle(title);
            mDisplayInfo.setUrl(url);
            mDisplayInfo.setType(2);
        }
        // Progress and the back/forward flags are recomputed from live state, overwriting any
        // value set directly on DisplayInfo earlier.
        mDisplayInfo.setLoadProgress(getLoadProgress());
        mDisplayInfo.setCanGoBack(canGoBack());
        mDisplayInfo.setCanGoForward(canGoForward());

        updateDisplay();
    }

    /**
     * Order matters: the bars read DisplayInfo first, then the progress bar and full-screen
     * buttons are adjusted from the same values.
     */
    private void updateDisplay() {
        mTitleBar.onDisplayInfoChanged(mDisplayInfo);
        mMenuBar.onDisplayInfoChanged(mDisplayInfo);
        updateDisplayProgress();
        updateDisplayFullScreen();

    }

    private void updateDisplayProgress() {
        int progress = mDisplayInfo.getLoadProgress();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mProgressBar
                .getLayoutParams();
        // Both 0 and 100 count as idle: the bar is reset, hidden and pulled back by the -3dp
        // margin, and the show-menu button is hidden too; for example 45 shows the bar at 45 with
        // a zero margin.
        if ((progress == 0) || (progress == 100)) {
            mProgressBar.setProgress(0);
            if (View.INVISIBLE != mFullScreenShowMenuButton.getVisibility()) {
                mFullScreenShowMenuButton.setVisibility(View.INVISIBLE);
            }
            if (View.INVISIBLE != mProgressBar.getVisibility()) {
                mProgressBar.setVisibility(View.INVISIBLE);
                lp.setMargins(0, 0, 0, DensityUtil.dip2px(mContext, -3));
            }
        } else {
            mProgressBar.setProgress(progress);
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
                lp.setMargins(0, 0, 0, 0);
            }
        }
        // The layout params are written back on every call, because setMargins only changes the
        // object returned by getLayoutParams.
        mProgressBar.setLayoutParams(lp);

    }

    private void updateDisplayFullScreen() {
        // Acts only when the full-screen preference is on and the bars are hidden; the stop button
        // then mirrors the loading flag in both directions.
        if (!ConfigManager.getFullScreenMode(false)) {
            return;
        }
        if (mDisplayBars) {
            return;
        }

        boolean loading = mDisplayInfo.getLoading();
        if (!loading
                && View.INVISIBLE != mFullScreenStopLoadingButton
                        .getVisibility()) {
            mFullScreenStopLoadingButton.setVisibility(View.INVISIBLE);
        }
        if (loading
                && mFullScreenStopLoadingButton.getVisibility() != View.VISIBLE) {
            mFullScreenStopLoadingButton.setVisibility(View.VISIBLE);
        }

    }

    // on full screen mode, stop loading or show menu button pressed
    @Override
    public void onClick(View v) {
        // After stopping, loading is cleared and progress set to 0, so updateDisplay hides both
        // the progress bar and this button.
        if (v == mFullScreenStopLoadingButton) {
            if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
                mNavigationView.onStop();
            }
            if (mDisplayState == DISPLAY_STATE_TAB) {
                mTabManager.currentTabStopLoading();
            }
            mDisplayInfo.setLoading(false);
            mDisplayInfo.setLoadProgress(0);
            updateDisplay();
        }

        // The bars come back but the full-screen preference stays on, so the next
        // onTouchTabFullScreen sees mDisplayBars true and hides them again.
        if (v == mFullScreenShowMenuButton) {
            showBars();
            hideFullScreenViews();
        }

    }

    @Override
    public void titleBarOnBookMarkButtonClick(TopTitleBar titleBar) {
        // The popup is placed 23 raw pixels below the title bar's bottom edge and is not reopened
        // while already showing.
        if (!mAddOperationsPopupWindow.isShowing()) {
            mAddOperationsPopupWindow.showAtLocation(mFrameLayout, Gravity.NO_GRAVITY,titleBar.getBottom()+23);
        }
    }

    @Override
    public void titleBarOnGoButtonClick(TopTitleBar titleBar, int goButtonState) {
        // Go button states: 0 loads the typed text, 1 reloads and 2 stops; typed text always goes
        // to the current tab, even from the home view.
        if (goButtonState == 0) {
            String input = titleBar.getTitle();
            if (input != null && !input.equals("")) {
                mTabManager.currentTabLoadUrl(titleBar.getTitle());
            }
        }

        if (goButtonState == 1) {
            if (mDisplayState == DISPLAY_STATE_TAB) {
                mTabManager.currentTabReload();
            }
            if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
                mNavigationView.reload();
            }
        }

        if (goButtonState == 2) {
            if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
                mNavigationView.onStop();
            }
            if (mDisplayState == DISPLAY_STATE_TAB) {
                mTabManager.currentTabStopLoading();
            }
        }
    }

    @Override
    public void titleBarOnTextViewClick(TopTitleBar titleBar) {
        // The listener gets an empty string from the home view and the current tab's url
        // otherwise.
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
            mListener.onTitleBarClick("");
        } else {
            mListener.onTitleBarClick(mTabManager.currentTabGetUrl());
        }
    }

    @Override
    public void titleBarOnTextViewFocusChange(TopTitleBar titleBar,
            boolean hasFocus) {
        // Any focus change, gained or lost, resets the text to the current tab's title.
        String title = mTabManager.currentTabGetTitle();
        titleBar.setTitle(title);
    }

    @Override
    public boolean titleBarOnTextViewKey(TopTitleBar titleBar, View v,
            int keyCode, KeyEvent event) {
        boolean result = false;
        // Enter loads the text into the current tab and consumes the key; other keys return false
        // so the text view handles them.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            mTabManager.currentTabLoadUrl(titleBar.getTitle());
            result = true;
        }
        return result;
    }

    @Override
    public void titleBarAfterTextViewTextChanged(TopTitleBar titleBar,
            Editable s) {
        String tabTitle = mTabManager.currentTabGetTitle();
        String tabBarTitle = titleBar.getTitle();
        // With no tab title, or no text, the go button is left as it was.
        if (tabTitle == null || tabBarTitle == null) {
            return;
        }

        // Text equal to the page title means nothing was edited, so the button offers reload (1);
        // any edit switches it to go (0).
        if (tabTitle.equals(tabBarTitle)) {
            titleBar.changeGoButtonState(1);
        } else {
            titleBar.changeGoButtonState(0);
        }
    }

    public boolean onBackButtonPressed() {
        // Returns false only when nothing can go back and exactly one tab is open, leaving the
        // caller to handle the key; for example, with three tabs and no history the current tab is
        // closed and the view follows the new current tab's stored state.
        boolean result = true;
        if (canGoBack()) {
            goBack();
            updateDisplay();
        } else if (mTabManager.getTabCount() != 1) {
            mTabManager.closeCurrentTab();
            if (mTabManager.currentTabGetDisplayState() == DISPLAY_STATE_NAVIGATION_VIEW) {
                forceChangeToNavigationView();
            } else {
                forceChangeToTab();
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void menuBarOnBackButtonClick(BottomMenuBar menuBar) {
        // Unlike onBackButtonPressed, this closes the current tab without checking the tab count
        // and without switching the view.
        if (canGoBack()) {
            goBack();
        } else {
            mTabManager.closeCurrentTab();
        }
        updateDisplay();
    }

    @Override
    public void menuBarOnForwardButtonClick(BottomMenuBar menuBar,
            boolean stopState) {
        // stopState true means the forward button is acting as a stop button while a page loads.
        if (stopState) {
            if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
                mNavigationView.onStop();
            }
            if (mDisplayState == DISPLAY_STATE_TAB) {
                mTabManager.currentTabStopLoading();
                // Progress is reset only for tabs; the home view keeps its value until its own
                // callbacks update it.
                mDisplayInfo.setLoadProgress(0);
            }
            updateDisplay();
        } else {
            goForward();
        }
    }

    @Override
    public void menuBarOnSettingButtonClick(BottomMenuBar menuBar) {
        // The menu is offset by the menu bar's measured height, which is 0 before the bar has been
        // measured.
        mMenuDialog.showAtLocation(mFrameLayout, Gravity.NO_GRAVITY, menuBar.getMeasuredHeight());
    }

    @Override
    public void menuBarOnPagesButtonClick(BottomMenuBar menuBar) {
        // The dialog gets a copy of the tab list, so changes to it do not affect the TabManager's
        // own list.
        mTabListDialog.setTabList(mTabManager.getTabListCopy());
        mTabListDialog.showAtLocation(mFrameLayout, Gravity.NO_GRAVITY, 0);
    }

    @Override
    public void menuBarOnHomeButtonClick(BottomMenuBar menuBar) {
        // Home on the home view pages through its pages; on a tab page it switches back to the
        // home view.
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
            mNavigationView.flipThroughPages();
        }
        if (mDisplayState == DISPLAY_STATE_TAB) {
            changeToNavigationView();
        }
    }

    @Override
    public void addOperationToBookmark() {
        // Three cases: the bare home view has no page to save; a web page shown in the navigation
        // view uses its title and url; otherwise the current tab supplies them, with an empty
        // title replaced by the url.
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW
                && !mNavigationView.isNavigationWebPage()) {
            Toast.makeText(
                    mContext,
                    mContext.getResources().getString(
                            R.string.addBookmarkNoWebTip), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW
                && mNavigationView.isNavigationWebPage()) {
            String title = mNavigationView.getTitle();
            String url = mNavigationView.getUrl();
            if (url == null || url.equals("")) {
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(
                                R.string.WithoutUrl), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // Unlike the tab branch, the title here is passed as it is, even if null or empty.
            BookmarkManager.addBookmarkAsync(title, url);
        } else {
            String title = mTabManager.currentTabGetTitle();
            String url = mTabManager.currentTabGetUrl();
            if (url == null || url.equals("")) {
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(
                                R.string.WithoutUrl), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            if (title == null || title.equals("")) {
                title = url;
            }
            BookmarkManager.addBookmarkAsync(title, url);
        }
    }

    @Override
    public void addOperationToShortcut() {
        // Same home-view checks as for bookmarks, except that a missing url shows the no-web-page
        // tip.
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW
                && !mNavigationView.isNavigationWebPage()) {
            Toast.makeText(
                    mContext,
                    mContext.getResources().getString(
                            R.string.addBookmarkNoWebTip), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW
                && mNavigationView.isNavigationWebPage()) {
            String title = mNavigationView.getTitle();
            String url = mNavigationView.getUrl();
            if (url == null || url.equals("")) {
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(
                                R.string.addBookmarkNoWebTip), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            mListener.onAddToShortcutMenuItemClick(title, url);
        } else {
            // A tab with no title shows the tip only while still loading; a finished load with a
            // null title returns silently, and an empty title is passed on as it is.
            if (mTabManager.currentTabGetTitle() == null) {
                if (mTabManager.currentTabGetLoadProgress() != 100) {
                    Toast.makeText(
                            mContext,
                            mContext.getResources().getString(
                                    R.string.addBookmarkNoWebTip),
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
            String title = mTabManager.currentTabGetTitle();
            String url = mTabManager.currentTabGetUrl();
            mListener.onAddToShortcutMenuItemClick(title, url);
        }
    }

    @Override
    public void addOperationToQuickLink() {
        // Adds the page to the navigation view's favourite grid with the default asset icon and id
        // "-1", falling back to the url for an empty title; a return value of 0 also records a
        // statistic.
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
            String title = null;
            String url = null;
            String iconPath = null;
            if (mNavigationView.isNavigationWebPage()) {
                iconPath = "file:///android_asset/images/custom_navigation_default.png";
                title = mNavigationView.getTitle();
                url = mNavigationView.getUrl();
                if (title == null || title.equals("")) {
                    title = url;
                }
                int result = mNavigationView.addFavGridItem("-1", iconPath, title,url);
                if (result == 0) {
                    StatisticsManager
                            .getInstance()
                            .addStatistic(
                                    12,
                                    3,
                                    url, 1);
                }
            } else {
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(
                                R.string.addBookmarkNoWebTip), Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            String title = null;
            String url = null;
            String iconPath = null;
            iconPath = "file:///android_asset/images/custom_navigation_default.png";
            title = mTabManager.currentTabGetTitle();
            url = mTabManager.currentTabGetUrl();
            if (title == null || title.equals("")) {
                title = url;
            }
            // Even on a tab page the item is added to the shared NavigationView, and the tab's
            // title and url are not checked for null before the call.
            int result = mNavigationView.addFavGridItem("-1", iconPath, title, url);
            if (result == 0) {
                StatisticsManager
                        .getInstance()
                        .addStatistic(
                                12,
                                3,
                                url, 1);
            }
        }
    }

    @Override
    public void menuDialogOnAddToBookmarkItemClick() {
        addOperationToBookmark();
    }

    @Override
    public void menuDialogOnOpenBookmarkItemClick() {
        mListener.onOpenBookmarkMenuItemClick();
    }

    @Override
    public void menuDialogOnRefreshItemClick() {
        // Reloads whichever view is showing, as the go button does in state 1.
        if (mDisplayState == DISPLAY_STATE_TAB) {
            mTabManager.currentTabReload();
        }
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
            mNavigationView.reload();
        }
    }

    @Override
    public void menuDialogOnDisplayImageItemClick() {
        String showMessage = null;
        // Images default to enabled when unset; the stored value is flipped and the matching tip
        // is chosen.
        if (ConfigManager.getBrowserEnableImages(true)) {
            ConfigManager.setBrowserEnableImages(false);
            showMessage = mContext.getResources().getString(
                    R.string.imageDisableTip);
        } else {
            ConfigManager.setBrowserEnableImages(true);
            showMessage = mContext.getResources().getString(
                    R.string.imageEnableTip);
        }
        // make all tab display mode be same as default;
        mTabManager.changeTabDisplayImageMode();
        Toast.makeText(mContext, showMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void menuDialogOnDownloadItemClick() {
        mListener.onDownloadMenuItemClick();
    }

    @Override
    public void menuDialogOnFullScreenItemClick() {
        // Toggles on the stored preference, not on whether the bars are currently visible.
        if (!ConfigManager.getFullScreenMode(false)) {
            enterFullScreen();
        } else if (ConfigManager.getFullScreenMode(false)) {
            exitFullScreen();
        }
    }

    @Override
    public void menuDialogOnShareItemClick() {
        // The same three cases as for bookmarks, but no url checks: null title or url values are
        // passed to the listener as they are.
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW
                && !mNavigationView.isNavigationWebPage()) {
            Toast.makeText(
                    mContext,
                    mContext.getResources().getString(R.string.sharePageTip),
                    Toast.LENGTH_SHORT).show();
        } else {
            if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW
                    && mNavigationView.isNavigationWebPage()) {
                String title = mNavigationView.getTitle();
                String url = mNavigationView.getUrl();
                mListener.onShareMenuItemClick(title, url);
            } else {
                String title = mTabManager.currentTabGetTitle();
                String url = mTabManager.currentTabGetUrl();
                mListener.onShareMenuItemClick(title, url);
            }
        }
    }

    /* 退出浏览器 */
    @Override
    public void menuDialogOnExitBrowserItemClick() {
        mListener.onExitBrowserMenuItemClick();
    }

    @Override
    public void menuDialogOnSettingItemClick() {
        // 跳转到设置页面
        mListener.onSettingMenuItemClick();
    }

    @Override
    public void menuDialogOnSkinItemClick() {
        mListener.onSkinMenuItemClick();

    }

    @Override
    public void menuDialogOnNightModeItemClick() {
        mListener.onNightModeMenuItemClick();
    }

    @Override
    public void menuDialogOnPrivateReadItemClick() {
        mListener.onPrivateReadMenuItemClick();
    }

    @Override
    public void menuDialogOnLightItemClick() {
        mListener.onLightMenuItemClick();
    }

    @Override
    public void menuDialogOnFeedbackItemClick() {
        // The language query value comes from the device's default locale; the page is loaded into
        // the current tab, whatever view is showing.
        String feedbackUrl = "http://feedback.example:9008/feedback/index?a={MOPO_BID}&b={MOPO_CID}&c={MOPO_BVER}"
                + "&d={MOPO_HSM}&e={MOPO_HST}&f={MOPO_SVER}&g={MOPO_SCRN}&l="
                + Locale.getDefault().getLanguage();
        mTabManager.currentTabLoadUrl(feedbackUrl);
    }

    // TabListDialog.Listener ===================================
    @Override
    public void tabListDialogOnItemClick(long id) {
        // The force variants are used because the current tab has changed, so the old
        // mDisplayState cannot tell which view mContent must show.
        mTabManager.setCurrentTab(id);

        if (mTabManager.currentTabGetDisplayState() == DISPLAY_STATE_NAVIGATION_VIEW) {
            forceChangeToNavigationView();
        } else {
            forceChangeToTab();
        }
    }

    @Override
    public void tabListDialogOnItemClosed(long id) {
        // After closing, the view follows the stored state of whichever tab TabManager has made
        // current.
        mTabManager.closeTab(id);
        if (mTabManager.currentTabGetDisplayState() == DISPLAY_STATE_NAVIGATION_VIEW) {
            forceChangeToNavigationView();
        } else {
            forceChangeToTab();
        }
    }

    @Override
    public boolean tabListDialogOnAddTabButtonClick() {
        // createNewTab returns null when no tab was made, which the dialog receives as false.
        return mTabManager.createNewTab(null, null) != null;
    }

    @Override
    public String tabListDialogGetTabTitle(long id) {
        // All home-view tabs share the one NavigationView, so their title and thumbnail come from
        // it; tabs in any other state, including NAVIGATION_AND_TAB, give null.
        int state = mTabManager.getTabDisplayState(id);
        if (state == DISPLAY_STATE_TAB) {
            return mTabManager.getTabTitle(id);
        } else if (state == DISPLAY_STATE_NAVIGATION_VIEW) {
            return mNavigationView.getTitle();
        }
        return null;
    }

    @Override
    public boolean tabListDialogIsCurrentTab(long id) {
        return mTabManager.isCurrentTab(id);
    }

    @Override
    public Bitmap tabListDialogGetBitmap(long id) {
        int state = mTabManager.getTabDisplayState(id);
        if (state == DISPLAY_STATE_TAB) {
            return mTabManager.getTabBitmap(id);
        } else if (state == DISPLAY_STATE_NAVIGATION_VIEW) {
            return mNavigationView.getBitmap();
        }
        return null;
    }

    // ===================================
    @Override
    public void setBottomMenuBarVisible(boolean visible) {
        // INVISIBLE keeps the bar's space, unlike hideBars, and with the default skin a hide
        // request leaves the bar as it is.
        if (visible) {
            mMenuBar.setVisibility(View.VISIBLE);
        } else {
            if (ConfigManager.getSkinCurrentId(0) > 0) { // 非默认皮肤时隐藏底栏
                mMenuBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////
    // implements TabListener
    @Override
    public void onTabMainFrameStarted() {
        // A start of 10 is set so the progress bar appears at once (0 and 100 both hide it); the
        // home view ignores tab events.
        if (mDisplayState != DISPLAY_STATE_NAVIGATION_VIEW) {
            mDisplayInfo.setLoadProgress(10);
            mDisplayInfo.setLoading(true);
            updateDisplay();
        }
    }

    @Override
    public void onTabMainFrameFinished() {
    }

    @Override
    public void onTabLoadProgressChanged(int progress) {
        // Only the final 100 is handled here: it clears loading, and the bar hides because
        // updateDisplay treats 100 as idle. Intermediate values reach DisplayInfo only when
        // updateDisplayInfo reads live progress.
        if (mDisplayState == DISPLAY_STATE_NAVIGATION_VIEW) {
            return;
        }
        if (progress == 100) {
            mDisplayInfo.setLoading(false);
            updateDisplay();
        }
    }

    @Override
    public void onTabReceiveSslError(SslErrorHandler handler, SslError error) {
    }

    @Override
    public boolean shouldTabOverrideUrlLoading(String url) {
        // Url-loading and mailto decisions are delegated to the listener, and its boolean is
        // returned to the tab unchanged.
        return mListener.shouldOverrideUrlLoading(url);
    }

    @Override
    public boolean shouldTabMailTo(String url) {
        return mListener.shouldMailTo(url);
    }

    // /////////////////////////////////////////////////////////////////////
    /**
     * 处理Titlebar中的InputUrl activity的返回数据
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onReceiveInputUrlResult(int requestCode, int resultCode,
            Intent data) {
        // Missing intent data or extras end the call silently.
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }
        String url = bundle.getString("EXTRA_ID_URL");

        // Result code 5 asks for a new tab: a null url opens it on the home view, anything else
        // opens it as a page; other codes load the url, even a null one, into the current tab.
        if (resultCode == 5) {
            // 创建新标签页面,并开启它
            mTabManager.createNewTab(url);
            if (url == null) {
                changeToNavigationView();
            } else {
                changeToTab();
            }
        } else {
            mTabManager.currentTabLoadUrl(url);
        }
    }

    /**
     * 处理下载管理Activity的返回数据
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onReceiveDownloadActivityResult(int requestCode,
            int resultCode, Intent data) {
        if (data == null)
            return;

        Bundle bundle = data.getExtras();
        if (bundle == null)
            return;

        String url = bundle.getString("EXTRA_ID_URL");
        // A null url or "about:start" returns to the home view; anything else loads in the current
        // tab.
        if (url == null || url.equals("about:start")) {
            forceChangeToNavigationView();
        } else {
            mTabManager.currentTabLoadUrl(url);
        }
    }

    /**
     * 处理系统设置Activity的返回数据
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onReceiveSettingActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (data == null)
            return;

        Bundle bundle = data.getExtras();

        if (bundle == null)
            return;

        String url = bundle.getString("EXTRA_ID_URL");

        // Here a null url is ignored rather than treated as a request for the home view.
        if (url == null)
            return;

        if (url.equals("about:start")) {
            forceChangeToNavigationView();
        } else {
            mTabManager.currentTabLoadUrl(url);
        }
    }

    /**
     * 处理书签管理Activity的返回数据
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onReceiveBookmarkActivityResult(int requestCode,
            int resultCode, Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String url = bundle.getString("EXTRA_ID_URL");
                // Calling equals on the constant is safe when url is null; a null url with result
                // code 5 opens a new tab on the home view, as in onReceiveInputUrlResult.
                if ("about:start".equals(url)) {
                    forceChangeToNavigationView();
                } else {
                    if (resultCode == 5) {
                        // 创建新标签页面,并开启它
                        mTabManager.createNewTab(url);
                        if (url == null) {
                            changeToNavigationView();
                        } else {
                            changeToTab();
                        }
                    } else {
                        mTabManager.currentTabLoadUrl(url);
                    }
                }
            }
        }
    }

    @Override
    public void onTouchTabFullScreen() {
        // Acts only while the full-screen preference is on: a touch with bars visible hides them,
        // and otherwise shows the show-menu button and restarts its timer. Removing pending
        // messages first makes each touch extend the 4 second window rather than stack timers; for
        // example, touches at 0s and 3s hide the button at 7s.
        if (ConfigManager.getFullScreenMode(false)) {
            if (mDisplayBars) {
                enterFullScreen();
            } else {
                if (mFullScreenShowMenuButton.getVisibility() != View.VISIBLE) {
                    mFullScreenShowMenuButton.setVisibility(View.VISIBLE);
                }
                mMainThreadHandler
                        .removeMessages(HIDE_FULL_SCREEN_SHOW_MENU_BUTTON);
                mMainThreadHandler.sendEmptyMessageDelayed(
                        HIDE_FULL_SCREEN_SHOW_MENU_BUTTON, 4 * 1000);
            }
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation,
            WebChromeClient.CustomViewCallback callback) {
        // Both custom-view variants are forwarded to the listener unchanged, with or without the
        // requested orientation.
        mListener.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        mListener.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        mListener.onHideCustomView();
    }

    // hides the full screen show-menu button after a delay
    private Handler mMainThreadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A Handler built with the no-argument constructor is bound to the Looper of the
            // thread that runs this field initialiser, which is the thread constructing UIFrame.
            if (msg.what == HIDE_FULL_SCREEN_SHOW_MENU_BUTTON) {
                if (View.INVISIBLE != mFullScreenShowMenuButton
                        .getVisibility()) {
                    mFullScreenShowMenuButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    @Override
    public void onCurrentTabChanged() {
        // Any progress other than 100 counts as loading; for example, switching to a tab at 40
        // shows the bar at 40 and, in full screen with hidden bars, the stop button, while a tab
        // at 0 is marked loading but its bar stays hidden.
        if (mDisplayState != DISPLAY_STATE_NAVIGATION_VIEW) {
            int progress = mTabManager.currentTabGetLoadProgress();
            mDisplayInfo.setLoadProgress(progress);
            if (progress != 100) {
                mDisplayInfo.setLoading(true);
            } else {
                mDisplayInfo.setLoading(false);
            }
            updateDisplay();
        }

    }

    @Override
    public void registerForContextMenu(View view) {
        // Context-menu registration is forwarded to the listener, which owns the activity.
        mListener.frameRegisterForContextMenu(view);
    }

    @Override
    public void unregisterForContextMenu(View view) {
        mListener.frameUnregisterForContextMenu(view);
    }

    @Override
    public void onNavigationMainFrameStarted() {
        // Mirror of onTabMainFrameStarted, ignored while a tab page is showing.
        if (mDisplayState != DISPLAY_STATE_TAB) {
            mDisplayInfo.setLoadProgress(10);
            mDisplayInfo.setLoading(true);
            updateDisplay();
        }
    }

    @Override
    public void onNavigationMainFrameFinished() {

    }

    @Override
    public void onNavigationProgressChanged(int newProgress) {
        // As with tabs, only completion at 100 is handled here, clearing loading and repainting.
        if (mDisplayState == DISPLAY_STATE_TAB) {
            return;
        }

        if (newProgress == 100) {
            mDisplayInfo.setLoading(false);
            updateDisplay();
        }
    }

    public void onOpenShortCut(String url) {
        // When no new tab can be made and exactly six tabs are open, the last tab is reused for
        // the shortcut's url; with any other count the shortcut is dropped.
        if (mTabManager.createNewTab(null, url) == null) {
            if (mTabManager.getTabCount() == 6) {
                mTabManager.setLastTabToCurrent();
                mTabManager.currentTabLoadUrl(url);
            }
        }

    }

    public void onOpenWebPage(String url) {
        // TabManager is told that the load comes from the navigation view before the url is loaded
        // into the current tab.
        mTabManager.onNavigationLoadingUrl();
        mTabManager.currentTabLoadUrl(url);
    }
    
    
    @Override
    public int addSiteToFavGridPage(String id, String title, String iconPath, String url) {
        // An empty or null title is replaced by the url, and the navigation view's result code is
        // returned unchanged.
        if (title == null || title.equals("")) {
            title = url;
        }
        
        return mNavigationView.addFavGridItem(id, iconPath, title, url);
    }
    
    @Override
    public String getAllFavGridItemIds() {
        return mNavigationView.getAllFavGridItems();
    }

    @Override
    public void onRecoveryConfirmButtonPressed() {
        // 删除所有的TAB
        mTabManager.forceCloseAllTabs();
        // All open tabs, including the blank one made in the constructor, are closed before the
        // saved tabs are restored; if none come back, a blank tab is created so at least one tab
        // exists.
        int recoveryTabCount = mTabManager.recoveryTabStatus();
        if (recoveryTabCount == 0) {
            mTabManager.createNewTab(null, null);
        }
    }

    @Override
    public void onRecoveryCancelButtonPressed() {

    }

    @Override
    public void addPageClickCount() {
        // Page click counting is forwarded to the listener.
        mListener.addPageClickCount();
    }

}
