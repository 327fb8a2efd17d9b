/*
 * Builds a bottom popup menu with two swipeable pages of icon grids, a frequently used page and a
 * settings page, and sends each grid tap to the tab or the activity. The constructor inflates the
 * layout, wires the menu key and the two title tabs, then builds both grids and the pager. The
 * PopupWindow itself is created on the first showDialog call and reused after that. Each time the
 * popup opens, the toggle items (images, full screen, night mode, no-trace) are re-read from the
 * shared preferences and written into the adapters' row maps. "New" badges on the settings title
 * and the skin item are driven by two integer preferences that go from 0 to 1 once the user visits
 * them.
 */
package com.mellario.browser.main;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.controller.Controller;
import com.mellario.browser.download.DownloadMgr;
import com.mellario.browser.statistics.StatisticsUpdateRunnable;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Extends the pager's page-change listener so the instance can register itself on its own pager
 * and keep the title tabs in step with swipes.
 */
public class SettingDialog extends ViewPager.SimpleOnPageChangeListener {
	// 一行4个
	private static final int LINE_COUNT = 4;

	/**
	 * Root of the inflated menu; it becomes the popup's content view in showDialog.
	 */
	private View layout;
	/**
	 * Tab whose actions (bookmarks, refresh, share, load URL) the grid items call.
	 */
	private Tab mTab;
	private final MainActivity mActivity;
	/**
	 * Stays null until the first showDialog; isDialogShowing treats null as hidden.
	 */
	private PopupWindow popupWindow;
	private CustomViewPager mViewPager;

	private RelativeLayout oftenUse;
	private TextView oftenUseText;
	private ImageView oftenUseImg;
	private RelativeLayout setting;
	private TextView settingText;
	private ImageView settingImg;
	private ImageView settingNew;
	// new function
	private int isNewItem = 0;
	/**
	 * Both flags mirror their preferences: 0 means the badge is still pending and 1 means it has
	 * been seen. isNewTitle covers the settings title and isNewItem covers the skin item.
	 */
	private int isNewTitle = 0;

	private GridView mBodySetting;
	private GridView mBodyOftenUse;

	/**
	 * The view fields must all be looked up before initTitleClickEvent and initBody run, because
	 * both read them (initBody sets settingNew's background).
	 */
	public SettingDialog(MainActivity activity, Tab tab) {
		mActivity = activity;
		mTab = tab;
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout's root layout params are not applied until the
		// popup hosts it.
		layout = inflater.inflate(R.layout.setting_dailog, null,
				false);
		mViewPager = (CustomViewPager) layout
				.findViewById(R.id.setting_content_viewPager);
		oftenUse = (RelativeLayout) layout
				.findViewById(R.id.setting_title_oftenuse);
		oftenUseText = (TextView) layout
				.findViewById(R.id.setting_title_oftenuse_text);
		oftenUseImg = (ImageView) layout
				.findViewById(R.id.setting_title_oftenuse_img);
		setting = (RelativeLayout) layout
				.findViewById(R.id.setting_title_setting);
		settingText = (TextView) layout
				.findViewById(R.id.setting_title_setting_text);
		settingImg = (ImageView) layout
				.findViewById(R.id.setting_title_setting_img);
		settingNew = (ImageView) layout
				.findViewById(R.id.setting_title_setting_new);
		addMenuButtonEvent(layout);
		initTitleClickEvent();
		initBody();
	}

