/*
 * Routes WebView chrome events to TabManager and to the tab dialog classes. Each callback casts
 * the WebView to TabWebView to find its Tab, so every WebView given to this client must be a
 * TabWebView. Progress and title updates are passed on, new-window requests become new tabs, and
 * JavaScript and geolocation prompts open dialogs. The current tab is hidden while a full-screen
 * custom view is shown. The geolocation alert is kept in a field so that a later hide callback can
 * cancel the same dialog.
 */
package com.mellario.browser.tab;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.mellario.browser.R;

public class TabWebChromeClient extends WebChromeClient
{
	private Context mContext = null;
	private TabManager mTabManager = null;
	private TabGeolocationPermissionsAlert mGeolocationAlert = null;

	public TabWebChromeClient(Context context, TabManager tabManager)
	{
		mContext = context;
		mTabManager = tabManager;
	}

	@Override
	public Bitmap getDefaultVideoPoster()
	{
		// The bitmap is decoded from resources again on every call.
		return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_video_poster);
	}

	@Override
	public View getVideoLoadingProgressView()
	{
		return LayoutInflater.from(mContext).inflate(R.layout.video_loading_progress, null);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
		Log.e("test", "onProgressChanged progress=" + newProgress + " url=" + view.getUrl());
		TabWebView webView = (TabWebView) view;
		// The progress is stored on the view before TabManager is told, so the tab's own view is
		// already updated when the manager reacts.
		webView.setProgress(newProgress);
		mTabManager.onTabLoadProgressChanged(webView.getTab(), newProgress);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon)
	{
		super.onReceivedIcon(view, icon);
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
	{
		boolean result = true;
		TabWebView mainView = (TabWebView) view;
		// The new tab gets the requesting tab as its parent. If no tab can be made, the method
		// returns false and the WebView does not open the window.
		Tab newTab = mTabManager.createNewTab(mainView.getTab(), null);
		if (newTab == null)
		{
			result = false;
		}
		else
		{
			try
			{
				// The new WebView is handed back through the transport, and sendToTarget lets the
				// WebView finish creating the window. If this step throws, the exception is only
				// printed and the method still returns true.
				mTabManager.changeToTab();
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newTab.getWebView());
				resultMsg.sendToTarget();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	public void onReceivedTitle(WebView view, String title)
	{
		Log.e("test", "onReceivedTitle title=" + title + " url=" + view.getUrl());
		TabWebView webView = (TabWebView) view;
		mTabManager.onReceivedTitle(webView.getTab(), title);
		super.onReceivedTitle(view, title);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	{
		// Returning true means this client shows the dialog itself, and the page waits until the
		// dialog settles the JsResult.
		TabJSAlert.createAlertAndShow(
				0,
				view.getContext(),
				message,
				result,
				null,
				null);
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
	{
		TabJSAlert.createAlertAndShow(
				1,
				view.getContext(),
				message,
				result,
				null,
				null);
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result)
	{
		// A prompt passes its JsPromptResult and default text instead of the plain JsResult, so
		// the dialog can return the typed value.
		TabJSAlert.createAlertAndShow(
				2,
				view.getContext(),
				message,
				null,
				defaultValue,
				result);
		return true;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
	{
		mGeolocationAlert = new TabGeolocationPermissionsAlert(
				mContext,
				origin,
				callback);

		mGeolocationAlert.show();

		super.onGeolocationPermissionsShowPrompt(origin, callback);
	}

	@Override
	public void onGeolocationPermissionsHidePrompt()
	{
		mGeolocationAlert.cancel();
		super.onGeolocationPermissionsHidePrompt();
	}

	@Override
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
	{
		// The quota grows by twice the space that was asked for. For example, 5 MB used and 1 MB
		// needed gives a new quota of 7 MB.
		quotaUpdater.updateQuota(totalUsedQuota + spaceNeeded * 2);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
	{
		mTabManager.onShowCustomView(view, requestedOrientation, callback);
		// The tab is hidden only after the manager has taken the custom view. onHideCustomView
		// does these steps in reverse order.
		mTabManager.currentTabSetVisibility(View.INVISIBLE);
		super.onShowCustomView(view, requestedOrientation, callback);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback)
	{
		mTabManager.onShowCustomView(view, callback);
		mTabManager.currentTabSetVisibility(View.INVISIBLE);
		super.onShowCustomView(view, callback);
	}

	@Override
	public void onHideCustomView()
	{
		mTabManager.currentTabSetVisibility(View.VISIBLE);
		mTabManager.onHideCustomView();
	}

}
