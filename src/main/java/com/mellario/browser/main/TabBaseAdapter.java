/*
 * Supplies the cells of a single-row GridView that lists open tabs. The list's size sets the
 * grid's width and column count. Each cell shows a numbered title, a page snapshot or white fill,
 * and a highlight when its tab is the TabManager's current tab. Tapping a cell's close icon
 * removes that tab through the TabManager singleton and then notifies the caller's listener. Cells
 * at or after the manager's mPosition slide in from the right.
 */
package com.mellario.browser.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.utils.DensityUtil;

import java.util.List;

/**
 * 标签管理器适配器
 */
public class TabBaseAdapter extends BaseAdapter {

	/**
	 * Read directly on every call, so the count and cells follow the list's current contents.
	 */
	private List<Tab> list;
	private Context context;
	private LayoutInflater inflater;
	private OnClickListener onCloseListener;
	private GridView gridview;

	public TabBaseAdapter(Context context, List<Tab> list,
			OnClickListener onCloseListener, GridView gridview) {
		this.list = list;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.onCloseListener = onCloseListener;
		this.gridview = gridview;

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from each Tab's own id, not from its position.
		return list.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Runs on every bind, sizing the grid to 110dp per tab, e.g. 3 tabs give 330dp converted
		// to pixels. Together with one column per tab, this keeps every tab on one row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				list.size() * DensityUtil.dip2px(context, 110),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		gridview.setLayoutParams(params);

		gridview.setNumColumns(list.size());
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tab_manager_item, null);
			holder = new ViewHolder();
			holder.titleText = (TextView) convertView
					.findViewById(R.id.tab_manager_item_text);
			holder.closeIcon = (ImageView) convertView
					.findViewById(R.id.tab_manager_close);
			holder.bgLinearlayout = (LinearLayout) convertView
					.findViewById(R.id.tab_manager_item_onpress_bg);
			holder.contentLinearlayout = (LinearLayout) convertView
					.findViewById(R.id.tab_manager_item_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Tab tab = null;

		// Guards against a position past the end of the list; the cell is then returned unfilled.
		if (position < list.size()) {
			tab = list.get(position);
		}

		if (tab != null) {
			if (tab.isWebViewOnShow()) {
				holder.titleText.setText((position + 1) + "." + tab.getTitle());
			} else {
				holder.titleText.setText((position + 1) + "."
						+ context.getResources()
								.getString(R.string.indexPageName));
			}
			// Rebound on every call because recycled views keep the old listener. The captured
			// position picks which tab the manager removes before the caller's listener runs.
			holder.closeIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					TabManager.getInstant().removeTab(position);
					onCloseListener.onClick(v);
				}
			});

			// The selection scrolls the grid to the current tab, and its cell gets the pressed
			// background.
			if (TabManager.getInstant().getCurrentTab().equals(tab)) {
				gridview.setSelection(position);
				holder.bgLinearlayout
						.setBackgroundResource(R.drawable.tab_manager_onpress_bg);
			} else {
				holder.bgLinearlayout
						.setBackgroundResource(R.drawable.tab_manager_normal_bg);
			}

			BitmapDrawable bitmapDrable = new BitmapDrawable(
					tab.getWebViewBitmap());
			// A tab without a snapshot yields a drawable with no bitmap, so the cell falls back to
			// a plain white background.
			if (bitmapDrable.getBitmap() != null) {
				holder.contentLinearlayout
						.setBackgroundDrawable(bitmapDrable);
			} else {
				holder.contentLinearlayout.setBackgroundColor(Color.WHITE);
			}
		}
		if (MainActivity.INSTANCE != null) {
			TabManager tabMng = MainActivity.INSTANCE.getTabManager();
			// Starts one full cell width to the right and moves to its resting place in 200 ms.
			// This is skipped when no MainActivity instance exists.
			if (position >= tabMng.mPosition) {
				Animation animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 1.0f, 
						Animation.RELATIVE_TO_SELF, 0.0f, 
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				animation.setDuration(200);
				convertView.setAnimation(animation);
			}
		}

		return convertView;
	}

	static class ViewHolder {
		TextView titleText;
		ImageView closeIcon;
		LinearLayout bgLinearlayout;
		LinearLayout contentLinearlayout;
	}

}
