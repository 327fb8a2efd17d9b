/*
 * Hosts the list page web view inside a layout inflated elsewhere, wires its chrome and web view
 * clients, turns page events reported through ListPagelistener into statistics uploads, and loads
 * the current page's local HTML. The expected order is: inflate, setContext, setmTabManager, then
 * listPageContentCreate, which runs initListPageContent once; setCurrentListPage and
 * loadCurrentLocalUrl follow. Every URL handed to the web view carries the "listpage:" prefix,
 * because ListPageWebView.loadUrl ignores anything else. destoryListPage releases the view and the
 * shared static instance.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mellario.browser.R;
import com.mellario.browser.main.TabManager;
import com.mellario.browser.statistics.StatisticsUpdateRunnable;

public class ListPageContent extends LinearLayout {
    public static final String LISTPAGE_FILE_PREFIX = "file://";

	private ListPageWebView mListPageWebView;
	private ListPage mLastPage;
	private ListPage mUpdatedPage;
	private ListPagelistener mListPagelistener;
	private ListPage currentListPage;

	private Context mContext;
	private TabManager mTabManager;
	/**
	 * Shared instance handed out by getInstance; destoryListPage sets it back to null, so the next
	 * call builds a new one.
	 */
	private static ListPageContent listPageContent;
	private static final String LIST_PAGE_PREFIX = "listpage:";
	public static final String LIST_PAGE_URL_PREFIX = "mopoext:";
    public static final String LISTPAGE_ASSETS_URL = "file:///android_asset/html/listpage.html";
	public ListPageContent(Context context) {
		super(context);
		mContext = context;
	}

	public ListPageContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public ListPageContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public static ListPageContent getInstance(Context context) {
		if (listPageContent == null) {
			listPageContent = new ListPageContent(context);
		}
		return listPageContent;
	}

	public void initListPageContent() {
		mListPagelistener = new ListPagelistener() {

			@Override
			public void statisticsUpdater(ListPageUrlItem item) {

				// Maps an event to statistics codes. "list" sends event 2, source 1. "ad" sends
				// event 4 with source 3, 4 or 5 for top, bottom or mid, and 2 otherwise, so
				// extType "bottom" gives (4, 4, url, 1). "hotword" sends event 13, source 3 with
				// data "id|url", e.g. id "7" and url "abc" give "7|abc". Other event types send
				// nothing. eventType, and for ads extType, must be non-null because equals is
				// called on them.
				if (item != null) {
					String eventType = item.getEventType();
					String sourceType = item.getSourceType();
					String extType = item.getExtType();
					String sourceData = item.getSourceUrl();
					String sourceId = item.getSourceId();
					int intExtType = 2;
					if (eventType.equals("list")) {
						startStaticsUpdaterRunnable(2, 1, sourceData, 1);
					} else if (eventType.equals("ad")) {
						if (sourceType.equals("text")) {

						} else if (sourceType.equals("image")) {

						}

						if (extType.equals("top")) {
							intExtType = 3;
						} else if (extType.equals("bottom")) {
							intExtType = 4;
						} else if (extType.equals("mid")) {
							intExtType = 5;
						}
						startStaticsUpdaterRunnable(4, intExtType, sourceData, 1);
					} else if (eventType.equals("hotword")) {
						String hotwordSourceData = sourceId + "|" + sourceData;
						startStaticsUpdaterRunnable(13, 3, hotwordSourceData, 1);
					}
				}
			}

		};

		// findViewById needs the child inflated from the layout, so this must run after inflation.
		// mTabManager must already be set, because the client keeps the value it gets here.
		mListPageWebView = (ListPageWebView) findViewById(R.id.list_page_webview);
		ListPageChromeClient chromeClient = new ListPageChromeClient(mContext);
		mListPageWebView.setWebChromeClient(chromeClient);
		ListPageWebViewClient pageWebViewClient = new ListPageWebViewClient(mContext, mTabManager, mListPagelistener);

		mListPageWebView.requestFocus();
		mListPageWebView.requestFocusFromTouch();

		mListPageWebView.setWebViewClient(pageWebViewClient);

		// Software rendering is only requested on API 14 and above, where setLayerType exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mListPageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		mListPageWebView.setBackgroundColor(mContext.getResources().getColor(R.color.list_page_mid_color));
		mListPageWebView.setHorizontalScrollBarEnabled(false);

		// Over-scroll control exists from API 9, hence the version test.
		if(Build.VERSION.SDK_INT > 8 ){
			mListPageWebView.setOverScrollMode(OVER_SCROLL_NEVER);
		}
	}

	public ListPageWebView getListPageWebView() {
		return mListPageWebView;
	}

	/**
	 * Skips null or empty URLs, and calls made before initListPageContent has created the web
	 * view.
	 */
	public void loadUrl(String url) {
		if(url != null && !url.equals("") && mListPageWebView != null){
			mListPageWebView.loadUrl(url);
		}
	}

	/**
	 * Guarded on the web view, so repeated calls initialise only once.
	 */
	public void createListWebView(){
		if(mListPageWebView == null){
			this.initListPageContent();
		}
	}

	public void listPageContentCreate(LayoutInflater layoutInflater) {
		// The inflater is only tested for null; the view itself comes from the already inflated
		// layout.
		if(layoutInflater != null){
			createListWebView();
		}
	}

	public TabManager getmTabManager() {
		return mTabManager;
	}

	public void setmTabManager(TabManager mTabManager) {
		this.mTabManager = mTabManager;
	}

	@Override
	public void requestChildFocus(View child, View focused) {
		// Passes the child as the focused view too, so the parent records its direct child rather
		// than the deeper focused view.
		super.requestChildFocus(child, child);
	}

	public void refreshListPage() {
		// Reloads only when the updated page is a different object from the last page and has a
		// non-empty local path.
		if (mUpdatedPage != null && mUpdatedPage != mLastPage) {
			String updatedLocal = mUpdatedPage.getPageLocalUrl();
			if (updatedLocal != null && !updatedLocal.equals("")) {
				mListPageWebView.loadUrl(LIST_PAGE_PREFIX + updatedLocal);
			}
		}
	}

	public void destoryListPage() {
		// The web view is destroyed before the reference is dropped; clearing the static instance
		// lets getInstance start over.
		if (mListPageWebView != null) {
			mListPageWebView.destroy();
			mListPageWebView = null;
		}
		mLastPage = null;
		mUpdatedPage = null;
		currentListPage = null;
		mContext = null;
		mListPagelistener = null;
		listPageContent = null;
	}

	private void startStaticsUpdaterRunnable(int eventType, int sourceType, String sourceData, int sourceCount) {
		StatisticsUpdateRunnable.startStaticsUpdaterRunnable(mContext, eventType, sourceType, sourceData, sourceCount);
	}

	public ListPage getCurrentListPage() {
		return currentListPage;
	}

	public void setCurrentListPage(ListPage currentListPage) {
		this.currentListPage = currentListPage;
	}
	

	public void loadCurrentLocalUrl() {
		if(currentListPage!=null){
			String localUrl= currentListPage.getPageLocalUrl();
			if(localUrl==null||localUrl.equals("")){
				loadUrl(ListPageContent.LIST_PAGE_PREFIX+ListPageContent.LISTPAGE_ASSETS_URL);
			}else{
				if (!localUrl.equals(LISTPAGE_ASSETS_URL)) {
				    localUrl = LISTPAGE_FILE_PREFIX + localUrl;
				}
				loadUrl(ListPageContent.LIST_PAGE_PREFIX+localUrl);
			}
		}
	}
}
