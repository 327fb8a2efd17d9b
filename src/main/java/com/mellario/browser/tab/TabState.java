/*
 * Plain holder for a snapshot of tab count, back and forward availability, loading flag and
 * progress, title and URL. No setter validates its input.
 */
package com.mellario.browser.tab;

/**
 * 保存tab的状态信息
 *
 */
public class TabState {
	private int mTabCount;
	private boolean mCanGoBack;
	private boolean mCanGoForward;
	private boolean mLoading;
	/**
	 * Stored exactly as given; no range is enforced on the progress value.
	 */
	private int mLoadProgress;
	private String mTitle;
	private String mUrl;
	
	/**
	 * Every field starts at zero, false or null, so a fresh state means no tabs, no history and
	 * nothing loading.
	 */
	public TabState() {
		mTabCount = 0;
		mCanGoBack = false;
		mCanGoForward = false;
		mLoading = false;
		mLoadProgress = 0;
		mTitle = null;
		mUrl = null;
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
		return mLoading;
	}
	
	public void setLoadProgress(int loadProgress) {
		mLoadProgress = loadProgress;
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
