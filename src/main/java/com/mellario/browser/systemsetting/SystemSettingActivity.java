/*
 * Builds the browser's settings screen as a sectioned list whose taps are routed by position to
 * handlers. The handlers toggle ConfigManager flags, open small choice popups, launch system or
 * brightness screens, clear stored records, set or clear the default browser, or start an update
 * check. Each handler that changes a setting calls fillData, which rebuilds the list adapter and
 * restores the scroll position the click listener saved. Popups are placed next to the tapped row
 * using mTop and mBottom, which the click listener captures before calling the popup builder.
 * Record clearing runs on a worker thread and reports back through a main-thread Handler, and
 * UpdateManager's download callbacks are posted to a main-looper Handler that drives a progress
 * dialog.
 */
package com.mellario.browser.systemsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.bookmark.BookmarkManager;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.input.InputContentProviderProxy;
import com.mellario.browser.main.MainController;
import com.mellario.browser.main.SystemManager;
import com.mellario.browser.skin.SkinManager;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.tools.SystemTools;
import com.mellario.browser.update.UpdateAppStateListener;
import com.mellario.browser.update.UpdateManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.DensityUtil;

import java.net.URLDecoder;
import java.util.List;

/**
 * Implements UpdateAppStateListener so UpdateManager can report checking and download progress
 * here, and BrightnessSettingListener so brightness changes can be applied to this activity's
 * window.
 */
public class SystemSettingActivity extends Activity implements UpdateAppStateListener, BrightnessSettingListener
{
    /**
     * Set in onCreate and cleared in onDestroy; the clear-records dialog and
     * onConfigurationChanged get the inflater and window manager through it, so it must be set
     * while that dialog is open.
     */
    public static volatile SystemSettingActivity INSTANCE = null;
    
    /**
     * ListView inside the clear-records dialog; it is non-null only while that dialog is open,
     * which is what onConfigurationChanged checks before resizing it.
     */
    private ListView mListView = null;
    /**
     * Height of that list as measured after its first layout; onConfigurationChanged restores it
     * when returning to portrait and skips the restore while it is still 0.
     */
    private int mListViewHight = 0;
    
    /**
     * Titles of the clearable record types; their index order must match mChoiceResult and the
     * index checks in RecordsClearer.run.
     */
    private String[] mChoices;
    
    /**
     * One checked flag per entry in mChoices, kept across openings of the clear dialog for the
     * activity's lifetime; initially every entry except the cache and bookmarks entries is
     * checked.
     */
    private boolean[] mChoiceResult;
    
    /**
     * Shown by doClearRecords and dismissed by RecordsClearer's handler once the worker has issued
     * every checked step.
     */
    private ProgressDialog mProgressDialog;
    
    /**
     * Held in a field because SharedPreferences keeps registered listeners only through weak
     * references, so a listener with no other reference could be collected.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;
        
    /**
     * Row count of each list section in order (display, privacy, content, upgrade, then a one-row
     * last section); the click listener sums these to map a flat position to a section and an item
     * inside it, and item 0 of each section has no handler.
     */
    private int[] mGroup;
    
    private ListView mList;
    
    /**
     * First visible list position, saved on a click so fillData can restore the scroll after
     * replacing the adapter; -1 means nothing to restore.
     */
    private int mSelection = -1;
    /**
     * Pixel offset of the first visible row's top, paired with mSelection for setSelectionFromTop.
     */
    private int mRollY = 0;
    
    private ImageView mBack;
    
    private RelativeLayout mTitle;
    private RelativeLayout mTool;
    private FrameLayout mContent;
    
    private ImageView mHome;
    private RelativeLayout mLayout;
    
    /**
     * Top and bottom of the last tapped row in list coordinates, captured before a popup opens and
     * read by showPopupWindow to place the popup near that row.
     */
    private int mTop = 0;
    private int mBottom = 0;   
    private PopupWindow mPopupWindow;
    /**
     * Extra vertical shift in pixels applied by showPopupWindow; each popup builder sets it larger
     * for popups with more rows.
     */
    private int mPopupOffset = 0;
    /**
     * Content view of the popup being built; each popup builder replaces it.
     */
    private View mView;
    
    private Context mContext;
    /**
     * True only on API level 11 and above, where the display section gains an image-quality row.
     */
    private boolean isHaveImageSetting = false;
    
    /**
     * Starts from the stored image new-function flag and becomes 1, persisted, the first time the
     * image quality popup is opened.
     */
    private int mNewImage = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {     
        super.onCreate(savedInstanceState);
        
        // The shared SystemManager is created and taken through both init steps, in this order,
        // before any view work starts.
        SystemManager.createInstance(this);        
        SystemManager.getInstance().initStep0();
        SystemManager.getInstance().initStep1();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.system_setting_activity);
        
        INSTANCE = this;
        
        // Applies the stored brightness to this activity's window.
        SystemTools.setActivityBrightness(SystemSettingActivity.this);
        mContext = this;
        
        mChoices = new String[] {
            this.getString(R.string.PreferencesActivity_PrivacyClearFormDataTitle), 
            this.getString(R.string.PreferencesActivity_PrivacyClearCacheTitle),
            this.getString(R.string.PreferencesActivity_PrivacyClearCookiesTitle),
            this.getString(R.string.PreferencesActivity_PrivacyClearBookmarksTitle),
            this.getString(R.string.PreferencesActivity_PrivacyClearInputHistoryTitle),
            this.getString(R.string.PreferencesActivity_PrivacyClearBrowserHistoryTitle)};
        
        mChoiceResult = new boolean[] { true, false, true, false, true, true };
        
        if (Build.VERSION.SDK_INT < 11) {
            isHaveImageSetting = false;
        } else {
            isHaveImageSetting = true;
        }
        
        // With the image-quality row the display section has 5 rows, without it 4; the other
        // section sizes are the same either way.
        if (isHaveImageSetting) {
            mGroup = new int[] { 5, 5, 4, 3, 1 };
        } else {
            mGroup = new int[] { 4, 5, 4, 3, 1 };
        }
        
