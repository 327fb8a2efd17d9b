/*
 * Shows the custom navigation entries as a grid inside a LinearLayout, reading them from
 * FavGridDao and passing them to NavGridView wrapped in NavGridData. Tapping a cell loads its URL
 * through the NavigationListener set in onFocusChanged and records a statistic, and a long press
 * offers deletion for type 1 entries. addGridItem and deletGridItem change the table and then post
 * a message, so RefreshingHandler reloads the whole grid from the database on a later pass of the
 * message loop.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.statistics.StatisticsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavGridPage extends LinearLayout implements
		View.OnClickListener, MenuItem.OnMenuItemClickListener, NavigationFocusListener {

    private static final int HANDLER_REFRESH_PAGE = 0;

    public static final int MENU_DELETE_ITEM = Menu.FIRST;
    
	private NavGridView mGridView;
	
	/**
	 * Null until onFocusChanged first runs; while it is null, clicks still record statistics but
	 * load nothing, and context-menu registration is skipped.
	 */
	NavigationListener mNavListener;
	
	private RefreshingHandler mRefreshingHandler;
	
	public FavGridPage(Context context, AttributeSet attr) {
		super(context, attr);

		// When feature 4 is off, no layout is inflated and mGridView and mRefreshingHandler stay
		// null, so the grid methods below depend on the enabled path.
		if (ConfigManager.isFeatureEnable(4)) {
			initLayout(context);
			fillGridData();
			mRefreshingHandler = new RefreshingHandler(this);
		} else {
			setVisibility(INVISIBLE);
		}
	}

	public FavGridPage(Context context) {
		super(context);

		if (ConfigManager.isFeatureEnable(4)) {
			initLayout(context);
			fillGridData();
			mRefreshingHandler = new RefreshingHandler(this);
		} else {
			setVisibility(INVISIBLE);
		}
	}
	
	private void initLayout(Context context) {
		LayoutInflater.from(context).inflate(R.layout.favgridpage, this);

		mGridView = (NavGridView) findViewById(R.id.favgridview);
		
		mGridView.setOnGridClickListener(this);
		
		// Context-menu registration for grid cells is handed to the navigation listener instead of
		// being done by this view.
		mGridView.setContextMenuRegister(new NavGridView.ContextMenuRegister() {
            public void registerForContextMenu(View view) {
                if (mNavListener != null) {
                    mNavListener.navigationRegisterForContextMenu(view);
                }
            }

            public void unregisterForContextMenu(View view) {
                if (mNavListener != null) {
                    mNavListener.navigationUnregisterForContextMenu(view);
                }
            }});

		mGridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            
            public void onCreateContextMenu(
                ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                ImageView icon = (ImageView) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.
                                findViewById(R.id.navgridicon);
                if (icon != null) {
                    NavGridData.NavItemData navItemData = (NavGridData.NavItemData) icon.getTag();
                    
                    // 自定义导航可删除的数据，加入提示
                    CustomNavigationItem favItemData = (CustomNavigationItem) navItemData.getDataSrc();
                    // Only type 1 entries get a header and a delete item; other entries, including
                    // the add entry of type 2, get an empty menu.
                    if (null != favItemData && favItemData.getType() == 1) {
                        menu.setHeaderTitle(favItemData.getSourceTitle());
                        menu.add(0, MENU_DELETE_ITEM, 0, R.string.BookmarksListActivity_MenuDeleteCustomNav)
                            .setOnMenuItemClickListener(FavGridPage.this);
                    }
                }
            }
		});
				
	}
	
	/**
	 * Reloads every row plus the trailing add entry and replaces the grid's data, handing
	 * NavGridData a fresh ArrayList copy.
	 */
	private void fillGridData() {
		List<Object> items = new ArrayList<Object>();
		List<CustomNavigationItem> objs = FavGridDao.getInstance(getContext()).getAllItems();
		Iterator<CustomNavigationItem> iterator = objs.iterator();
		while (iterator.hasNext()) {
			CustomNavigationItem itemData = iterator.next();
			items.add(itemData);
		}
		mGridView.setData(new NavGridData(new ArrayList<Object>(items)));
	}

	public String getAllGridItems() {
		return FavGridDao.getInstance(getContext()).getAllItemId();
	}
	
	/**
	 * Stores the entry with source type 0, type 1 and is_local 0, so it can be deleted from the
	 * context menu and appears in getAllGridItems. Only a result of 0 triggers a reload; -1 and 1
	 * show the failure toast and the already-exists toast, each prefixed with the quoted title.
	 */
	public int addGridItem(long id, String icon, String title, String href) {
	    // add
	    int ret = FavGridDao.getInstance(getContext()).insertItem(id, icon, title, href, 0, 1, 0);
	    if (ret == 0) {
	        mRefreshingHandler.sendEmptyMessage(HANDLER_REFRESH_PAGE);
	        Toast.makeText(getContext(), "\"" + title + "\""
                    + getContext().getString(R.string.custom_nav_add_success), Toast.LENGTH_SHORT).show();
        } else if (-1 == ret) {
            Toast.makeText(getContext(), "\"" + title + "\""
                    + getContext().getString(R.string.custom_nav_add_fail), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "\"" + title + "\""
                    + getContext().getString(R.string.custom_nav_add_exist), Toast.LENGTH_SHORT).show();
        }
	    return ret;
	}
	
	/**
	 * The DAO takes the URL before the title, hence the swapped arguments. The refresh is posted
	 * even when no row matched.
	 */
	public void deletGridItem(long id, String title, String href) {
	    FavGridDao.getInstance(getContext()).deleteItem(id, href, title);
	    mRefreshingHandler.sendEmptyMessage(HANDLER_REFRESH_PAGE);
	}
	
	public void onClick(View v) {

		NavGridData.NavItemData navItemData = (NavGridData.NavItemData) v.getTag();
		String url = navItemData.getHref();
		if (mNavListener != null) {
			mNavListener.navigationLoadUrl(url);
		}
		
		// The long source id is narrowed to int for the statistic, so ids beyond the int range
		// wrap.
		CustomNavigationItem itemData = (CustomNavigationItem) navItemData.getDataSrc();
		// 统计用户访问快捷页面
        StatisticsManager
        	.getInstance()
        	.addStatistic(2, 
        			4, 
        			url,
        			(int)itemData.getSourceId());
	}
	
	/**
	 * Holds the page weakly, so a queued refresh does not keep a detached page alive; if the page
	 * is gone, the message is dropped.
	 */
	private static class RefreshingHandler extends Handler {
        private final WeakReference<FavGridPage> mGridPageWRef;

        public RefreshingHandler(FavGridPage gridPage) {
            mGridPageWRef = new WeakReference<FavGridPage>(gridPage);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_REFRESH_PAGE:
                FavGridPage page = mGridPageWRef.get();
                if (page != null) {
                    page.fillGridData();
                }
                break;
            }
        }
    }
	
	/**
	 * On gaining focus, the grid redraws and takes focus. The listener is stored on both gain and
	 * loss, replacing the one set before.
	 */
	public void onFocusChanged(boolean gainFocus, NavigationListener listener) {
	    if (gainFocus) {
            mGridView.refresh();
            mGridView.requestFocus();
        }
	    mNavListener = listener;
	}

    /**
     * Reads the tapped cell again from the menu info, and consumes the event only for a delete on
     * a type 1 entry.
     */
    public boolean onMenuItemClick(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        View icon = menuInfo.targetView.findViewById(R.id.navgridicon);
        NavGridData.NavItemData navItemData = (NavGridData.NavItemData) icon.getTag();
        
        CustomNavigationItem favItemData = (CustomNavigationItem) navItemData.getDataSrc();
        // 自定义快捷可删除的数据
        if (favItemData.getType() == 1) {
            final int menuId = item.getItemId();
            switch (menuId)
            {
            case MENU_DELETE_ITEM:
                deletGridItem(favItemData.getSourceId(), favItemData
                        .getSourceTitle(), favItemData.getSourceUrl());
                return true;

            default:
                return false;
            }
        }
        return false;
    }
}
