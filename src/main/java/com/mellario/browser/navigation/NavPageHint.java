/*
 * Shows up to four page indicator dots, marking the current page as selected and the others as
 * unselected. The constructor inflates the layout and caches the four dot views in index order.
 * setHintInfo then sets each dot's visibility and image from a zero-based cursor and a page count.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mellario.browser.R;

/**
 * 分页提示点
 * 
 */
public class NavPageHint extends LinearLayout {
	private final static int MAX_PAGE_COUNT = 4;
	private ImageView[] hintDots;

	public NavPageHint(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.navigation_page_hint, this, true);

		// Slot i holds the dot for page i, which the loops in setHintInfo rely on.
		hintDots = new ImageView[4];
		hintDots[0] = (ImageView) findViewById(R.id.page0_hint);
		hintDots[1] = (ImageView) findViewById(R.id.page1_hint);
		hintDots[2] = (ImageView) findViewById(R.id.page2_hint);
		hintDots[3] = (ImageView) findViewById(R.id.page3_hint);
	}

	/**
	 * @param pageCursor
	 *            页码索引值，从0开始
	 * @param pageCount
	 *            总页数
	 */
	public void setHintInfo(int pageCursor, int pageCount) {
		// More than four pages or a cursor past the last page returns early and leaves the dots as
		// they were.
		if (pageCount > MAX_PAGE_COUNT || pageCursor > pageCount - 1) {
			return;
		}

		// A negative cursor or fewer than two pages hides every dot.
		if (pageCursor < 0 || pageCount < 2) {
			for (int i = 0; i < MAX_PAGE_COUNT; i++) {
				hintDots[i].setVisibility(GONE);
			}
			return;
		}

		// Example: cursor 1 of 3 pages makes dot 0 unselected, dot 1 selected, dot 2 unselected
		// and dot 3 hidden.
		int i = 0;
		for (; i < pageCursor; i++) {
			hintDots[i].setVisibility(VISIBLE);
			hintDots[i]
					.setImageResource(R.drawable.switchview_page_unselected);
		}
		hintDots[i].setVisibility(VISIBLE);
		hintDots[i].setImageResource(R.drawable.switchview_page_selected);
		for (i += 1; i < pageCount; i++) {
			hintDots[i].setVisibility(VISIBLE);
			hintDots[i]
					.setImageResource(R.drawable.switchview_page_unselected);
		}
		for (; i < MAX_PAGE_COUNT; i++) {
			hintDots[i].setVisibility(GONE);
		}
	}
}