	 /**
     * init body to the main menu dialog
     * refresh main menu dialog items title icon
     * @return void
     */
	private void initBody() {
		// body文字
		int[] DIALOG_CONTENT_BODY_OFTEN_USING_TEXT = {
				R.string.setting_content_grid_setting_bookmark_history,
				R.string.setting_content_grid_setting_bookmark,
				R.string.setting_content_grid_setting_refresh,
				R.string.setting_content_grid_setting_image_enable,
				R.string.setting_content_grid_setting_download,
				R.string.setting_content_grid_setting_full_screen,
				R.string.setting_content_grid_setting_max_window,
				R.string.setting_content_grid_setting_exit };
		// Parallel to the text array index by index; getContentGridViewAdapter walks all three
		// arrays with the text array's length, so the image and badge arrays must be at least as
		// long.
		int[] DIALOG_CONTENT_BODY_OFTEN_USING_IMAGE = {
				R.drawable.menu_btn_history_drawable,
				R.drawable.menu_btn_add_history_drawable,
				R.drawable.menu_btn_refresh_drawable,
				R.drawable.menu_btn_image_enable_drawable,
				R.drawable.menu_btn_download_drawable,
				R.drawable.menu_btn_full_screen_drawable,
				R.drawable.menu_btn_share_drawable,
				R.drawable.menu_btn_exit_drawable };
		// Settings-page entries. Their order must match the positions handled in
		// initBodySettingEvent and the indices used in updateAllUI (2 for night mode, 3 for
		// no-trace).
		int[] DIALOG_CONTENT_BODY_SETTING_TEXT = {
				R.string.setting_content_grid_setting_more,
				R.string.setting_content_grid_setting_skin,
				R.string.setting_content_grid_setting_mode_night,
				R.string.setting_content_grid_setting_no_trace,
				R.string.setting_content_grid_setting_adjust_brightness,
				R.string.setting_content_grid_setting_feedback_enable };
		int[] DIALOG_CONTENT_BODY_SETTING_IMAGE = {
				R.drawable.menu_btn_more_setting_drawable,
				R.drawable.menu_btn_wallpaper_manager_drawable,
				R.drawable.menu_btn_mode_night_drawable,
				R.drawable.menu_btn_no_trace_drawable,
				R.drawable.menu_btn_adjust_brightness_drawable,
				R.drawable.menu_btn_feedback_drawable };

		// 新功能图标
		int[] DIALOG_CONTENT_BODY_OFTEN_USING_NEW = { R.drawable.dialog_function_old,
				R.drawable.dialog_function_old, R.drawable.dialog_function_old,
				R.drawable.dialog_function_old, R.drawable.dialog_function_old,
				R.drawable.dialog_function_old, R.drawable.dialog_function_old,
				R.drawable.dialog_function_old };
		// Badge drawables for the settings page; index 1 is the skin entry and is swapped for the
		// "new" drawable below.
		int[] DIALOG_CONTENT_BODY_SETTING_NEW = { R.drawable.dialog_function_old,
				R.drawable.dialog_function_old, R.drawable.dialog_function_old,
				R.drawable.dialog_function_old, R.drawable.dialog_function_old,
				R.drawable.dialog_function_old };
		
		 /*
         * initialization the setting menu dialog new resources
         */		
		if(Controller.getInstance().getPreferences() == null) {
		    // Lazily installs the default shared preferences on the Controller singleton so that
		    // the getInt calls below and the later preference reads have a store.
		    Controller.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(mActivity));
		}
		// Settings icon add new
		isNewTitle = Controller.getInstance().getPreferences().getInt(
				"PREFERENCES_DIALOG_TITLE_NEW_FUNCTION",
				0);
		// A missing key reads as 0, so a fresh install shows the badge on the settings title.
		if (isNewTitle == 0) {
			settingNew
					.setBackgroundResource(R.drawable.setting_dialog_new);
		}

		// skin add new
		isNewItem = Controller.getInstance().getPreferences().getInt(
				"PREFERENCES_DIALOG_NEW_FUNCTION",
				0);
		if (isNewItem == 0) {
			// Index 1 must stay the skin item; refreshItemNewIcon clears the same row with
			// getItem(1).
			DIALOG_CONTENT_BODY_SETTING_NEW[1] = R.drawable.dialog_function_new;
		}

		// List order becomes pager position: 0 is the frequently used page and 1 is settings. The
		// title click handlers and onPageSelected depend on this.
		List<View> views = new ArrayList<View>();
		mBodyOftenUse = initContentGridView(
				DIALOG_CONTENT_BODY_OFTEN_USING_TEXT,
				DIALOG_CONTENT_BODY_OFTEN_USING_IMAGE,
				DIALOG_CONTENT_BODY_OFTEN_USING_NEW);
		initBodyOftenUseEvent(mBodyOftenUse);
		views.add(mBodyOftenUse);

