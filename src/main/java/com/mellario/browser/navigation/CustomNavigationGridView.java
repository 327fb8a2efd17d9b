/*
 * Builds the navigation grid from stored entries plus a trailing add button, and offers a delete
 * menu for user entries. createGridView must run after this layout is inflated, because it looks
 * up the inner grid and sets up the DAO, list and adapter that pause, resume, updateContent and
 * refresh rely on. The list given to the adapter holds the DAO rows in create-time order with the
 * add item appended. updateContent refills that list, and refresh notifies the adapter.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.mellario.browser.R;
import com.mellario.browser.utils.Config;

import java.util.ArrayList;
import java.util.List;

public class CustomNavigationGridView extends LinearLayout{

	public static final int MENU_DELETE_ITEM = Menu.FIRST;
	
	private Context mContext;
	private CustomGridView mGridView;
	private CustomNavigationAdapter mAdapter;
	private LayoutInflater mInflater;
	
	private CustomNavigationDao mNavigationDao;
	private List<CustomNavigationItem> mList;
	public CustomNavigationGridView(Context context, AttributeSet att) {
		super(context, att);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public CustomNavigationGridView(Context context) {
		super(context);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Loads the rows through a new DAO and appends the add button. mList is replaced by the DAO's
	 * result, so afterwards it holds only the loaded rows plus that button.
	 */
	private void initData() {
		if( mList == null) {
			mList = new ArrayList<CustomNavigationItem>();
		}
		
		if(mNavigationDao == null) {
			mNavigationDao = new CustomNavigationDao(mContext);
		}
		
		mList = mNavigationDao.getAllItem();
		addButton();
	}
	
	public void createGridView() {
		initData();
		mGridView = (CustomGridView) findViewById(R.id.gridview);
		mGridView.setHaveScrollbar(false);
		mGridView.setSelector(new ColorDrawable(0));
		mGridView.setNumColumns(4);
		
		mAdapter = new CustomNavigationAdapter(mContext, mList);
		
		mGridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				int pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
				
				CustomNavigationItem item = (CustomNavigationItem) mAdapter.getItem(pos);
				// only user-added entries (type 1) can be deleted
				if (item == null || item.getType() != 1) {
					return;
				}
				menu.setHeaderTitle(item.getSourceTitle());
				menu.add(0, MENU_DELETE_ITEM, 0, R.string.BookmarksListActivity_MenuDeleteCustomNav);	
			}

		});
		mGridView.setAdapter(mAdapter);
		
	}
	
	public void pause() {
		mGridView.setVisibility(View.INVISIBLE);
	}
	
	public void resume() {
		mGridView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Refills the existing list object from the DAO instead of replacing it, then re-appends the
	 * add button so it stays last. scrollContentRefresh follows this call with refresh.
	 */
	public void updateContent() {
		mList.clear();
		mList = mNavigationDao.getAllItem(mList);
		addButton();
	}
	
	public void refresh() {
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Appends a type-2 item at the end of the list. Its URL comes from the app meta value
	 * custom_img_index and its title from a string resource.
	 */
	public void addButton() {
		if (mList == null) {
			mList = new ArrayList<CustomNavigationItem>();
		}
		
		CustomNavigationItem addButton = new CustomNavigationItem();
		addButton.setCreateTime(System.currentTimeMillis());
		addButton.setSourceTitle(mContext.getString(R.string.custom_nav_add_button_text));
		// type 2 marks the trailing "add" button
		addButton.setType(2);
		
		addButton.setSourceUrl(Config.getMetaString(mContext, "custom_img_index"));
		mList.add(addButton);
	}

	public CustomNavigationAdapter getmAdapter() {
		return mAdapter;
	}

	public void setmAdapter(CustomNavigationAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}
}
