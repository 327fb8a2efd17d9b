/*
 * Builds a swipeable home screen from up to four pages (favourites grid, navigation grid,
 * navigation list, web page), adding each one only if it is visible right after construction.
 * mNavPageList fixes page order and feeds the pager adapter, and statisticsArray holds a
 * statistics code per position. Changing page hands focus and mNavListener to the new page,
 * notifies that listener and records a statistic. Browser-style calls such as goBack, reload and
 * getUrl reach the web page only while it is the current page; on other pages they do nothing or
 * return fixed values.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mellario.browser.R;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationView extends LinearLayout {

	private NavViewPager mNavViewPager;
	private NavPageHint mNavPageHint;
	private FavGridPage mFavGridPage;
	private NavGridPage mNavGridPage;
	private NavListPage mNavListPage;
	private NavWebPage mNavWebPage;
	private List<View> mNavPageList;
	/**
	 * Statistics code per pager position, filled in the same order as mNavPageList; positions with
	 * no page keep 0.
	 */
	private int[] statisticsArray = {0,0,0,0};

	NavigationListener mNavListener;

	public NavigationView(Context context) {
		super(context, null);
		initLayout(context);
		// The layer type is set only when the API level is 14 or higher.
		if (Build.VERSION.SDK_INT >= 14) {
			setLayerType(1, null);
		}
	}

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
		if (Build.VERSION.SDK_INT >= 14) {
			setLayerType(1, null);
		}
	}

	private void initLayout(Context context) {
		LayoutInflater.from(context).inflate(R.layout.navigationview, this);
		mNavViewPager = (NavViewPager) findViewById(R.id.navviewpager);
		mNavPageHint = (NavPageHint) findViewById(R.id.navpagehint);

		mFavGridPage = new FavGridPage(context);
		mNavGridPage = new NavGridPage(context);
		mNavListPage = new NavListPage(context);
		mNavWebPage = new NavWebPage(context);

		mNavPageList = new ArrayList<View>();
		// Next free slot in statisticsArray, so codes stay aligned with list indexes when a page
		// is skipped.
		int i = 0;
		if (View.VISIBLE == mFavGridPage.getVisibility()) {
			mNavPageList.add(mFavGridPage);
			statisticsArray[i] = 4;
			i++;
		}
		if (View.VISIBLE == mNavGridPage.getVisibility()) {
			mNavPageList.add(mNavGridPage);
			statisticsArray[i] = 2;
			i++;
		}
		if (View.VISIBLE == mNavListPage.getVisibility()) {
			mNavPageList.add(mNavListPage);
			statisticsArray[i] = 1;
			i++;
		}
		if (View.VISIBLE == mNavWebPage.getVisibility()) {
			mNavPageList.add(mNavWebPage);
			statisticsArray[i] = 3;
		}
		// The adapter serves the prebuilt page views instead of creating new ones;
		// isViewFromObject works because instantiateItem returns the view itself as the key.
		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(mNavPageList.get(position));
			}

			@Override
			public int getCount() {
				return mNavPageList.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(mNavPageList.get(position));
				return mNavPageList.get(position);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		};
		mNavViewPager.setAdapter(adapter);

		ViewPager.OnPageChangeListener simpleOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mNavPageHint.setHintInfo(position, mNavPageList.size());

				// Every page is cast to NavigationFocusListener, so any page added to the list
				// must implement it. All pages lose focus first, then only the selected page gets
				// focus and the listener.
				for (int i = 0; i < mNavPageList.size(); i++) {
					((NavigationFocusListener) mNavPageList.get(i))
							.onFocusChanged(false, null);
				}
				NavigationFocusListener nfl = ((NavigationFocusListener) mNavPageList
						.get(position));
				nfl.onFocusChanged(true, mNavListener);

				if (mNavListener != null) {
					mNavListener.navigationOnPageSelected(mNavPageList
							.get(position));
				}
				
				// The code comes from statisticsArray by position; for example, with the
				// favourites and list pages visible, position 1 is the list page and records code
				// 1.
				StatisticsManager.getInstance().addStatistic(
						1, statisticsArray[position], null, 1);
			}
		};
		mNavViewPager.setOnPageChangeListener(simpleOnPageChangeListener);
		// A limit equal to the page count keeps every page attached while swiping, so their state
		// is not rebuilt.
		mNavViewPager.setOffscreenPageLimit(mNavPageList.size());

		// prefer the grid page, then the list page, then the web page
		int defaultPage = mNavPageList.indexOf(mNavGridPage);
		// If the grid page is absent, the list page is tried, then the web page, then index 0. For
		// example, with favourites, list and web visible, the list page at index 1 is chosen.
		if (-1 == defaultPage) {
			defaultPage = mNavPageList.indexOf(mNavListPage);
			if (-1 == defaultPage) {
				defaultPage = mNavPageList.indexOf(mNavWebPage);
			}
			if (-1 == defaultPage) {
				defaultPage = 0;
			}
		}
		mNavViewPager.setCurrentItem(defaultPage);

		mNavViewPager.setPageMargin(20);
		mNavViewPager.setPageMarginDrawable(R.color.home_page_backgroup_null);

	}

	/**
	 * Only the web page has history, so this is false whenever another page is current.
	 */
	public boolean canGoBack() {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());

		boolean flag = false;

		if (view == mNavWebPage) {
			flag = mNavWebPage.canGoBack();
		}

		return flag;
	}

	public boolean canGoBackOrForward(int steps) {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());

		boolean flag = false;

		if (view == mNavWebPage) {
			flag = mNavWebPage.canGoBackOrForward(steps);
		}

		return flag;
	}

	public boolean canGoForward() {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());

		boolean flag = false;

		if (view == mNavWebPage) {
			flag = mNavWebPage.canGoForward();
		}

		return flag;
	}

	public void clearCache(boolean includeDiskFiles) {
		mNavWebPage.clearCache(includeDiskFiles);
	}

	/**
	 * Fields are nulled here, so no other method may be called after destroy except
	 * getViewPagerStatisticsArray, which checks for a null pager.
	 */
	public void destroy() {
		mNavViewPager.setAdapter(null);
		mNavViewPager.removeAllViews();
		mNavViewPager = null;
		mFavGridPage = null;
		mNavGridPage.destroy();
		mNavGridPage = null;
		mNavListPage.destroy();
		mNavListPage = null;
		mNavWebPage.destroy();
		mNavWebPage = null;
		mNavPageList.clear();
		mNavPageList = null;
		mNavPageHint = null;
	}

	public boolean isNavigationWebPage() {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());
		return view == mNavWebPage;
	}

	public String getOriginalUrl() {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());
		return view == mNavWebPage ? mNavWebPage.getOriginalUrl() : null;
	}

	public int getProgress() {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());
		// Non-web pages report 100 so they read as fully loaded.
		return view == mNavWebPage ? mNavWebPage.getProgress() : 100;
	}

	public String getTitle() {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());
		// Pages other than the web page report the index page name as their title.
		return view == mNavWebPage ? mNavWebPage.getTitle() : getContext().getResources().getString(R.string.indexPageName);
	}

	public String getUrl() {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());
		return view == mNavWebPage ? mNavWebPage.getUrl() : null;
	}

	public void goBack() {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());
		if (view == mNavWebPage) {
			mNavWebPage.goBack();
		}
	}

	public void goBackOrForward(int steps) {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());
		if (view == mNavWebPage) {
			mNavWebPage.goBackOrForward(steps);
		}
	}

	public void goForward() {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());
		if (view == mNavWebPage) {
			mNavWebPage.goForward();
		}
	}

	public void onPause() {
		mNavGridPage.onPause();
		mNavListPage.doOnPause();
		mNavWebPage.doOnPause();
	}

	public void onResume() {
		mNavGridPage.onResume();
		mNavListPage.doOnResume();
		mNavWebPage.doOnResume();

	}

	public void onStop() {
	}

	public void reload() {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());
		if (view == mNavWebPage) {
			mNavWebPage.reload();
		}
	}

	public void stopLoading() {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());
		if (view == mNavWebPage) {
			mNavWebPage.stopLoading();
		}
	}

	public void performSettings() {
		View view = mNavPageList.get(mNavViewPager.getCurrentItem());
		if (view == mNavWebPage) {
			mNavWebPage.performSettings();
		}

	}

	public Bitmap getBitmap() {
		return ImageUtils.view2Bitmap(this);
	}

	/**
	 * Steps one page backward and wraps from the first page to the last. With 3 pages, current 0
	 * goes to 2 and current 2 goes to 1. A single page does not move.
	 */
	public void flipThroughPages() {
		if (mNavPageList.size() > 1) {
			if (mNavViewPager.getCurrentItem() == 0) {
				mNavViewPager.setCurrentItem(mNavPageList.size() - 1);
			} else {
				mNavViewPager.setCurrentItem(mNavViewPager.getCurrentItem() - 1);
			}
		}
	}
	
	//interface for actxivity
	
	public String getAllFavGridItems() {
		return mFavGridPage.getAllGridItems();
	}

	public int addFavGridItem(String id, String icon, String title, String href) {
		// Long.parseLong throws NumberFormatException if id is not a decimal number.
		return mFavGridPage.addGridItem(Long.parseLong(id), icon, title, href);
	}

	public void deleteFavGridItem(String id, String title, String href) {

		mFavGridPage.deletGridItem(Long.parseLong(id), title, href);
	}
	

	/**
	 * Resets focus the same way onPageSelected does, so the current page gets the new listener at
	 * once. It does not call navigationOnPageSelected or record a statistic.
	 */
	public void setNavigationListener(NavigationListener listener) {
		mNavListener = listener;
		for (int i = 0; i < mNavPageList.size(); i++) {
			((NavigationFocusListener) mNavPageList.get(i)).onFocusChanged(
					false, null);
		}
		NavigationFocusListener nfl = ((NavigationFocusListener) mNavPageList
				.get(mNavViewPager.getCurrentItem()));
		nfl.onFocusChanged(true, mNavListener);
	}
	
	public int getViewPagerStatisticsArray(){
		// Returns the code for the current position, or 0 once destroy has cleared the pager.
		return (mNavViewPager == null ? 0:statisticsArray[mNavViewPager.getCurrentItem()]);
	}

}
