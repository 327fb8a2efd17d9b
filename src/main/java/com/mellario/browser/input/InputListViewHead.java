/*
 * Builds up to three rows of shortcut buttons from the input-head entries that the content
 * provider returns, and turns a tap on one into an activity result carrying that entry's URL.
 * create() reloads the entries into srclist and lays the buttons out left to right, wrapping to
 * the next row when the running width reaches the screen width minus 30dp. Each button's id is its
 * index in srclist, which onClick uses to look up the URL. setActivity must be called before any
 * button is tapped, since onClick sets the result on that activity and finishes it.
 */
package com.mellario.browser.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mellario.browser.R;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.utils.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InputListViewHead extends LinearLayout implements View.OnClickListener{
	/**
	 * Width used so far in the current row, in pixels; it is reset to 0 whenever a row wraps.
	 */
	private int len = 0;
	/**
	 * Index of the row being filled, from 0 to 2; reaching 3 stops the layout.
	 */
	private int rownum = 0;
	private Activity mActivity;
	private List<Map<String, Object>> srclist = new ArrayList<Map<String,Object>>();
	private Context mContext;
	public InputListViewHead(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	/**
	 * Returns false when the provider yields no entries, leaving all rows empty; otherwise returns
	 * true, even if some entries did not fit in the three rows.
	 */
	public boolean create(){
		LinearLayout layout[] = {
				(LinearLayout)this.findViewById(R.id.input_listhead_row1),
				(LinearLayout)this.findViewById(R.id.input_listhead_row2),
				(LinearLayout)this.findViewById(R.id.input_listhead_row3)
		};
		layout[0].removeAllViews();
		layout[1].removeAllViews();
		layout[2].removeAllViews();
		// create() can be called again, so earlier rows, entries and counters are cleared first.
		srclist.clear();
		len = 0;
		rownum = 0;
		int totalwidth = DensityUtil.getScreenWidth(mContext) - DensityUtil.dip2px(mContext, 30);
		Cursor cur = InputContentProviderProxy.getInputHead(mContext.getContentResolver());
		Map<String, Object> map = new HashMap<String, Object>();
		// A failure while reading keeps whatever entries were added before it, and the cursor is
		// closed either way.
		try{
			if(cur.moveToFirst()){
				while(!cur.isAfterLast()){
					map = new HashMap<String, Object>();
					map.put("tittle", cur.getString(cur.getColumnIndex("tittle")));
					map.put("url", cur.getString(cur.getColumnIndex("url")));
					srclist.add(map);
					cur.moveToNext(); 
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			if(cur != null)
				cur.close();
		}
		if(srclist == null || srclist.size() == 0){
			return false;
		}else{
			for(int i = 0; i < srclist.size(); i++){
				Button btn = new Button(mContext);
				btn.setText(srclist.get(i).get("tittle").toString());
				btn.setTextColor(0xff656565);
				btn.setTextSize(14);
				// The id is the srclist index that onClick relies on.
				btn.setId(i);
				btn.setOnClickListener(this);
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params1.rightMargin = 8;
				btn.setLayoutParams(params1);
				btn.setBackgroundResource(R.drawable.advitemcolor);
				btn.measure(0, 0);
				// Example with totalwidth 990: after buttons adding up to 900, a button adding 120
				// makes len 1020, so it is not added; len resets, rownum becomes 1, and i--
				// rebuilds the same button as the first one on row 1.
				len += btn.getMeasuredWidth() + btn.getPaddingLeft() + btn.getPaddingRight();
				// Row is full: move to the next row and retry the same button there
				if(len >= totalwidth){
					len = 0;
					rownum ++;
					i--;
					if(rownum > 2)break;
				}else{
					layout[rownum].addView(btn, params1);
				}
				// Rows 1 and 2 are shown only once the layout has reached them, so empty rows take
				// no space.
				if(rownum == 0){
					layout[1].setVisibility(android.view.View.GONE);
					layout[2].setVisibility(android.view.View.GONE);
				}else if(rownum == 1){
					layout[1].setVisibility(android.view.View.VISIBLE);
					layout[2].setVisibility(android.view.View.GONE);
				}else{
					layout[1].setVisibility(android.view.View.VISIBLE);
					layout[2].setVisibility(android.view.View.VISIBLE);
				}
			}
			return true;
		}
	}
	public void setActivity(Activity activity){
		mActivity = activity;
	}
	@Override
	public void onClick(View v) {
		// The button id maps back to its entry, whose URL is logged to statistics and returned as
		// the result.
		StatisticsManager.getInstance().addStatistic(13,1,srclist.get(v.getId()).get("url").toString(),1);
		Intent intent = new Intent();
		intent.putExtra("EXTRA_ID_NEW_TAB", false);
		intent.putExtra("EXTRA_ID_URL", srclist.get(v.getId()).get("url").toString());
		// When the activity is hosted inside a parent, the result is set on the parent so that it
		// reaches whoever started the parent.
		if(mActivity.getParent() != null){
			mActivity.getParent().setResult(Activity.RESULT_OK, intent);
		}else{
			mActivity.setResult(Activity.RESULT_OK, intent);
		}
		mActivity.finish();
	}
}
