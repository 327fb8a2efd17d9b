/*
 * Keeps an ordered list of Tab objects, capped by MAX_TAB_COUNT, and tracks the current tab both
 * by reference and by id. Tab count, current id and per-tab URLs are written to ConfigManager. The
 * constructor reads the previous session's URLs so that recoveryTabStatus can reopen them. Tabs
 * report page events back through the onTab… callbacks, and most of these reach TabListener only
 * when they come from the current tab. Ids come from a counter that only forceCloseAllTabs resets.
 * A single web view client and chrome client are created here and handed out through getters.
 */
package com.mellario.browser.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.history.HistoryManager;
import com.mellario.browser.statistics.StatisticsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Tab管理类，tab的内容都放到一个布局之中，由该类管理
 * 
 */
public class TabManager {
	/**
	 * Checked against the list size in canCreateNewTab: with six tabs open, a seventh createNewTab
	 * shows a toast and returns null.
	 */
	public static final int MAX_TAB_COUNT = 6;

	private Context mContext;
	private TabListener mTabListener;

	// tab list
	private ArrayList<Tab> mTabList;

	// tab webview client and chrome client
	private TabWebViewClient mWebViewClient;
	private TabWebChromeClient mWebChromeClient;

	// current tab
	private Tab mCurrentTab;
	/**
	 * -1 means no current tab; both setCurrentTab overloads keep this in step with mCurrentTab.
	 */
	private long mCurrentTabId;

	// tab self
	private int mTabIdCount;

	/**
	 * These three fields are a snapshot of the previous session, read once in the constructor.
	 */
	private int mLastTabCount;
	private LinkedList<String> mLastTabUrls;
	private int mLastCurrentTabId;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public TabManager(Context context, TabListener listener) {
		mContext = context;
		mTabListener = listener;

		mCurrentTab = null;
		mCurrentTabId = -1;
		// The counter starts at -1 so that the first tab gets id 0; ids double as ConfigManager
		// URL slot indexes.
		mTabIdCount = -1;
		mTabList = new ArrayList<Tab>();

		mWebViewClient = new TabWebViewClient(mContext, this);
		mWebChromeClient = new TabWebChromeClient(mContext, this);

		// tab recover
		mLastTabCount = ConfigManager.getTabCount(0);
		mLastCurrentTabId = ConfigManager.getCurrentTabId(0);
		mLastTabUrls = new LinkedList<String>();
		// Each slot is read and then cleared, so a URL survives to the next start only if this
		// session stores it again through currentTabSetDisplayState.
		for (int i = 0; i < mLastTabCount; i++) {
			mLastTabUrls.add(ConfigManager.getTabUrl(i, null));
			ConfigManager.setTabUrl(i, null);
		}

	}

	public void destroy() {
		// Ids run from 0 to mTabIdCount, including closed tabs, so every slot ever used is
		// cleared; for example, after ids 0..4 were created, five slots are cleared.
		int size = mTabIdCount + 1;
		for (int i = 0; i < size; i++) {
			ConfigManager.setTabUrl(i, null);
		}
		ConfigManager.setTabCount(0);
		ConfigManager.setCurrentTabId(0);

		for (Tab tab : mTabList) {
			tab.destroy();
		}

		mTabList.clear();
		mCurrentTab = null;
		mCurrentTabId = -1;
	}

