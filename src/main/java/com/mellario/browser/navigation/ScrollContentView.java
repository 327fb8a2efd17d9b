/*
 * Scroll view for the home navigation page, with a grid in the middle container and ad block views
 * in the top and bottom containers. ScrollContentCreate must run after the layout is inflated so
 * that the three containers can be found. It loads a page, keeps a copy for display, builds the
 * grid and ads, and registers this view as an observer of the loaded page. changeNotify only turns
 * notifications into messages, and handleMessage makes every view change on the handler's thread.
 * destroy unregisters the observer.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mellario.browser.R;
import com.mellario.browser.main.MainActivity;

public class ScrollContentView extends ScrollView implements NavigationPage.PageObserver
{
	/**
	 * Source type codes for ScrollContentCreate; only isGridView builds any content.
	 */
	public static final int isGridView = 0;
	public static final int isCrinkleView = 1;
	
	private HomeGridView mGridView = null;

	private LinearLayout mTop = null;
	private LinearLayout mBottom = null;
	private LinearLayout mMid = null;
	
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	
	/**
	 * mLatestPageInfo is the loaded, observed page, and mCurPageInfo is a copy of it that the
	 * views read; the copy is renewed only when the grid is updated.
	 */
	NavigationPage mCurPageInfo = null;
	NavigationPage mLatestPageInfo = null;
	
	AdvBlockView mAdvBlockViewTop = null;
	AdvBlockView mAdvBlockViewBottom = null;

	/**
	 * Message codes: changeNotify sends them and mHandler dispatches on them.
	 */
	private final int HANDLER_ADD_TOP_AD = 1;
	private final int HANDLER_ADD_BOTTOM_AD = 2;
	private final int HANDLER_DISMISS_TOP_AD = 3;
	private final int HANDLER_DISMISS_BOTTOM_AD = 4;
	private final int HANDLER_UPDATE_TOP_AD = 5;
	private final int HANDLER_UPDATE_BOTTOM_AD = 6;
	private final int HANDLER_UPDATE_GRIDVIEW = 7;
	private final int HANDLER_DISSMISS_AD = 8;
	
	/**
	 * Position codes passed to AdvBlockView.AdvBlockViewCreate.
	 */
	private final int ADV_POSITION_TOP = 1;
	private final int ADV_POSITION_BOTTOM = 2;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this view, so
	 * message handling runs on that thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch(msg.what){
				case HANDLER_ADD_TOP_AD:
				{				
					// A block that is null or has id "0" gets no view, and AdvBlockViewCreate may
					// also return null, in which case nothing is added.
					AdvertBlock newAdvertBlock = mCurPageInfo.getTopAdvBlock();			
					if(newAdvertBlock != null && !newAdvertBlock.getId().equals("0")){					
						mAdvBlockViewTop = AdvBlockView.AdvBlockViewCreate(mInflater, newAdvertBlock, ADV_POSITION_TOP);				
						if(mAdvBlockViewTop != null){						
							mTop.addView(mAdvBlockViewTop, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						}
					}
					break;					
				}
				case HANDLER_ADD_BOTTOM_AD:
				{					
					AdvertBlock newAdvertBlock = mCurPageInfo.getBottomAdvBlock();
					if(newAdvertBlock != null && !newAdvertBlock.getId().equals("0")){
						
						mAdvBlockViewBottom = AdvBlockView.AdvBlockViewCreate(mInflater, newAdvertBlock, ADV_POSITION_BOTTOM);
						
						if(mAdvBlockViewBottom != null){							
							mBottom.addView(mAdvBlockViewBottom, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						}
					}
					break;				
				}
				case HANDLER_UPDATE_TOP_AD:			
					{
						AdvertBlock newAdvertBlock = mCurPageInfo.getTopAdvBlock();
						
						if(newAdvertBlock != null){
							// On update, id "0" clears the container and hides the old view; the
							// reference is kept, so later notifications still take the update
							// path.
							if(newAdvertBlock.getId().equals("0")){								
								mTop.removeAllViews();
								mAdvBlockViewTop.setVisibility(View.GONE);
								mTop.invalidate();
							}else{								
								// Clearing the container first keeps at most one ad view in it.
								mTop.removeAllViews();
								
								mAdvBlockViewTop = null;
								
								mAdvBlockViewTop = AdvBlockView.AdvBlockViewCreate(mInflater, newAdvertBlock, ADV_POSITION_TOP);
								
								if(mAdvBlockViewTop != null){									
									mTop.addView(mAdvBlockViewTop, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));	
								}
							}
						}else{							
							mTop.removeAllViews();
							mAdvBlockViewTop.setVisibility(View.GONE);
							mTop.invalidate();
						}					
						break;
					}
				case HANDLER_UPDATE_BOTTOM_AD:
					{
						AdvertBlock newAdvertBlock = mCurPageInfo.getBottomAdvBlock();						
						if(newAdvertBlock != null){
							if(newAdvertBlock.getId().equals("0")){
								
								mBottom.removeAllViews();
								mAdvBlockViewBottom.setVisibility(View.GONE);
								mBottom.invalidate();
								
							}else{
								mBottom.removeAllViews();
								
								mAdvBlockViewBottom = null;
						
								mAdvBlockViewBottom = AdvBlockView.AdvBlockViewCreate(mInflater, newAdvertBlock, ADV_POSITION_BOTTOM);
					
								if(mAdvBlockViewBottom != null){	
									mBottom.addView(mAdvBlockViewBottom, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								}
							}
						}else{	
							
							mBottom.removeAllViews();
							mAdvBlockViewBottom.setVisibility(View.GONE);
							mBottom.invalidate();
						}
						break;
					}
				case HANDLER_UPDATE_GRIDVIEW:
				{					
					// The grid update recopies the latest page before pushing it to the grid.
					refreshGridVew();
					break;
				}
				case HANDLER_DISSMISS_AD:
				{
					// Each ad view is hidden only if it exists; the references stay, so a later ad
					// notification updates the ad instead of adding a second one.
					if(mAdvBlockViewTop != null){
						mTop.removeAllViews();
						mAdvBlockViewTop.setVisibility(View.GONE);
						mTop.invalidate();
					}			
					if(mAdvBlockViewBottom != null){
						mBottom.removeAllViews();
						mAdvBlockViewBottom.setVisibility(View.GONE);
						mBottom.invalidate();
					}					
					break;
				}
			}
		}
	};

	public ScrollContentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		// Only the inflater is prepared here; the containers are looked up later in
		// ScrollContentCreate.
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Builds the grid only once and wraps it in a LinearLayout before adding it to the parent.
	 */
	private void CreateGridView(ViewGroup parent)
	{			
		if(mGridView == null)
		{			
			mGridView = (HomeGridView) mInflater.inflate(R.layout.gridview, null);
			mGridView.GridViewCreate(0, mCurPageInfo);	

			LinearLayout lay = new LinearLayout(mContext);
			lay.addView(mGridView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			parent.addView(lay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		}
	}
	private void refreshGridVew(){
		
		// Nothing is refreshed while MainActivity.INSTANCE is null; otherwise a fresh copy of the
		// latest page is given to the grid.
		if(MainActivity.INSTANCE != null)
		{					
			mCurPageInfo = new NavigationPage(mLatestPageInfo);				
			mGridView.updateContent(mCurPageInfo);
			mGridView.refresh();
		}		
	}
	
	public void ScrollContentCreate(int sourceType)
	{
		mTop = (LinearLayout) this.findViewById(R.id.lytop);
		mBottom = (LinearLayout) this.findViewById(R.id.lybottom);
		mMid = (LinearLayout) this.findViewById(R.id.lymid);
		
		if(sourceType == isGridView)
		{
			// The page is loaded from a bundled asset path; a null result leaves the view empty
			// and unregistered.
			mLatestPageInfo = NavigationMgr.getInstance().getPage("file:///android_asset/page/page1.xml");

			if(mLatestPageInfo != null)
			{	
				mCurPageInfo = new NavigationPage(mLatestPageInfo);
				
				CreateGridView(mMid);
				
				if(mGridView != null){
					mGridView.refresh();
					
					// At creation the ad views are built without the id "0" check that the handler
					// applies later.
					mAdvBlockViewTop = AdvBlockView.AdvBlockViewCreate(mInflater, mCurPageInfo.getTopAdvBlock(), ADV_POSITION_TOP);
					mAdvBlockViewBottom = AdvBlockView.AdvBlockViewCreate(mInflater, mCurPageInfo.getBottomAdvBlock(), ADV_POSITION_BOTTOM);

					if(mAdvBlockViewTop != null)
					{
						mTop.addView(mAdvBlockViewTop, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
					
					if(mAdvBlockViewBottom != null)
					{						
						mBottom.addView(mAdvBlockViewBottom, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
					
					// Registration happens only after the grid exists, so a grid notification
					// never runs before mGridView is set.
					mLatestPageInfo.registerObserver(this);
				}									
			}
		}
	}

	@Override
	public void changeNotify(int type){
		
		// For each position, the update path is chosen if an ad view exists and the add path if
		// not; any other notification type is ignored.
		if(type == NavigationPage.CHANGE_NOTIFY_TYPE_AD)
		{
			if(mAdvBlockViewTop != null){
				mHandler.sendEmptyMessage(HANDLER_UPDATE_TOP_AD);
			}else{
				mHandler.sendEmptyMessage(HANDLER_ADD_TOP_AD);
			}
			if(mAdvBlockViewBottom != null){
				mHandler.sendEmptyMessage(HANDLER_UPDATE_BOTTOM_AD);
			}else{				
				mHandler.sendEmptyMessage(HANDLER_ADD_BOTTOM_AD);
			}
		}else if (type == NavigationPage.CHANGE_NOTIFY_TYPE_GRID)
		{			
			mHandler.sendEmptyMessage(HANDLER_UPDATE_GRIDVIEW);
		}
		else if(type == NavigationPage.CHANGE_NOTIFY_TYPE_AD_DISSMISS)
		{			
			mHandler.sendEmptyMessage(HANDLER_DISSMISS_AD);
		}		
	}

	public HomeGridView getGridView()
	{
		return mGridView;
	}
	
	@Override
	public void requestChildFocus(View child, View focused) {

		// Passing child as the focused view makes the ScrollView scroll to its direct child's
		// bounds rather than to the newly focused descendant.
		super.requestChildFocus(child, child);
	}
	
	/**
	 * Refreshes the ad views that exist without rebuilding them.
	 */
	public void refreshAdv(){
		if(mAdvBlockViewTop != null){
			mAdvBlockViewTop.refresh();
		}
		if(mAdvBlockViewBottom != null){
			mAdvBlockViewBottom.refresh();
		}		
	}
	
	public void destroy(){	
		
		if(mLatestPageInfo != null){
			// Unregistering stops further notifications to this view and removes it from the
			// page's observers.
			mLatestPageInfo.removeObserver(this);
		}
	}

}