		mBodySetting = initContentGridView(DIALOG_CONTENT_BODY_SETTING_TEXT,
				DIALOG_CONTENT_BODY_SETTING_IMAGE,
				DIALOG_CONTENT_BODY_SETTING_NEW);
		initBodySettingEvent(mBodySetting);
		views.add(mBodySetting);
		ViewPagerAdapter adapter = new ViewPagerAdapter(mActivity, views);
		mViewPager.setAdapter(adapter);
		// Registers this instance so swipes reach onPageSelected.
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(0);
	}
	
    /**
     * add the main menu dialog keyEvent listener
     * @param view
     * @return void
     */
	private void addMenuButtonEvent(View view) {
		// Looks up an inner container of the inflated view; it is local and separate from the
		// layout field.
		RelativeLayout layout = (RelativeLayout) view
				.findViewById(R.id.setting_content_dialog);
		// The container must be focusable for the key listener to receive events while the popup
		// holds focus.
		layout.setFocusableInTouchMode(true);
		layout.setFocusable(true);
		layout.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean bRet = false;
				// Acts only on the first ACTION_DOWN of the menu key (repeat count 0), so holding
				// the key does not toggle the popup over and over.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_MENU:
						if (event.getRepeatCount() == 0) {
							toggleDialog();
							bRet = true;
						}
						break;
					}
				}
				// Returns false for every other key so those keys still pass through.
				return bRet;
			}
		});
	}

	 /**
     * add the main menu dialog setting menu title item icon click listener
     * 
     * @return void
     */
	public void initTitleClickEvent() {
		// Each title tab recolors both tabs and switches the page. Once the page changes,
		// onPageSelected applies the same colors again.
		oftenUse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				oftenUseText.setTextColor(mActivity.getResources().getColor(
						R.color.setting_dialog_title_color_select));
				oftenUseImg.setBackgroundColor(mActivity.getResources()
						.getColor(R.color.setting_dialog_title_image_select));
				settingText.setTextColor(mActivity.getResources().getColor(
						R.color.setting_dialog_title_color_noselect));
				settingImg.setBackgroundColor(mActivity.getResources()
						.getColor(R.color.setting_dialog_title_image_noselect));
				mViewPager.setCurrentItem(0);
			}
		});
		setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				oftenUseText.setTextColor(mActivity.getResources().getColor(
						R.color.setting_dialog_title_color_noselect));
				oftenUseImg.setBackgroundColor(mActivity.getResources()
						.getColor(R.color.setting_dialog_title_image_noselect));
				settingText.setTextColor(mActivity.getResources().getColor(
						R.color.setting_dialog_title_color_select));
				settingImg.setBackgroundColor(mActivity.getResources()
						.getColor(R.color.setting_dialog_title_image_select));
				mViewPager.setCurrentItem(1);
				// The preference is written here, but isNewTitle only becomes 1 through
				// refreshTitleNewIcon. If TabManager has no instance, the field stays 0 and later
				// clicks write the preference again.
				if (isNewTitle == 0) {
				    Controller.getInstance().PreferencesPutInt(
							"PREFERENCES_DIALOG_TITLE_NEW_FUNCTION",
							1);
					if (TabManager.getInstant() != null) {
						// update menu hot icon
						TabManager.getInstant().refreshDialogTitleNewIcon();
					}
				}
			}
		});
	}
	 /**
     * hide the title icon new tip
     * 
     * @return void
     */
	public void refreshTitleNewIcon() {
		// Marks the title badge as seen and replaces it with the plain drawable.
		isNewTitle = 1;
		settingNew.setBackgroundResource(
				R.drawable.dialog_function_old );
	}
	 /**
     * hide the skin item icon new tip
     * 
     * @return void
     */
	public void refreshItemNewIcon() {
		isNewItem = 1;
		// SimpleAdapter's getItem returns the row map held in its data list, so editing this map
		// and then notifying the adapter redraws row 1.
		Map<String, Object> map = (HashMap<String, Object>) mBodySetting
				.getAdapter().getItem(1);
		map.put("itemNew", R.drawable.dialog_function_old);
		((SimpleAdapter) mBodySetting.getAdapter()).notifyDataSetChanged();
	}
	
    /**
     * add the main menu dialog item click listener
     * 
     * @param body
     * @return void
     */
	public void initBodyOftenUseEvent(GridView body) {
		// Positions follow the order of the frequently used arrays in initBody. The popup is
		// closed before each action runs.
		body.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isDialogShowing()) {
					toggleDialog();
				}
				switch (position) {
				case 0:
					startStaticsUpdaterRunnable(
							11, 1, null,
							1);
					mTab.bookmarkButtonOnClick();
					break;
				case 1:
					startStaticsUpdaterRunnable(
							11, 2, null,
							1);
					mTab.addWebPageToBookmark();
					break;
				case 2:
					// Refresh is the only entry here that records no statistics event.
					mTab.goButtonOnClick(1);
					break;
				case 3:
					startStaticsUpdaterRunnable(
							11, 3, null,
							1);
					mActivity.setImageReference();
					break;
				case 4:
					startStaticsUpdaterRunnable(
							7, 5, null, 1);
					mActivity.openDownloadsList();
					break;
				case 5:
					startStaticsUpdaterRunnable(
							11, 13,
							null, 1);
					mActivity.setBrowserFullScreenOrNo();
					break;
				case 6:
					startStaticsUpdaterRunnable(
							11, 6, null,
							1);
					mTab.sharePage();
					break;
				case 7:
					startStaticsUpdaterRunnable(
							11, 8, null,
							1);
					// The "BrowserEnableExit" preference defaults to true, which routes to
					// exitBrowser. Otherwise the app exits directly, and asks for confirmation
					// first if downloads are running.
					if (Controller
							.getInstance()
							.getPreferences()
							.getBoolean(
									"BrowserEnableExit",
									true)) {
						mActivity.exitBrowser();
					} else {
						// With one or more active downloads a dialog is shown, and only its
						// confirm listener calls directExit; with zero the exit is immediate.
						if (DownloadMgr.getInstance().getDownloadingSize() > 0) {
							ApplicationUtils
									.showDialogs(
											mActivity,
											mActivity
													.getResources()
													.getString(R.string.exitDialogTitle),
											mActivity
													.getResources()
													.getString(
															R.string.exitBrowserWhenDownloadingTip),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													mActivity.directExit();
												}
											}, null);
						} else {
							mActivity.directExit();
						}
					}
					break;
				}
			}
		});

	}
	 /**
     * add the setting sub-menu item click listener
     * @param body
     * @return void
     */
	public void initBodySettingEvent(GridView body) {
		// Positions match DIALOG_CONTENT_BODY_SETTING_TEXT order: more settings, skin, night mode,
		// no-trace, brightness, feedback.
		body.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isDialogShowing()) {
					toggleDialog();
				}
				switch (position) {

				case 0:
					mActivity.openPreferences();
					break;
				case 1:
					// Uses the same badge-clearing pattern as the settings title, but for the skin
					// item's flag and refresh call.
					if (isNewItem == 0) {
					    Controller.getInstance().PreferencesPutInt(
								"PREFERENCES_DIALOG_NEW_FUNCTION",
								1);
						if (TabManager.getInstant() != null) {
							// update menu hot icon
							TabManager.getInstant().refreshDialogItemNewIcon();
						}
					}
					// The skin manager opens whether or not the badge was pending.
					mActivity.openSkinManager();
					break;
				case 2:
					startStaticsUpdaterRunnable(
							11, 10,
							null, 1);
					mActivity.setModeNightOrDay();
					break;
				case 3:
					startStaticsUpdaterRunnable(
							11, 11,
							null, 1);
					mActivity.setBrowserTrackOrNo();
					break;
				case 4:
					startStaticsUpdaterRunnable(
							11, 12,
							null, 1);
					mActivity.adjustBrightness();
					break;
				case 5:
					startStaticsUpdaterRunnable(
							11, 7, null,
							1);
					// The braced placeholders are left as written and passed to loadUrl; only the
					// device language is appended, e.g. "en" gives a query ending in "&l=en".
					String feedbackurl = "http://feedback.example:9008/feedback/index?a={MOPO_BID}&b={MOPO_CID}&c={MOPO_BVER}&d={MOPO_HSM}&e={MOPO_HST}&f={MOPO_SVER}&g={MOPO_SCRN}&l="
							+ Locale.getDefault().getLanguage();
					mTab.loadUrl(feedbackurl);
					break;
				}
			}
		});
	}

	/**
	 * Builds one page: a four-column grid that stretches its columns, filled from the three
	 * parallel resource arrays.
	 */
	public GridView initContentGridView(int[] body_text, int[] body_image,
			int[] body_new) {
		GridView gv = new GridView(mActivity);
		gv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		gv.setNumColumns(LINE_COUNT);
		gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gv.setGravity(Gravity.CENTER);
		// setOverScrollMode exists only from API 9, so the call is guarded with a check for SDK
		// above 8.
		if (Build.VERSION.SDK_INT > 8) {
			gv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		// A transparent selector hides the default press highlight on grid cells.
		gv.setSelector(new ColorDrawable(0));
		gv.setAdapter(getContentGridViewAdapter(body_text, body_image, body_new));
		return gv;
	}

	/**
	 * Each index becomes a row map holding the icon id, the resolved label string and the badge
	 * id.
	 */
	private SimpleAdapter getContentGridViewAdapter(int[] body_text,
			int[] body_image, int[] body_new) {
		ArrayList<HashMap<String, Object>> planetData = new ArrayList<HashMap<String, Object>>();
		// Example: the 8 frequently used entries give 8 rows, which the 4-column grid lays out as
		// 2 lines.
		for (int i = 0; i < body_text.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", body_image[i]);
			map.put("itemText",
					mActivity.getResources().getString(body_text[i]));
			map.put("itemNew", body_new[i]);
			planetData.add(map);
		}
		// The key array and the view-id array pair up by index. SimpleAdapter binds the Integer
		// values to the two ImageViews as resources and the string to the TextView.
		SimpleAdapter simperAdapter = new SimpleAdapter(mActivity, planetData,
				R.layout.setting_dailog_item,
				new String[] { "itemImage",
						"itemText",
						"itemNew" }, new int[] {
						R.id.item_image, R.id.item_text, R.id.item_new });
		return simperAdapter;
	}

	/**
	 * Only positions 0 and 1 exist; each recolors the title tabs to match the page reached by
	 * swiping.
	 */
	@Override
	public void onPageSelected(final int position) {
		if (position == 0) {
			oftenUseText.setTextColor(mActivity.getResources().getColor(
					R.color.setting_dialog_title_color_select));
			oftenUseImg
					.setBackgroundColor(mActivity.getResources().getColor(
							R.color.setting_dialog_title_image_select));
			settingText.setTextColor(mActivity.getResources().getColor(
					R.color.setting_dialog_title_color_noselect));
			settingImg.setBackgroundColor(mActivity.getResources().getColor(
					R.color.setting_dialog_title_image_noselect));
		} else if (position == 1) {
			oftenUseText.setTextColor(mActivity.getResources().getColor(
					R.color.setting_dialog_title_color_noselect));
			oftenUseImg
					.setBackgroundColor(mActivity.getResources().getColor(
							R.color.setting_dialog_title_image_noselect));
			settingText.setTextColor(mActivity.getResources().getColor(
					R.color.setting_dialog_title_color_select));
			settingImg.setBackgroundColor(mActivity.getResources().getColor(
					R.color.setting_dialog_title_image_select));
			// Reaching the settings page by swipe clears the title badge the same way a click on
			// the settings title does.
			if (isNewTitle == 0) {
			    Controller.getInstance().PreferencesPutInt("PREFERENCES_DIALOG_TITLE_NEW_FUNCTION",
						1);
				if (TabManager.getInstant() != null) {
					// update menu hot icon
					TabManager.getInstant().refreshDialogTitleNewIcon();
				}
			}
		}
	}
    /**
     * When the popup is hidden this shows it (creating the window if needed) and then tells the
     * tab; when it is showing, it hides it.
     */
    public void toggleDialog() {
        if (isDialogShowing()) {
            // The content is made invisible before dismissal, and toggled back to visible before
            // the next show.
            layout.setVisibility(View.INVISIBLE);
            popupWindow.dismiss();
        } else {
            layout.setVisibility(View.VISIBLE);
            showDialog();
            // Called only on the show path, after the window is on screen.
            mTab.menuShows();
        }
    }
    /**
     * A popup that was never created counts as not showing.
     */
    public boolean isDialogShowing() {
        return popupWindow == null ? false : popupWindow.isShowing();
    }
    public void showDialog() {
        // The window is built once and reused. Making it focusable lets the content's menu-key
        // listener receive key events while it is open.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A transparent background drawable is set so the popup itself draws nothing behind
            // the layout.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(true);
            popupWindow.update();
        }
        // Rows are refreshed before display so the toggle labels match the current preferences.
        updateAllUI();
        // The measured height is 0 if the toolbar has not been measured; then 47dp is used
        // instead.
        int popHeight = mActivity.findViewById(R.id.toolbar)
                .getMeasuredHeight();
        if (popHeight == 0) {
            // 原工具栏高度
            popHeight = DensityUtil.dip2px(mActivity, 47.0F);
        }
        // 和工具栏隔上几个像素
        popHeight += DensityUtil.dip2px(mActivity, 5.0F);

        // The bottom offset is the toolbar height plus a 5dp gap. For example, an unmeasured
        // toolbar gives 47dp + 5dp = 52dp, converted to pixels.
        popupWindow.showAtLocation(
                mActivity.findViewById(R.id.mainActivity),
                Gravity.BOTTOM, 0, popHeight);
        // The menu always opens on the frequently used page.
        mViewPager.setCurrentItem(0);
        // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild its pages.
        mViewPager.getAdapter().notifyDataSetChanged();
    }
    /**
     * refresh the icons and text of the toggle items
     * @return void
     */
    public void updateAllUI() {
        // The labels show the action a tap will take. With images enabled, row 3 offers "disable",
        // and with full screen on, row 5 offers "exit full screen". The indices must match the
        // array order in initBody.
        if (isImageDisplayBtnEnable()) {
            Map<String, Object> map = (HashMap<String, Object>) mBodyOftenUse
                    .getAdapter().getItem(3);
            map.put("itemImage",
                    R.drawable.menu_btn_image_disable_drawable);
            map.put("itemText", mActivity.getResources()
                    .getString(R.string.setting_content_grid_setting_image_disable));
        } else {
            Map<String, Object> map = (HashMap<String, Object>) mBodyOftenUse
                    .getAdapter().getItem(3);
            map.put("itemImage",
                    R.drawable.menu_btn_image_enable_drawable);
            map.put("itemText", mActivity.getResources()
                    .getString(R.string.setting_content_grid_setting_image_enable));
        }
        // Row 5 of the frequently used grid is the full-screen toggle.
        if (isFullScreenEnable()) {
            Map<String, Object> map = (HashMap<String, Object>) mBodyOftenUse
                    .getAdapter().getItem(5);
            map.put("itemImage",
                    R.drawable.menu_btn_exit_full_screen_drawable);
            map.put("itemText", mActivity.getResources()
                    .getString(R.string.setting_content_grid_setting_exit_full_screen));
        } else {
            Map<String, Object> map = (HashMap<String, Object>) mBodyOftenUse
                    .getAdapter().getItem(5);
            map.put("itemImage",
                    R.drawable.menu_btn_full_screen_drawable);
            map.put("itemText", mActivity.getResources()
                    .getString(R.string.setting_content_grid_setting_full_screen));
        }
        ((SimpleAdapter) mBodyOftenUse.getAdapter()).notifyDataSetChanged();

        // Row 2 of the settings grid switches between day and night wording from the
        // "BrowserModeNight" preference.
        if (isModeNightBtnEnable()) {
            Map<String, Object> map = (HashMap<String, Object>) mBodySetting
                    .getAdapter().getItem(2);
            map.put("itemImage",
                    R.drawable.menu_btn_mode_day_drawable);
            map.put("itemText", mActivity.getResources()
                    .getString(R.string.setting_content_grid_setting_mode_day));
        } else {
            Map<String, Object> map = (HashMap<String, Object>) mBodySetting
                    .getAdapter().getItem(2);
            map.put("itemImage",
                    R.drawable.menu_btn_mode_night_drawable);
            map.put("itemText", mActivity.getResources()
                    .getString(R.string.setting_content_grid_setting_mode_night));
        }

        // Row 3 of the settings grid switches between trace and no-trace wording from the
        // "BrowserEnableNoTrace" preference.
        if (isNoTrackBtnEnable()) {
            Map<String, Object> map = (HashMap<String, Object>) mBodySetting
                    .getAdapter().getItem(3);
            map.put("itemImage",
                    R.drawable.menu_btn_trace_drawable);
            map.put("itemText", mActivity.getResources()
                    .getString(R.string.setting_content_grid_setting_trace));
        } else {
            Map<String, Object> map = (HashMap<String, Object>) mBodySetting
                    .getAdapter().getItem(3);
            map.put("itemImage",
                    R.drawable.menu_btn_no_trace_drawable);
            map.put("itemText", mActivity.getResources()
                    .getString(R.string.setting_content_grid_setting_no_trace));
        }

        ((SimpleAdapter) mBodySetting.getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * True only when the tab is showing its web view and that view is not loading.
     */
    @SuppressWarnings("unused")
    private boolean isRefreshBtnEnable() {
        return mTab.isWebViewOnShow() && !mTab.getWebView().isLoading();
    }

    /**
     * An absent key counts as images enabled.
     */
    private boolean isImageDisplayBtnEnable() {
        return Controller.getInstance().getPreferences().getBoolean("BrowserEnableImages",
                true);
    }

    /**
     * An absent key counts as night mode off.
     */
    private boolean isModeNightBtnEnable() {
        return Controller.getInstance().getPreferences().getBoolean(
                "BrowserModeNight", false);
    }

    /**
     * An absent key counts as no-trace off.
     */
    private boolean isNoTrackBtnEnable() {
        return Controller.getInstance().getPreferences().getBoolean(
                "BrowserEnableNoTrace", false);
    }

    /**
     * An absent key counts as full screen off.
     */
    private boolean isFullScreenEnable() {
        return Controller.getInstance().getPreferences().getBoolean("BrowserModeFullScreen",
                false);
    }
    /**
     * Only hides the popup if it is open; the PopupWindow object is kept.
     */
    public void destory() {
        if (isDialogShowing()) {
            toggleDialog();
        }
    }
    /**
     * start the statistics update
     */
    private void startStaticsUpdaterRunnable(int eventType, int sourceType,
            String sourceData, int sourceCount) {
        // Forwards to the statistics runnable with the activity as context; callers here always
        // pass null data and a count of 1.
        StatisticsUpdateRunnable.startStaticsUpdaterRunnable(
                mActivity, eventType, sourceType,
                sourceData, sourceCount);
    }
    /**
     * Serves the fixed list of grid pages, adding a page's view to the pager when it is needed and
     * removing it when it is dropped.
     */
    private class ViewPagerAdapter extends PagerAdapter {

		private List<View> views;

		public ViewPagerAdapter(Context context, List<View> views) {
			this.views = views;
		}

		/**
		 * Removes the view from the pager but keeps it in the list, so instantiateItem can add the
		 * same view again later.
		 */
		@Override
		public void destroyItem(View collection, int position, Object object) {
			((ViewPager) collection).removeView(views.get(position));
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged destroy and re-create the pages
			// instead of keeping them.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(views.get(position));
			// The view itself serves as the page key, which isViewFromObject checks by identity.
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