        mList = (ListView)findViewById(R.id.system_setting_listview);
        mBack = (ImageView)findViewById(R.id.system_setting_back);
        
        mHome = (ImageView)findViewById(R.id.system_setting_home);
        mLayout = (RelativeLayout)findViewById(R.id.system_setting_layout);
        mTitle = (RelativeLayout)findViewById(R.id.system_setting_title);
        mTool = (RelativeLayout)findViewById(R.id.system_setting_toolbar);
        mContent = (FrameLayout)findViewById(R.id.system_setting_list_content);
        
        // A non-zero skin id means a custom skin is selected; its bitmap replaces the backgrounds
        // and toolbar icons, and if the bitmap is missing only an error toast is shown and the
        // default look stays.
        if (ConfigManager.getSkinCurrentId(0) != 0) {
            
            Bitmap bitmap = SkinManager.getInstance().getSkin();
            
            if (bitmap != null){
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                mLayout.setBackgroundDrawable(drawable);
                mTitle.setBackgroundResource(R.drawable.skin_title_bg);
                mTool.setBackgroundResource(R.drawable.skin_tool_bg);
                mBack.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
                mHome.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_home_btn_bg_skin));
                mContent.setBackgroundResource(R.drawable.skin_mid);
            } else {
                Toast.makeText(this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
            }
        }
        
        mNewImage = ConfigManager.getSystemImageNewFunction(0);
        
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        mHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the caller to open a new tab on the start page.
                Intent result = new Intent();
                result.putExtra("EXTRA_ID_NEW_TAB", true);
                result.putExtra("EXTRA_ID_URL", "about:start");
                
                // When this activity runs embedded in a parent activity the result is placed on
                // the parent, otherwise on this activity.
                if (getParent() != null) {
                    getParent().setResult(Activity.RESULT_OK, result);
                } else {
                    setResult(Activity.RESULT_OK, result);
                }
                    
                finish();
            }
        });
                
        mList.setDivider(null);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Saves the scroll state first, because most handlers call fillData, which
                // replaces the adapter and would otherwise jump the list back to the top.
                mSelection = mList.getFirstVisiblePosition();
                mRollY = mList.getChildAt(0).getTop();

                // past is the first position of the section being tested and present the first
                // position after it; with mGroup {5,5,4,3,1}, position 7 fails 7 < 5, then past
                // becomes 5 and present 10, 7 < 10 holds, so itemnun is 2 and isPasswordSave runs.
                int past = 0;
                int present = mGroup[0];
                
                // display
                if (position < mGroup[0]) {
                    
                    // The display section starts at position 0, so the item index equals the
                    // position.
                    present = 0;
                    
                    int itemnun = position - present;
                    
                    if (isHaveImageSetting) {
                        
                        switch (itemnun) {
                            case 1:
                                // getChildAt takes an index among the visible children, so the
                                // first visible position is subtracted from the adapter position.
                                mTop = mList.getChildAt(position - mSelection).getTop();
                                mBottom = mList.getChildAt(position - mSelection).getBottom();
                                setDefaultZoomLevel();
                                break;
                                
                            case 2:
                                
                                mTop = mList.getChildAt(position - mSelection).getTop();
                                mBottom = mList.getChildAt(position - mSelection).getBottom();
                                
                                // The first visit to image quality clears the new-function state
                                // and persists it before the popup opens.
                                if (mNewImage == 0) {
                                    mNewImage = 1;
                                    ConfigManager.setSystemImageNewFunction(1);                                    
                                }
                                
                                setImageQuality();
                                break;
                                
                            case 3:
                                // Request code 3 returns to onActivityResult, which resets
                                // brightness; the value 2 is passed under the key
                                // WhereToSetAdjustBright to the brightness dialog.
                                Intent intent = new Intent(SystemSettingActivity.this, AdjustBrightnessDialog.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("WhereToSetAdjustBright", 2);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 3);
                                break;
                                
                            case 4:
                                setDefaultBrowser();                   
                                break;
                                
                        }
                        
                    } else {
                        
                        // Without the image row, brightness and default browser move up one index,
                        // and brightness opens without the extra.
                        switch (itemnun) {
                            case 1:
                                mTop = mList.getChildAt(position - mSelection).getTop();
                                mBottom = mList.getChildAt(position - mSelection).getBottom();
                                setDefaultZoomLevel();
                                break;
                                
                            case 2:
                                adjustBrightness();                               
                                break;
                                
                            case 3:
                                setDefaultBrowser();
                                break;                                
                        }
                    }
                    
                // privacy
                } else {
                
                    // Positions past the display section fall through the sections in order, each
                    // level adding the next section's size to present.
                    past = present;
                    present += mGroup[1];
                    
                    if (position < present) {
                        
                        int itemnun = position - past;
                        
                        switch (itemnun) {
                            case 1:
                                clearRecords();
                                break;
                                
                            case 2:
                                mTop = mList.getChildAt(position - mSelection).getTop();
                                mBottom = mList.getChildAt(position - mSelection).getBottom();
                                isPasswordSave();       
                                break;
                                
                            case 3:
                                exitClearHistory();
                                break;
                                
                            case 4:
                                exitBrowserHint();
                                break;                               
                        }
                        
                    // content
                    } else {
                    
                        past = present;
                        present += mGroup[2];
                        
                        if (position < present) {
                            
                            int itemnun = position - past;
                            
                            switch (itemnun) {
                                case 1:
                                    networkSetting();
                                    break;
                                    
                                case 2:
                                    
                                    mTop = mList.getChildAt(position - mSelection).getTop();
                                    mBottom = mList.getChildAt(position - mSelection).getBottom();
                                    
                                    enablePlugins();
                                    break;
                                    
                                case 3:
                                    loadOverview();                                    
                                    break;                                   
                            }
                            
                        // upgrade
                        } else {
                        
                            past = present;
                            present += mGroup[3];
                            
                            // The last section in mGroup has no branch, so taps at or beyond the
                            // sum of the first four sizes (17 with the image row, 16 without) do
                            // nothing.
                            if (position < present) {
                                
                                int itemnun = position - past;
                                
                                switch (itemnun) {
                                    case 1:
                                        updataCheck();
                                        break;
                                        
                                    case 2:
                                        browserInfo();
                                        break;                                      
                                }
                                
                            }
                        }
                    }
                }
            }      
        });
        
        // Builds the list only after the click listener is in place.
        fillData();
        
        mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            
            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key)
            {                
            }
        };
        
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }        
    
    /**
     * Rebuilds the settings list with a new adapter over mGroup so every row reflects the current
     * stored values. It then restores the scroll position saved by the click listener once and
     * resets that state, so later rebuilds do not reuse a stale position.
     */
    private void fillData()
    {
        MyListAdapter adapter = new MyListAdapter(this, mGroup);
        
        mList.setAdapter(adapter);
        
        if (mSelection >= 0) {
            
            mList.setSelectionFromTop(mSelection, mRollY);
            mSelection = -1;
            mRollY = 0;
        }
    }
    
    /**
     * Opens a two-choice popup for the default zoom level. The stored value defaults to the name
     * of WebSettings.ZoomDensity.MEDIUM. The close row is marked for MEDIUM and the far row for
     * FAR, and any other stored value marks neither row. Picking a row stores its name, closes the
     * popup and rebuilds the list.
     */
    private void setDefaultZoomLevel()
    {
        mView = getLayoutInflater().inflate(R.layout.setting_item_popup_text_size, null, false);
        
        RelativeLayout defaultZoomFar = (RelativeLayout)mView.findViewById(R.id.popup_text_size_far);
        RelativeLayout defaultZoomClose = (RelativeLayout)mView.findViewById(R.id.popup_text_size_close);
        
        ImageView defaultZoomFarImg = (ImageView)mView.findViewById(R.id.popup_text_size_far_img);
        ImageView defaultZoomCloseImg = (ImageView)mView.findViewById(R.id.popup_text_size_close_img);
        
        String choose = ConfigManager.getDefaultZoomLevel(WebSettings.ZoomDensity.MEDIUM.toString());
       
        if (choose.equals("MEDIUM")){
            defaultZoomCloseImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
        } else if (choose.equals("FAR")) {
            defaultZoomFarImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
        }
        
        defaultZoomFar.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                ConfigManager.setDefaultZoomLevel("FAR");
                dismissPopupWindow();                
                fillData();
            }
        });
        
        defaultZoomClose.setOnClickListener(new View.OnClickListener() {         
            @Override
            public void onClick(View v) {
                ConfigManager.setDefaultZoomLevel("MEDIUM");
                dismissPopupWindow();                
                fillData();
            }
        });
        
        // A 50-dip shift for this two-row popup; showPopupWindow reads it together with mTop and
        // mBottom, which the click listener set before this call.
        mPopupOffset = DensityUtil.dip2px(mContext, 50); 
        showPopupWindow(mView);
    }
    
    /**
     * Opens a three-choice popup for image quality, stored as the strings "30", "60" and "100".
     * The default is "100", and any value other than "30" or "60" marks the high row. Each choice
     * stores its value, records a statistics event, closes the popup and rebuilds the list; the
     * low and normal choices also show a toast.
     */
    private void setImageQuality()
    {
        mView = getLayoutInflater().inflate(R.layout.setting_item_popup_image_quality, null, false);
        
        RelativeLayout rlImageQualityLow = (RelativeLayout)mView.findViewById(R.id.popup_image_quality_low);
        RelativeLayout rlImageQualityNormal = (RelativeLayout)mView.findViewById(R.id.popup_image_quality_normal);
        RelativeLayout rlImageQualityHigh = (RelativeLayout)mView.findViewById(R.id.popup_image_quality_high);
        
        ImageView ivImageQualityLow = (ImageView)mView.findViewById(R.id.popup_image_quality_low_img);
        ImageView ivImageQualityNormal = (ImageView)mView.findViewById(R.id.popup_image_quality_normal_img);
        ImageView ivImageQualityHigh = (ImageView)mView.findViewById(R.id.popup_image_quality_high_img);
       
        String choose = ConfigManager.getDefaultImageSetting("100");
        
        if (choose.equals("30")){
            ivImageQualityLow.setBackgroundResource(R.drawable.setting_item_popup_choose);
        } else if (choose.equals("60")) {
            ivImageQualityNormal.setBackgroundResource(R.drawable.setting_item_popup_choose);
        } else {
            ivImageQualityHigh.setBackgroundResource(R.drawable.setting_item_popup_choose);
        } 
       
        rlImageQualityLow.setOnClickListener(new View.OnClickListener() {       
            @Override
            public void onClick(View v) {
                ConfigManager.setDefaultImageSetting("30");
                StatisticsManager.getInstance().addStatistic(15, 1, "3", 1);
                Toast.makeText(mContext, String.format(getResources().getString(R.string.PreferencesActivity_LowImageQualiyPromt)), Toast.LENGTH_SHORT).show();
                dismissPopupWindow();                
                fillData();
            }
        });
                
        rlImageQualityNormal.setOnClickListener(new View.OnClickListener() {          
            @Override
            public void onClick(View v) {
                ConfigManager.setDefaultImageSetting("60");
                StatisticsManager.getInstance().addStatistic(15, 1, "2", 1);
                Toast.makeText(mContext, String.format(getResources().getString(R.string.PreferencesActivity_NormalImageQualiyPromt)), Toast.LENGTH_SHORT).show();
                dismissPopupWindow();                
                fillData();
            }
        });
                
        rlImageQualityHigh.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                ConfigManager.setDefaultImageSetting("100");
                StatisticsManager.getInstance().addStatistic(15, 1, "1", 1);
                dismissPopupWindow();                
                fillData();
            }
        });
        
        // Multiplying before dividing keeps integer rounding to a single step: if the 50-dip
        // conversion gives 100 px the offset is 150 px, a larger shift for this three-row popup.
        mPopupOffset = DensityUtil.dip2px(mContext, 50) * 3 / 2; 
        showPopupWindow(mView);   
    }
   
    /**
     * Opens the brightness dialog without extras; when it returns, onActivityResult reapplies the
     * stored brightness.
     */
    private void adjustBrightness()
    {
        Intent intent = new Intent(SystemSettingActivity.this, AdjustBrightnessDialog.class);       
        startActivityForResult(intent, 3);
    }
    
    /**
     * Toggles the stored default-browser flag. Turning it off clears the preferred handler of
     * every app that opens http links. Turning it on sets this app directly when the package holds
     * SET_PREFERRED_APPLICATIONS; otherwise it opens the platform resolver for a fixed http link
     * so the user can pick a browser, with a toast naming the app. The flag is saved before either
     * path runs, and the list is rebuilt at the end.
     */
    private void setDefaultBrowser() 
    {
        if (ConfigManager.getBrowserSetAsDefault(false)) {
            ConfigManager.setBrowserSetAsDefault(false);
            clearDefaultBrowser();
        } else {
            ConfigManager.setBrowserSetAsDefault(true);
            
            if (PackageManager.PERMISSION_GRANTED == getPackageManager().checkPermission("android.permission.SET_PREFERRED_APPLICATIONS", getPackageName())) {
                setBrowserAsDefault();
            } else {
                // let the user pick the default browser in the system chooser
                Intent chooserIntent = new Intent();
                chooserIntent.setAction("android.intent.action.VIEW");
                chooserIntent.addCategory("android.intent.category.BROWSABLE");
                chooserIntent.setData(Uri.parse("http://www.baidu.com"));
                chooserIntent.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
                mContext.startActivity(chooserIntent);
                Toast.makeText(mContext, String.format(getResources().getString(R.string.replace_select), 
                        getResources().getString(R.string.ApplicationName)), Toast.LENGTH_SHORT).show();
            }
        }
        
        // Refreshes the row so it shows the newly stored flag.
        fillData();
    }    
    
    /**
     * Finds every activity that resolves a browsable VIEW intent for an http URI and clears each
     * one's package preferences. A failure on one package is swallowed so the rest are still
     * cleared, and a package that resolves more than once is simply cleared again.
     */
    private void clearDefaultBrowser() 
    {
        PackageManager manager = getPackageManager();
        String categoryDefault = "android.intent.category.DEFAULT";
        String categoryBrowsable = "android.intent.category.BROWSABLE";
        String actionView = "android.intent.action.VIEW";
        Intent intent = new Intent(actionView);
        intent.addCategory(categoryBrowsable);
        intent.addCategory(categoryDefault);
        Uri uri = Uri.parse("http://");
        intent.setDataAndType(uri, null);
        List<ResolveInfo> resolveInfoList = manager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        
        if (resolveInfoList != null) {
            for (int i = 0; i <resolveInfoList.size(); i++) {
                ResolveInfo resolveInfo = resolveInfoList.get(i);
                ActivityInfo info = resolveInfo.activityInfo;
                String packageName = info.packageName;
                try {
                    manager.clearPackagePreferredActivities(packageName);                  
                } catch (Exception e) {                   
                }               
            }            
        }
    }
    
    /**
     * Makes MainController the preferred handler for http VIEW links. Every activity that
     * currently resolves an http link is collected into the set passed to addPreferredActivity,
     * and each one's package has its old preferences cleared first. The filter matches at scheme
     * level, the same level passed as the match constant. On success a toast confirms and
     * BrowserSetAsDefault is written true to the default shared preferences; any exception shows a
     * failure toast and writes false.
     */
    private void setBrowserAsDefault() 
    {
        String mPackageName = getPackageName();
        String mName = MainController.class.getName();
        IntentFilter filter;
        PackageManager manager;
        String categoryDefault;
        String categoryBrowsable;
        String actionView;
        Intent intent;
        Uri uri;
        List<ResolveInfo> resolveInfoList;
        manager = getPackageManager();
        categoryDefault = Intent.CATEGORY_DEFAULT;
        categoryBrowsable = Intent.CATEGORY_BROWSABLE;
        actionView = Intent.ACTION_VIEW;
        filter = new IntentFilter(actionView);
        filter.addCategory(categoryDefault);
        filter.addCategory(categoryBrowsable);
        filter.addDataScheme("http"); 
        intent = new Intent(actionView);
        intent.addCategory(categoryBrowsable);
        intent.addCategory(categoryDefault);
        uri = Uri.parse("http://");
        intent.setDataAndType(uri, null);
        resolveInfoList = manager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        
        // With no result list nothing is changed and no toast is shown.
        if (resolveInfoList == null) {
        } else {
            try {           
                // Sized to the query result so each resolving component takes one slot in the set
                // passed to addPreferredActivity.
                ComponentName[] componentNames = new ComponentName[resolveInfoList.size()];
            
                for (int i = 0; i < resolveInfoList.size(); i++) {
                    ResolveInfo resolveInfo = resolveInfoList.get(i);
                    ActivityInfo info = resolveInfo.activityInfo;           
                    String packageName = info.packageName;
                    String name = info.name;              
                    manager.clearPackagePreferredActivities(packageName);
                    ComponentName componentName = new ComponentName(packageName, name);
                    
                    componentNames[i] = componentName;
                }
            
                ComponentName componentName = new ComponentName(mPackageName, mName);
                manager.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_SCHEME, componentNames, componentName);
                Toast.makeText(SystemSettingActivity.this, getResources().getString(R.string.PreferencesActivity_SetDefaultBrowserToastOK), Toast.LENGTH_SHORT).show();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("BrowserSetAsDefault", true).commit(); 
            } catch (Exception e) {
                Toast.makeText(SystemSettingActivity.this, getResources().getString(R.string.PreferencesActivity_SetDefaultBrowserToastFail), Toast.LENGTH_SHORT).show();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("BrowserSetAsDefault", false).commit(); 
            }    
        }
    }

    /**
     * Download progress dialog owned by MainHandler: created on UPDATE_APPLICATION_START and set
     * back to null when dismissed on end or failure.
     */
    private ProgressDialog mUpdateProgressDialog = null;
    
    /**
     * Shows the clear-records dialog, a checklist over mChoices bound to mChoiceResult. Toggling
     * rows edits mChoiceResult directly. OK closes the dialog and clears the checked types, while
     * Cancel restores the flags from a copy taken on entry. Both buttons set mListView to null so
     * onConfigurationChanged stops resizing a list that is gone.
     */
    private void clearRecords()
    {
        // Copied before any toggling so Cancel can put back exactly the state the dialog opened
        // with.
        final boolean[] originalChoiceResult = mChoiceResult.clone();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alert = builder.create();
        
        // The dialog is shown before its window content is replaced, so the custom layout set
        // below takes the place of the built-in dialog content.
        alert.show();
        alert.setCanceledOnTouchOutside(false);
        
        Window window = alert.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // No dimming behind the dialog.
        lp.dimAmount = 0.0f;
        
        SystemTools.setActivityBrightness(this);
        window.setAttributes(lp);
        
    	LayoutInflater factory = (LayoutInflater)INSTANCE.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
    	LinearLayout layout = (LinearLayout)factory.inflate(R.layout.preference_clear_record, null);
    	
    	window.setContentView(layout);
    	
    	mListView = (ListView)window.findViewById(R.id.clear_record_gridview);
    	Button mButtonOk = (Button)window.findViewById(R.id.clear_record_ok);
    	Button mButtonCancle = (Button)window.findViewById(R.id.clear_record_cancel);
    	mListView.setDivider(null);
    	
    	final MyClearAdapter adapter = new MyClearAdapter(this);
    	mListView.setAdapter(adapter);
    	
		// Records the list's measured height after its first layout and then removes the listener;
		// if the dialog opens in landscape, the recorded value is the shortened height set just
		// below.
		ViewTreeObserver vto2 = mListView.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
					@Override
					public void onGlobalLayout()
					{
					    mListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					    mListViewHight = mListView.getMeasuredHeight();
					}
			});
		
		// In any non-portrait orientation the list is capped to the display height minus 180 dip;
		// for example, a 720-px display with 180 dip converted to 270 px gives a 450-px list.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            
	        ViewGroup.LayoutParams params = mListView.getLayoutParams();
	        params.height = INSTANCE.getWindowManager().getDefaultDisplay().getHeight()
	                - DensityUtil.dip2px(mContext, 180);
	        mListView.setLayoutParams(params);
		}
		
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                                    @Override
                                    public void onItemClick(AdapterView<?> parent,
                                    		                  View view, int position, long id)
                                    {
                                        // Flips the tapped entry and redraws so its check box
                                        // image follows.
                                        if (mChoiceResult[position]) {
                                            mChoiceResult[position] = false;
                                        } else {
                                            mChoiceResult[position] = true;
                                        }
                                        
                                        adapter.notifyDataSetChanged();                                        
                                    }	
    	});

    	mButtonOk.setOnClickListener(new View.OnClickListener(){
                                       @Override
                                       public void onClick(View v)
                                       {
                                           // The dialog closes first; doClearRecords then shows
                                           // its progress dialog only if at least one entry is
                                           // checked.
                                           alert.cancel();
                                           doClearRecords();
                                           mListView = null;
                                       }
    	});
    	
    	mButtonCancle.setOnClickListener(new View.OnClickListener(){
                                           @Override
                                           public void onClick(View v)
                                           {
                                               alert.cancel();
                                               // Puts back the copy taken on entry, discarding
                                               // toggles made while the dialog was open.
                                               mChoiceResult = originalChoiceResult;
                                               mListView = null;
                                           }
    	});
    }
    
    /**
     * Adapter for the clear-records checklist: one row per mChoices entry, showing its title and
     * an open or closed check box image from mChoiceResult. getView inflates a new row on every
     * call instead of reusing convertView and stores that row's views in holder at the same
     * position; getItem always returns null.
     */
    public class MyClearAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        
        /**
         * Sized once from mChoices, which matches getCount, so every position passed to getView
         * fits.
         */
        ViewClearHolder[] holder = new ViewClearHolder[mChoices.length];
        
        public MyClearAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount()
        {
            return mChoices.length;
        }
        
        @Override
        public Object getItem(int position)
        {
            return null;
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = mInflater.inflate(R.layout.preference_clear_record_item, null);
            
            holder[position] = new ViewClearHolder();
            holder[position].mChockBox = (ImageView)view.findViewById(R.id.pre_item_checkbox);
            holder[position].mTxtView = (TextView) view.findViewById(R.id.pre_item_textview);
            holder[position].mlinearLayout = (LinearLayout) view.findViewById(R.id.pre_clear_record_item);
            
            if (mChoiceResult[position]) {
                holder[position].mChockBox.setBackgroundResource(R.drawable.setting_item_checkbox_open);
            } else {
                holder[position].mChockBox.setBackgroundResource(R.drawable.setting_item_checkbox_close);
            }
            
            holder[position].mTxtView.setText(mChoices[position]);
            
            return view;
        }
    }
    
    /**
     * Holder for one checklist row's views, filled in by MyClearAdapter.getView.
     */
    public class ViewClearHolder
    {
        public ImageView mChockBox;
        public TextView mTxtView;
        public LinearLayout mlinearLayout;
    }
    
    /**
     * Clears the checked record types on a background thread that its own constructor starts, then
     * posts to its handler to close the progress dialog and show a done toast. It has to be
     * constructed on the main thread, because the handler field is initialized with the
     * constructing thread's looper before the constructor body starts the thread.
     */
    private class RecordsClearer implements Runnable
    {
        public RecordsClearer()
        {
            new Thread(this).start();
        }
        
        @Override
        public void run()
        {
            if (mChoiceResult[0]) {
            }
            
            if (mChoiceResult[1]) {
            }
            
            // Index 2 is the cookies entry; all WebView cookies are removed.
            if (mChoiceResult[2]) {
                CookieSyncManager.createInstance(SystemSettingActivity.this);
                CookieManager mCookieManager = CookieManager.getInstance();
                mCookieManager.removeAllCookie();
            }
            
            // Index 3 matches the bookmarks title and index 5 the browser-history title; both call
            // the same BookmarkManager method with the two flags swapped.
            if (mChoiceResult[3]) {
                BookmarkManager.clearBookmarkAndOrHistoryAsync(false, true);
            }
            
            // Index 4 matches the input-history title; the deletion goes through the activity's
            // content resolver.
            if (mChoiceResult[4]) {
                InputContentProviderProxy.delAllHotDOrReUrl(
                        SystemSettingActivity.this.getContentResolver(),
                        1);
            }
 
            if (mChoiceResult[5]) {
                BookmarkManager.clearBookmarkAndOrHistoryAsync(true, false);
            }
            
            // Sent after every checked step has been issued; the handler ignores the message
            // contents.
            handler.sendEmptyMessage(0);
        }
        
        /**
         * Bound to the looper of the thread that constructed RecordsClearer, so the dismiss and
         * toast run there instead of on the worker.
         */
        private Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                mProgressDialog.dismiss();
                Toast.makeText(mContext, R.string.Commons_ClearedRecords, Toast.LENGTH_SHORT).show();
            }
        };
    }
    
    /**
     * Starts the clear only when at least one entry is checked. The progress dialog is stored in
     * mProgressDialog before the worker is created, because the worker's completion handler
     * dismisses it. With nothing checked, no dialog and no toast appear.
     */
    private void doClearRecords()
    {
        if (mChoiceResult[0] || mChoiceResult[1] || mChoiceResult[2]
                || mChoiceResult[3] || mChoiceResult[4] || mChoiceResult[5]) {
            String prompt = this.getResources().getString(R.string.Commons_PleaseWait);
            String msg = this.getResources().getString(R.string.Commons_ClearingRecords);
            mProgressDialog = ProgressDialog.show(this, prompt, msg);
            new RecordsClearer();
        }
    }
    
    /**
     * Opens a two-choice popup for saving passwords, marking the current ConfigManager value
     * (default true); each choice stores the flag, closes the popup and rebuilds the list.
     */
    protected void isPasswordSave()
    {
        mView = getLayoutInflater().inflate(R.layout.setting_item_popup_save_password, null, false);

        RelativeLayout passwordSave = (RelativeLayout) mView.findViewById(R.id.popup_save_password_save);
        RelativeLayout passwordNoSave = (RelativeLayout) mView.findViewById(R.id.popup_save_password_no);

        ImageView passwordSaveImg = (ImageView) mView.findViewById(R.id.popup_save_password_save_img);
        ImageView passwordNoSaveImg = (ImageView) mView.findViewById(R.id.popup_save_password_no_img);

        if (ConfigManager.getBrowserEnablePasswords(true)) {
            passwordSaveImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
        } else {
            passwordNoSaveImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
        }

        passwordSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ConfigManager.setBrowserEnablePasswords(true);
                dismissPopupWindow();
                fillData();
            }
        });

        passwordNoSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ConfigManager.setBrowserEnablePasswords(false);
                dismissPopupWindow();
                fillData();
            }
        });

        // Multiplying by 2 and dividing by 2 leaves the plain 50-dip conversion, the same shift as
        // the zoom popup.
        mPopupOffset = DensityUtil.dip2px(mContext, 50) * 2 / 2;
        showPopupWindow(mView);
    }
    
    /**
     * Flips the clear-on-exit flag, whose stored default is false, and rebuilds the list to show
     * it.
     */
    protected void exitClearHistory()
    {
        if (ConfigManager.getBrowserExitClear(false)) {
            ConfigManager.setBrowserExitClear(false);
        } else {
            ConfigManager.setBrowserExitClear(true);
        }
        
        fillData();
    }
    
    /**
     * Flips the browser-enable-exit flag, whose stored default is true, and rebuilds the list.
     */
    protected void exitBrowserHint()
    {
        if (ConfigManager.getBrowserEnableExit(true)) {
            ConfigManager.setBrowserEnableExit(false);
        } else {
            ConfigManager.setBrowserEnableExit(true);
        }
        
        fillData();
    }


	/**
	 * Opens system settings: the general settings screen above API level 10, the wireless settings
	 * screen on 10 and below. It uses request code 0, and onActivityResult still reapplies
	 * brightness on return.
	 */
	protected void networkSetting()
    {
		if (Build.VERSION.SDK_INT > 10) {
			startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
		} else {
			startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS),0);	
		}       
    }
    
    /**
     * Flips the JavaScript flag, whose stored default is true, and rebuilds the list.
     */
    protected void enableJavaScript()
    {
        if (ConfigManager.getBrowserEnableJavascript(true)) {
            ConfigManager.setBrowserEnableJavascript(false);
        } else {
            ConfigManager.setBrowserEnableJavascript(true);
        }
        
        fillData();
    }
    
    /**
     * On API level 7 and below, plugins are a plain on/off flag (default true) toggled in place.
     * Newer levels use a three-choice popup whose stored values are the WebSettings.PluginState
     * names OFF, ON_DEMAND and ON, defaulting to ON_DEMAND; any stored value other than OFF or ON
     * marks the on-demand row.
     */
    protected void enablePlugins()
    {
        if (Build.VERSION.SDK_INT <= 7) {
            if (ConfigManager.getBrowserEnablePluginsEclair(true)) {
                ConfigManager.setBrowserEnablePluginsEclair(false);
            } else {
                ConfigManager.setBrowserEnablePluginsEclair(true);
            }
            
            fillData();
        } else {        
            mView = getLayoutInflater().inflate(R.layout.setting_item_popup_enable_plugins, null, false);
            
            RelativeLayout enablePluginsOff = (RelativeLayout) mView.findViewById(R.id.popup_enable_plugins_off);
            RelativeLayout enablePluginsOndemend = (RelativeLayout) mView.findViewById(R.id.popup_enable_plugins_ondemend);
            RelativeLayout enablePluginsOn = (RelativeLayout) mView.findViewById(R.id.popup_enable_plugins_on);
            
            ImageView enablePluginsOffImg = (ImageView)mView.findViewById(R.id.popup_enable_plugins_off_img);
            ImageView enablePluginsOndemendImg = (ImageView)mView.findViewById(R.id.popup_enable_plugins_ondemend_img);
            ImageView enablePluginsOnImg = (ImageView)mView.findViewById(R.id.popup_enable_plugins_on_img);
            
            String choose = ConfigManager.getBrowserEnablePlugins(WebSettings.PluginState.ON_DEMAND.toString());
   
            if (choose.equals("OFF")) {
                enablePluginsOffImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
            } else if (choose.equals("ON")){            
                enablePluginsOnImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
            } else {
                enablePluginsOndemendImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
            }
            
            enablePluginsOff.setOnClickListener(new View.OnClickListener()
            {            
                @Override
                public void onClick(View v)
                {
                    ConfigManager.setBrowserEnablePlugins("OFF");
                    dismissPopupWindow();
                    
                    fillData();
                }
            });
            
    
            enablePluginsOndemend.setOnClickListener(new View.OnClickListener()
            {
    
                @Override
                public void onClick(View v)
                {
                    ConfigManager.setBrowserEnablePlugins("ON_DEMAND");
                    dismissPopupWindow();
                    
                    fillData();
                }
            });
            
            enablePluginsOn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ConfigManager.setBrowserEnablePlugins("ON");
                    dismissPopupWindow();
                    
                    fillData();
                }
            });
            
            // The same one-and-a-half-times shift as the image quality popup, which also has three
            // rows.
            mPopupOffset = DensityUtil.dip2px(mContext, 50) * 3 / 2;
            showPopupWindow(mView);
        }
    }
    
    /**
     * Flips the load-with-overview flag, whose stored default is true, and rebuilds the list.
     */
    protected void loadOverview()
    {
        if (ConfigManager.getBrowserLoadWithOverview(true)) {
            ConfigManager.setBrowserLoadWithOverview(false);
        } else {
            ConfigManager.setBrowserLoadWithOverview(true);
        }
        
        fillData();
    }
    

    
    /**
     * Shows the new-version dialog with the message URL-decoded as UTF-8. Both buttons share one
     * listener, which tells them apart by the button argument it receives. Outside touches do not
     * close the dialog, and if decoding or building fails the stack trace is printed and no dialog
     * appears.
     */
    @Override
    public void updateAlertDialog(String msg, DialogInterface.OnClickListener dialogButtonOnClickListener)
    {
        Dialog dialog;
        try {
            dialog = new AlertDialog.Builder(mContext).setIcon(
                      android.R.drawable.ic_dialog_info)
                      .setTitle(
                        mContext.getResources().getString(R.string.update_newVersionDetect))
                      .setMessage(URLDecoder.decode(msg, "utf-8"))
                      .setPositiveButton(
                        mContext.getResources().getString(R.string.update_updateImm),
                        dialogButtonOnClickListener )
                      .setNegativeButton(mContext.getResources().getString(R.string.update_notenext),
                        dialogButtonOnClickListener).create();
            
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
                e.printStackTrace();
        }
   }
    
    /**
     * Runs on the looper passed in, the main looper for mMainHandler, so update callbacks from any
     * thread reach the progress dialog only there. START creates a horizontal, cancelable progress
     * dialog unless one is already showing. PROCESS sets its progress from arg1, and END and
     * FAILED dismiss it and drop the reference.
     */
    private class MainHandler extends Handler
    {
        public static final int UPDATE_APPLICATION_START = 3;
        public static final int UPDATE_APPLICATION_PROCESS = 4;
        public static final int UPDATE_APPLICATION_END = 5;
        public static final int UPDATE_APPLICATION_FAILED = 6;
        
        public MainHandler(Looper looper) {
            super (looper);
        }
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case UPDATE_APPLICATION_START:                    
                    // A repeated start while the dialog is visible keeps the existing dialog and
                    // its progress.
                    if (mUpdateProgressDialog != null && mUpdateProgressDialog.isShowing()) {
                        break;
                    }
                    
                    if (mUpdateProgressDialog != null && mUpdateProgressDialog.isShowing()) {
                        mUpdateProgressDialog.dismiss();
                        mUpdateProgressDialog = null;
                    }
                    
                    mUpdateProgressDialog = new ProgressDialog(SystemSettingActivity.this);
                    mUpdateProgressDialog.setTitle(SystemSettingActivity.this.getResources().getText(R.string.replace_downloading));
                    mUpdateProgressDialog.setMessage(SystemSettingActivity.this.getResources().getText(R.string.replace_waiting));
                    mUpdateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mUpdateProgressDialog.setIndeterminate(false);
                    mUpdateProgressDialog.setCancelable(true);
                    mUpdateProgressDialog.show();
                    mUpdateProgressDialog.setCanceledOnTouchOutside(false);
                    
                    mUpdateProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                              }
                            });
                    break;
                case UPDATE_APPLICATION_PROCESS:
                    // arg1 carries the value from updateAppProgressChanged; messages arriving
                    // before START or after END find no dialog and are dropped.
                    int progress = msg.arg1;
                    if (mUpdateProgressDialog != null) {
                        mUpdateProgressDialog.setProgress(progress);
                    }
                    break;
                // END has no break, so control continues into the FAILED block, whose check then
                // finds the dialog already null.
                case UPDATE_APPLICATION_END:
                    if (mUpdateProgressDialog != null && mUpdateProgressDialog.isShowing()) {
                        mUpdateProgressDialog.dismiss();
                        mUpdateProgressDialog = null;
                    }
                case UPDATE_APPLICATION_FAILED:

                    if (mUpdateProgressDialog != null && mUpdateProgressDialog.isShowing()) {
                        mUpdateProgressDialog.dismiss();
                        mUpdateProgressDialog = null;
                    }
                    break;
            }
        }
        
    }
    
    private ProgressDialog mAppUpdateCheckProgressDialog;
    /**
     * Created during construction on the main looper, so the update callbacks below can be called
     * from any thread.
     */
    private Handler mMainHandler = new MainHandler(Looper.getMainLooper());

    /**
     * Each download callback only posts a message to mMainHandler; the dialog work happens in
     * MainHandler on the main thread.
     */
    @Override
    public void updateAppStart() {
        mMainHandler.obtainMessage(MainHandler.UPDATE_APPLICATION_START).sendToTarget();
    }

    @Override
    public void updateAppProgressChanged(int progress) {
        // The progress value travels in arg1 of a pooled message.
        Message msg = mMainHandler.obtainMessage(MainHandler.UPDATE_APPLICATION_PROCESS);
        msg.arg1 = progress;
        msg.sendToTarget();
    }

    @Override
    public void updateAppEnd() {
        mMainHandler.obtainMessage(MainHandler.UPDATE_APPLICATION_END).sendToTarget();
    }

    @Override
    public void updateAppFailed() {
        mMainHandler.obtainMessage(MainHandler.UPDATE_APPLICATION_FAILED).sendToTarget();
    }
    
    /**
     * Starts the update through UpdateManager with this activity as the listener, so the checking
     * and download callbacks in this class receive its progress.
     */
    protected void updataCheck()
    {       
        UpdateManager.updateApplication(1, this);
    }
    
    /**
     * Shows an OK-only about dialog whose text is the application name followed by the version
     * text.
     */
    protected void browserInfo()
    {
        ApplicationUtils.showOkOnlyDialogs(
                mContext,
                this.getResources().getString(R.string.AboutActivity_Title),
                this.getResources().getString(R.string.ApplicationName) + " "
                        + this.getResources().getString(R.string.AboutActivity_VersionText), null);
    }
    
    /**
     * Shows the given view in a focusable popup at the right edge, vertically near the row last
     * recorded in mTop and mBottom. With CENTER_VERTICAL gravity the y offset counts from the
     * vertical center, so it is the row center minus half the list height, plus the status bar
     * height, then moved by mPopupOffset toward the list's center. Example: list height 800, row
     * from 600 to 700, status bar 50, offset 100; the row center 650 is below 400, so off = 650 -
     * 400 + 50 - 100 = 200.
     */
    public void showPopupWindow(View view)
    {
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background; with a background set, the focusable popup can be dismissed
        // with the back key.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));        
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setTouchable(true);
        mPopupWindow.update();

        Rect frame = new Rect();
        // The top of the visible display frame is taken as the status bar height.
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        
        int statusBarHeight = frame.top;
        int off = 0;
        
        // place the popup next to the tapped item, shifted away from the list's center
        if ((mBottom + mTop) / 2 > mList.getHeight() / 2) {
            off = (mBottom + mTop) / 2 - mList.getHeight() / 2 + statusBarHeight - mPopupOffset;
        } else {
            off = (mBottom + mTop) / 2 - mList.getHeight() / 2 + statusBarHeight + mPopupOffset;
        }
        
        mPopupWindow.showAtLocation((View) findViewById(R.id.system_setting_listview), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, off);
    }
    
    /**
     * Does nothing before the first popup is created; the reference to the last popup is kept
     * after dismissing.
     */
    public void dismissPopupWindow()
    {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }
    
    /**
     * Scales a value on a 0 to 255 scale to the window's 0 to 1 brightness: 255 gives 1.0 and 128
     * gives about 0.5.
     */
    public void setBrightness(int percent) {

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = (float)percent / (float)255;
        getWindow().setAttributes(lp);
    } 
         
    @Override
    protected void onPause()
    { 
        super.onPause();
    }
    
    /**
     * Runs when any screen started here returns (request codes 0 and 3). It removes this activity
     * from BrightnessManager's listeners and reapplies the stored brightness.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        BrightnessManager.getInstance().removeListener(this);
        SystemTools.setActivityBrightness(this);
    }
    
    /**
     * Clears the static reference so it does not keep a destroyed activity reachable.
     */
    @Override
    protected void onDestroy()
    {
        INSTANCE = null;
        
        super.onDestroy();
    }
    
    /**
     * Resizes the clear-records list only while that dialog is open. In landscape the list gets
     * the display height minus 180 dip; back in portrait it gets the height recorded after its
     * first layout, if one was recorded. The superclass call comes last.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (mListView != null) {
            
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
    
                ViewGroup.LayoutParams params = mListView.getLayoutParams();
                params.height = INSTANCE.getWindowManager().getDefaultDisplay().getHeight()
                        - DensityUtil.dip2px(mContext, 180);
                mListView.setLayoutParams(params);
            } else if (mListViewHight > 0) {
                
                ViewGroup.LayoutParams params = mListView.getLayoutParams();
                params.height = mListViewHight;
                mListView.setLayoutParams(params);
            }    
        }
        
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Applies the reported brightness to this activity through SystemTools.
     */
    @Override
    public void onBrightnessChange(int percent)
    {
    	SystemTools.setActivityBrightness(this, percent);
    }
    
    /**
     * Shows an indeterminate, cancelable checking dialog on the calling thread, not through
     * MainHandler, and keeps it in a field so updateAppEndChecking can close it.
     */
    @Override
    public void updateAppStartChecking() {
        mAppUpdateCheckProgressDialog = ProgressDialog.show(this, getResources().getText(R.string.replace_checkVersion), getResources().getText(R.string.replace_checking), true, true);
    }
    
    /**
     * Closes the checking dialog if one is open and clears the field, so a second call does
     * nothing.
     */
    @Override
    public void updateAppEndChecking()
    {
        if (mAppUpdateCheckProgressDialog != null) {
            mAppUpdateCheckProgressDialog.dismiss();
            mAppUpdateCheckProgressDialog = null;
        }
    }
}
