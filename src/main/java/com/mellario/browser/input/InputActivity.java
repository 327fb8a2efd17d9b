/*
 * Lets the user type or pick an address and hands it back as an activity result to whoever started
 * this screen. Saved typed history is read once into srclist. Each text change rebuilds destlist
 * through getData from fixed prefixes, matching history, guessed domain endings and recommended
 * rows. InputAdapter renders destlist with the typed text highlighted. Tapping a row copies one of
 * its texts into the edit box. The go button, the Enter key or a go/done editor action calls
 * loadInputUrl, which sets the result, records history and statistics, trims history and finishes.
 */
package com.mellario.browser.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.main.SystemManager;
import com.mellario.browser.skin.SkinManager;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.tools.SystemTools;
import com.mellario.browser.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InputActivity extends Activity implements TextView.OnEditorActionListener {
	private EditText mInputEdit;
	private InputAdapter mInputAdapter;
	/**
	 * History entries loaded once by initData, newest first; getData filters this list but never
	 * changes it.
	 */
	private List<Map<String, Object>> srclist = new ArrayList<Map<String, Object>>();
	/**
	 * Suggestion list the adapter reads; each getData call replaces it as a whole, and it is never
	 * edited in place.
	 */
	private List<Map<String, Object>> destlist = new ArrayList<Map<String, Object>>();
	private RelativeLayout mLayout;
	private RelativeLayout mTitle;
	private FrameLayout mContent;
	/**
	 * loadInputUrl sets this to true when the user submits; nothing in this class sets it back to
	 * false.
	 */
	public static boolean fromInputActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SystemManager is created and taken through both init steps, in this order, before any
		// view work.
		SystemManager.createInstance(this);
		SystemManager.getInstance().initStep0();
		SystemManager.getInstance().initStep1();
		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.input_list_activity);
		mLayout = (RelativeLayout) findViewById(R.id.input_layout);
		mTitle = (RelativeLayout) findViewById(R.id.input_tittle);
		mContent = (FrameLayout)findViewById(R.id.input_list_content);
		SystemTools.setActivityBrightness(this);
		mInputEdit = (EditText) findViewById(R.id.input_edittext);
		mInputEdit.setOnEditorActionListener(this);
		mInputEdit.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Runs after every edit, including the setText calls in this class, so the
						// list always follows the box's current text.
						destlist = getData();
						mInputAdapter.notifyDataSetChanged();
					}
				});
		
		ListView listView = (ListView) findViewById(R.id.inputlist);
		InputListViewHead mhead = (InputListViewHead) getLayoutInflater()
				.inflate(R.layout.input_listview_head, null);
		mhead.setActivity(this);
		// The header is added only when create() reports success.
		if (mhead.create()) {
			listView.addHeaderView(mhead);
		}
		// initData must run before getData, because getData filters srclist.
		initData();
		destlist = getData();
		// The adapter must exist before the setText at the end of onCreate, because that call
		// fires afterTextChanged, which calls mInputAdapter.notifyDataSetChanged.
		mInputAdapter = new InputAdapter(this);
		listView.setAdapter(mInputAdapter);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Walks the row's layout by position: child 1 of child 1 of the row's
						// first child. If input_row's structure changes, this lookup throws a
						// NullPointerException or ClassCastException.
						TextView tittle = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) v)
								.getChildAt(0)).getChildAt(1)).getChildAt(1);
						String title = tittle.getText().toString();
						mInputEdit.setText(title);
						// Puts the cursor at the end, so further typing appends.
						mInputEdit.setSelection(title.length());
					}
				});
		ImageView inputimagebuttom = (ImageView) findViewById(R.id.input_imagebutton);
		inputimagebuttom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				loadInputUrl();

			}
		});
		// When the intent has no extras, getExtras returns null and the exception is only logged,
		// so url stays empty; a missing key leaves url null.
		String url = "";
		try {
			Intent intent = getIntent();
			url = intent.getExtras().getString("currentTabUrl");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mInputEdit.setText(url);
		// Selecting all on focus lets typing replace the prefilled address in one step.
		mInputEdit.setSelectAllOnFocus(true);
		// Skin id 0 keeps the default look. Any other id applies the skin bitmap and skin
		// drawables, or shows an error toast when no bitmap is available.
		if (ConfigManager.getSkinCurrentId(0) != 0) {
			Bitmap bm = SkinManager.getInstance().getSkin();
			if (bm != null) {
				Drawable d = new BitmapDrawable(getResources(), bm);
				mLayout.setBackgroundDrawable(d);
				mTitle.setBackgroundResource(R.drawable.skin_title_bg);
				mContent.setBackgroundResource(R.drawable.skin_mid);
				inputimagebuttom.setImageDrawable(getResources()
						.getDrawable(R.drawable.title_bar_go_btn_bg_skin));
			} else {
				Toast.makeText(this, R.string.skin_add_error, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Gives the same result as loadInputUrl for a given address, but without the empty check,
	 * history or statistics.
	 */
	private void loadHeadUrl(String url) {
		Intent intent = new Intent();
		intent.putExtra("EXTRA_ID_NEW_TAB", false);
		intent.putExtra("EXTRA_ID_URL", url);
		// When this activity is hosted inside a parent, the result must be set on the parent,
		// since the caller receives the parent's result.
		if (getParent() != null) {
			getParent().setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	private void loadInputUrl() {
		fromInputActivity = true;
		// Empty text closes the screen without setting any result.
		if(mInputEdit.getText().toString().equals("")){
			finish();
		}else{
			Intent intent = new Intent();
			intent.putExtra("EXTRA_ID_NEW_TAB", false);
			intent.putExtra("EXTRA_ID_URL", mInputEdit.getText()
					.toString());
			if (getParent() != null) {
				getParent().setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_OK, intent);
			}
			// Only text that UrlUtils accepts as a URL is counted, and it is counted in its
			// checked form.
			if(UrlUtils.isUrl(mInputEdit.getText().toString())){
				String url = UrlUtils.checkUrl(mInputEdit.getText().toString());
			    StatisticsManager.getInstance().addStatistic(9, 3, url, 1);
			}		
			String typed = mInputEdit.getText().toString();
			// judgeSameInputUrl matches rows of every data kind, so an address already stored as a
			// recommended or head row is not added to history either.
			if (!InputContentProviderProxy.judgeSameInputUrl(getContentResolver(), typed)) {
				InputContentProviderProxy.addUrl(getContentResolver(), typed, typed);
			}
			// Rows come back ordered by time, oldest first, so the last position holds the newest
			// entry.
			Cursor c = InputContentProviderProxy.getStockInput(getContentResolver());		
			try {
				// keep only the most recent input history entries
				c.moveToLast();
				// moveToPosition succeeds only for 0..count-1, so rows are deleted only when there
				// are more than 100. For example, 150 rows give last position 149 and t = 49,
				// which deletes the typed rows whose _id is below the _id of the row at position 49.
				int t = c.getPosition() - 100;
				if (c.moveToPosition(t)) {
					long id = c.getLong(c.getColumnIndex("_id"));
					InputContentProviderProxy.delData(getContentResolver(),
							"data = 1 AND _id<" + id);
				}
		   } catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}	
			finish();
		}
	}

	/**
	 * Fills srclist from saved history, newest first, by walking the time-ordered cursor backwards
	 * from the end. The three prefix entries are added only if the box already holds text when
	 * this runs.
	 */
	private void initData() {
		Cursor c = InputContentProviderProxy.getStockInput(getContentResolver());
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			if(!mInputEdit.getText().toString().equals("")){
				map.put("tittle", "http://");
				map.put("url", "http://");
				srclist.add(map);
				map = new HashMap<String, Object>();
				map.put("tittle", "www.");
				map.put("url", "www.");
				srclist.add(map);
				map.put("tittle", "wap.");
				map.put("url", "wap.");
				srclist.add(map);
			}
			// moveToLast returns false on an empty cursor, which leaves only any prefix entries.
			if (c.moveToLast()) {
				do {
					map = new HashMap<String, Object>();
					map.put("tittle", c.getString(c.getColumnIndex("tittle")));
					map.put("url", c.getString(c.getColumnIndex("url")));
					srclist.add(map);
				} while (c.moveToPrevious());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Builds a fresh suggestion list from the current text in four groups, in this order: fixed
	 * prefixes that contain the text, history entries whose url or title contains it, guessed
	 * domain endings, and every recommended row. With empty text, no prefixes or endings are
	 * added, but every history entry matches, because indexOf of an empty string returns 0.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> destlist = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		if ("http://".toString().indexOf(mInputEdit.getText().toString()) != -1&&!mInputEdit.getText().toString().equals("")) {
			map = new HashMap<String, Object>();
			map.put("tittle", "http://");
			map.put("url", "http://");
			destlist.add(map);
		}
		if ("www.".toString().indexOf(mInputEdit.getText().toString()) != -1&&!mInputEdit.getText().toString().equals("")) {
			map = new HashMap<String, Object>();
			map.put("tittle", "www.");
			map.put("url", "www.");
			destlist.add(map);
		}
		if ("wap.".toString().indexOf(mInputEdit.getText().toString()) != -1&&!mInputEdit.getText().toString().equals("")) {
			map = new HashMap<String, Object>();
			map.put("tittle", "wap.");
			map.put("url", "wap.");
			destlist.add(map);
		}
		// Matching entries keep srclist order and are the same map objects that srclist holds.
		for (Map<String, Object> m : srclist) {
			if (m.get("url").toString()
					.indexOf(mInputEdit.getText().toString()) != -1 || m.get("tittle").toString()
					.indexOf(mInputEdit.getText().toString()) != -1) {
				destlist.add(m);
			}
		}
		String inputtext = mInputEdit.getText().toString();
		map = new HashMap<String, Object>();
		// Text longer than four characters that ends in a dot and lacks ".com.cn" gets bare
		// endings. For example, "a.net." gives a.net.com and a.net.cn, "a.com." gives a.com.cn,
		// and "sina." gives sina.com, sina.cn and sina.net.
		if(inputtext.length()>4&&inputtext.substring(inputtext.length()-1).equals(".")&&inputtext.indexOf(".com.cn")==-1){
			if(inputtext.indexOf(".net")!=-1&&inputtext.indexOf(".com")==-1){
				map.put("tittle", inputtext+"com");
				map.put("url", inputtext+"com");
				destlist.add(map);
				map = new HashMap<String, Object>();
				map.put("tittle", inputtext+"cn");
				map.put("url", inputtext+"cn");
				destlist.add(map);
			}else if(inputtext.indexOf(".com")!=-1&&inputtext.indexOf(".cn")==-1){
				map.put("tittle", inputtext+"cn");
				map.put("url", inputtext+"cn");
				destlist.add(map);
			}else if(inputtext.indexOf(".cn")!=-1&&inputtext.indexOf(".com")==-1){
				map.put("tittle", inputtext+"com");
				map.put("url", inputtext+"com");
				destlist.add(map);
			}else if(inputtext.indexOf(".cn")==-1&&inputtext.indexOf(".com")==-1&&inputtext.indexOf(".net")==-1){
				map.put("tittle", inputtext+"com");
				map.put("url", inputtext+"com");
				destlist.add(map);
				map = new HashMap<String, Object>();
				map.put("tittle", inputtext+"cn");
				map.put("url", inputtext+"cn");
				destlist.add(map);
				map = new HashMap<String, Object>();
				map.put("tittle", inputtext+"net");
				map.put("url", inputtext+"net");
				destlist.add(map);
			}
		}else if(inputtext.length()>4&&inputtext.indexOf(".cn")==-1&&inputtext.indexOf(".com")==-1&&inputtext.indexOf(".net")==-1){
			map.put("tittle", inputtext+".com");
			map.put("url", inputtext+".com");
			destlist.add(map);
			map = new HashMap<String, Object>();
			map.put("tittle", inputtext+".cn");
			map.put("url", inputtext+".cn");
			destlist.add(map);
			map = new HashMap<String, Object>();
			map.put("tittle", inputtext+".net");
			map.put("url", inputtext+".net");
			destlist.add(map);
		}else if(inputtext.length()>0&&inputtext.length()<=4&&inputtext.substring(inputtext.length()-1).equals(".")){
			map.put("tittle", inputtext+"com");
			map.put("url", inputtext+"com");
			destlist.add(map);
			map = new HashMap<String, Object>();
			map.put("tittle", inputtext+"cn");
			map.put("url", inputtext+"cn");
			destlist.add(map);
			map = new HashMap<String, Object>();
			map.put("tittle", inputtext+"net");
			map.put("url", inputtext+"net");
			destlist.add(map);
		}else if(inputtext.length()>0&&inputtext.length()<=4&&!inputtext.substring(inputtext.length()-1).equals(".")){
			map.put("tittle", inputtext+".com");
			map.put("url", inputtext+".com");
			destlist.add(map);
			map = new HashMap<String, Object>();
			map.put("tittle", inputtext+".cn");
			map.put("url", inputtext+".cn");
			destlist.add(map);
			map = new HashMap<String, Object>();
			map.put("tittle", inputtext+".net");
			map.put("url", inputtext+".net");
			destlist.add(map);
		}
		// Recommended rows (data = 2) are appended last, in time order, whatever the typed text.
		Cursor cursorb = InputContentProviderProxy.getRecommendUrl(getContentResolver());
		try {
			if (cursorb.moveToFirst()) {
				do {
					map = new HashMap<String, Object>();
					map.put("tittle",
							cursorb.getString(cursorb.getColumnIndex("tittle")));
					map.put("url", cursorb.getString(cursorb.getColumnIndex("url")));
					destlist.add(map);
				} while (cursorb.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorb != null) {
				cursorb.close();
			}
		}
		return destlist;
	}

	/**
	 * Renders destlist. Each row shows the entry's title and url, and the first occurrence of the
	 * typed text is painted red in each.
	 */
	public class InputAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public InputAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return destlist.size();
		}

		/**
		 * Returns the position itself, not the entry; code that needs the data reads destlist
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is never reused.
			convertView = mInflater.inflate(R.layout.input_row, null, false);
			// The view named url is the row's title view and shows the entry's title, while tittle
			// is the url view and shows its url.
			TextView url = ((TextView) ((TextView) convertView
					.findViewById(R.id.BookmarkRow_Title)));
			TextView tittle = ((TextView) ((TextView) convertView
					.findViewById(R.id.BookmarkRow_Url)));			
			url.setText((String)((Map)destlist.get(position)).get("tittle"));
			tittle.setText((String)((Map)destlist.get(position)).get("url"));
			SpannableStringBuilder style = new SpannableStringBuilder(
					url.getText().toString());
			if (url.getText().toString().indexOf(mInputEdit.getText().toString())!=-1&&!mInputEdit.getText().toString().equals("")) {
				style.setSpan(new ForegroundColorSpan(Color.RED), url.getText()
						.toString().indexOf(mInputEdit.getText().toString()),
						url.getText().toString().indexOf(mInputEdit.getText().toString())+mInputEdit.getText().toString().length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			url.setText(style);
			style = new SpannableStringBuilder(tittle.getText().toString());
			if (tittle.getText().toString().indexOf(mInputEdit.getText().toString())!=-1&&!mInputEdit.getText().toString().equals("")) {
				style.setSpan(new ForegroundColorSpan(Color.RED), tittle
						.getText().toString().indexOf(mInputEdit.getText().toString()), tittle.getText()
						.toString().indexOf(mInputEdit.getText().toString())+mInputEdit.getText().toString().length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			tittle.setText(style);
			return convertView;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean isdone = false;
		// Editor actions without a key event submit only for go or done. An Enter key event
		// also submits.
		if (event != null) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				loadInputUrl();
				isdone = true;
			}
		} else if (actionId == EditorInfo.IME_ACTION_GO
				|| actionId == EditorInfo.IME_ACTION_DONE) {
			loadInputUrl();
			isdone = true;
		}
		// Returning true tells the editor that the action was handled.
		return isdone;
	}
}
