/*
 * Shows the skin grid, applies a tapped skin through SkinManager and reports on exit whether the
 * skin changed. On creation it makes sure Controller has preferences, reads the starting id from
 * SkinCurrentId and, when that id is not 0, paints the screen with the current skin image. The
 * static INSTANT lets the list download reach the live screen to refresh the grid; it is set in
 * onCreate and cleared in onDestroy. onSetWallpaper repaints the screen for the skin now saved,
 * and onUpdateStopOrError shows a download error toast.
 */
package com.mellario.browser.preferences.skin;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.mellario.browser.controller.Controller;
import com.mellario.browser.statistics.StatisticsUpdateRunnable;

public class SkinListActivity extends Activity {
    /**
     * Static handle to the showing screen; code off the UI thread must post to it, as the list
     * download does, and check it for null again when the post runs.
     */
    public static SkinListActivity INSTANT = null;
    public boolean isBack = false;
    /**
     * Skin id in use when the screen opened; the exit handlers compare it with the id at exit to
     * choose the result code.
     */
    private int originalId;
    private int mPosition = 0;
    private FrameLayout mContent;
    private RelativeLayout mLayout,mTitle,mTool;
    private ImageView mBack;       
    private GridView mGridView;    
    private MyGridViewAdapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.skinmanager_activity);
        INSTANT = this;
        
        mLayout = (RelativeLayout) findViewById(R.id.skin_manager_layout);
        mTitle = (RelativeLayout) findViewById(R.id.skin_manager_title);
        mTool = (RelativeLayout) findViewById(R.id.skin_manager_toolbar);
        mContent = (FrameLayout) findViewById(R.id.skin_grid_content);     
        mGridView = (GridView) findViewById(R.id.skin_manager_gridview); 
        mBack = (ImageView) findViewById(R.id.skin_manager_back);
        isBack = false;
        // Preferences must exist before the getInt below, so the default shared preferences are
        // installed when Controller has none.
        if(Controller.getInstance().getPreferences() == null){      
			Controller.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		}
		Controller.getInstance().allActivitySetting(this);		
        originalId = Controller.getInstance().getPreferences().getInt("SkinCurrentId", 0);
        // Id 0 keeps the layout's own backgrounds. Any other id loads the skin image and switches
        // the title, toolbar, back button and content area to their skin variants; a null image
        // leaves the plain look and shows an error toast.
        if(originalId!=0) {
            BitmapDrawable bd = SkinManager.getInstant(this).getSkin();
	        if(bd!=null) {	            
	            mLayout.setBackgroundDrawable(bd);
	            mTitle.setBackgroundResource(R.drawable.skin_title_bg);
	            mTool.setBackgroundResource(R.drawable.skin_tool_bg);
				Drawable mBackImageDrawable = getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin);
				mBack.setImageDrawable(mBackImageDrawable);
	            mContent.setBackgroundResource(R.drawable.skin_mid);
	        } else {
	        	Toast.makeText(SkinListActivity.this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
	        }
	    }
        
        fillData();
        
        // Result codes: 1 when the id is unchanged, 2 when moving to or from id 0, and 3 when
        // switching between two non-zero ids. For example, 0 to 5 gives 2 and 4 to 5 gives 3. A
        // change is also sent to statistics with the new id.
        mBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isBack = true;
				int currentId = SkinManager.getInstant(SkinListActivity.this).getSkinId();
				if (originalId != currentId) {
					startStaticsUpdaterRunnable(16, 2, ""+currentId, 1);
					if (originalId == 0 || currentId == 0) {
						SkinListActivity.this.setResult(2);
					} else {
						SkinListActivity.this.setResult(3);
					}
				} else {
					SkinListActivity.this.setResult(1);
				}
				SkinListActivity.this.finish();
			}
		});
        
        // The grid position goes straight to changeWallpaper; the adapter is built on
        // SkinManager's skin contents, so positions refer to that list.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				SkinManager.getInstant(SkinListActivity.this).changeWallpaper(position);
				mPosition = position;
			}
		});
    }

    /**
     * The adapter is bound before SkinManager is asked to refresh its lists; the list download
     * later reaches the grid through onRefreshGridView.
     */
    private void fillData() {
        mAdapter = new MyGridViewAdapter(getApplicationContext(),
                SkinManager.getInstant(this).getSkinContents());
        mGridView.setAdapter(mAdapter);
        SkinManager.getInstant(this).refreshSkinLists();
    }

    @Override
    protected void onDestroy() {
    	// getInstant() without a context can return null here, hence the check before stop().
    	if(SkinManager.getInstant() != null){
        	SkinManager.getInstant().stop();
    	}
        mAdapter = null;
        // Cleared so a refresh posted by the list download that runs after destruction sees null
        // and does nothing.
        INSTANT = null;
        super.onDestroy();
    }

    public void onRefreshGridView() {
        // Relies on mAdapter, which onDestroy clears; outside callers reach this through INSTANT,
        // which is cleared at the same time.
        mAdapter.notifyDataSetChanged();
    }

    public void onSetWallpaper() {
        // Reads the saved id again instead of originalId, so the screen follows the skin just
        // applied; id 0 restores the plain colours and back button.
        int currentId = Controller.getInstance().getPreferences().getInt("SkinCurrentId", 0);
        if(currentId != 0){
            BitmapDrawable bd = SkinManager.getInstant(this).getSkin();
            if(bd!=null){
                mLayout.setBackgroundDrawable(bd);
                mTitle.setBackgroundResource(R.drawable.skin_title_bg);
                mTool.setBackgroundResource(R.drawable.skin_tool_bg);
				Drawable mBackImageDrawable = getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin);
				mBack.setImageDrawable(mBackImageDrawable);
                mContent.setBackgroundResource(R.drawable.skin_mid);
            }
        } else {
            mLayout.setBackgroundResource(R.color.system_setting_bg_color);
            mTitle.setBackgroundResource(R.drawable.tabstyle_title_background);
            mTool.setBackgroundResource(R.color.tool_bar_bottom_color);
			Drawable mBackImageDrawable = getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg);
			mBack.setImageDrawable(mBackImageDrawable);
            mContent.setBackgroundResource(R.color.home_page_backgroup_null);
        }
        onRefreshGridView();   
    }

    public void onUpdateStopOrError() {
        Toast.makeText(this, getResources().getText(R.string.skin_download_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same exit logic as the back button: result 1, 2 or 3 from comparing originalId with the
        // current id, then finish() before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isBack = true;
            int currentSkinId = SkinManager.getInstant(this).getSkinId();
            if (originalId != currentSkinId) {
				startStaticsUpdaterRunnable(16, 2, ""+currentSkinId, 1);
				if (originalId == 0 || currentSkinId == 0) {
					SkinListActivity.this.setResult(2);
				} else {
					SkinListActivity.this.setResult(3);
				}
			} else {
				SkinListActivity.this.setResult(1);
			}
            SkinListActivity.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
	private void startStaticsUpdaterRunnable(int eventType, int sourceType, String sourceData, int sourceCount) {
	    StatisticsUpdateRunnable.startStaticsUpdaterRunnable(this, eventType, sourceType, sourceData, sourceCount);
	}
	
}