	/**
	 * Also returns true when the previous session had no tabs.
	 */
	public boolean allLastTabUrlIsNull() {
		boolean result = true;
		for (int i = 0; i < mLastTabCount; i++) {
			String string = mLastTabUrls.get(i);
			if (string != null) {
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Null slots are skipped, and the count of recreated tabs is returned. Each createNewTab makes
	 * its tab current, so each recovered tab becomes the child of the one recovered before it.
	 */
	public int recoveryTabStatus() {
		int count = 0;
		for (int i = 0; i < mLastTabCount; i++) {
			String string = mLastTabUrls.get(i);
			if (string != null) {
				createNewTab(string);
				count++;
			}
		}

		// This resolves to setCurrentTab(long); if no listed tab has that id, the current tab
		// stays unchanged, but forceChangeToTab is still called.
		if (mLastCurrentTabId < mLastTabCount) {
			setCurrentTab(mLastCurrentTabId);
			mTabListener.forceChangeToTab();
		}
		return count;
	}

	/**
	 * class pause and resume function
	 */
	public void onPause() {
		// The message codes are interpreted by TabWebViewWorker's handler and are sent only on
		// Honeycomb or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			TabWebViewWorker.getHandler().sendEmptyMessage(111);
		}
		for (Tab tab : mTabList) {
			tab.onPause();
		}
	}

	public void currentTabOnPause() {
		if (mCurrentTab != null) {
			mCurrentTab.onPause();
		}
	}

	public void onResume() {
		// Unlike onPause, which sends its message at once, resume posts a message delayed by 60
		// 000 ms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// 1 minute
			TabWebViewWorker.getHandler().sendEmptyMessageDelayed(112, 1000 * 60);
		}
		for (Tab tab : mTabList) {
			tab.onResume();
		}
	}

	public void clearAllHistory() {
		for (Tab tab : mTabList) {
			tab.clearHistory();
		}
	}

	public void currentTabOnResume() {
		if (mCurrentTab != null) {
			mCurrentTab.onResume();
		}
	}

	/**
	 * create new tab webview
	 * 
	 * @return tab webview
	 */
	public Tab createNewTab(String url) {
		// The current tab becomes the parent, which lets currentTabChangeToParentTab return to it
		// later.
		return createNewTab(mCurrentTab, url);
	}

	public Tab createNewTab(Tab parentTab, String url) {
		Tab tab = null;

		// When the cap is reached, null is returned and nothing changes; callers must handle null.
		if (canCreateNewTab()) {
			// Ids are never reused until forceCloseAllTabs resets the counter.
			mTabIdCount++;

			tab = new Tab(mContext, this, mTabIdCount);
			mTabList.add(tab);
			// The stored count is the highest id plus one, not the list size. For example, with
			// ids 0..2 and tab 1 closed, 3 is stored, so slots 0..2 are read on the next start.
			ConfigManager.setTabCount(mTabIdCount + 1);
			if (parentTab != null) {
				parentTab.addChild(tab);
				tab.setParentTab(parentTab);
			}
			setCurrentTab(tab);

			// The navigation view is shown first; only when a URL is given does the call end with
			// changeToTab.
			mTabListener.changeToNavigationView();
			if (url != null) {
				tab.loadUrl(url);
				mTabListener.changeToTab();
			} else {
				mTabListener.changeToNavigationView();
			}

		}
		return tab;
	}

	public Tab getTab(int index) {
		Tab tab = null;
		// The index is a list position, not a tab id; the two differ once tabs have been closed.
		if (index >= 0 && index < mTabList.size()) {
			tab = mTabList.get(index);
		}
		return tab;
	}

	/**
	 * close all the tabs
	 */
	public void forceCloseAllTabs() {
		// Unlike destroy, this resets the id counter and leaves the ConfigManager entries as they
		// are.
		mCurrentTab = null;
		mCurrentTabId = -1;
		for (Tab tab : mTabList) {
			tab.destroy();
		}
		mTabList.clear();
		mTabIdCount = -1;
	}

	public void closeCurrentTab() {
		closeTab(mCurrentTabId);
	}

	public void closeTab(Tab tab) {
		if (tab != null) {
			closeTab(tab.getId());
		}
	}

	/**
	 * While searching, the previously visited tab is remembered. If the closed tab is current and
	 * not first, the tab before it becomes current; for example, closing current id 1 in [0,1,2]
	 * makes 0 current.
	 */
	public void closeTab(long tabId) {
		// change current tab
		Tab remove_tab = null;
		Tab first_tab = null;
		for (Tab tab : mTabList) {
			if (tabId == tab.getId()) {
				remove_tab = tab;
				if (tabId == mCurrentTabId && first_tab != null) {
					setCurrentTab(first_tab.getId());
				}
				break;
			}
			first_tab = tab;
		}

		// remove
		if (mTabList.contains(remove_tab)) {
			mTabList.remove(remove_tab);
		}

		// find another tab for current
		if (mCurrentTabId == tabId) {
			mTabListener.changeToNavigationView();
			mCurrentTab = null;
			mCurrentTabId = -1;
			if (mTabList.size() != 0) {
				for (Tab tab : mTabList) {
					if (tab != null) {
						setCurrentTab(tab.getId());
						break;
					}
				}
			}
		}
		// Clearing the slot keeps the closed tab from being reopened next session.
		ConfigManager.setTabUrl(remove_tab.getId(), null);
		// remove the relationship between tabs
		remove_tab.removeFromTabTree();

		// has removed ,so we destroy the tab ,release the resource
		remove_tab.destroy();

		// config
		ConfigManager.setTabCount(mTabIdCount + 1);

		// if there is no tab, we create one tab
		if (mTabList.size() == 0) {
			// The list is never left empty: a parentless tab showing the navigation view replaces
			// the last one closed.
			createNewTab(null, null);
		}
		mTabListener.updateDisplayInfo();
	}

	/**
	 * Does nothing if the id is already current or not in the list. The listener is told about the
	 * hide before the fields change, so it still sees the old current tab.
	 */
	public void setCurrentTab(long tabId) {
		if (mCurrentTabId == tabId) {
			return;
		}

		for (Tab tab : mTabList) {
			if (tabId == tab.getId()) {
				currentTabHide();
				mCurrentTabId = tabId;
				mCurrentTab = tab;
				// The long id is narrowed to int for ConfigManager.
				ConfigManager.setCurrentTabId((int) mCurrentTabId);
				break;
			}
		}
	}

	/**
	 * set the tab as current, adding it to the list if needed
	 * 
	 * @param tab
	 */
	public void setCurrentTab(Tab tab) {
		if (tab == null) {
			return;
		}
		// A tab not in the list is appended here without the MAX_TAB_COUNT check.
		if (mCurrentTab != tab || mCurrentTabId != tab.getId()) {

			if (!mTabList.contains(tab)) {
				mTabList.add(tab);
			}

			currentTabHide();
			mCurrentTabId = tab.getId();
			mCurrentTab = tab;
			ConfigManager.setCurrentTabId((int) mCurrentTabId);
		}
	}

	/**
	 * The iterator is walked to the last element, so the tab last in list order becomes current.
	 */
	public void setLastTabToCurrent() {
		if (mTabList.size() != 0) {
			Iterator<Tab> iter = mTabList.iterator();
			Tab next = iter.next();
			while (next != null && iter.hasNext()) {
				next = iter.next();
			}
			setCurrentTab(next.getId());
		}
	}

	/**
	 * ******************tab function***********************
	 */
	public boolean currentTabChangeToParentTab() {
		// The parent is read before closeTab, because closing removes the tab from the tab tree.
		if (mCurrentTab != null) {
			Tab tab = mCurrentTab.getParentTab();
			if (tab != null) {
				closeTab(mCurrentTab);
				setCurrentTab(tab.getId());
				mTabListener.forceChangeToTab();
				return true;
			}
		}
		return false;
	}

	public void currentTabLoadUrl(String newUrl) {
		if (mCurrentTab != null) {
			mCurrentTab.loadUrl(newUrl);
			mTabListener.changeToTab();
		}
	}

	public void currentTabReload() {
		if (mCurrentTab != null) {
			mCurrentTab.reload();
			mTabListener.updateDisplayInfo();
		}
	}

	public void currentTabStopLoading() {
		if (mCurrentTab != null) {
			mCurrentTab.stop();
			mTabListener.updateDisplayInfo();
		}
	}

	public String currentTabGetTitle() {
		return mCurrentTab != null ? mCurrentTab.getTitle() : null;
	}

	public void currentTabGoBack() {
		if (mCurrentTab != null) {
			mCurrentTab.goBack();
			mTabListener.updateDisplayInfo();
		}
	}

	public void currentTabGoForward() {
		if (mCurrentTab != null) {
			mCurrentTab.goForward();
			mTabListener.updateDisplayInfo();
		}

	}

	public String currentTabGetUrl() {
		return mCurrentTab != null ? mCurrentTab.getUrl() : null;
	}

	public void currentTabAddToQuickLink() {

	}

	/**
	 * notify the listener that the current tab is hidden
	 */
	public void currentTabHide() {
		mTabListener.onCurrentTabHide();
	}

	/**
	 * tab hide,the default function is remove current webview view
	 */
	public void currentTabHide(ViewGroup parentView) {
		if (mCurrentTab != null) {
			// A child view tagged "TabTag" plus the id is searched for; the tab and its web view
			// are removed only when that view is found.
			String tag = "TabTag" + mCurrentTab.getId();
			View view = parentView.findViewWithTag(tag);
			if (view != null) {
				parentView.removeView(mCurrentTab);
				mCurrentTab.removeWebView();
			}
		}
	}

	/**
	 * add current webview to parent view
	 * 
	 * @param parentView
	 *            : parent view
	 */
	public void currentTabDisplay(ViewGroup parentView) {
		if (mCurrentTab != null) {
			String tag = "TabTag" + mCurrentTab.getId();
			View view = parentView.findViewWithTag(tag);
			// The tag check stops repeated calls from adding the same tab twice.
			if (view == null) {
				// 先addTab，再addWebView
				parentView.addView(mCurrentTab);
				mCurrentTab.addWebView();
			}
		}
	}

	public void currentTabSetVisibility(int visibility) {
		if (mCurrentTab != null) {
			mCurrentTab.setWebViewVisibility(visibility);
		}
	}

	public boolean currentTabCanGoBack() {
		return mCurrentTab != null ? mCurrentTab.canGoBack() : false;
	}

	public boolean currentTabCanGoForward() {
		return mCurrentTab != null ? mCurrentTab.canGoForward() : false;
	}

	public void currentTabLoadFirstHistory() {
		if (mCurrentTab != null) {
			changeToTab();
			mCurrentTab.loadFirstHistory();
		}
	}

	public boolean currentTabHasHistory() {
		return mCurrentTab != null ? mCurrentTab.hasHistory() : false;
	}

	public Bitmap currentTabGetBitmap() {
		return mCurrentTab != null ? mCurrentTab.getBitmap() : null;
	}

	public boolean currentTabIsLoading() {
		return mCurrentTab != null ? mCurrentTab.isLoading() : false;
	}

	public int currentTabGetLoadProgress() {
		return mCurrentTab != null ? mCurrentTab.getLoadProgress() : 0;
	}

	/**
	 * Returns 1 when there is no current tab, the same default that getTabDisplayState uses.
	 */
	public int currentTabGetDisplayState() {
		return mCurrentTab != null ? mCurrentTab.getTabDisplayState() : 1;
	}

	public void currentTabSetDisplayState(int state) {
		if (mCurrentTab != null) {
			mCurrentTab.setTabDisplayState(state);
			// State 1 clears the stored URL; any other state saves the current URL under the tab's
			// id, for recoveryTabStatus to reopen next session.
			if (state == 1) {
				ConfigManager.setTabUrl(mCurrentTab.getId(), null);
			} else {
				ConfigManager.setTabUrl(mCurrentTab.getId(), mCurrentTab.getUrl());
			}
		}
	}

	public boolean isCurrentTab(long tabId) {
		return (mCurrentTabId == tabId) ? true : false;
	}

	public String getTabTitle(long tabId) {
		String result = null;
		for (Tab tab : mTabList) {
			if (tabId == tab.getId()) {
				result = tab.getTitle();
				break;
			}
		}
		return result;
	}

	public int getTabDisplayState(long tabId) {
		int state = 1;
		for (Tab tab : mTabList) {
			if (tabId == tab.getId()) {
				state = tab.getTabDisplayState();
				break;
			}
		}
		return state;
	}

	public Bitmap getTabBitmap(long tabId) {
		Bitmap bitmap = null;

		for (Tab tab : mTabList) {
			if (tabId == tab.getId()) {
				bitmap = tab.getBitmap();
				break;
			}
		}

		return bitmap;
	}

	public void changeTabDisplayImageMode() {

	}

	public void switchToTab(Tab tab) {
		if (tab == null || tab == mCurrentTab) {
			return;
		}
		setCurrentTab(tab);
		changeToTab();
	}

	/**
	 * pause all the tabs
	 */
	public void pause() {
		for (Tab tab : mTabList) {
			tab.pause();
		}
	}

	/**
	 * resume all the tabs
	 */
	public void resume() {
		for (Tab tab : mTabList) {
			tab.resume();

		}
	}

	/**
	 * pause current tab
	 */
	public void pauseCurrentTab() {
		if (mCurrentTab != null) {
			mCurrentTab.pause();
			mTabListener.updateDisplayInfo();
		}
	}

	/**
	 * resume current tab
	 */
	public void resumeCurrentTab() {
		if (mCurrentTab != null) {
			mCurrentTab.resume();
			mTabListener.updateDisplayInfo();
		}
	}

	/**
	 * Besides the result, a full list shows the maxTabCountTip toast.
	 */
	private boolean canCreateNewTab() {
		boolean result = false;
		if (MAX_TAB_COUNT > mTabList.size()) {
			result = true;
		} else {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.maxTabCountTip), Toast.LENGTH_SHORT)
					.show();
		}

