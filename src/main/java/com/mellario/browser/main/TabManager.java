/*
 * Manages the browser's tabs as one shared instance tied to the main activity. It keeps at most
 * six Tab objects in tabList, with the current tab stored as an index (mCurrentTab) and,
 * separately, as the tab shown in front (currentTab). It creates, switches and closes tabs, and
 * writes or reads tab ids in a Bundle. It also shows a popup grid of tabs and passes home web view
 * callbacks on to the current tab. A timer fires every six seconds and posts a message to
 * mHandler, which calls refreshAdv on the current tab. getInstant(MainActivity) must run before
 * getInstant(), which returns null until then and again after destroy.
 */
package com.mellario.browser.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.controller.Controller;
import com.mellario.browser.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Two notions of "current" are kept: mCurrentTab is the list index used by getCurrentTab, while
 * currentTab is the tab whose UI is in front. setActiveTab and the grid click update both, but
 * removeTab and setCurrentTab update only the index.
 */
public class TabManager {

	// Log Tag
	private static final String LOGTAG = "TabControl";
	/**
	 * Bundle key for a long array of tab ids in list order, where -1 marks a tab that had no saved
	 * state.
	 */
	private static final String POSITIONS = "positions";
	/**
	 * Bundle key for the id of the current tab, or -1 when there was none.
	 */
	private static final String CURRENT = "current";

	/**
	 * Counter behind getNextId, which is synchronized on the class so that concurrent callers
	 * never get the same value.
	 */
	private static long sNextId = 1;

	public static final int MAX_TAB_COUNT = 6;// 最大窗口数

	private List<Tab> tabList;// 用于存放所有创建的Tab
	/**
	 * -1 means no current tab; getTab turns it into null.
	 */
	private int mCurrentTab = -1;// 当前Tab的位置

	private static TabManager INSTANT = null;

	private MainActivity mainActivity;

	private RelativeLayout mTool;

	/**
	 * The first call builds the instance with the given activity, and later calls ignore the
	 * argument until destroy clears INSTANT.
	 */
	public static TabManager getInstant(MainActivity mainActivity) {
		if (INSTANT == null) {
			INSTANT = new TabManager(mainActivity);

		}
		return INSTANT;
	}

	// 添加一个新标识，用以标示是否新建了标签，只在打开菜单时判断滚动条是否要移动至相应位置
	private static boolean addFlag = false;
	/**
	 * Tab whose UI is in front; setAsFrontUI hands it to the next tab's setAsFront before
	 * replacing it.
	 */
	private Tab currentTab;
	private GridView gridview;

	private PopupWindow popupWindow;
	private ImageView mWindows;
	private ImageButton addTabButton;

	private TextView mWindowsCounts;

	private LinearLayout windowPage1;

	private HorizontalScrollView horizontalScrollView;

	Handler mHandler;

	private TimerTask mTask;

	private final int REFRESHMEG = 1;

	/**
	 * Used both as the first delay and the period, so refreshAdv first runs six seconds after
	 * construction and then every six seconds.
	 */
	private final long spaceTime = 6 * 1000;

	private final Timer mTimer = new Timer();

	private static Boolean isfullscreenMode;

	/**
	 * Reset to 7 each time the popup opens and set to the removed index by removeTab(int); nothing
	 * else in this class reads it.
	 */
	public int mPosition = 7;

	@SuppressLint("HandlerLeak")
	private TabManager(MainActivity mainActivity) {

		this.mainActivity = mainActivity;

		tabList = new ArrayList<Tab>(MAX_TAB_COUNT);
		mTabQueue = new ArrayList<Tab>(MAX_TAB_COUNT);
		Controller controller=Controller.getInstance();
		if (controller.getPreferences() == null) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(mainActivity);
			controller.setPreferences(preferences);
		}
		// 读取保存的皮肤数据
		mSkinId = controller.getPreferences().getInt("SkinCurrentId", 0);

		initViews();
		initAddTabBtn(addTabButton);
		addMenuButtonEvent(windowPage1);

		initHomeWebViewListener();

