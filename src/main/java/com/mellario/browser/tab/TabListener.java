package com.mellario.browser.tab;

import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;

/**
 * Tab listener interface
 *
 */
public interface TabListener {
	/**
	 * TabManager calls this, onTabMainFrameFinished and onTabLoadProgressChanged only for the
	 * current tab.
	 */
	public void onTabMainFrameStarted();
	public void onTabMainFrameFinished();
	
	public void onTabLoadProgressChanged(int newProgress);
	
	public void onTabReceiveSslError(SslErrorHandler handler, SslError error);
	
	/**
	 * TabManager returns this result unchanged, as does shouldTabMailTo.
	 */
	public boolean shouldTabOverrideUrlLoading(String url);
	
	public boolean shouldTabMailTo(String url);
	
	/**
	 * TabManager calls this while its current-tab fields still hold the old tab. A call to
	 * getCurrentTab here returns the tab being hidden.
	 */
	public void onCurrentTabHide();
	
	public void onCurrentTabChanged();
	
	public void updateDisplayInfo();
	
	public void forceChangeToNavigationView();
	
	/**
	 * TabManager calls this when a new tab is created and when the current tab is closed.
	 */
	public void changeToNavigationView();

	public void onNavigationMainFrameStarted();
	
	public void forceChangeToTab();
	
	public void changeToTab();
	
	public void onNavigationMainFrameFinished();
	
	public void onNavigationProgressChanged(int newProgress);

	/**
	 * 注册网页长按事件的上下文菜单
	 * @param v the view that registerforcontextmenu
	 */
	public void registerForContextMenu(View v);
	
	/**
	 * 清除长按事件响应
	 * @param v the view that unregisterforcontextmenu
	 */
	public void unregisterForContextMenu(View v);
	
	/**
	 * 影响全屏
	 * @param view the view need to full screen
	 */
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
	
	/**
	 * 影响全屏
	 * @param view the view need to full screen
	 */
	public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback); 
	
	public void onHideCustomView();
	
	/**
	 * 网页点击全屏，例如优酷 
	 */
	public void onTouchTabFullScreen();
	
	/**
	 * Called on every received title, for any tab.
	 */
	public void addPageClickCount();
	
	
	/**
	 * get all ids in the record set of the fav grid table
	 */
	public String getAllFavGridItemIds();
	
	
	/**
	 * 描述：添加网站到直达面板
	 * @param id
	 * @param text
	 * @param icon
	 * @param href
	 */
	public int addSiteToFavGridPage(String id, String text, String icon, String href);	
}