		return result;
	}

	public int getTabCount() {
		return mTabList.size();
	}

	/**
	 * Uses equality, so this is true only when the size is exactly MAX_TAB_COUNT.
	 */
	public boolean isTabCountMax() {
		return mTabList.size() == MAX_TAB_COUNT;
	}

	/**
	 * Returns the ids in list order as a snapshot taken at call time.
	 */
	public long[] getTabListCopy() {
		int size = mTabList.size();
		long[] result = new long[size];
		for (int i = 0; i < size; i++) {
			Tab tab = mTabList.get(i);
			result[i] = tab.getId();
		}
		return result;
	}

	// listener
	public TabWebViewClient getWebViewClient() {
		return mWebViewClient;
	}

	public TabWebChromeClient getWebChromeClient() {
		return mWebChromeClient;
	}

	// current tab
	public long getCurrentTabId() {
		return mCurrentTabId;
	}

	public Tab getCurrentTab() {
		return mCurrentTab;
	}

	public void changeToTab() {
		mTabListener.changeToTab();
	}

	/**
	 * ****************callback functions*********************
	 */
	public void onTabMainFrameStarted(Tab tab) {
		if (tab == mCurrentTab) {
			mTabListener.onTabMainFrameStarted();
			mTabListener.updateDisplayInfo();
		}

		// Page views are counted for every tab, not only the current one.
		StatisticsManager.getInstance().addUrlPv();
	}

	public void onTabMainFrameFinished(Tab tab) {
		if (tab == mCurrentTab) {
			mTabListener.onTabMainFrameFinished();
			mTabListener.updateDisplayInfo();
		}
	}

	/**
	 * The current tab is recreated and switched to, then marked state 3 and hidden;
	 * onTabLoadProgressChanged shows it again at 100.
	 */
	public void onNavigationLoadingUrl() {
		if (mCurrentTab != null) {
			mCurrentTab.recreate();
			mTabListener.forceChangeToTab();
			mCurrentTab.setTabDisplayState(3);
			mCurrentTab.setVisibility(View.INVISIBLE);
		}
	}

	public void onTabLoadProgressChanged(Tab tab, int newProgress) {
		if (tab == mCurrentTab) {
			mTabListener.onTabLoadProgressChanged(newProgress);
			mTabListener.updateDisplayInfo();
		}

		// At 100, a tab in state 3 moves to state 2, and the reporting tab is shown and focused.
		if (newProgress == 100) {
			// advBlock runs for every tab whose load reaches 100, whatever its display state.
			tab.getWebView().advBlock();
			if (tab.getTabDisplayState() == 3) {
				tab.setTabDisplayState(2);
				tab.setVisibility(View.VISIBLE);
				tab.getWebView().requestFocus();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Pending 110 messages are removed first, so at most one from this path is queued
				// at a time.
				TabWebViewWorker.getHandler().removeMessages(110);
				TabWebViewWorker.getHandler().sendEmptyMessage(110);
				TabWebViewWorker.getHandler().sendEmptyMessage(108);
			}
		}
	}

	public void onTabReceiveSslError(Tab tab, SslErrorHandler handler, SslError error) {
	}

	public boolean shouldTabOverrideUrlLoading(Tab tab, String url) {
		return mTabListener.shouldTabOverrideUrlLoading(url);
	}

	public boolean shouldTabMailTo(Tab tab, String url) {
		return mTabListener.shouldTabMailTo(url);
	}

	/**
	 * History is updated for any tab, and the listener is notified even when tab is null.
	 */
	public void onReceivedTitle(Tab tab, String title) {
		if (tab != null) {
			HistoryManager.update(title, tab.getUrl(), tab.getOriginalUrl());
		}
		mTabListener.updateDisplayInfo();
		// for pageclick + 1;
		mTabListener.addPageClickCount();
		// for PV
		StatisticsManager.getInstance().addStatistic(6, 0, tab.getUrl(), 1);
	}

	/**
	 * 影响全屏
	 * 
	 * @param view
	 *            the view need to full screen
	 */
	public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
		mTabListener.onShowCustomView(view, requestedOrientation, callback);
	}

	/**
	 * 影响全屏
	 * 
	 * @param view
	 *            the view need to full screen
	 */
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		mTabListener.onShowCustomView(view, callback);
	}

	public void onHideCustomView() {
		mTabListener.onHideCustomView();
	}

	/**
	 * 网页点击全屏，例如优酷
	 */
	public void onTouchTab(Tab tab) {
		// Touches on background tabs are ignored.
		if (tab == mCurrentTab) {
			mTabListener.onTouchTabFullScreen();
		}
	}

	public int addSiteToFavGridPage(String id, String text, String icon, String href) {
		return mTabListener.addSiteToFavGridPage(id, text, icon, href);
	}

	public String getAllFavGridItemIds() {
		return mTabListener.getAllFavGridItemIds();
	}

}
