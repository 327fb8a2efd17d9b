/*
 * Hosts the navigation grid inside a scroll view. scrollContentCreate must be called once the
 * layout containing lymid is inflated. It inflates the grid once, wraps it in a LinearLayout under
 * lymid, and refreshes it without reloading data. Later scrollContentRefresh calls make the grid
 * visible and can reload it from the database.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mellario.browser.R;

public class CustomNavigationScrollContent extends ScrollView{
	
	private LinearLayout mMid;
	private CustomNavigationGridView mGridView;
	
	private Context mContext;
	private LayoutInflater mInflater;
	
	public CustomNavigationScrollContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public CustomNavigationScrollContent(Context context) {
		super(context);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/* Inflates the grid once and adds it to the parent wrapped in a LinearLayout. */
	private void CreateGridView(ViewGroup parent) {
		if (mGridView == null) {
			// Inflated with no parent, so the layout params from the XML are not applied. Explicit
			// fill-width, wrap-height params are set when the views are added below.
			mGridView = (CustomNavigationGridView) mInflater.inflate(R.layout.custom_grid_view, null);
			mGridView.createGridView();
			LinearLayout tempLy = new LinearLayout(mContext);
			tempLy.addView(mGridView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			parent.addView(tempLy, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
	
	public void scrollContentRefresh(boolean updateList) {
		mGridView.resume();
		if (updateList) {
			mGridView.updateContent();
		}
		mGridView.refresh();
	}
    
    public void scrollContentCreate(){
    	mMid 			= (LinearLayout) findViewById(R.id.lymid);
    	
    	CreateGridView(mMid);
    	
    	if (mGridView != null) {
    		scrollContentRefresh(false);
    	}
    }
    
    public CustomNavigationGridView getGridView() {
    	return mGridView;
    }

	/**
	 * Passes the child itself as the focused view, so the scroll view scrolls to the whole child
	 * rather than to a focused view inside it.
	 */
	@Override  
    public void requestChildFocus(View child, View focused) {  
		super.requestChildFocus(child, child);  
    } 

	
	public CustomNavigationGridView getmGridView() {
		return mGridView;
	}

	public void setmGridView(CustomNavigationGridView mGridView) {
		this.mGridView = mGridView;
	}
	
}
