/*
 * A two-page popup menu that slides up at the bottom of the screen. One page holds frequent
 * browsing actions and the other holds settings, each shown as a four-column grid inside a
 * ViewPager hosted by a PopupWindow. The constructor inflates the layout, builds both grids and
 * wires the tab headers, swipes and Menu key. showAtLocation first rewrites the toggle items from
 * ConfigManager state, then shows the popup. An item tap dismisses the popup and forwards to a
 * MenuDialogListener callback chosen by the item's grid position. Small "new" badges are kept
 * hidden across sessions through flags in ConfigManager.
 */
package com.mellario.browser.uiframe;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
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
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.statistics.StatisticsManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 定制弹出菜单.
 */
public class MenuDialog extends ViewPager.SimpleOnPageChangeListener implements
        View.OnClickListener {

    /**
     * The constructor and initBody fill every view field below, so the other methods assume they
     * are non-null.
     */
    private Context mContext = null;
    private View mLayout = null;
    private PopupWindow mPopupWindow = null;
    private ViewPager mViewPager = null;
    private GridView mOftenUseGridView = null;
    private GridView mSettingGridView = null;
    private RelativeLayout mOftenUseLayout = null;
    private TextView mOftenUseText = null;
    private ImageView mOftenUseImage = null;
    private RelativeLayout mSettingLayout = null;
    private TextView mSettingText = null;
    private ImageView mSettingImage = null;
    private ImageView mSettingNew = null;
    /**
     * Badge flag for the settings tab header, read from ConfigManager: 0 means the badge is shown,
     * and it becomes 1 the first time the settings page is shown.
     */
    private int mNewTitle;
    /**
     * Badge flag for the skin item at settings position 1: 0 means the badge is shown, and it
     * becomes 1 when that item is tapped.
     */
    private int mNewItem;

    /**
     * Both grid click handlers call this without a null check, so it has to be set before the user
     * can tap an item.
     */
    private MenuDialogListener mListener;

    public void setMenuDialogListener(MenuDialogListener listener) {
        this.mListener = listener;
    }

    /**
     * The views are looked up before initBody runs, because initBody writes to mSettingNew and
     * installs the pager adapter on mViewPager.
     */
    public MenuDialog(Context ctx) {
        mContext = ctx;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, so the PopupWindow constructor below supplies its
        // size: full width and wrap-content height.
        mLayout = inflater.inflate(R.layout.setting_dailog, null);
        mViewPager = (ViewPager) mLayout
                .findViewById(R.id.setting_content_viewPager);
        mOftenUseLayout = (RelativeLayout) mLayout
                .findViewById(R.id.setting_title_oftenuse);
        mOftenUseText = (TextView) mLayout
                .findViewById(R.id.setting_title_oftenuse_text);
        mOftenUseImage = (ImageView) mLayout
                .findViewById(R.id.setting_title_oftenuse_img);
        mSettingLayout = (RelativeLayout) mLayout
                .findViewById(R.id.setting_title_setting);
        mSettingText = (TextView) mLayout
                .findViewById(R.id.setting_title_setting_text);
        mSettingImage = (ImageView) mLayout
                .findViewById(R.id.setting_title_setting_img);
        mSettingNew = (ImageView) mLayout
                .findViewById(R.id.setting_title_setting_new);

        /* 点击选项卡监听 */
        mOftenUseLayout.setOnClickListener(this);
        // Both headers share onClick, which tells them apart by reference.
        mSettingLayout.setOnClickListener(this);

        initBody();

        mPopupWindow = new PopupWindow(mLayout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background, so only the inflated layout is visible.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Focus lets the popup receive key events, which the Menu-key listener installed by
        // addMenuEvent depends on.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setTouchable(true);
        mPopupWindow.update();

        /* 响应按钮事件 */
        addMenuEvent(mLayout);
    }

    private void initBody() {

        // These arrays run in parallel: index i of the text, image and badge arrays makes grid
        // cell i. That index is also the position handled by the switch in
        // initOftenUseGridViewEvent, so reordering one array means reordering all of them and the
        // switch. Eight entries fill two rows of four.
        int[] DIALOG_CONTENT_BODY_OFTEN_USING_TEXT = {
                R.string.setting_content_grid_setting_bookmark_history,
                R.string.setting_content_grid_setting_bookmark,
                R.string.setting_content_grid_setting_refresh,
                R.string.setting_content_grid_setting_image_enable,
                R.string.setting_content_grid_setting_download,
                R.string.setting_content_grid_setting_full_screen,
                R.string.setting_content_grid_setting_max_window,
                R.string.setting_content_grid_setting_exit };

        // The image is paired with the text of the same index. Entries 3 and 5 are replaced at
        // show time by update().
        int[] DIALOG_CONTENT_BODY_OFTEN_USING_IMAGE = {
                R.drawable.menu_btn_history_drawable,
                R.drawable.menu_btn_add_history_drawable,
                R.drawable.menu_btn_refresh_drawable,
                R.drawable.menu_btn_image_enable_drawable,
                R.drawable.menu_btn_download_drawable,
                R.drawable.menu_btn_full_screen_drawable,
                R.drawable.menu_btn_share_drawable,
                R.drawable.menu_btn_exit_drawable };

        // Six settings entries. Position 1 carries the skin badge, and positions 2 and 3 are
        // rewritten by update().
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

        // Every cell starts with the "old" badge drawable. Only the settings array below may be
        // changed to the "new" one.
        int[] DIALOG_CONTENT_BODY_OFTEN_USING_NEW = {
                R.drawable.dialog_function_old,
                R.drawable.dialog_function_old, R.drawable.dialog_function_old,
                R.drawable.dialog_function_old, R.drawable.dialog_function_old,
                R.drawable.dialog_function_old, R.drawable.dialog_function_old,
                R.drawable.dialog_function_old };

        int[] DIALOG_CONTENT_BODY_SETTING_NEW = {
                R.drawable.dialog_function_old, R.drawable.dialog_function_old,
                R.drawable.dialog_function_old, R.drawable.dialog_function_old,
                R.drawable.dialog_function_old, R.drawable.dialog_function_old };

        // With a stored value of 0 the settings tab shows its "new" badge until onClick or
        // onPageSelected sets the flag to 1.
        mNewTitle = ConfigManager.getDialogTitleNewFunction(0);
        if (0 == mNewTitle) {
            mSettingNew.setBackgroundResource(R.drawable.setting_dialog_new);
        }

        mNewItem = ConfigManager.getDialogNewFunction(0);
        if (0 == mNewItem) {
            // Only the skin item at settings position 1 can get the "new" badge.
            // refreshSkinItemNewIcon resets it.
            DIALOG_CONTENT_BODY_SETTING_NEW[1] = R.drawable.dialog_function_new;
        }

        // Page 0 is the frequent-actions grid and page 1 is the settings grid. onClick and
        // onPageSelected rely on these indices.
        ArrayList<View> viewList = new ArrayList<View>();
        mOftenUseGridView = createGridView(DIALOG_CONTENT_BODY_OFTEN_USING_TEXT,
                DIALOG_CONTENT_BODY_OFTEN_USING_IMAGE,
                DIALOG_CONTENT_BODY_OFTEN_USING_NEW);
        initOftenUseGridViewEvent(mOftenUseGridView);
        viewList.add(mOftenUseGridView);

        mSettingGridView = createGridView(DIALOG_CONTENT_BODY_SETTING_TEXT,
                DIALOG_CONTENT_BODY_SETTING_IMAGE,
                DIALOG_CONTENT_BODY_SETTING_NEW);
        initSettingGridViewEvent(mSettingGridView);
        viewList.add(mSettingGridView);

        ViewPagerAdapter adapter = new ViewPagerAdapter(mContext, viewList);
        mViewPager.setAdapter(adapter);
        // Registers this object so that swiping between pages runs onPageSelected and keeps the
        // tab highlight in step.
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);
    }

    /**
     * 创建菜单
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public GridView createGridView(int[] strs, int[] imgs, int[] news) {

        // Each cell is a HashMap with the keys itemImage, itemText and itemNew, bound to
        // item_image, item_text and item_new. imgs and news must be at least as long as strs. The
        // maps stay mutable: update() and refreshSkinItemNewIcon edit them in place and then call
        // notifyDataSetChanged.
        GridView gridView = new GridView(mContext);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView.setNumColumns(4);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setGravity(Gravity.CENTER);
        // Versions above 8 means Gingerbread and later, where setOverScrollMode exists. The
        // TargetApi annotation matches this check.
        if (Build.VERSION.SDK_INT > 8) {
            gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
        }
        // A transparent selector suppresses the default pressed or selected highlight on cells.
        gridView.setSelector(new ColorDrawable(0));
        ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < strs.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Image and badge are stored as Integer resource ids, which SimpleAdapter binds to an
            // ImageView as image resources.
            map.put("itemImage", imgs[i]);
            map.put("itemText", mContext.getResources().getString(strs[i]));
            map.put("itemNew", news[i]);
            arrayList.add(map);
        }
        SimpleAdapter simperAdapter = new SimpleAdapter(mContext, arrayList,
                R.layout.setting_dailog_item, new String[] { "itemImage",
                        "itemText", "itemNew" }, new int[] { R.id.item_image,
                        R.id.item_text, R.id.item_new });
        gridView.setAdapter(simperAdapter);
        return gridView;
    }

    /**
     * Stores 1 so the skin badge stays hidden after a restart. getItem(1) returns the same map
     * held in the adapter's list, so changing itemNew and notifying redraws that cell with the
     * "old" drawable.
     */
    public void refreshSkinItemNewIcon() {
        mNewItem = 1;
        ConfigManager.setDialogNewFunction(mNewItem);
        HashMap<String, Object> map = (HashMap<String, Object>) mSettingGridView
                .getAdapter().getItem(1);
        map.put("itemNew", R.drawable.dialog_function_old);
        ((SimpleAdapter) mSettingGridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Highlights the tapped tab and dims the other, then moves the pager. When the page actually
     * changes, onPageSelected applies the same colours again, so the two colour blocks must be
     * kept identical.
     */
    @Override
    public void onClick(View v) {

        if (v == mOftenUseLayout) {
            mOftenUseText.setTextColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_color_select));
            mOftenUseImage.setBackgroundColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_image_select));
            mSettingText.setTextColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_color_noselect));
            mSettingImage.setBackgroundColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_image_noselect));
            mViewPager.setCurrentItem(0);
        }

        if (v == mSettingLayout) {
            mOftenUseText.setTextColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_color_noselect));
            mOftenUseImage.setBackgroundColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_image_noselect));
            mSettingText.setTextColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_color_select));
            mSettingImage.setBackgroundColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_image_select));
            mViewPager.setCurrentItem(1);

            // Clears the settings-tab badge once and stores the flag, so it stays hidden in later
            // sessions.
            if (0 == mNewTitle) {
                mNewTitle = 1;
                ConfigManager.setDialogTitleNewFunction(mNewTitle);
                mSettingNew.setBackgroundResource(R.drawable.dialog_function_old);
            }
        }
    }

    /**
     * Maps positions in the frequent-actions grid to listener calls. The popup is dismissed before
     * the call. Most branches record a statistic first; position 2 (refresh) records none.
     */
    private void initOftenUseGridViewEvent(GridView gridView) {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                dismiss();
                switch (arg2) {
                case 0:
                    StatisticsManager.getInstance().addStatistic(11, 1, null, 1);
                    mListener.menuDialogOnOpenBookmarkItemClick();
                    break;
                case 1:
                    StatisticsManager.getInstance().addStatistic(11, 2, null, 1);
                    mListener.menuDialogOnAddToBookmarkItemClick();
                    break;
                case 2:
                    mListener.menuDialogOnRefreshItemClick();
                    break;
                case 3:
                    StatisticsManager.getInstance().addStatistic(11, 3, null, 1);
                    mListener.menuDialogOnDisplayImageItemClick();
                    break;
                case 4:
                    StatisticsManager.getInstance().addStatistic(7, 5, null, 1);
                    mListener.menuDialogOnDownloadItemClick();
                    break;
                case 5:
                    StatisticsManager.getInstance().addStatistic(11, 13, null, 1);
                    mListener.menuDialogOnFullScreenItemClick();
                    break;
                case 6:
                    StatisticsManager.getInstance().addStatistic(11, 6, null, 1);
                    mListener.menuDialogOnShareItemClick();
                    break;
                case 7:
                    StatisticsManager.getInstance().addStatistic(11, 8, null, 1);
                    mListener.menuDialogOnExitBrowserItemClick();
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Maps positions in the settings grid to listener calls, after dismissing the popup. Position
     * 1 clears the skin badge before forwarding. Positions 0 and 1 record no statistic.
     */
    private void initSettingGridViewEvent(GridView gridView) {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {

                dismiss();

                switch (arg2) {
                case 0:
                    mListener.menuDialogOnSettingItemClick();
                    break;
                case 1:
                    refreshSkinItemNewIcon();
                    mListener.menuDialogOnSkinItemClick();
                    break;
                case 2:
                    StatisticsManager.getInstance().addStatistic(11, 10, null, 1);
                    mListener.menuDialogOnNightModeItemClick();
                    break;
                case 3:
                    StatisticsManager.getInstance().addStatistic(11, 11, null, 1);
                    mListener.menuDialogOnPrivateReadItemClick();
                    break;
                case 4:
                    StatisticsManager.getInstance().addStatistic(11, 12, null, 1);
                    mListener.menuDialogOnLightItemClick();
                    break;
                case 5:
                    StatisticsManager.getInstance().addStatistic(11, 7, null, 1);
                    mListener.menuDialogOnFeedbackItemClick();
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Runs on swipes and on programmatic page changes, and repeats onClick's tab colouring for the
     * page that is now current.
     */
    @Override
    public void onPageSelected(int index) {
        if (index == 0) {
            mOftenUseText.setTextColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_color_select));
            mOftenUseImage.setBackgroundColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_image_select));
            mSettingText.setTextColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_color_noselect));
            mSettingImage.setBackgroundColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_image_noselect));
        }
        if (index == 1) {
            mOftenUseText.setTextColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_color_noselect));
            mOftenUseImage.setBackgroundColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_image_noselect));
            mSettingText.setTextColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_color_select));
            mSettingImage.setBackgroundColor(mContext.getResources().getColor(
                    R.color.setting_dialog_title_image_select));

            // This is the same one-time clearing of the badge as in onClick, so the badge also
            // clears when the user reaches settings by swiping.
            if (0 == mNewTitle) {
                mNewTitle = 1;
                ConfigManager.setDialogTitleNewFunction(mNewTitle);
                mSettingNew.setBackgroundResource(R.drawable.dialog_function_old);
            }
        }
    }

    /**
     * Pages come from a fixed list, and each page's view is its own key object, which is why
     * isViewFromObject compares by identity.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        private ArrayList<View> mViewList;

        public ViewPagerAdapter(Context context, ArrayList<View> viewList) {
            mViewList = viewList;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mViewList.get(position));
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed, so notifyDataSetChanged
            // in showAtLocation makes it remove and re-add the page views.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Does nothing when the popup is already hidden, so the item handlers and the Menu-key handler
     * can call it freely. The content is made invisible here and made visible again in
     * showAtLocation.
     */
    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.getContentView().setVisibility(View.INVISIBLE);
            mPopupWindow.dismiss();
        }
    }

    /**
     * Does nothing while the popup is already showing. Otherwise it refreshes the toggle items
     * from the current configuration, resets to the frequent-actions page and anchors the popup at
     * bottom centre, offset by x and y.
     */
    public void showAtLocation(View parent, int x, int y) {
        if (!mPopupWindow.isShowing()) {
            update();
            mViewPager.setCurrentItem(0);
            mViewPager.getAdapter().notifyDataSetChanged();
            mPopupWindow.getContentView().setVisibility(View.VISIBLE);
            mPopupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, x, y);
        }
    }

    /**
     * Each toggle item is rewritten to offer the opposite of the current state. For example, when
     * images are enabled, frequent item 3 gets the "image disable" icon and text. The positions
     * used are frequent 3 (images) and 5 (full screen) and settings 2 (night mode) and 3 (no
     * trace), and they must match the array order in initBody.
     */
    private void update() {
        if (ifDisplayImage()) {
            HashMap<String, Object> map = (HashMap<String, Object>) mOftenUseGridView
                    .getAdapter().getItem(3);
            map.put("itemImage", R.drawable.menu_btn_image_disable_drawable);
            map.put(
                    "itemText",
                    mContext.getResources().getString(
                            R.string.setting_content_grid_setting_image_disable));
        } else {
            HashMap<String, Object> map = (HashMap<String, Object>) mOftenUseGridView
                    .getAdapter().getItem(3);
            map.put("itemImage", R.drawable.menu_btn_image_enable_drawable);
            map.put(
                    "itemText",
                    mContext.getResources().getString(
                            R.string.setting_content_grid_setting_image_enable));
        }

        if (ifFullScreen()) {
            HashMap<String, Object> map = (HashMap<String, Object>) mOftenUseGridView
                    .getAdapter().getItem(5);
            map.put("itemImage", R.drawable.menu_btn_exit_full_screen_drawable);
            map.put(
                    "itemText",
                    mContext.getResources().getString(
                            R.string.setting_content_grid_setting_exit_full_screen));
        } else {
            HashMap<String, Object> map = (HashMap<String, Object>) mOftenUseGridView
                    .getAdapter().getItem(5);
            map.put("itemImage", R.drawable.menu_btn_full_screen_drawable);
            map.put(
                    "itemText",
                    mContext.getResources().getString(
                            R.string.setting_content_grid_setting_full_screen));
        }

        ((SimpleAdapter) mOftenUseGridView.getAdapter()).notifyDataSetChanged();

        if (ifNightMode()) {
            HashMap<String, Object> map = (HashMap<String, Object>) mSettingGridView
                    .getAdapter().getItem(2);
            map.put("itemImage", R.drawable.menu_btn_mode_day_drawable);
            map.put(
                    "itemText",
                    mContext.getResources().getString(
                            R.string.setting_content_grid_setting_mode_day));
        } else {
            HashMap<String, Object> map = (HashMap<String, Object>) mSettingGridView
                    .getAdapter().getItem(2);
            map.put("itemImage", R.drawable.menu_btn_mode_night_drawable);
            map.put(
                    "itemText",
                    mContext.getResources().getString(
                            R.string.setting_content_grid_setting_mode_night));
        }

        // While no-trace mode is on, the item offers the "trace" label and icon.
        if (ifNoTrackBrowser()) {
            HashMap<String, Object> map = (HashMap<String, Object>) mSettingGridView
                    .getAdapter().getItem(3);
            map.put("itemImage", R.drawable.menu_btn_trace_drawable);
            map.put(
                    "itemText",
                    mContext.getResources().getString(
                            R.string.setting_content_grid_setting_trace));
        } else {
            HashMap<String, Object> map = (HashMap<String, Object>) mSettingGridView
                    .getAdapter().getItem(3);
            map.put("itemImage", R.drawable.menu_btn_no_trace_drawable);
            map.put(
                    "itemText",
                    mContext.getResources().getString(
                            R.string.setting_content_grid_setting_no_trace));
        }

        ((SimpleAdapter) mSettingGridView.getAdapter()).notifyDataSetChanged();

    }

    private boolean ifDisplayImage() {
        return ConfigManager.getBrowserEnableImages(true);
    }

    private boolean ifNightMode() {
        return ConfigManager.getBrowserModeNight(false);
    }

    private boolean ifNoTrackBrowser() {
        return ConfigManager.getBrowserEnableNoTrace(false);
    }

    private boolean ifFullScreen() {
        return ConfigManager.getFullScreenMode(false);
    }

    /**
     * The dialog root is made focusable in touch mode so that it can receive key events while the
     * popup has focus.
     */
    private void addMenuEvent(View mLayout) {
        RelativeLayout relativeLayout = (RelativeLayout) mLayout
                .findViewById(R.id.setting_content_dialog);

        relativeLayout.setFocusableInTouchMode(true);
        relativeLayout.setFocusable(true);
        relativeLayout.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                // Only the first Menu key-down (repeat count 0) closes a showing popup and
                // consumes the event. Repeats, key-ups and other keys return false and pass on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:// Menu键
                        if (event.getRepeatCount() == 0) {
                            if (mPopupWindow.isShowing()) {
                                dismiss();
                                ret = true;
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
                return ret;
            }
        });
    }

    /**
     * There is one callback per grid item. Each one runs after the popup has been dismissed.
     */
    public interface MenuDialogListener {

        void menuDialogOnExitBrowserItemClick();

        void menuDialogOnShareItemClick();

        void menuDialogOnFullScreenItemClick();

        void menuDialogOnDisplayImageItemClick();

        void menuDialogOnDownloadItemClick();

        void menuDialogOnFeedbackItemClick();

        void menuDialogOnPrivateReadItemClick();

        void menuDialogOnLightItemClick();

        void menuDialogOnNightModeItemClick();

        void menuDialogOnSkinItemClick();

        void menuDialogOnSettingItemClick();

        void menuDialogOnRefreshItemClick();

        void menuDialogOnAddToBookmarkItemClick();

        void menuDialogOnOpenBookmarkItemClick();

    }
}
