/*
 * Callbacks that the browser's UI frame uses to hand work to its host: full-screen changes, menu
 * item actions, orientation changes, custom views from web content, URL loading decisions,
 * context-menu registration and page click counting. The methods that return boolean let the host
 * give the frame an answer.
 */
package com.mellario.browser.uiframe;

import android.view.View;
import android.webkit.WebChromeClient;

public interface UIFrameListener {

	public void onEnterFullScreen();

	public void onExitFullScreen();

	public void onAddToShortcutMenuItemClick(String title, String url);

	public void onShareMenuItemClick(String title, String url);

	public void onExitBrowserMenuItemClick();

	public void onOpenBookmarkMenuItemClick();

	public void onDownloadMenuItemClick();

	public void onSettingMenuItemClick();

	public void onNightModeMenuItemClick();

	public void onLightMenuItemClick();

	public boolean shouldMailTo(String url);

	public void onSkinMenuItemClick();

	public void onPrivateReadMenuItemClick();

	public void changeOrientation(int orientation);

	/**
	 * The two overloads mirror WebChromeClient's two onShowCustomView forms; the second also
	 * carries the orientation that the content requests.
	 */
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

	public void onShowCustomView(View view, int requestedOrientation,
			WebChromeClient.CustomViewCallback callback);

	public void onHideCustomView();

	public boolean shouldOverrideUrlLoading(String url);

	public void frameRegisterForContextMenu(View view);

	public void frameUnregisterForContextMenu(View view);

	public void addPageClickCount();
	
	public void onTitleBarClick(String title);

}
