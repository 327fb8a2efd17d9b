/*
 * Shows a drop-down popup under the title bar that offers to save the current page as a bookmark,
 * a custom navigation grid item or a home-screen shortcut. The constructor inflates the layout
 * once and fills its list with two or three rows, depending on Controller feature 4. Each
 * showDialog call wraps that same layout in a new PopupWindow. Callers must pass the page in
 * through setTitleAndUrl before a row is tapped, because the navigation and shortcut actions read
 * mTitle and mUrl and only show a toast when the URL is null.
 */
package com.mellario.browser.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.controller.Controller;
import com.mellario.browser.navigation.CustomNavigationDao;
import com.mellario.browser.statistics.StatisticsUpdateRunnable;
import com.mellario.browser.utils.DensityUtil;

public class AddButtonPopupwindow {
    private MainActivity mActivity;
    /**
     * Null until the first showDialog and replaced by a new window on every show, which is why
     * isDialogShowing and closeDialog check for null first.
     */
    private PopupWindow popupWindow;
    private LayoutInflater mInflater;
    private Tab mTab;
    private TabManager mTabManager;
    /**
     * Set by setTitleAndUrl; when it is null at action time it is overwritten with the URL and
     * keeps that value.
     */
    private String mTitle;
    private String mUrl;
    /**
     * Inflated once in the constructor and shared by every PopupWindow that showDialog creates.
     */
    private View layout;
    private CustomNavigationDao customNavigationDao;

    public AddButtonPopupwindow(MainActivity activity, Tab tab) {
        this.mActivity = activity;
        this.mTab = tab;
        mTabManager = TabManager.getInstant();
        mInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = mInflater.inflate(R.layout.popupwindow_addto, null, false);
        // With feature 4 enabled the list gets the extra navigation row, giving three rows instead
        // of two, and the click handler maps positions to match.
        if (Controller.getInstance().getFeatureEnable(4)) {
            initAddToViewHaveCustom();
        } else {
            initAddToViewNoCustom();
        }
        // Wires the Menu key so it closes the popup; the listener sits on the inner LinearLayout.
        addMenuButtonEvent(layout);
    }

