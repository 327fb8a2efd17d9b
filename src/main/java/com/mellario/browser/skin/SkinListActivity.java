/*
 * Shows the skin grid, applies the current skin to its own title, toolbar and content areas, and
 * lets a tap switch the wallpaper by grid position. It registers itself as SkinManager's refresh
 * listener, and callbacks can arrive from a worker such as the list download. onRefreshGridView
 * and onSetWallpaper therefore move onto the UI thread before touching views. The static INSTANT
 * points at the live activity from onCreate until onDestroy. Leaving through the back button or
 * the back key records a statistic when the chosen skin differs from the one in effect at start.
 */
package com.mellario.browser.skin;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.main.SystemManager;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.tools.SystemTools;

public class SkinListActivity extends Activity implements SkinListRefreshListener {
    public static SkinListActivity INSTANT = null;
    private GridView mGridView;
    private MyGridViewAdapter mAdapter;
    private RelativeLayout mLayout;
    private ImageView mBack;
    private RelativeLayout mTitle;
    private RelativeLayout mTool;
    private FrameLayout mContent;
    private int originalId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	SystemManager.createInstance(this);
	SystemManager.getInstance().initStep0();
	SystemManager.getInstance().initStep1();
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.skinmanager_activity);
        INSTANT = this;
        
        mLayout = (RelativeLayout) findViewById(R.id.skin_manager_layout);
        mTitle = (RelativeLayout) findViewById(R.id.skin_manager_title);
        mTool = (RelativeLayout) findViewById(R.id.skin_manager_toolbar);
        mContent = (FrameLayout) findViewById(R.id.skin_grid_content);
        mGridView = (GridView) findViewById(R.id.skin_manager_gridview);
        mBack = (ImageView) findViewById(R.id.skin_manager_back);
        
        // Registered before fillData so that refresh callbacks reach this activity.
        SkinManager.getInstance().setSkinListRefreshListener(this);
        
        SystemTools.setActivityBrightness(this);
        
        //draw skin
        originalId = ConfigManager.getSkinCurrentId(0);
        // A current id of 0, which is also the fallback passed to getSkinCurrentId, keeps the
        // layout's default look. Any other id loads the skin bitmap and swaps in the skinned
        // backgrounds, or shows an error toast when no bitmap is available. originalId is kept for
        // the change statistic on exit.
        if(originalId != 0){
        	Bitmap bitmap = SkinManager.getInstance().getSkin();
        	BitmapDrawable drawable = new BitmapDrawable(bitmap);
        	if(bitmap != null){
        		mLayout.setBackgroundDrawable(drawable);
        		mTitle.setBackgroundResource(R.drawable.skin_title_bg);
        		mTool.setBackgroundResource(R.drawable.skin_tool_bg);
        		mBack.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
        		mContent.setBackgroundResource(R.drawable.skin_mid);
        	} else {
        		Toast.makeText(this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
        	}
        }
       
        fillData();
        
        mBack.setOnClickListener(new View.OnClickListener() {
		
			// Records a statistic carrying the new id only when it differs from the id at start.
			public void onClick(View v) {
				int currentId = SkinManager.getInstance().getSkinId();
				if (originalId != currentId) {
					StatisticsManager.getInstance().addStatistic(16, 2,
							"" + currentId, 1);
				}
				finish();
			}
		});
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The grid position is passed straight to SkinManager; any exception becomes
					// an error toast instead of a crash.
					SkinManager.getInstance().changeWallpaper(position);
				} catch (Exception e) {
					Toast.makeText(SkinListActivity.this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
    }
    
    /**
     * 添加数据给activity里的GridView
     */
    private void fillData() {
	// The adapter is set first so the grid is bound before SkinManager is asked to refresh the
	// lists.
	mAdapter = new MyGridViewAdapter(this);
	mGridView.setAdapter(mAdapter);

	SkinManager.getInstance().refreshSkinLists();
    }
    
    @Override
	protected void onDestroy() {
		// Stops SkinManager's work and clears INSTANT so the static no longer refers to this
		// destroyed activity.
		SkinManager.getInstance().stop();
		INSTANT = null;
		super.onDestroy();
	}

	/**
     * 当从服务器返回数据时，需刷新显示
     */
    public void onRefreshGridView() {
        // Callers may be on a background thread, so the adapter is reloaded and notified on the UI
        // thread.
        this.runOnUiThread(new Runnable() {
          public void run() {
            mAdapter.resetSkinContents();
      	    mAdapter.notifyDataSetChanged();
          }
        });
    }
    
    /**
     * 设置壁纸
     */
    public void onSetWallpaper(){
    	try {
			// runOnUiThread runs the body at once when already on the UI thread and otherwise
			// posts it, so the catch below sees resource errors only in the first case.
			SkinListActivity.this.runOnUiThread(new Runnable(){
				public void run() {
					int id = ConfigManager.getSkinCurrentId(0);
					// Id 0 restores the plain colours. Otherwise the skin bitmap is applied, and a
					// missing bitmap leaves the current look unchanged.
					if(id != 0){
						Bitmap bitmap = SkinManager.getInstance().getSkin();
						if(bitmap == null){
							return;
						}
						BitmapDrawable drawable = new BitmapDrawable(bitmap);
						if(drawable != null){
							mLayout.setBackgroundDrawable(drawable);
							mTitle.setBackgroundResource(R.drawable.skin_title_bg);
							mTool.setBackgroundResource(R.drawable.skin_tool_bg);
							mBack.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
							mContent.setBackgroundResource(R.drawable.skin_mid);
						}
					} else {
						mLayout.setBackgroundResource(R.color.system_setting_bg_color);
						mTitle.setBackgroundResource(R.drawable.tabstyle_title_background);
						mTool.setBackgroundResource(R.color.tool_bar_bottom_color);
						mBack.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg));
						mContent.setBackgroundResource(R.color.home_page_backgroup_null);
					}
				}
				
			});
			// The grid refresh is scheduled on its own, so it still happens when the wallpaper
			// step returns early.
			onRefreshGridView();
    	}catch(Resources.NotFoundException e){
    		Toast.makeText(this, getResources().getText(R.string.skin_download_error), Toast.LENGTH_SHORT).show();
    		e.printStackTrace();
    	}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Does the same as the back button, then still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int currentId = SkinManager.getInstance().getSkinId();
			if(originalId != currentId) {
				StatisticsManager.getInstance().addStatistic(16, 2, ""+currentId, 1);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
