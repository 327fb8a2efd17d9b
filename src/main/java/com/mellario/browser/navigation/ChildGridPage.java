package com.mellario.browser.navigation;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mellario.browser.R;

import java.util.ArrayList;

/**
 * The icons of a card opened by a "#name" grid link, shown as a folder right under the clicked
 * icon and as wide as the page. A click on one of its icons closes it and goes on to the page's
 * grid click listener; a touch outside closes it.
 */
public class ChildGridPage implements View.OnClickListener {

	private PopupWindow mPopupWindow;

	private View.OnClickListener mOnGridClickListener;

	public ChildGridPage(Context context, View anchor, View page, Card card,
			View.OnClickListener onGridClickListener) {
		mOnGridClickListener = onGridClickListener;

		View content = LayoutInflater.from(context).inflate(R.layout.childgridpage, null);
		NavGridView gridView = (NavGridView) content.findViewById(R.id.childgridview);

		// Same flattening as the page's own grid: every image link of every table, in order.
		ArrayList<Object> imgLinks = new ArrayList<Object>();
		for (Table table : card.getTables()) {
			for (TableRow tr : table.getRows()) {
				imgLinks.addAll(tr.getImgLinks());
			}
		}
		gridView.setData(new NavGridData(imgLinks));
		gridView.setOnGridClickListener(this);

		mPopupWindow = new PopupWindow(content, page.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the window dismiss it.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(true);

		int[] pageLocation = new int[2];
		int[] anchorLocation = new int[2];
		page.getLocationInWindow(pageLocation);
		anchor.getLocationInWindow(anchorLocation);
		mPopupWindow.showAtLocation(page, Gravity.LEFT | Gravity.TOP, pageLocation[0],
				anchorLocation[1] + anchor.getHeight());
	}

	public void onClick(View v) {
		close();
		mOnGridClickListener.onClick(v);
	}

	/**
	 * Dismisses the folder if it is still shown.
	 */
	public void close() {
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}
}
