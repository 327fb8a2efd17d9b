/*
 * A four-column grid with no selection highlight that shows the items of a NavGridData. Each cell
 * is inflated from navgriditem; its icon receives the item data and the click listener, is
 * optionally registered for a context menu, and its text shows the item title. setData must run
 * before the adapter is used, because getCount reads the data directly.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellario.browser.R;

public class NavGridView extends GridView {
	public interface ContextMenuRegister {
		void registerForContextMenu(View view);
		void unregisterForContextMenu(View view);
	}
	
	private NavGridData mNavGridData;
	private LayoutInflater  mInflater;
	private BaseAdapter mAdapter;
	private OnClickListener mOnGridClickListener;
	private ContextMenuRegister mContextMenuRegster;
	public NavGridView(Context context) {
		super(context);
		initLayout(context);
	}
	
	public NavGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}
	
	public NavGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}

	private void initLayout(Context context) {
		// A fully transparent selector, so pressed cells are not highlighted.
		this.setSelector(new ColorDrawable(0x00000000));
		this.setNumColumns(4);
		mInflater = LayoutInflater.from(context);
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mNavGridData.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled cells are reused, but the listener, image and title are reset every
				// time because the view may still hold another item.
				RelativeLayout gridItem = (RelativeLayout)convertView;
				
				if (gridItem == null) {
					gridItem = (RelativeLayout)mInflater.inflate(R.layout.navgriditem, parent,false);
				} 
					
				
				GridIcon gridIcon = (GridIcon)(gridItem.findViewById(R.id.navgridicon));
				// The listener is read at bind time, so setOnGridClickListener must come before
				// setData to affect new cells.
				gridIcon.setOnClickListener(mOnGridClickListener);
				NavGridData.NavItemData navItemData = mNavGridData.get(position);	
				gridIcon.setImageData(navItemData);
				if (mContextMenuRegster != null) 
					mContextMenuRegster.registerForContextMenu(gridIcon);
				TextView textView = (TextView)(gridItem.findViewById(R.id.navgridtext));
				textView.setText(navItemData.getTitle());
				
				return gridItem;
			}
		}; 
	}
	
	/**
	 * Setting the adapter again makes the grid rebuild every cell from the new data.
	 */
	public void setData(NavGridData navGridData) {
		mNavGridData = navGridData;
		this.setAdapter(mAdapter);
	}
	
	public void refresh() {
		this.setAdapter(mAdapter);
	}

	public void setOnGridClickListener(OnClickListener gridClickListener) {
		this.mOnGridClickListener = gridClickListener;
	}
	
	public void setContextMenuRegister(ContextMenuRegister contextMenuRegster) {
		mContextMenuRegster = contextMenuRegster; 
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 536870911 (2^29 − 1) is the largest size a MeasureSpec can carry. Measuring with AT_MOST
		// that value makes the grid report the full height of all its rows instead of scrolling on
		// its own.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST));
	}
}
