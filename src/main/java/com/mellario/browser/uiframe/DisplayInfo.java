/*
 * Mutable holder for the state of what is on screen: tab count, whether back and forward are
 * possible, loading, progress, title, URL and type. Callers fill it through the setters, and views
 * such as BottomMenuBar.onDisplayInfoChanged read it.
 */
package com.mellario.browser.uiframe;

public class DisplayInfo {

    /**
     * Type values; a new instance starts as TYPE_NAVIGATION_VIEW, and setType accepts any int
     * without checking it.
     */
    public final static int TYPE_NAVIGATION_VIEW = 1;
    public final static int TYPE_TAB = 2;

    private int mTabCount = 0;
    private boolean mCanGoBack = false;
    private boolean mCanGoForward = false;
    private boolean mLoading = false;
    private int mLoadProgress = 0;
    private String mTitle = null;
    private String mUrl = null;
    private int mType;
    
    public DisplayInfo() {
        mType = TYPE_NAVIGATION_VIEW;
    }
    
    public void setType(int type) {
        mType = type;
    }
    
    public int getType() {
        return mType;
    }
    
    public void setTabCount(int tabCount) {
        mTabCount = tabCount;
    }

    public int getTabCount() {
        return mTabCount;
    }

    public void setCanGoBack(boolean canGoBack) {
        mCanGoBack = canGoBack;
    }

    public boolean getCanGoBack() {
        return mCanGoBack;
    }

    public void setCanGoForward(boolean canGoForward) {
        mCanGoForward = canGoForward;
    }

    public boolean getCanGoForward() {
        return mCanGoForward;
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    public boolean getLoading() {
        // Loading from setLoading(true) until setLoading(false) or progress 100.
        return mLoading && mLoadProgress != 100;
    }

    public void setLoadProgress(int progress) {
        // Progress feeds getLoading. After setLoading(true), a progress of 60 keeps it true and
        // 100 makes it false without setLoading(false); a lower value set afterwards makes it true
        // again.
        mLoadProgress = progress;
    }

    public int getLoadProgress() {
        return mLoadProgress;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

}
