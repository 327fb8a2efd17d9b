/*
 * Configures a WebView for the list page with JavaScript, DOM storage, database and app cache
 * turned on. It accepts cookies, hides scrollbars and zoom controls, and extends the user agent
 * with browser and device details. Its loadUrl only loads URLs starting with "listpage:",
 * stripping that prefix, so every caller must add it. getInstance keeps one shared instance.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import com.mellario.browser.statistics.StatisticsUtils;

import java.lang.reflect.Field;

public class ListPageWebView extends WebView {

	private static ListPageWebView mListPageWebView;
	public static final String LIST_PAGE_PREFIX = "listpage:";

	public static final String LIST_PAGE_URL_PREFIX = "mopoext:";
	private Context mContext;

	private ZoomButtonsController zoom_controll = null;

	public ListPageWebView(Context context) {
		super(context);
		mContext = context;
		initializeOptions();
	}

	public ListPageWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initializeOptions();
	}

	public static ListPageWebView getInstance(Context context) {
		if (mListPageWebView == null) {
			mListPageWebView = new ListPageWebView(context);
		}
		return mListPageWebView;
	}

	public void initializeOptions() {
		final WebSettings settings = getSettings();
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setJavaScriptEnabled(true);

		settings.setLoadsImagesAutomatically(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		settings.setSaveFormData(true);

		//设置User-Agent
		String ua = settings.getUserAgentString();
		// Appends " Mopo/" plus the browser id, then in parentheses the version, channel, product,
		// model and display size separated by ";". For example, a 1080 by 1920 display ends with
		// "1080*1920)".
		String mpua = ua + " Mopo/"+StatisticsUtils.getBrowserId(mContext) + "(" + StatisticsUtils.getBrowserVersion(mContext) +
				";"+StatisticsUtils.getChannelId(mContext) + ";"+Build.PRODUCT + ";"+Build.MODEL + ";"+StatisticsUtils.getDisplayWidth(mContext) +
				"*"+StatisticsUtils.getDisplayHeight(mContext) + ")"; 
		settings.setUserAgentString(mpua);

		//设置cookie支持
		CookieManager.getInstance().setAcceptCookie(true);

		//不支持缩放
		settings.setSupportZoom(false);
		setLongClickable(false);

		setScrollbarFadingEnabled(false);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);//滚动条风格，为0就是不给滚动留空间，滚动条覆盖在网页上
		setDrawingCacheEnabled(true);
		// The app cache limit is 10*1024*1024 = 10485760 bytes.
		settings.setAppCacheMaxSize(10*1024*1024);
		settings.setAppCacheEnabled(true);
		settings.setDatabaseEnabled(true);

		settings.setDomStorageEnabled(true);
		settings.setNeedInitialFocus(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setSupportZoom(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		// setDisplayZoomControls exists from API 11; older versions fall back to reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(false);
		} else {
			setZoomControlGone(this);
		}

		setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

			}
		});
	}

	// Hides the zoom buttons on older WebViews by replacing the private controller via reflection
	public void setZoomControlGone(View view) {
		Field field;
		try {
			// If the field is missing or inaccessible, the exception is printed and the zoom
			// buttons stay as they were.
			field = WebView.class.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);

			zoom_controll = new ZoomButtonsController(view);
			zoom_controll.getZoomControls().setVisibility(View.GONE);
			try {
				field.set(view, zoom_controll);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void loadUrl(String url) {
		if(url.startsWith(LIST_PAGE_PREFIX)){
			super.loadUrl(url.substring(LIST_PAGE_PREFIX.length()));
		}
	}

}
