/*
 * Shows a navigation page: the image links of the page data's first card fill a grid, with
 * optional advertisement blocks above and below it. Page data comes from the NavGridDao singleton.
 * When the DAO reports an update to the data currently shown, the callback posts a message to
 * RefreshingHandler, which redraws through setGridPageContent. Grid clicks either open a
 * ChildGridPage for a "#name" link or pass the URL to the listener stored by onFocusChanged, then
 * record a statistic. onPause, onResume and destroy pass through to the advertisement blocks, and
 * destroy also releases the DAO.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mellario.browser.R;
import com.mellario.browser.advertisement.AdvertisementBlock;
import com.mellario.browser.advertisement.AdvertisementLoadurlListener;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.utils.DensityUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NavGridPage extends LinearLayout implements View.OnClickListener,NavigationFocusListener,AdvertisementLoadurlListener {
	private static final int HANDLER_REFRESH_PAGE = 0;
	private NavGridDao mNavGridDao = null;
	private NavPageData mNavPageData = null;
	private NavGridView mGridView;
	private LinearLayout mTopAdvBlock;
	private LinearLayout mTopAdvBlockLine;	
	private LinearLayout mBottomAdvBlock;
	private AdvertisementBlock mTopAdvertisementBlock;
	private AdvertisementBlock mBottomAdvertisementBlock;
	private List<Card> mCards;
	/**
	 * Set when a "#name" link opens a child grid; closed whenever new page content is applied.
	 */
	public ChildGridPage mChildGridPage = null;
	/**
	 * Stays null until onFocusChanged runs; until then, plain link clicks only record statistics.
	 */
	NavigationListener mNavListener ;

	/**
	 * Position codes handed to AdvertisementBlock to tell the top block from the bottom one.
	 */
	private final int ADV_POSITION_TOP = 1;
	private final int ADV_POSITION_BOTTOM = 2;
	
	public NavGridPage(Context context) {
		super(context,null);
		// The handler is created before initLayout, so the field is set before the DAO listener
		// registered there can post to it.
		mRefreshingHandler = new RefreshingHandler(this);
		initLayout(context);
	}

	public NavGridPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshingHandler = new RefreshingHandler(this);
		initLayout(context);
	}

	private void initLayout(Context context) {
		LayoutInflater.from(context).inflate(R.layout.navgridpage, this);		
		mGridView = (NavGridView)findViewById(R.id.navgridview);
		mTopAdvBlock = (LinearLayout)findViewById(R.id.nav_grid_top_adv_block);
		mTopAdvBlockLine = (LinearLayout)findViewById(R.id.nav_grid_top_adv_block_line);		
		mBottomAdvBlock = (LinearLayout)findViewById(R.id.nav_grid_bottom_adv_block);

		mNavGridDao = NavGridDao.getInstance(context);
		
		// The returned data may be null; setGridPageContent then does nothing and the page waits
		// for the update callback.
		mNavPageData = mNavGridDao.getNavPageData(new NavGridDao.NavPageDataLoaderListener() {
			
			@Override
			public void onNavPageDataUpdated(NavPageData oldNavPageData,
					NavPageData newNavPageData) {
				// This is an identity check, so an update built from data the page has already
				// replaced is ignored.
				if (oldNavPageData == mNavPageData) {
					Message msg = Message.obtain(mRefreshingHandler, HANDLER_REFRESH_PAGE, newNavPageData);
					msg.sendToTarget();
				}
			}
		});
		
		mGridView.setOnGridClickListener(this);
		setGridPageContent(mNavPageData);
	}
	private RefreshingHandler mRefreshingHandler;

	/**
	 * Static, and it holds the page only weakly, so a queued refresh message does not keep the
	 * view alive. If the page has been collected, the message is dropped.
	 */
	private static class RefreshingHandler extends Handler {
		private final WeakReference<NavGridPage>  mGridPageWRef;
		
		public RefreshingHandler(NavGridPage gridPage) {
			mGridPageWRef = new WeakReference<NavGridPage>(gridPage);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_REFRESH_PAGE:
					NavGridPage gridPage = mGridPageWRef.get();
					if (gridPage != null) {
						gridPage.setGridPageContent((NavPageData)msg.obj);
					}
					break;
				default:
			}
			
		}
	}

	/**
	 * Null input is ignored. Otherwise only the first card is flattened (tables, then rows, then
	 * image links) into one list. For example, 2 tables of 3 rows with 4 links each give 24 cells,
	 * which is 6 rows in the 4-column grid. Other cards are reached only through "#name" links. If
	 * there are no cards, the new data is still stored but the grid stays invisible and the
	 * adverts keep their old state.
	 */
	private void setGridPageContent(NavPageData navPageData) {
		if (navPageData != null) {
			mGridView.setVisibility(View.INVISIBLE);
			if (mChildGridPage != null) {
				mChildGridPage.close();
			}
			
			mNavPageData = navPageData;
			mCards = mNavPageData.getCards();
			if (mCards != null && mCards.size()>0) {
				Card card = mCards.get(0);
				ArrayList<Object> imgLinks = new ArrayList<Object>();
				for (Table table : card.getTables()) {
					for (TableRow tr : table.getRows()) {
						for (ImageLink imgLink : tr.getImgLinks()) {
							imgLinks.add(imgLink);
						}
					}
				}
				mGridView.setData(new NavGridData(imgLinks));
				mGridView.setVisibility(View.VISIBLE);
				
				// 顶部广告
				mTopAdvBlock.removeAllViews();
				// The previous block is destroyed before a new one is built, so repeated refreshes
				// don't pile up live blocks.
				if (mTopAdvertisementBlock != null) {
					mTopAdvertisementBlock.destory();
					mTopAdvertisementBlock = null;
				}
				// An id of 0 or less means no top advert. The separator line is then collapsed.
				if (mNavPageData.getTopAdvBlockId() > 0) {
					mTopAdvertisementBlock = new AdvertisementBlock(getContext(),this,mNavPageData.getTopAdvBlockId(), ADV_POSITION_TOP, false, false);
					View advBlock = mTopAdvertisementBlock.getView();
					if (advBlock != null) {
						mTopAdvBlock.addView(advBlock);
					}

					// Block types 0 and 3 get a visible 10dp separator. Every other type gets a
					// 1-pixel, invisible one.
					if (mNavPageData.getTopAdvBlockType() == 0 || mNavPageData.getTopAdvBlockType() == 3) {
						LinearLayout.LayoutParams ll = (LayoutParams) mTopAdvBlockLine.getLayoutParams();
						ll.height = DensityUtil.dip2px(this.getContext(), 10);
						mTopAdvBlockLine.setLayoutParams(ll);
						mTopAdvBlockLine.setVisibility(View.VISIBLE);
					} else {
						LinearLayout.LayoutParams ll = (LayoutParams) mTopAdvBlockLine.getLayoutParams();
						ll.height = 1;
						mTopAdvBlockLine.setLayoutParams(ll);
						mTopAdvBlockLine.setVisibility(View.INVISIBLE);
					}
					
				} else {
					LinearLayout.LayoutParams ll = (LayoutParams) mTopAdvBlockLine.getLayoutParams();
					ll.height = 1;
					mTopAdvBlockLine.setLayoutParams(ll);
					mTopAdvBlockLine.setVisibility(View.INVISIBLE);
				}
				
				// 底部广告
				mBottomAdvBlock.removeAllViews();
				if (mBottomAdvertisementBlock != null) {
					mBottomAdvertisementBlock.destory();
					mBottomAdvertisementBlock = null;
				}
				if (mNavPageData.getBottomAdvBlockId() > 0) {
					mBottomAdvertisementBlock = new AdvertisementBlock(getContext(),this,mNavPageData.getBottomAdvBlockId(), ADV_POSITION_BOTTOM, false, false);
					View advBlock = mBottomAdvertisementBlock.getView();
					if (advBlock != null) {
						mBottomAdvBlock.addView(advBlock);
					}					
				}		
			}			
		}		
	}

	public void onPause() {
		if (mTopAdvertisementBlock != null) {
			mTopAdvertisementBlock.pause();
		}
		if (mBottomAdvertisementBlock != null) {
			mBottomAdvertisementBlock.pause();
		}
	}

	public void onResume() {
		if (mTopAdvertisementBlock != null) {
			mTopAdvertisementBlock.resume();
		}
		if (mBottomAdvertisementBlock != null) {
			mBottomAdvertisementBlock.resume();
		}
	}
	
	public void destroy() {
		if (mTopAdvertisementBlock != null) {
			mTopAdvertisementBlock.destory();
			mTopAdvertisementBlock = null;
		}
		if (mBottomAdvertisementBlock != null) {
			mBottomAdvertisementBlock.destory();
			mBottomAdvertisementBlock = null;
		}
		mNavGridDao.destroy();
	}
	
	/**
	 * Each time the page is attached, focus moves to the top advert container.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.mTopAdvBlock.setFocusable(true);
		this.mTopAdvBlock.setFocusableInTouchMode(true);
		this.mTopAdvBlock.requestFocus();
		this.mTopAdvBlock.requestFocusFromTouch();
	}

	@Override
	public void onClick(View v) {
		// The clicked view's tag must be a NavItemData; otherwise the cast fails.
		NavGridData.NavItemData navItemData = (NavGridData.NavItemData)v.getTag();
		String url = navItemData.getHref();
		// A "#name" link opens that named card as a child grid. For example, "#news" looks up
		// "news". An index of -1 means no such card, and the click is ignored.
		if (url.startsWith("#")) {
			int cardIndex = mNavPageData.getCardIndexByName(url.substring(1));
			if (cardIndex != -1) {
				mChildGridPage = new ChildGridPage(v.getContext(), (View)v.getParent(),this, mCards.get(cardIndex), this);
			}
		} else {
			if (mNavListener != null){
				// Grid download links start a download instead of loading a page, and they return
				// before any statistic is recorded.
				if (url != null && url.contains("type=browser_griditem_download")){
					mNavListener.navigationOnDownloadStart(url, "", "", "", 0, null);
					return;
				}				
				mNavListener.navigationLoadUrl(url);
			}
			
			// 统计
			if (url != null && !url.equals("")) {
				// Counts one click on a grid link, using the fixed event and source codes 2 and 2.
				StatisticsManager.getInstance().addStatistic(2, 2, url, 1);
			}
		}
	}

	@Override
	public void onFocusChanged(boolean gainFocus,NavigationListener listener) {
		mNavListener = listener;		
	}

	@Override
	public void NeverShowAd(boolean nevershow) {
	
	}

	/**
	 * Called back by the advertisement blocks. It loads the URL and records the statistic with the
	 * codes the block supplies.
	 */
	@Override
	public void LoadUrl(int eventType, int sourceType, String url,
			int sourceCount) {
		if (mNavListener != null)
			mNavListener.navigationLoadUrl(url);
		
		// 统计
		if (url != null && !url.equals("")) {
			StatisticsManager.createInstance(getContext()).addStatistic(eventType, sourceType, url, sourceCount);
		}
	}
}
