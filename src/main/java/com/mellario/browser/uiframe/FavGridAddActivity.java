/*
 * Shows a screen for adding a site to the favourites grid, with a title field, an address field
 * and two tabs that host the bookmark and history list activities. Each tab's intent carries one
 * shared SiteItemHandler and the two message codes, so a list can post back either a pick, which
 * fills the fields, or an open request, which closes this screen and loads the URL in a new tab.
 * The add button checks both fields and hands them to the operator taken from the launching
 * intent. That operator sits in a static field that the static handler reads as well. Its integer
 * result decides which toast appears.
 */
package com.mellario.browser.uiframe;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.bookmark.BookmarksListActivity;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.history.HistoryListActivity;
import com.mellario.browser.skin.SkinManager;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.tools.SystemTools;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class FavGridAddActivity extends TabActivity {
	
	/**
	 * Set in onCreate from the intent extra and read by the static handler class. If the extra is
	 * absent it stays null, and then both the add button and open messages do nothing.
	 */
	private static IFavGridItemOperater favGridItemAddOperation = null;
	private EditText mEditTextTitle;
	private EditText mEditTextAddress;
	/**
	 * The list activities receive these codes as extras, and handleMessage switches on the same
	 * values.
	 */
	private static final int HANDLER_ITEM_SELECTED = 1;
	private static final int HANDLER_OPEN_ITEM = 2;
	private TabHost mTabHost;
	private Button mAddButton;
	private TextView bookmarkTabLabel;
	private ImageView bookmarkTabSelector;
	private TextView historyTabLabel;
	private ImageView historyTabSelector;
	
	/**
	 * Going by the toasts, addSiteToFavGridPage returns -1 for failure, 0 for success, and any
	 * other value for an entry that already exists. loadUrlInNewTab is passed the URL, despite its
	 * parameter name.
	 */
	public interface IFavGridItemOperater {
		int addSiteToFavGridPage(String name, String url);
		void loadUrlInNewTab(String title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing extra gives null here, while an extra of an unrelated type would throw
		// ClassCastException.
		favGridItemAddOperation = (IFavGridItemOperater) getIntent().getSerializableExtra(
				"com.mellario.browser.favGridItemAddOperater");
		//hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title-bar request above must come before this call, because Android refuses window
		// features once content has been set.
		setContentView(R.layout.fav_grid_add_activity);
		
		mAddButton = (Button) findViewById(R.id.fav_site_editor_button_add);
		mEditTextTitle = (EditText) findViewById(R.id.fav_site_editor_edit_title);
		mEditTextAddress = (EditText) findViewById(R.id.fav_site_editor_edit_url);
		
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		
		// The skin bitmap becomes the background only when the configured skin id differs from the
		// default 0; a null bitmap shows an error toast instead.
		if (ConfigManager.getSkinCurrentId(0) != 0) {
	        Bitmap bm = SkinManager.getInstance().getSkin();
	        if (bm != null) {
	            Drawable drawable = new BitmapDrawable(getResources(), bm);
	            RelativeLayout layout = (RelativeLayout) findViewById(R.id.fav_site_editor);
	            layout.setBackgroundDrawable(drawable);
	        } else {
	        	Toast.makeText(FavGridAddActivity.this,
	    				R.string.skin_add_error, Toast.LENGTH_SHORT).show();
	        }
	    } 
		// One instance serves both tabs, so picks from either list land in the same handler and
		// fields.
		SiteItemHandler siteItemHandler =  new SiteItemHandler(FavGridAddActivity.this);
		//添加书签
		RelativeLayout bookmarkTabIndicator = (RelativeLayout)LayoutInflater.from(FavGridAddActivity.this).inflate(R.layout.site_editor_tab_indicator, null);
		bookmarkTabLabel = (TextView) bookmarkTabIndicator.findViewById(R.id.site_list_tab_label);
		bookmarkTabSelector = (ImageView) bookmarkTabIndicator.findViewById(R.id.site_list_tab_bottom_imageview);
		bookmarkTabLabel.setText(getApplicationContext().getString(R.string.Main_MenuShowBookmarks));
		Intent intent = new Intent().setClass(FavGridAddActivity.this, BookmarksListActivity.class);
		// The handler travels as a Serializable extra so each hosted list activity can post
		// messages to it.
		intent.putExtra("com.mellario.browser.SiteItemHandler", (Serializable)siteItemHandler);
		intent.putExtra("com.mellario.browser.OnItemSelected", HANDLER_ITEM_SELECTED);
		intent.putExtra("com.mellario.browser.OpenItem", HANDLER_OPEN_ITEM);
        // The change listener below compares against these tab ids.
        TabSpec spec = mTabHost.newTabSpec("tab1");
        spec.setIndicator(bookmarkTabIndicator);
        spec.setContent(intent);
        mTabHost.addTab(spec);
	        
        //添加历史记录
	    RelativeLayout historyTabIndicator = (RelativeLayout)LayoutInflater.from(FavGridAddActivity.this).inflate(R.layout.site_editor_tab_indicator, null);
		historyTabLabel = (TextView) historyTabIndicator.findViewById(R.id.site_list_tab_label);
		historyTabSelector = (ImageView) historyTabIndicator.findViewById(R.id.site_list_tab_bottom_imageview);
		historyTabLabel.setText(getApplicationContext().getString(R.string.Main_MenuShowHistory));
		intent = new Intent().setClass(FavGridAddActivity.this, HistoryListActivity.class);
		intent.putExtra("com.mellario.browser.SiteItemHandler", (Serializable)siteItemHandler);
		intent.putExtra("com.mellario.browser.OnItemSelected", HANDLER_ITEM_SELECTED);
		intent.putExtra("com.mellario.browser.OpenItem", HANDLER_OPEN_ITEM);
	    spec = mTabHost.newTabSpec("tab2");
	    spec.setIndicator(historyTabIndicator);
	    spec.setContent(intent);
	    mTabHost.addTab(spec);
    
    
        //默认打开书签列表
        mTabHost.setCurrentTab(0);
        // The tab-change listener is registered only after this point, so the initial highlight
        // has to be applied explicitly here.
        updateTabBackground(mTabHost);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if(tabId.equals("tab1")){
					
				}else if(tabId.equals("tab2")){
					
				}
				updateTabBackground(mTabHost);
			}
		});
		
		//实现添加
		mAddButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				// With no operator, a click is silently ignored.
				if (favGridItemAddOperation != null) {
					String url = mEditTextAddress.getText().toString();
					String title = mEditTextTitle.getText().toString();

					// Only the trimmed text is checked, so "  " counts as empty and is rejected.
					// The untrimmed strings are the ones passed on.
					if (url != null && !url.trim().equals("")) {
						if (title != null && !title.trim().equals("")) {
							int rusult = favGridItemAddOperation
									.addSiteToFavGridPage(title, url);

							// The mapping is -1 to the failure toast, 0 to the success path, and
							// anything else (for example 1) to the already-exists toast.
							if (rusult == -1) {
								Toast
								.makeText(
										FavGridAddActivity.this.getApplicationContext(),
										FavGridAddActivity.this
												.getApplicationContext()
												.getString(
														R.string.custom_nav_add_fail),
										Toast.LENGTH_SHORT).show();
							} else if (rusult == 0) {
								// The statistic, which includes the URL, is recorded only when the
								// add succeeds.
								StatisticsManager.getInstance().addStatistic(12, 2, url, 1);
								Toast
										.makeText(
												FavGridAddActivity.this
														.getApplicationContext(),
												"\"" + title
														+ "\""
														+ FavGridAddActivity.this
																.getString(R.string.custom_nav_add_success),
												Toast.LENGTH_SHORT).show();
								// Only success closes the screen, so after a failure or duplicate
								// the user can edit and try again.
								finish();
							} else {
								Toast
										.makeText(
												FavGridAddActivity.this
														.getApplicationContext(),
												FavGridAddActivity.this
														.getApplicationContext()
														.getString(
																R.string.custom_nav_add_exist),
												Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast
									.makeText(
											FavGridAddActivity.this
													.getApplicationContext(),
											FavGridAddActivity.this
													.getApplicationContext()
													.getString(
															R.string.custom_nav_add_text_title_toast),
											Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast
								.makeText(
										FavGridAddActivity.this
												.getApplicationContext(),
										FavGridAddActivity.this
												.getApplicationContext()
												.getString(
														R.string.custom_nav_add_text_address_toast),
										Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		SystemTools.setActivityBrightness(this);
	}
	
	/**
	 * Colours the labels and shows the underline image based only on the current tab index: 0
	 * highlights bookmarks and any other index highlights history.
	 */
	private void updateTabBackground(TabHost tabHost) {
	    for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
	        if (tabHost.getCurrentTab() == 0) {
	        	bookmarkTabLabel.setTextColor(getResources().getColor(R.color.input_text_color));
	        	historyTabLabel.setTextColor(getResources().getColor(R.color.default_gray));
	    		bookmarkTabSelector.setVisibility(View.VISIBLE);
	    		historyTabSelector.setVisibility(View.INVISIBLE);
	    	} else {
		        historyTabLabel.setTextColor(getResources().getColor(R.color.input_text_color));
		        bookmarkTabLabel.setTextColor(getResources().getColor(R.color.default_gray));
	        	historyTabSelector.setVisibility(View.VISIBLE);
	        	bookmarkTabSelector.setVisibility(View.INVISIBLE);
	        }
	    }
	}

    /*处理接受的message
     */
    private static class SiteItemHandler extends Handler implements Serializable {
		/**
		 * Keeps the serialized form of this Handler subclass stable.
		 */
		private static final long serialVersionUID = 1L; // 标示符
		/**
		 * A weak reference means the handler does not keep the activity alive. get() may return
		 * null once the activity has been collected.
		 */
		private final WeakReference<FavGridAddActivity> mFavGridAddActivityWRef;
        public SiteItemHandler(FavGridAddActivity addActvity) {
        	mFavGridAddActivityWRef = new WeakReference<FavGridAddActivity>(addActvity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // The activity may be null here, so each case checks it before touching views.
            FavGridAddActivity activity = mFavGridAddActivityWRef.get();
            switch (msg.what) {
                case HANDLER_ITEM_SELECTED :  // 设置输入URL和title， 添加site Item
                    Bundle bundle = msg.getData();
                    // Only non-empty values overwrite the fields. A pick whose title is ""
                    // therefore leaves any typed title in place.
                    if (bundle != null && activity != null) {
                        String url = bundle.getString("EXTRA_ID_URL");
                        String title = bundle.getString("EXTRA_ID_TITLE");
                        if (url != null && !url.equals("")) {
                        	activity.mEditTextAddress.setText(url);
                        }
                        if (title != null && !title.equals("")) {
                        	activity.mEditTextTitle.setText(title);
                        }
                    }
                    break;
                case HANDLER_OPEN_ITEM:// 打开此链接
                	Bundle _urlNTitle = msg.getData();
                	// This case needs the static operator but not the activity, so the URL still
                	// loads even if the activity is gone.
                	if(_urlNTitle!= null && favGridItemAddOperation != null){
                		String _url = _urlNTitle.getString("EXTRA_ID_URL");
        				String _fromPage = _urlNTitle.getString("EXTRA_URL_FROM");
        				// The second statistic argument is 2 when the source is "HISTORY" and 1
        				// for any other source, including a null one.
        				if("HISTORY".equals(_fromPage)){
        					StatisticsManager.getInstance().addStatistic(9, 2, null, 1);
        				}else{
        					StatisticsManager.getInstance().addStatistic(9, 1, null, 1);
        				}
        				if (activity != null) {
        					// The screen closes before the URL is handed off to open in a new tab.
        					activity.finish();
        				}
        				favGridItemAddOperation.loadUrlInNewTab(_url);
                	}
                	break;
            }
            // Passes the message on to the default Handler processing after either case, or for an
            // unknown code.
            super.handleMessage(msg);
        }
    }
	
}
