package com.mellario.browser.navigation;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of NavigationView's home pages (R.id.navviewpager in the navigationview layout).
 */
public class NavViewPager extends ViewPager {

	public NavViewPager(Context context) {
		super(context);
	}

	public NavViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