		// A Handler made without a Looper binds to the constructing thread, so refreshAdv runs
		// there and not on the Timer's background thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REFRESHMEG:
					getCurrentTab().refreshAdv();
					break;
				}
			}

		};

		initTimer();

	}

	public static TabManager getInstant() {
		return INSTANT;
	}

	static synchronized long getNextId() {
		return sNextId++;
	}

	// 皮肤数据
	private int mSkinId = 0;

	// 返回第Position个Tab
	Tab getTab(int position) {
		// Out-of-range positions, including -1, yield null instead of throwing.
		if (position >= 0 && position < tabList.size()) {
			return tabList.get(position);
		}
		return null;
	}

	int getCurrentPosition() {
		return mCurrentTab;
	}

	// 返回Tab的position
	int getTabPosition(Tab tab) {
		if (tab == null) {
			return -1;
		}
		// Returns -1 both for null and for a tab not in the list.
		return tabList.indexOf(tab);
	}

	boolean canCreateNewTab() {
		int size = tabList.size();
		return MAX_TAB_COUNT > size;
	}

	Tab createNewTab() {
		return createNewTab(null);
	}

	// 创建一个新的Tab
	Tab createNewTab(Bundle state) {
		int size = tabList.size();
		Tab tab = null;
		// The new tab goes to the end of the list and becomes current by index only; its UI comes
		// to the front only through setActiveTab.
		if (canCreateNewTab()) {
			tab = new Tab(mainActivity, (ViewGroup) mainActivity
					.findViewById(R.id.mainActivity), this);
			tabList.add(tab);
			setCurrentTab(tab);
		}
		return tab;
	}

	/**
	 * createNewTab already sets the index; setActive additionally brings the tab to the front UI.
	 */
	private Tab createNewTab(boolean setActive, boolean useCurrent) {
		Tab tab = null;
		if (canCreateNewTab()) {
			tab = createNewTab();
			if (setActive)
				setActiveTab(tab);

		}
		return tab;
	}

	void removeParentChildRelationShips() {
		for (Tab tab : tabList) {
			tab.removeFromTree();
		}
	}

	/**
	 * The current tab is captured before removal because later indexes shift. With [A,B,C] and C
	 * current at 2, removing A re-resolves C to index 1. Removing the current tab leaves the index
	 * at -1 and does not touch currentTab.
	 */
	boolean removeTab(Tab t) {
		if (t == null) {
			return false;
		}
		Tab current = getCurrentTab();
		try {
			tabList.remove(t);
		} catch (Exception e) {
			return false;
		}

		if (current == t) {
			mCurrentTab = -1;
		} else {
			mCurrentTab = getTabPosition(current);
		}

		t.destroy();
		t.removeFromTree();
		return true;
	}

	// 保存系统状态
	void saveState(Bundle outState) {
		// The ids array follows list order, one slot per tab. A tab whose saveState returns null
		// gets -1 and no bundle. With tab ids 3 and 5, where 5 returns null, this gives ids [3,-1]
		// and a bundle under key "3".
		int numTabs = getCurrentTabCount();
		if (numTabs > 0) {
			int index = 0;
			long[] ids = new long[numTabs];
			for (Tab tab : tabList) {
				Bundle b = tab.saveState();
				if (b != null) {
					ids[index++] = tab.getId();
					String key = Long.toString(tab.getId());
					outState.putBundle(key, b);
				} else {
					ids[index++] = -1;
				}
			}
			// POSITIONS and CURRENT are written only when outState holds some entry after the
			// loop.
			if (!outState.isEmpty()) {
				outState.putLongArray(POSITIONS, ids);
				Tab current = getCurrentTab();
				outState.putLong(CURRENT,
						(current != null) ? current.getId() : -1);
			}
		}
	}

	// 判断当前的Tab是否能够恢复
	long canRestoreState(Bundle inState) {
		// Prefers the saved current tab, then the first id in POSITIONS that has a non-empty
		// bundle, else -1. A missing CURRENT key reads as 0 through Bundle.getLong.
		if (inState == null) {
			return -1;
		}
		long[] ids = inState.getLongArray(POSITIONS);
		if (ids == null) {
			return -1;
		}
		long oldcurrent = inState.getLong(CURRENT);
		if (hasState(oldcurrent, inState)) {
			return oldcurrent;
		}
		for (long id : ids) {
			if (hasState(id, inState)) {
				return id;
			}
		}
		return -1;
	}

	/**
	 * The -1 marker and an empty bundle both count as having no state.
	 */
	private boolean hasState(long id, Bundle state) {
		if (id == -1) {
			return false;
		}
		Bundle b = state.getBundle(Long.toString(id));
		if (b == null || b.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Changes only the index, not the front UI. It returns true if newTab is already current and
	 * false for null, in which case the index stays -1. A tab not in the list also ends at -1.
	 */
	private boolean setCurrentTab(Tab newTab) {
		Tab current = getCurrentTab();
		if (current == newTab) {
			return true;
		}
		if (current != null) {
			mCurrentTab = -1;
		}
		if (newTab == null) {
			return false;
		}
		mCurrentTab = tabList.indexOf(newTab);
		return true;
	}

	/**
	 * Go back in the current tab, or close it / show the switch view if it
	 * cannot go back.
	 */
	public void goBackOrQuit() {

		// When the tab can't go back and has a parent, the code switches to the parent first.
		// closeTab then sees the old tab as non-current and removes it directly, without picking
		// another successor. With no parent, the switch view is shown. The window count is then
		// updated on whichever tab is current afterwards.
		Tab current = getCurrentTab();
		if (current != null) {
			if (getCurrentTab().isBackEnable()) {
				getCurrentTab().navigatePrevious();
			} else {
				// 有父窗口，关闭当前窗口，回到上一个窗口
				Tab parent = current.getParent();
				if (parent != null) {
					switchToTab(parent);
					closeTab(current);
				} else {
					getCurrentTab().gotoSwitchView(true);
				}
				notifyDataSetChanged();
			}

			getCurrentTab().updateWindowCount();
		}
	}

	/**
	 * Switch to the given tab.
	 * 
	 * @param tab
	 *            The tab to switch to.
	 * @return True if we successfully switched to a different tab. If the given
	 *         tab is the current tab, or null, we return false.
	 */
	public boolean switchToTab(Tab tab) {
		Tab current = getCurrentTab();
		// Any other tab is made active by both index and front UI.
		if (tab == null || tab == current)
			return false;

		setActiveTab(tab);
		return true;
	}

	/**
	 * The previous front tab is passed to setAsFront before currentTab is replaced; mCurrentTab is
	 * left unchanged.
	 */
	public void setAsFrontUI(Tab tab) {
		if (tab != null) {
			tab.setAsFront(currentTab);
			currentTab = tab;
			currentTab.requestFocus();
			currentTab.updateWindowCount();
		}
	}

	/**
	 * Set the active tab
	 * 
	 * @param tab
	 */
	public void setActiveTab(Tab tab) {
		if (tab != null) {
			// The index is set before the front UI, so getCurrentTab already returns the new tab
			// during setAsFrontUI.
			setCurrentTab(tab);
			setAsFrontUI(tab);
		}
	}

	/**
	 * Close the current tab.
	 */
	public void closeCurrentTab() {
		closeCurrentTab(false);
	}

	protected void closeCurrentTab(boolean andQuit) {
		// With one tab, that tab is only removed, leaving no current tab and no replacement.
		// Otherwise the successor is the parent, else the tab to the right, else the one to the
		// left. For example, with three tabs, no parent and current at 2, getTab(3) is null, so
		// index 1 is chosen.
		if (getCurrentTabCount() == 1) {
			removeTab(getCurrentTab());
		} else {
			Tab current = getCurrentTab();
			int pos = getCurrentPosition();
			Tab newTab = current.getParent();
			if (newTab == null) {
				newTab = getTab(pos + 1);
				if (newTab == null) {
					newTab = getTab(pos - 1);
				}
			}
			// andQuit moves only the index, not the front UI. In the other branch the tab is
			// closed only if the switch succeeded. In both cases closeTab then finds current
			// non-current and calls removeTab, so there is no recursion.
			if (andQuit) {
				setCurrentTab(newTab);
				closeTab(current);
			} else if (switchToTab(newTab)) {
				// Close window
				closeTab(current);
			}
		}
	}

	/**
	 * Close the give tab.
	 * 
	 * @param tab
	 *            The tab to close.
	 */
	public void closeTab(Tab tab) {
		if (tab == getCurrentTab()) {
			closeCurrentTab();
		} else {
			removeTab(tab);
		}

	}

	/**
	 * Called when the back key is pressed.
	 */
	protected void onBackKey() {
		goBackOrQuit();
	}

	/**
	 * Opens a new tab with the given URL. This will also build a parent/child
	 * relationship between tabs.
	 * 
	 * @param url
	 *            The url to load.
	 * @param parent
	 *            The parent tab.
	 * @param setActive
	 *            Should the new tab become the active tab.
	 * @param useCurrent
	 *            Currently unused.
	 * @return The newly createa Tab or null if we have reached the tab limit
	 *         and didn't create a new one.
	 */
	public Tab openTab(String url, Tab parent, boolean setActive,
			boolean useCurrent) {
		return openTab(url, setActive, useCurrent, parent);
	}

	/**
	 * The parent link is made only for a parent that differs from the new tab. A null url creates
	 * a blank tab, and null is returned when the cap is reached.
	 */
	public Tab openTab(String url, boolean setActive, boolean useCurrent,
			Tab parent) {
		Tab tab = createNewTab(setActive, useCurrent);
		if (tab != null) {
			if (parent != null && parent != tab) {
				parent.addChildTab(tab);
			}
			if (url != null) {
				tab.loadUrl(url);
			}
		}
		return tab;
	}

	public void destroy() {

		// Cancelling stops further refresh messages. Clearing INSTANT lets the next
		// getInstant(activity) build a fresh manager with a new Timer.
		mTimer.cancel();

		for (Tab tab : tabList) {
			tab.destroy();
		}
		tabList.clear();

		currentTab = null;
		INSTANT = null;

		NavSite.getInstance().destroy();
	}

	public void pause() {
		if (currentTab != null)
			currentTab.pause();

	}

	public void resume() {
		if (currentTab != null)
			currentTab.resume();
	}

	private void initTimer() {
		mTask = new TimerTask() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(REFRESHMEG);

			}
		};

		// Timer tasks run on the Timer's own thread, so the task only posts REFRESHMEG to
		// mHandler.
		mTimer.schedule(mTask, spaceTime, spaceTime);
	}

	/**
	 * 菜单键按下时，若窗口管理框已弹出则将其关闭
	 */
	private void addMenuButtonEvent(View view) {
		// The popup content must be focusable in touch mode to receive key events. Only the first
		// MENU key-down while the popup shows is consumed; otherwise false is returned so the
		// activity handles the key.
		view.setFocusableInTouchMode(true);
		view.setFocusable(true);
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_MENU
						&& event.getRepeatCount() == 0) {
					if (isDialogShowing()) {
						toggleDialog();
						return true;
					} else {
						return false;
					}
				}
				return false;
			}
		});
	}

	// 新建tab窗口的事件触发接口
	public void initAddTabBtn(ImageButton addTabButton) {
		// The popup is closed first; the new start page tab has no parent and becomes active.
		addTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
				buildNewTab("about:start", false);
				notifyDataSetChanged();
				getCurrentTab().updateWindowCount();

			}
		});
	}

	// 判断对话框是否弹出
	public boolean isDialogShowing() {
		if (popupWindow == null) {
			return false;
		} else {
			return popupWindow.isShowing();
		}
	}

	// 关闭弹框
	public void closeDialog() {
		// Nulling popupWindow makes isDialogShowing false and forces showDialog to build a new
		// window. toggleDialog, by contrast, only dismisses and keeps the reference.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	// 打开或关闭对话框
	public void toggleDialog() {
		if (isDialogShowing()) {
			if (popupWindow != null)
				popupWindow.dismiss();
		} else {
			showDialog();
		}
	}

	// 对话框
	public void showDialog() {
		mPosition = 7;

		// 更新窗口个数
		mWindowsCounts.setText(tabList.size() + "");

		// A new PopupWindow wraps the same inflated windowPage1 on each call. The transparent
		// background together with setOutsideTouchable lets a touch outside dismiss it.
		popupWindow = new PopupWindow(windowPage1, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.update();
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(
				mainActivity.findViewById(R.id.mainActivity), Gravity.BOTTOM,
				0, 0);

		// 新建标签后自动滚至队尾
		if (addFlag)
			scrollToBottom(horizontalScrollView, gridview);

		// With a non-default skin, every tab's toolbar is hidden while the popup shows, and the
		// dismiss listener below makes them visible again.
		if (mSkinId != 0) {
			// 弹框显示时隐藏各窗口的工具栏
			for (Tab tab : tabList) {
				tab.getToolBar().setVisibility(View.INVISIBLE);
			}
		}

		// 弹框关闭时恢复各窗口的工具栏
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (mSkinId != 0) {
					for (Tab tab : tabList) {
						tab.getToolBar().setVisibility(View.VISIBLE);
					}
				}

			}
		});

	}

	// 移除某个tab
	public synchronized void removeTab(int index) {
		// If closing empties the list, a start page tab is built so that getCurrentTab below has a
		// tab.
		closeTab(getTab(index));

		if (tabList.size() == 0) {
			closeDialog();
			buildNewTab("about:start", false);
		}
		getCurrentTab().updateWindowCount();

		mPosition = index;
	}

	// applay 设置
	public void applyPreferences() {
		if (tabList != null) {
			Tab tab;
			synchronized (tabList) {
				// Every tab's web view gets its options reapplied. When the "BrowserEnableImages"
				// preference is false, its cache is cleared with false, and the home web view is
				// treated the same way below.
				for (int littlePosition = 0; littlePosition < tabList.size(); littlePosition++) {
					tab = tabList.get(littlePosition);
					if (tab.getWebView() != null) {
						tab.getWebView().initializeOptions();
						// 保存图片设置
						SharedPreferences aSharedPreferences = Controller.getInstance()
								.getPreferences();
						if (!aSharedPreferences.getBoolean(
								"BrowserEnableImages", true)) {
							// 更新设置上的缓存
							tab.getWebView().clearCache(false);
						}
					}
				}

				if (NavSite.getInstance().getHomeWebView() != null) {
					NavSite.getInstance().initializeHomeVewViewOptions();

					// 更新设置上面的缓存
					SharedPreferences aPrefs = Controller.getInstance()
							.getPreferences();
					if (!aPrefs.getBoolean("BrowserEnableImages", true)) {
						NavSite.getInstance().clearHomeWebViewCache(false);
					}
				}
			}
		}
	}

	// 获得当前 Tab
	public synchronized Tab getCurrentTab() {
		return getTab(mCurrentTab);
	}

	// 更新gridview 界面
	public void notifyDataSetChanged() {
		// The adapter is refreshed from tabList, then the count goes to the front tab's toolbar
		// (currentTab, not the indexed tab).
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		currentTab.getToolBar().setWindowCount(tabList.size());
	}

	// 获得当前 Tab 容器的 size
	public int getCurrentTabCount() {
		return tabList.size();
	}

	// 判断当前 Tab 是否有最大值
	public synchronized boolean isTabCountMax() {
		return tabList.size() == MAX_TAB_COUNT;
	}

	// Tab 队列
	private ArrayList<Tab> mTabQueue;

	public synchronized Tab buildNewTab(String strURL, boolean isOpenInCurTab) {
		Tab tabZoomIn = null;
		if (!canCreateNewTab()) {
			Toast.makeText(
					mainActivity,
					mainActivity.getResources().getString(
							R.string.maxTabCountTip), Toast.LENGTH_SHORT)
					.show();
		} else {
			if (strURL != null && !strURL.equals("")) {
				if (strURL.equals("@#@newtab@#@")) {
					tabZoomIn = openTab(strURL, true, false, getCurrentTab());
				} else {
					if (isOpenInCurTab) {
						tabZoomIn = openTab(strURL, true, false,
								getCurrentTab());
					} else {
						tabZoomIn = openTab(strURL, true, true, null);
					}
				}
				tabZoomIn.loadUrl(strURL);
			}
			if (isDialogShowing() && popupWindow != null) {
				popupWindow.dismiss();
			}
			addFlag = true;
		}
		return tabZoomIn;
	}

	// 获得tabList
	public List<Tab> getTabList() {
		return tabList;
	}

	// tabList 的 适配器
	private TabBaseAdapter adapter;

	// 初始化界面
	@SuppressLint("InflateParams")
	public void initViews() {

		// The popup content is inflated once, without a parent view. The adapter is built on
		// tabList itself, so grid positions match list indexes after notifyDataSetChanged.
		LayoutInflater inflater = (LayoutInflater) mainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		windowPage1 = (LinearLayout) inflater.inflate(
				R.layout.tab_manager_main_new, null, false);
		horizontalScrollView = (HorizontalScrollView) windowPage1
				.findViewById(R.id.tab_manager_horizontal_view);
		gridview = (GridView) windowPage1.findViewById(R.id.tab_manager_horizontal);
		mTool = (RelativeLayout) windowPage1
				.findViewById(R.id.tab_manager_main_toolbar);
		mWindows = (ImageView) windowPage1
				.findViewById(R.id.tab_manager_windows);
		mWindowsCounts = (TextView) windowPage1
				.findViewById(R.id.tab_manager_windows_textview);
		addTabButton = (ImageButton) windowPage1
				.findViewById(R.id.tab_manager_main_addbutton);

		// 皮肤设置
		if (mSkinId != 0) {
			mTool.setBackgroundResource(R.drawable.skin_tool_bg);
			addTabButton.setImageDrawable(mainActivity.getResources()
					.getDrawable(R.drawable.ic_btn_add_new_window_drawable_skin));
			mWindows.setImageDrawable(mainActivity.getResources().getDrawable(
					R.drawable.tool_bar_windows_btn_bg_skin));
			mWindowsCounts.setTextColor(mainActivity.getResources().getColor(
					R.color.toolbar_window_font_style_colors_skin));
		}

		LinearLayout ll = (LinearLayout) windowPage1
				.findViewById(R.id.tab_manager_window_ll);
		mWindows.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();

			}
		});
		// Run after a tab is closed from the grid: refreshes the grid, the toolbar and the popup's
		// counter, then asks the activity to save tab status.
		View.OnClickListener onCloseListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyDataSetChanged();
				mWindowsCounts.setText(tabList.size() + "");
				mainActivity.saveTabStatus();
			}
		};
		adapter = new TabBaseAdapter(mainActivity, tabList, onCloseListener,gridview);

		gridview.setAdapter(adapter);
		gridview.setSelector(new ColorDrawable(0));
		gridview.setBackgroundColor(0);
		// A column width of 110 dp and spacing of 5 dp are converted to pixels for the current
		// screen density.
		gridview.setColumnWidth(DensityUtil.dip2px(mainActivity, 110));
		gridview.setHorizontalSpacing(DensityUtil.dip2px(mainActivity, 5));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// Position i indexes tabList directly because the adapter is backed by it. The
				// steps mirror setAsFrontUI and then also update the index and refresh the grid.
				Tab tab = tabList.get(i);
				if (tab != null) {
					tab.setAsFront(currentTab);
					currentTab = tab;
					currentTab.requestFocus();
					currentTab.updateWindowCount();
					setCurrentTab(currentTab);
					notifyDataSetChanged();
				}
				closeDialog();

			}
		});

	}

	// 延时将滚动条滚动至最右端
	public static void scrollToBottom(final View scroll, final View inner) {

		Handler mHandler = new Handler();
		// The 300 ms delay lets the popup lay out before widths are read. The offset is the inner
		// measured width minus the scroll width, clamped at 0; for example, 660 px inner and 480
		// px scroll give 180.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}

				int offset = inner.getMeasuredWidth() - scroll.getWidth();

				if (offset < 0) {
					offset = 0;
				}

				scroll.scrollTo(offset, 0);
			}

		}, 300L);

		// Cleared at once rather than inside the runnable, so a popup reopened within 300 ms won't
		// scroll again.
		addFlag = false;// 标志符还原

	}

	// 获得全屏模式
	public static Boolean getIsfullscreenMode(Context context) {
		// Read from the "BrowserModeFullScreen" preference only on first use and then cached in
		// the static field. The setter replaces the cache without writing preferences, and passing
		// null makes the next call read preferences again.
		if (isfullscreenMode == null) {
			Controller controller=Controller.getInstance();
			if (controller.getPreferences() == null) {
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(context);
				controller.setPreferences(preferences);
			}
			isfullscreenMode = controller.getPreferences().getBoolean("BrowserModeFullScreen", false);
		}
		return isfullscreenMode;
	}

	// 设置全屏模式
	public static void setIsfullscreenMode(Boolean isfullscreenMode) {
		TabManager.isfullscreenMode = isfullscreenMode;
	}

	/* 刷新“设置”对话框标题的new 标志 */
	public void refreshDialogTitleNewIcon() {
		for (Tab tab : tabList) {
			tab.getSettingDialog().refreshTitleNewIcon();
		}
	}

	/* 刷新“设置”对话框提示new 图标 */
	public void refreshDialogItemNewIcon() {
		for (Tab tab : tabList) {
			tab.getSettingDialog().refreshItemNewIcon();
		}
	}

	public void refreshToolbarNewIcon() {
		for (Tab tab : tabList) {
			tab.getToolBar().refreshToolbarNewIcon();
		}
	}

	/** 刷新皮肤 */
	public void refreshIconAndBg(int skinId) {
		// The stored skin id is also used by later showDialog calls to decide whether tab toolbars
		// are hidden.
		mSkinId = skinId;
		for (Tab tab : tabList) {
			tab.refreshIconAndBg(skinId);
		}

		if (skinId == 0) {
			// 默认皮肤
			mTool.setBackgroundResource(R.color.tool_bar_bottom_color);
			addTabButton.setImageDrawable(mainActivity.getResources()
					.getDrawable(R.drawable.ic_btn_add_new_window_drawable));
			mWindows.setImageDrawable(mainActivity.getResources().getDrawable(
					R.drawable.tool_bar_windows_btn_bg));
			mWindowsCounts.setTextColor(mainActivity.getResources().getColor(
					R.color.toolbar_window_font_style_colors));
		} else {
			// 其他皮肤
			mTool.setBackgroundResource(R.drawable.skin_tool_bg);
			addTabButton.setImageDrawable(mainActivity.getResources()
					.getDrawable(R.drawable.ic_btn_add_new_window_drawable_skin));
			mWindows.setImageDrawable(mainActivity.getResources().getDrawable(
					R.drawable.tool_bar_windows_btn_bg_skin));
			mWindowsCounts.setTextColor(mainActivity
					.getResources()
					.getColor(R.color.toolbar_window_font_style_colors_skin));
		}
	}

	/* BrowserHomeWebView监听器 业务运用 */
	private NavSite.NavSiteHomeWebViewListener homeWebViewListener;

	public void initHomeWebViewListener() {

		// Most callbacks forward to getCurrentTab, which is index-based. updateTitle reaches only
		// tabs with view state 0, and only while NavSite reports isInWebWiew; setPreviousButton
		// reaches all tabs with view state 0.
		homeWebViewListener = new NavSite.NavSiteHomeWebViewListener() {

			@Override
			public void updateTitle(String title) {
				for (Tab tab : tabList) {
					if (tab.getmViewState() == 0
							&& NavSite.getInstance().isInWebWiew()) {
						tab.changeTitle(title);
					}
				}
			}

			/* 设置上一个按钮 */
			@Override
			public void setPreviousButton() {
				for (Tab tab : tabList) {
					if (tab.getmViewState() == 0) {
						tab.changeButton();
					}
				}
			}

			@Override
			public void onNavHomePageStart(String url) {
				getCurrentTab().onHomePageStart(url);
			}

			@Override
			public void onNavHomePageFinish(String url) {
				getCurrentTab().onHomePageFinish(url);
			}

			@Override
			public void onNavPageSelected() {
				getCurrentTab().onNavPageSelected();

			}

			@Override
			public void setLoadWebProgressForHomeWebView(int progress) {
				getCurrentTab().setLoadWebProgressForHomeWebView(progress);
			}

			@Override
			public boolean onExternalApplicationUrl(String url) {
				return getCurrentTab().onExternalApplicationUrl(url);
			}

			@Override
			public boolean onMailTo(String url) {
				return getCurrentTab().onMailTo(url);
			}

			@Override
			public void onShowCustomView(View paramView,
					WebChromeClient.CustomViewCallback paramCustomViewCallback) {
				getCurrentTab().onShowCustomView(paramView,
						paramCustomViewCallback);
			}

			@Override
			public void onHideCustomView() {
				getCurrentTab().onHideCustomView();
			}

			@Override
			public void onShowCustomView(View paramView, int paramInt,
					WebChromeClient.CustomViewCallback paramCustomViewCallback) {
				getCurrentTab().onShowCustomView(paramView, paramInt,
						paramCustomViewCallback);
			}

			@Override
			public void updateWindowCount() {
				getCurrentTab().updateWindowCount();
			}

			@Override
			public void dismissProgressBar() {
				// A progress of 0 is passed to the current tab's page-loading progress.
				getCurrentTab().setLoadWebProgress(0);
			}

		};

	}

	public NavSite.NavSiteHomeWebViewListener getHomeWebViewListener() {
		// Rebuilds the default listener if it is null, for example after
		// setHomeWebViewListener(null).
		if (homeWebViewListener == null) {
			initHomeWebViewListener();
		}
		return homeWebViewListener;
	}

	public void setHomeWebViewListener(
			NavSite.NavSiteHomeWebViewListener homeWebViewListener) {
		this.homeWebViewListener = homeWebViewListener;
	}

}