    private void addMenuButtonEvent(View layout) {
        LinearLayout tmpLayout = (LinearLayout) layout
                .findViewById(R.id.addto_linearlayout);
        // The container has to be focusable in touch mode to receive key events; the popup window
        // is also made focusable in showDialog so keys reach it.
        tmpLayout.setFocusableInTouchMode(true);
        tmpLayout.setFocusable(true);
        tmpLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MENU:
                            if (isDialogShowing()) {
                                // Only the first ACTION_DOWN of a held Menu key closes the popup;
                                // repeated events fall through and return false.
                                if (event.getRepeatCount() == 0) {
                                    closeDialog();
                                    return true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Returning false leaves other keys, and Menu while the popup is hidden, to other
                // handlers.
                return false;
            }
        });
    }

    public void initAddToViewHaveCustom() {
        // The text and icon arrays are parallel: index i of each describes row i.
        int[] ADD_TO_TEXT = { R.string.addto_bookmark_text,
                R.string.addto_navigation_text, R.string.addto_shortcut_text };
        int[] ADD_TO_IAMGE = { R.drawable.addto_bookmark,
                R.drawable.addto_navigation, R.drawable.addto_shortcut };
        ListView listView = (ListView) layout.findViewById(R.id.addto_listview);
        MyAddToAdapter adapter = new MyAddToAdapter(ADD_TO_TEXT, ADD_TO_IAMGE);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Dismissing first means the popup is gone before the action shows a toast or
                // opens another activity.
                popupWindow.dismiss();
                // Positions in this variant are 0 bookmark, 1 navigation and 2 shortcut.
                switch (position) {
                    case 0:// add to bookmark
                        mTab.addWebPageToBookmark();
                        break;
                    case 1:// add to navigation
                        addWebPageToNavigation();
                        break;
                    case 2:// add to desktop
                        addWebPageToShortcut();
                        break;
                }
            }

        });
    }

    public void initAddToViewNoCustom() {
        int[] ADD_TO_TEXT = { R.string.addto_bookmark_text,
                R.string.addto_shortcut_text };
        int[] ADD_TO_IAMGE = { R.drawable.addto_bookmark,
                R.drawable.addto_shortcut };
        ListView listView = (ListView) layout.findViewById(R.id.addto_listview);
        MyAddToAdapter adapter = new MyAddToAdapter(ADD_TO_TEXT, ADD_TO_IAMGE);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                popupWindow.dismiss();
                // Without the navigation row the shortcut action moves to position 1.
                switch (position) {
                    case 0:// add to bookmark
                        mTab.addWebPageToBookmark();
                        break;
                    case 1:// add to desktop
                        addWebPageToShortcut();
                        break;
                }
            }

        });
    }

    /**
     * Builds rows from two parallel resource arrays; the row count comes from the text array, so
     * the image array needs at least as many entries.
     */
    public class MyAddToAdapter extends BaseAdapter {
        private int[] ADD_TO_IMAGE;
        private int[] ADD_TO_TEXT;
        private ImageView mImageView;
        private TextView mTextView;
        private ImageView mImageline;

        public MyAddToAdapter(int[] ADD_TO_TEXT, int[] ADD_TO_IMAGE) {
            this.ADD_TO_TEXT = ADD_TO_TEXT;
            this.ADD_TO_IMAGE = ADD_TO_IMAGE;
        }

        @Override
        public int getCount() {
            return ADD_TO_TEXT.length;
        }

        @Override
        public Object getItem(int position) {
            // Click handling uses only the position, so no item object or id is supplied.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and convertView is ignored, so hiding the
            // separator never carries over to another row.
            View view = mInflater.inflate(R.layout.popupwindow_addto_item,
                    null);
            mImageView = (ImageView) view.findViewById(R.id.addto_item_img);
            mTextView = (TextView) view.findViewById(R.id.addto_item_text);
            mImageline = (ImageView) view.findViewById(R.id.addto_item_line);
            mImageView.setBackgroundResource(ADD_TO_IMAGE[position]);
            mTextView.setText(ADD_TO_TEXT[position]);
            // The last row hides its separator line; with three rows that is position 2, with two
            // rows position 1.
            if (position == ADD_TO_TEXT.length - 1) {
                mImageline.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    /**
     * Hides the popup when it is visible, otherwise builds and shows a new one.
     */
    public void toggleDialog() {
        if (isDialogShowing()) {
            popupWindow.dismiss();
        } else {
            showDialog();
        }
    }

    public void closeDialog() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public boolean isDialogShowing() {
        if (popupWindow == null) {
            return false;
        } else {
            return popupWindow.isShowing();
        }
    }

    public void showDialog() {
        // WRAP_CONTENT in both directions sizes the window to the inflated list.
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background, here fully transparent, lets the PopupWindow dismiss itself on
        // Back; being focusable makes it receive key events such as Menu.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(true);
        popupWindow.update();
        Rect frame = new Rect();
        mActivity.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        // The top of the visible display frame equals the height taken by the status bar.
        int statusBarHeight = frame.top;
        // When preferences are null the measured status bar height is kept.
        if (Controller.getInstance().getPreferences()!=null&&Controller.getInstance().getPreferences().getBoolean(
                "BrowserModeFullScreen", false)) {
            // When in full-screen mode, we do not want to show the status bar
            statusBarHeight = 0;
        }
        // Y offset example: a title bar measured at 120 px, a status bar of 50 px and
        // DensityUtil.dip2px returning 15 give 120 + 50 - 15 = 155 px from the top of the
        // mainActivity view, anchored at the left edge.
        popupWindow.showAtLocation(mActivity.findViewById(R.id.mainActivity),
                Gravity.TOP | Gravity.LEFT, 0,
                mActivity.findViewById(R.id.titlebar).getMeasuredHeight()
                        + statusBarHeight
                        - DensityUtil.dip2px(mActivity, 5));
    }
    
    /**
     * Call with the current page before a navigation or shortcut row can be tapped; either value
     * may be null.
     */
    public void setTitleAndUrl(String title, String url) {
        this.mTitle = title;
        this.mUrl = url;
    }

    protected void addWebPageToNavigation() {
        customNavigationDao = new CustomNavigationDao(mActivity);
        if (mUrl == null) {
            Toast.makeText(
                    mActivity,
                    mActivity
                            .getResources()
                            .getString(
                                    R.string.addBookmarkNoWebTip),
                    Toast.LENGTH_SHORT).show();
        } else {
            // A missing title falls back to the URL, so the grid item and toast show the URL
            // instead.
            if (mTitle == null) {
                mTitle = mUrl;
            }
            // Passes parent id "-1" and a null icon; the return code picks the toast: 0 added, -1
            // failed, any other value treated as already present.
            int rusult = NavSite.getInstance().addCustomGridItem("-1", mTitle, null,
                    mUrl);
            // On success a statistics event is recorded and NavSite is flagged so the grid picks
            // up the new item.
            if (rusult == 0) {
            	// Add statistics
            	startStaticsUpdaterRunnable(12, 3, mUrl, 1);
                NavSite.getInstance().setHaveNewCustomGrid(true);
                Toast.makeText(
                        mActivity,
                        "\"" + mTitle + "\""
                                + mActivity.getString(R.string.custom_nav_add_success), Toast.LENGTH_SHORT)
                        .show();
            } else if (rusult == -1) {
                Toast.makeText(mActivity,
                                mActivity.getString(R.string.custom_nav_add_fail),
                                Toast.LENGTH_SHORT).show();
            } else {
            	Toast.makeText(mActivity,
                        mActivity.getString(R.string.custom_nav_add_exist),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    protected void addWebPageToShortcut() {// add bookmark to desktop
        if (mUrl == null) {
            Toast.makeText(
                    mActivity,
                    mActivity.getResources().getString(R.string.addBookmarkNoWebTip),
                    Toast.LENGTH_SHORT).show();
        } else {
            if (mTitle == null) {
                mTitle = mUrl;
            }
            // Hands title and URL to the AddWebPageToShortcut activity under these two extra keys,
            // which that activity must read by the same names.
            Intent intent = new Intent(mActivity, AddWebPageToShortcut.class);
            intent.putExtra("EXTRA_ID_BOOKMARK_TITLE", mTitle);
            intent.putExtra("EXTRA_ID_BOOKMARK_URL", mUrl);
            mActivity.startActivity(intent);
        }
    }
    /**
     * Thin wrapper that supplies the host activity as the context for StatisticsUpdateRunnable.
     */
    public void startStaticsUpdaterRunnable(int eventID, int type,
			String data, int i) {
		StatisticsUpdateRunnable.startStaticsUpdaterRunnable(mActivity, eventID,
				type, data, i);
	}
}
