/*
 * Wraps one WebView as a browser tab, routing loads, history, context-menu actions and script-page
 * callbacks to it and to the owning TabManager. The WebView always sits inside one of two
 * full-size LinearLayout wrappers, and the wrapper is chosen by mHardwareAccelerate: the software
 * wrapper forces a software layer, while the hardware wrapper leaves the default. Switching state,
 * recreating, detaching and reattaching all move the single mWebView between these wrappers,
 * checking by view id first so that repeated calls do nothing. Tabs also form a parent/child tree
 * through mParentTab and mChildrenTab, which removeFromTabTree unlinks. Long-press menu choices
 * for opening links go through a main-looper Handler, because WebView returns the focused link's
 * URL asynchronously in a Message.
 */
package com.mellario.browser.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.mellario.browser.R;
import com.mellario.browser.download.DownloadMgr;
import com.mellario.browser.js.MopoNtvJSObject;
import com.mellario.browser.js.mopoJSObject;
import com.mellario.browser.js.mptObject;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.ImageUtils;
import com.mellario.browser.utils.UrlUtils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;

public class Tab extends LinearLayout implements View.OnTouchListener,
        View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener,
        DownloadListener, mopoJSObject.IFavGridPageOperater {

    public static final String TAG = "TabTag";

    /**
     * Fixed view ids that let findViewById tell whether each wrapper is attached to this tab and
     * whether the WebView is inside a given wrapper.
     */
    public static final int HARDWARE_ACCELERATE_VIEW_ID = 123455;
    public static final int SOFTWARE_ACCELERATE_VIEW_ID = 123454;
    public static final int WEB_VIEW_ID = 123456;
    
    /**
     * Also used for resources, for dialogs built here and for creating the WebView and the
     * wrappers.
     */
    private Context mContext;
    private int mId;
    /**
     * Last URL passed to the WebView by loadUrl. getUrl falls back to it while the WebView has no
     * URL of its own yet.
     */
    private String mUrl;
    /**
     * Stored and returned as given. This class never reads it.
     */
    private int mTabDisplayState;
    /**
     * True while mWebView sits in mHardwareAccelerateView and false while it sits in
     * mSoftwareAccelerateView. It starts false and returns to false on every recreate.
     */
    private boolean mHardwareAccelerate;

    private TabWebView mWebView;
    private LinearLayout mHardwareAccelerateView;
    private LinearLayout mSoftwareAccelerateView;
    private TabManager mTabManager;
    private Tab mParentTab;
    /**
     * Tabs whose parent is this tab. addChild and removeChild keep both sides of each link in
     * step.
     */
    private HashSet<Tab> mChildrenTab;

    private GestureDetector mGestureDetector;
    private TabGestureListener mGestureListener;
    /**
     * Bound to the main looper, so OPEN_NEW_TAB messages that WebView fills in are handled on the
     * UI thread.
     */
    private TabMainThreadHandler mHandler;

    /**
     * The order matters: createWebView reads the chrome and view clients from tabManager, so
     * mTabManager must be set first, and both wrappers must exist before the WebView is added to
     * the software one. A new tab therefore starts in the software state.
     */
    public Tab(Context context, TabManager tabManager, int id) {
        super(context);
        mContext = context;
        mId = id;
        mTabManager = tabManager;
        mParentTab = null;
        mChildrenTab = new HashSet<Tab>();
        mGestureListener = new TabGestureListener();
        mGestureDetector = new GestureDetector(mContext, mGestureListener);
        mHandler = new TabMainThreadHandler();
        setTag(TAG + mId);
        createWebView();
        createBackgroundView();
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(0xFFFFFFFF);
        // FILL_PARENT and MATCH_PARENT have the same value. The version check only picks the
        // constant name available on older platforms.
        if (Build.VERSION.SDK_INT < 8) {
            setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
          
        } else {
            setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        addView(mSoftwareAccelerateView);
        mSoftwareAccelerateView.addView(mWebView);
        mHardwareAccelerate = false;
    }
    
    public void setWebViewVisibility(int visibility) {
        mWebView.setVisibility(visibility);
    }

    public boolean isTabHardwareAccelerate() {
        return mHardwareAccelerate;
    }

    /**
     * 
     * hardware accelerated view tree: Layer0 --- mHardwareAccelerateView
     * -------- Layer1 -------- mWebView
     */
    public void changeToHardwareAccelerateState() {
        // Does nothing if the tab is already hardware-accelerated. The WebView has to leave its
        // old parent before addView, because Android throws if a view that already has a parent is
        // added again.
        if (!mHardwareAccelerate) {
            mHardwareAccelerate = true;
            Log.e("liu test", "open hardware accelerate 3");
            // remove current tree
            if (mSoftwareAccelerateView.findViewById(WEB_VIEW_ID) != null) {
                // remove webview from view layer1
                mSoftwareAccelerateView.removeView(mWebView);
            }
            // remove view layer0 from Tab(this)
            if (findViewById(SOFTWARE_ACCELERATE_VIEW_ID) != null) {
                this.removeView(mSoftwareAccelerateView);
            }

            // add new tree
            // add view layer0 to Tab(this)
            if (findViewById(HARDWARE_ACCELERATE_VIEW_ID) == null) {
                this.addView(mHardwareAccelerateView);
            }
            if (mHardwareAccelerateView.findViewById(WEB_VIEW_ID) == null) {
                // add mWebView to view layer1
                mHardwareAccelerateView.addView(mWebView);
            }
        }
    }

    public void changeToSoftwareAccelerateState() {
        // Mirror of changeToHardwareAccelerateState. It detaches the WebView and the hardware
        // wrapper, then attaches the software wrapper and puts the WebView inside it. It does
        // nothing if the tab is already in the software state.
        if (mHardwareAccelerate) {
            mHardwareAccelerate = false;
            Log.e("liu test", "close hardware accelerate 3");
            // remove current tree
            if (mHardwareAccelerateView.findViewById(WEB_VIEW_ID) != null) {
                // remove webview from view layer1
                mHardwareAccelerateView.removeView(mWebView);
            }
            // remove view layer0 from This(Tab)
            if (findViewById(HARDWARE_ACCELERATE_VIEW_ID) != null) {
                this.removeView(mHardwareAccelerateView);
            }

            // add new tree
            // add view layer0 to Tab(this)
            if (findViewById(SOFTWARE_ACCELERATE_VIEW_ID) == null) {
                this.addView(mSoftwareAccelerateView);
            }
            if (mSoftwareAccelerateView.findViewById(WEB_VIEW_ID) == null) {
                // add webview to view layer1
                mSoftwareAccelerateView.addView(mWebView);
            }
        }
    }
    
    /**
     * Replaces the WebView with a fresh one that has the same listeners and script interfaces. It
     * detaches from both wrappers because either one may be in use. The tab always ends in the
     * software state, and parent/child links are kept. mTabManager must still be set, so this
     * cannot follow destroy().
     */
    public void recreate() {
        // remove old webview and accelerate views
        if (mSoftwareAccelerateView.findViewById(WEB_VIEW_ID) != null) {
            mSoftwareAccelerateView.removeView(mWebView);
        }
        if (this.findViewById(SOFTWARE_ACCELERATE_VIEW_ID) != null) {
            this.removeView(mSoftwareAccelerateView);
        }
        if (mHardwareAccelerateView.findViewById(WEB_VIEW_ID) != null) {
            mHardwareAccelerateView.removeView(mWebView);
        }
        if (this.findViewById(HARDWARE_ACCELERATE_VIEW_ID) != null) {
            this.removeView(mHardwareAccelerateView);
        }
        // destroy old webview
        mWebView.destroy();
        mWebView = null;

        // recreate webview
        createWebView();

        // add webview to accelerate views
        addView(mSoftwareAccelerateView);
        mSoftwareAccelerateView.addView(mWebView);
        mHardwareAccelerate = false;
    }
    
    public int getTabDisplayState() {
        return mTabDisplayState;
    }

    public void setTabDisplayState(int state) {
        mTabDisplayState = state;
    }

    /**
     * After this, mWebView and mChildrenTab are null, so most methods here would throw.
     * removeFromTabTree should run first, because once the child set is cleared here its tabs can
     * no longer have their parent link reset.
     */
    public void destroy() {
        removeAllViews();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        mTabManager = null;
        mParentTab = null;
        mChildrenTab.clear();
        mChildrenTab = null;
    }

    /**
     * Push the state of this Tab to the background.
     */
    public void onPause() {
        mWebView.onPause();
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void loadUrl(String url) {

        // Ignores null, empty text and the address bar's hint text, so tapping go on an untouched
        // field loads nothing. Input that is not a URL is counted in statistics (unless it is the
        // new-tab marker) and turned into a search URL.
        if (url == null || url.length() == 0 || url.trim().equals(
                mContext.getResources().getString(R.string.urlInputTextTip))) {
            return;
        }

        if (UrlUtils.isUrl(url)) {
            url = UrlUtils.checkUrl(url);
        } else {
            if (!url.equals("@#@newtab@#@")) {
                StatisticsManager.getInstance().addStatistic(
                        5, 1,
                        url, 1);
            }
            url = UrlUtils.getSearchUrl(mContext, url);
        }
        // The resolved value "about:start" is never sent to the WebView. It only hides this tab,
        // and only if this tab is current. A search URL built from the new-tab marker is also
        // dropped, so mUrl keeps its old value in both cases.
        if (url.equals("about:start")) {
            if (isCurrentTab()) {
                mTabManager.currentTabHide();
            }
        } else if (!url.equals(UrlUtils.getSearchUrl(mContext,
                "@#@newtab@#@"))) {
            mWebView.loadUrl(url);
            mUrl = url;
        }
    }

    public void reload() {
        mWebView.reload();
    }

    public String getUrl() {
        // Right after loadUrl, the WebView may not report a URL yet, so the requested URL stands
        // in for it.
        String webviewUrl = mWebView.getUrl();
        if (webviewUrl == null || webviewUrl.equals("")) {
            webviewUrl = mUrl;
        }
        return webviewUrl;
    }

    public String getOriginalUrl() {
        return mWebView.getOriginalUrl();
    }
    
    private void createBackgroundView() {
        // create hardware accelerate linear layout
        mHardwareAccelerateView = new LinearLayout(mContext);
        mHardwareAccelerateView.setId(HARDWARE_ACCELERATE_VIEW_ID);
        if (Build.VERSION.SDK_INT < 8) {
            mHardwareAccelerateView.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
          
        } else {
            mHardwareAccelerateView.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // create hardware unaccelerate linear layout
        mSoftwareAccelerateView = new LinearLayout(mContext);
        // View layer types exist only from API 11. Below that, no layer is set and the two
        // wrappers differ only by id.
        if (Build.VERSION.SDK_INT >= 11) {
            mSoftwareAccelerateView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mSoftwareAccelerateView.setId(SOFTWARE_ACCELERATE_VIEW_ID);
        if (Build.VERSION.SDK_INT < 8) {
            mSoftwareAccelerateView.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
          
        } else {
            mSoftwareAccelerateView.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Needs mTabManager to be non-null for the clients. The same Tab object is the touch listener
     * and the context-menu listener, so onTouch and onCreateContextMenu receive events from this
     * WebView.
     */
    private void createWebView() {
        mWebView = new TabWebView(mContext, this);
        mWebView.setId(WEB_VIEW_ID);
        if (Build.VERSION.SDK_INT < 8) {
            mWebView.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        } else {
            mWebView.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mWebView.setWebChromeClient(mTabManager.getWebChromeClient());
        mWebView.setWebViewClient(mTabManager.getWebViewClient());
        mWebView.setOnTouchListener(this);
        mWebView.setOnCreateContextMenuListener(this);

        // Exposes these four Java objects to page scripts under the names "mpt", "mopo",
        // "hardwareAccelerateObject" and "mopontv". The "mopo" object is given this tab, which
        // implements IFavGridPageOperater.
        mWebView.addJavascriptInterface(new mptObject(mContext), "mpt");
        mWebView.addJavascriptInterface(new mopoJSObject(mContext, this),
                "mopo");
        mWebView.addJavascriptInterface(new TabJsHardwareAccelerateObject(mContext, mWebView),
                "hardwareAccelerateObject");
        mWebView.addJavascriptInterface(new MopoNtvJSObject(mContext, mWebView),
                "mopontv");

        // Turns off the overscroll glow. This runs only on versions above 8.
        if (Build.VERSION.SDK_INT > 8) {
            mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        mWebView.setFocusable(true);
    }

    /* WebView public functions list */
    public void clearHistory() {
        mWebView.clearHistory();
    }

    public void pause() {
        mWebView.onPause();
    }

    public void resume() {
        mWebView.onResume();
    }

    /**
     * Also pauses the WebView, so a later resume() or onResume() is needed before it runs again.
     */
    public void stop() {
        mWebView.stopLoading();
        mWebView.onPause();
    }

    /** for WebView */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every WebView touch goes through the gesture detector. If it returns true, the event is
        // consumed and the WebView does not handle it itself.
        return mGestureDetector.onTouchEvent(event);
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public boolean canGoForward() {
        return mWebView.canGoForward();
    }

    public void goForward() {
        mWebView.goForward();
    }

    public void goBack() {
        mWebView.goBack();
    }

    public boolean hasHistory() {
        // copyBackForwardList returns a snapshot. A size of 0 means nothing has been loaded yet.
        WebBackForwardList list = mWebView.copyBackForwardList();
        return (list.getSize() != 0);
    }

    public void loadFirstHistory() {

        WebBackForwardList list = mWebView.copyBackForwardList();
        if (list.getSize() != 0) {

            // Probes further back one step at a time until the WebView can no longer go that far,
            // then steps forward one to get the deepest valid offset. For example, if the current
            // page is 4th of 4, offsets -1, -2 and -3 succeed and -4 fails, so backIndex ends at
            // -3, which is the first entry. With only one entry the offset becomes 0.
            int backIndex = -1;
            while (mWebView.canGoBackOrForward(backIndex) == true) {
                backIndex--;
            }

            backIndex++;
            mWebView.goBackOrForward(backIndex);
        }
    }

    public Bitmap getBitmap() {
        return mWebView != null ? ImageUtils.view2Bitmap(mWebView) : null;
    }

    /**
     * when tab is destroyed, tab should tell to its parent or children that it
     * do so
     */
    public void removeFromTabTree() {
        // Only clears each child's parent. The child set itself is left intact. removeChild on the
        // parent also resets this tab's mParentTab to null.
        if (mChildrenTab != null) {
            Iterator<Tab> it = mChildrenTab.iterator();
            while (it.hasNext()) {
                Tab t = it.next();
                t.setParentTab(null);
            }
        }

        if (mParentTab != null) {
            mParentTab.removeChild(this);
        }
    }

    public void addChild(Tab tab) {
        // The contains check keeps a repeated add from setting the parent again. It also makes the
        // link two-way: the child's mParentTab points here.
        if (!mChildrenTab.contains(tab)) {
            mChildrenTab.add(tab);
            tab.setParentTab(this);
        }
    }

    public void removeChild(Tab tab) {
        if (mChildrenTab.contains(tab)) {
            mChildrenTab.remove(tab);
            tab.setParentTab(null);
        }
    }

    public Tab getParentTab() {
        return mParentTab;
    }

    public void setParentTab(Tab tab) {
        mParentTab = tab;
    }

    @Override
    public int getId() {
        return mId;
    }

    /**
     * Compares by identity with the manager's current tab. mTabManager must be set, so this throws
     * after destroy().
     */
    public boolean isCurrentTab() {
        return mTabManager.getCurrentTab() == this;
    }

    /*
     * 标题为空时返回URL，否则返回过滤后的标题
     * 
     * @see android.webkit.WebView#getTitle()
     */
    public String getTitle() {
        // A blank title (null, empty or whitespace) falls back to the WebView URL, which can
        // itself be null before anything loads.
        String title = mWebView.getTitle();
        if (title == null || title.trim().equals("")) {
            return mWebView.getUrl();
        } else {
            title = ApplicationUtils.filterWebViewTitle(title);
            return title;
        }
    }

    public TabWebView getWebView() {
        return mWebView;
    }

    public boolean isLoading() {
        return mWebView.isLoading();
    }

    public int getLoadProgress() {
        return mWebView.getLoadProgress();
    }

    // 上下文菜单事件处理.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // The cast assumes this listener is registered only on a TabWebView, as createWebView
        // does.
        TabWebView webview = (TabWebView) v;

        WebView.HitTestResult result = webview.getHitTestResult();
        if (null != result) {
            // Item ids: 0 is "open in new tab" for links but "download image" for plain images, 1
            // is "select text", and 2 is "download image" on image links. onMenuItemClick decides
            // by title, so the reused ids do not matter.
            int type = result.getType();
            // 长按标记,扩展时,需要打开menu的函数对应增加
            if ((type == WebView.HitTestResult.UNKNOWN_TYPE) && Build.VERSION.SDK_INT < 14) {
                MenuItem itemCatchSourceCode = menu.add(0, 1, 0,
                        mContext.getString(R.string.WebPageSelectText));
                itemCatchSourceCode.setOnMenuItemClickListener(this);
            } else if (type == WebView.HitTestResult.EDIT_TEXT_TYPE) {
                // 编辑框长按无处理
            } else if ((type == WebView.HitTestResult.SRC_ANCHOR_TYPE)
                    || (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                // 超链接
                MenuItem itemOpenInTab = menu.add(0, 0, 0,
                        mContext.getString(R.string.WebUrlOpenInTab));
                itemOpenInTab.setOnMenuItemClickListener(this);
                // selectText
                if (Build.VERSION.SDK_INT < 16 && type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    MenuItem itemCatchSourceCode = menu.add(0, 1, 0,
                            mContext.getString(R.string.WebPageSelectText));
                    itemCatchSourceCode.setOnMenuItemClickListener(this);
                }
                // 图片
                if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    MenuItem itemDownloadImage = menu.add(0, 2, 0,
                            mContext.getString(R.string.Main_MenuDownloadImage));
                    itemDownloadImage.setOnMenuItemClickListener(this);
                }
            } else if ((type == WebView.HitTestResult.IMAGE_TYPE)
                    || (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                // 图片
                MenuItem itemDownloadImage = menu.add(0, 0, 0,
                        mContext.getString(R.string.Main_MenuDownloadImage));
                itemDownloadImage.setOnMenuItemClickListener(this);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Compares the item's title with the same string resources used to build the menu, so
        // these titles must stay identical in both places.
        String item_text = item.getTitle().toString();
        if (item_text.equals(mContext.getString(R.string.WebPageSelectText))) {
            // 长按网页，弹出的独立菜单的一项的标题
            try {
                // 反射，新增的接口响应
                Method selectText = WebView.class.getMethod("selectText");
                selectText.invoke(mWebView);
            } catch (Exception e) {
                e.printStackTrace();
                // 上面处理无效时，使用键盘"方向+shift"
                KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
                shiftPressEvent.dispatch(mWebView);
            }
            return true;
        } else if (item_text.equals(mContext
                .getString(R.string.WebUrlOpenInTab))) {
            // 超链接,弹出的独立菜单,在新窗口中打开
            Message msg = mHandler
                    .obtainMessage(TabMainThreadHandler.OPEN_NEW_TAB);
            mWebView.requestFocusNodeHref(msg);
            return true;
        } else if (item_text.equals(mContext
                .getString(R.string.Main_MenuDownloadImage))) {
            // "下载图片",长按图时,弹出菜单按钮
            WebView.HitTestResult result = mWebView.getHitTestResult();
            String imageUrl = result.getExtra();
            if (imageUrl != null && !imageUrl.equals("")) {
                // No content disposition, a generic "image/" type and a length of 0 are passed.
                // The current page URL goes last, in the referer position.
                DownloadMgr.getInstance()
                        .newDownloadDiag(
                                imageUrl,
                                mWebView.getSettings().getUserAgentString(),
                                null,
                                "image/",
                                0L,
                                mWebView.getUrl());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength) {

    }

    /**************************** public functions *******************************/
    public void onTouch() {
        // Tells the manager this tab was touched. It differs from the two-argument onTouch, which
        // only feeds the gesture detector.
        mTabManager.onTouchTab(this);
    }

    /************************** IFavGridPageOperater function ******************/

    @Override
    public int addFavGridItem(String id, String text, String icon, String href) {
        // Passes page-script requests from the "mopo" interface to the manager, which owns the
        // favourites grid.
        return mTabManager.addSiteToFavGridPage(id, text, icon, href);
    }

    @Override
    public String getAllFavGridItemIds() {
        return mTabManager.getAllFavGridItemIds();
    }

    @Override
    public void loadUrlInNewTab(String url) {
        // The new tab's parent is this tab. The URL is then loaded into whichever tab the manager
        // reports as current. Unlike the OPEN_NEW_TAB handler, this does not check whether
        // creation returned a tab.
        mTabManager.createNewTab(this, null);
        mTabManager.currentTabLoadUrl(url);
    }

    /************************* TabMainThreadHandler *********************************/
    private class TabMainThreadHandler extends Handler {

        public static final int OPEN_NEW_TAB = 0;  

        public TabMainThreadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case OPEN_NEW_TAB:
                // open new tab
                String url = (String) msg.getData().get("url");
                String src = (String) msg.getData().get("src");
                if (url == null || url.equals("")) {
                    url = src;
                }
                if (!TextUtils.isEmpty(url)) {
                    // A null return from createNewTab means no tab was made, and then nothing is
                    // loaded.
                    Tab newTab = mTabManager.createNewTab(Tab.this, null);
                    if (newTab != null) {
                        mTabManager.currentTabLoadUrl(url);
                    }
                }
            }
        }
    }

    /**
     * Detaches the WebView only from the wrapper that matches the current state. The wrapper stays
     * attached and the flag is unchanged, so addWebView puts it back in the same place.
     */
    public void removeWebView() {
        if (mWebView != null) {
            if (mHardwareAccelerate) {
                if (mHardwareAccelerateView.findViewById(WEB_VIEW_ID) != null) {
                    mHardwareAccelerateView.removeView(mWebView);
                }
            } else {
                if (mSoftwareAccelerateView.findViewById(WEB_VIEW_ID) != null) {
                    mSoftwareAccelerateView.removeView(mWebView);
                }
            }
        }
    }

    /**
     * The id check keeps a repeat call from adding the WebView twice, which would throw. Focus is
     * requested so that key input goes to the page again.
     */
    public void addWebView() {
        if (mWebView != null) {
            if (mHardwareAccelerate) {
                if (mHardwareAccelerateView.findViewById(WEB_VIEW_ID) == null) {
                    mHardwareAccelerateView.addView(mWebView);
                }
            } else {
                if (mSoftwareAccelerateView.findViewById(WEB_VIEW_ID) == null) {
                    mSoftwareAccelerateView.addView(mWebView);
                }
            }
            mWebView.requestFocus();
        }
    }
    
}
