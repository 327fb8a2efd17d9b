/*
 * Shows the browser settings as one scrolling list of grouped rows, each group starting with a
 * header row, and writes each choice to preferences through Controller. In onCreate the label and
 * choice arrays and the per-group row counts in mGroup are set up, and a click listener turns a
 * list position into a group and item index. It then toggles a boolean in place, opens a popup
 * beside the tapped row, starts another screen, or opens the clear-records dialog. Most actions
 * end in fillData, which rebuilds MyListAdapter, so every row re-reads its preference, and then
 * restores the scroll position saved at the click. MyListAdapter and the click listener both
 * depend on mGroup and must map positions the same way. Clearing records runs on a worker thread
 * through RecordsClearer, with WebView work posted back to the UI thread.
 */
package com.mellario.browser.preferences;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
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
import com.mellario.browser.bookmark.BookmarksProviderWrapper;
import com.mellario.browser.controller.Controller;
import com.mellario.browser.input.InputContentProviderProxy;
import com.mellario.browser.main.AdjustBrightnessDialog;
import com.mellario.browser.main.CustomCacheManager;
import com.mellario.browser.main.MainActivity;
import com.mellario.browser.main.Tab;
import com.mellario.browser.main.TabManager;
import com.mellario.browser.main.Update;
import com.mellario.browser.preferences.skin.SkinManager;
import com.mellario.browser.statistics.StatisticsUpdateRunnable;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.DensityUtil;
import com.mellario.browser.utils.ScreenBrightnessManager;

import java.util.List;

public class SystemSettingActivity extends Activity {

    /**
     * Main settings list; the click handler reads its visible child views to find where the tapped
     * row sits.
     */
    private ListView       mList;
    /**
     * List inside the clear-records dialog; it is non-null only while that dialog is open, which
     * is what onConfigurationChanged checks before resizing it.
     */
    private ListView       mListView = null;
    /**
     * Labels for the six clear-record options, index-aligned with mChoiceResult and with the
     * checks in RecordsClearer.run.
     */
    private String[]       mChoices;
    /**
     * Which record kinds to clear, one flag per mChoices entry; kept in memory only, so the
     * defaults set in onCreate return with each new activity instance.
     */
    private boolean[]      mChoiceResult;
    /**
     * Row count per group, each count including the group's header row; MyListAdapter.getCount
     * sums all five, e.g. 5+5+5+3+1 = 19 rows on API 11 and up, 18 below.
     */
    private int[]						mGroup;
    /**
     * Measured height of the clear-records list from its first layout, used to restore that height
     * when the screen turns back to portrait; 0 means not measured yet.
     */
    private int						mListViewHight = 0;
    /**
     * First visible adapter position saved at a click so fillData can restore the scroll; -1 means
     * there is nothing to restore.
     */
    private int						mSelection = -1;
    /**
     * Top offset in pixels of the first visible row, saved together with mSelection.
     */
    private int						mRollY = 0;
    /**
     * Top of the tapped row in list coordinates, read by showPopupWindow to place the popup next
     * to that row.
     */
    private int						mTop = 0;
    /**
     * Bottom of the tapped row; with mTop it gives the row's vertical centre.
     */
    private int						mBottom = 0;
    /**
     * Extra vertical shift in pixels for the next popup, set by each popup builder just before
     * showPopupWindow.
     */
    private int						mPopupOffset = 0;
    private ProgressDialog mProgressDialog;
    /**
     * True on API 11 and up; adds the image quality row to the first group and shifts the item
     * indices after it.
     */
    private boolean				isHaveImageSetting = false;
    private ImageView      mBack;
    private ImageView      mHome;
    private RelativeLayout mLayout;
    private RelativeLayout mTitle;
    private RelativeLayout mTool;
    private FrameLayout		 mContent;
    /**
     * Most recently shown popup; dismissPopupWindow only reaches this one.
     */
    private PopupWindow	   popupWindow;
    /**
     * Content view of the most recent popup, replaced each time a popup is built.
     */
    private View 					 layout;
    private Context        context;
    /**
     * Update object used by the version check; the progress dialog's cancel listener calls uncheck
     * on it.
     */
    private Update 				   update = null;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * listener held nowhere else could be collected.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;

    /**
     * 0 until the image quality row is first tapped; while 0, that row shows the new-function
     * badge.
     */
    private int            mNewImage = 0;
    private int            mNewRoot = 0;

    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy; clearRecords
     * uses it for the inflater and the display size.
     */
    public static volatile SystemSettingActivity INSTANCE = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示系统框架里的标题栏


        // Window features must be requested before content is set, so the no-title request has to
        // come first.
        setContentView(R.layout.system_setting_activity);

        INSTANCE = this;

        // Controller's preferences are read many times below and in every row, so the default
        // preferences are installed when none are set yet.
        if (Controller.getInstance().getPreferences() == null) {
            Controller.getInstance()
                    .setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        }

        // Applied again in onActivityResult after returning from the brightness or system settings
        // screens.
        Controller.getInstance().allActivitySetting(this);
        this.context = this;

        // Order matters: RecordsClearer treats index 0 as form data, 1 cache, 2 cookies, 3
        // bookmarks, 4 input history and 5 browser history.
        mChoices = new String[6];
        mChoices[0] = getString(R.string.PreferencesActivity_PrivacyClearFormDataTitle);
        mChoices[1] = getString(R.string.PreferencesActivity_PrivacyClearCacheTitle);
        mChoices[2] = getString(R.string.PreferencesActivity_PrivacyClearCookiesTitle);
        mChoices[3] = getString(R.string.PreferencesActivity_PrivacyClearBookmarksTitle);
        mChoices[4] = getString(R.string.PreferencesActivity_PrivacyClearInputHistoryTitle);
        mChoices[5] = getString(R.string.PreferencesActivity_PrivacyClearBrowserHistoryTitle);

        // Default selection: form data, cookies, input history and browser history are checked,
        // while cache and bookmarks are not.
        mChoiceResult = new boolean[6];
        mChoiceResult[0] = true;
        mChoiceResult[1] = false;
        mChoiceResult[2] = true;
        mChoiceResult[3] = false;
        mChoiceResult[4] = true;
        mChoiceResult[5] = true;

        // The image quality option is offered only from API 11.
        if (Build.VERSION.SDK_INT < 11) {
        	isHaveImageSetting = false;
        }else{
        	isHaveImageSetting = true;
        }
        
        // Group 0 holds a header, zoom, image quality, brightness and default browser; group 1 a
        // header and four privacy rows; group 2 a header and four advanced rows; group 3 a header,
        // update check and about; group 4 a single header-only row.
        if (isHaveImageSetting) {
        	mGroup = new int[5];
        	mGroup[0] = 5;
        	mGroup[1] = 5;
        	mGroup[2] = 5;
        	mGroup[3] = 3;
        	mGroup[4] = 1;
				}else {
					// Without the image quality row, group 0 has one row fewer, and its later
					// items move up one index.
					mGroup = new int[5];
					mGroup[0] = 4;
					mGroup[1] = 5;
					mGroup[2] = 5;
					mGroup[3] = 3;
					mGroup[4] = 1;
				}

        mList = (ListView) findViewById(R.id.system_setting_listview);
        mBack = (ImageView) findViewById(R.id.system_setting_back);
        mHome = (ImageView) findViewById(R.id.system_setting_home);
        mLayout = (RelativeLayout) findViewById(R.id.system_setting_layout);
        mTitle = (RelativeLayout) findViewById(R.id.system_setting_title);
        mTool = (RelativeLayout) findViewById(R.id.system_setting_toolbar);
        mContent = (FrameLayout) findViewById(R.id.system_setting_list_content);
        
        // A non-zero skin id swaps in the skin backgrounds and skin toolbar icons; if the skin
        // bitmap cannot be loaded, a toast is shown and the default look stays.
        if(Controller.getInstance().getPreferences().getInt("SkinCurrentId", 0) != 0) {
			BitmapDrawable mBg = SkinManager.getInstant(this).getSkin();
			if(mBg != null) {
				mLayout.setBackgroundDrawable(mBg);
				mTitle.setBackgroundResource(R.drawable.skin_title_bg);
				mTool.setBackgroundResource(R.drawable.skin_tool_bg);
				mBack.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
				mHome.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_home_btn_bg_skin));
				mContent.setBackgroundResource(R.drawable.skin_mid);
			} else {
				Toast.makeText(this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
			}
		}

        // Stored flag for whether the image quality row has been opened before; it drives the new
        // badge.
        mNewImage = Controller.getInstance().getPreferences().getInt("PREFERENCES_SYSTEM_IMAGE_NEW_FUNCTION", 0);
        
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        /**
         * Home按钮：新建标签打开首页
         */
        mHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the caller to open the start page in a new tab; when hosted inside a parent
                // activity, the result is set on the parent so it reaches the parent's caller.
                Intent result = new Intent();
                result.putExtra("EXTRA_ID_NEW_TAB", true);
                result.putExtra("EXTRA_ID_URL", "about:start");

                if (getParent() != null) {
                    getParent().setResult(RESULT_OK, result);
                } else {
                    setResult(RESULT_OK, result);
                }
                SystemSettingActivity.this.finish();
            }
        });

        // Rows draw their own rounded group backgrounds and separator lines, so the list divider
        // is removed.
        mList.setDivider(null);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            	// Scroll state is saved first because most actions end in fillData, which sets a
            	// new adapter and would otherwise jump back to the top.
            	mSelection = mList.getFirstVisiblePosition();
            	// Child 0 is the first visible row; its top may be negative when that row is
            	// partly scrolled off.
            	mRollY = mList.getChildAt(0).getTop();
            	// Positions are split by cumulative group sizes, e.g. with the image option
            	// position 7 is not below 5 but is below 10, so itemnun is 7-5 = 2 and the
            	// password popup opens.
            	if (position < mGroup[0]) {
            		int itemnun = position;
            		if (isHaveImageSetting) {
            			switch (itemnun) {
            			case 0:
            				break;
            			case 1:
            				// Subtracting the first visible position turns the adapter position
            				// into a child index, e.g. first visible 3 and tapped 5 gives child 2.
            				mTop = mList.getChildAt(position-mSelection).getTop();
            				mBottom = mList.getChildAt(position-mSelection).getBottom();
            				setDefaultZoomLevel();
            				break;
            			case 2:
            				mTop = mList.getChildAt(position-mSelection).getTop();
            				mBottom = mList.getChildAt(position-mSelection).getBottom();
            				// The first tap stores 1 so the new badge does not come back on later
            				// refreshes or launches.
            				if (mNewImage == 0) {
                        		mNewImage = 1;
                        		Controller.getInstance().PreferencesPutInt("PREFERENCES_SYSTEM_IMAGE_NEW_FUNCTION", 1);
            				}
            				setImageQuality();
            				break;
            			case 3:
            				// Brightness is set in a separate activity; request code 3 brings
            				// control back to onActivityResult, which reapplies the settings.
            				Intent mIntent = new Intent(SystemSettingActivity.this, AdjustBrightnessDialog.class);
            				Bundle mBundle = new Bundle();
            				mBundle.putInt("WhereToSetAdjustBright", 2);// 表示从哪里设置亮度
            				mIntent.putExtras(mBundle);
            				startActivityForResult(mIntent, 3);
            				break;
            			case 4:
            				setDefaultBrowser();
            				break;
            			}
            		} else {
            			switch (itemnun) {
            			// Header rows have no action.
            			case 0:
            				break;
            			case 1:
            				mTop = mList.getChildAt(position-mSelection).getTop();
            				mBottom = mList.getChildAt(position-mSelection).getBottom();
            				setDefaultZoomLevel();
            				break;
            			case 2:
            				Intent mIntent = new Intent(SystemSettingActivity.this, AdjustBrightnessDialog.class);
            				Bundle mBundle = new Bundle();
            				mBundle.putInt("WhereToSetAdjustBright", 2);// 表示从哪里设置亮度
            				mIntent.putExtras(mBundle);
            				startActivityForResult(mIntent, 3);
            				break;
            			case 3:
            				setDefaultBrowser();
            				break;
            			}
            		}
				}else if (position < mGroup[0]+mGroup[1]) {
        			int itemnun = position-mGroup[0];
        			switch (itemnun) {
        			case 0:
        				break;
        			case 1:
        				clearRecords();
        				break;
        			case 2:
        				    mTop = mList.getChildAt(position-mSelection).getTop();
        				    mBottom = mList.getChildAt(position-mSelection).getBottom();
        					isPasswordSave();
        				break;
        			case 3:
        				exitClearHistory();
        				break;
        			case 4:
        				exitBrowserHint();
        				break;
        			}
				}else if (position < mGroup[0]+mGroup[1]+mGroup[2]) {
        			int itemnun = position-mGroup[0]-mGroup[1];
        			switch (itemnun) {
        			case 0:
        				break;
        			case 1:
        				networkSetting();
        				break;
        			case 2:
        				enableJavaScript();
        				break;
        			case 3:
        				mTop = mList.getChildAt(position-mSelection).getTop();
        				mBottom = mList.getChildAt(position-mSelection).getBottom();
        				enablePlugins();
        				break;
        			case 4:
        				loadOverview();
        				break;
        			}
				}else if (position < mGroup[0]+mGroup[1]+mGroup[2]+mGroup[3]) {
        			int itemnun = position-mGroup[0]-mGroup[1]-mGroup[2];
        			switch (itemnun) {
        			case 0:
        				break;
        			case 1:
        				updataCheck();
        				break;
        			case 2:
        				browserInfo();
        				break;
        			}
				}
            }
        });
        // mSelection is still -1 here, so the first fill starts at the top.
        fillData();

        // 监听preference变化
        mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                if (MainActivity.INSTANCE != null) {
                    MainActivity.INSTANCE.applyPreferences();
                }
            }
        };

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    /**
     * A fresh adapter makes every row re-read its preference; the saved scroll is restored once
     * and then reset, so a later fill without a new click does not reuse it.
     */
    private void fillData() {
    	MyListAdapter adapter = new MyListAdapter(this);
        mList.setAdapter(adapter);
        if (mSelection >= 0) {
        	mList.setSelectionFromTop(mSelection, mRollY);
        	mSelection = -1;
        	mRollY = 0;
		}
    }

    /**
     * Resolves a plain http VIEW intent with MATCH_DEFAULT_ONLY and reports true only if the
     * resolved activity belongs to this package; when the system would show its chooser instead,
     * the resolved package is not this one, so the result is false.
     */
    private boolean checkCurrentBrowser() {
        PackageManager manager = this.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.baidu.com"));
        ResolveInfo mInfo = manager.resolveActivity(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String packageName = mInfo.activityInfo.packageName; // 获取默认浏览器
        boolean result = false;
        if (packageName == null || packageName.equals("")) {
            result = false;
        } else if (packageName.equals(this.getPackageName())) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /*设置缩放大小popupWindow*/
    private void setDefaultZoomLevel() {
        // Two choices are offered, far and close; close stores MEDIUM, which is also the default
        // when nothing is stored.
        layout = getLayoutInflater().inflate(R.layout.setting_item_popup_text_size, null, false);
        RelativeLayout defaultZoomFar = (RelativeLayout) layout.findViewById(R.id.popup_text_size_far);
        RelativeLayout defaultZoomClose = (RelativeLayout) layout.findViewById(R.id.popup_text_size_close);
        ImageView defaultZoomFarImg = (ImageView) layout.findViewById(R.id.popup_text_size_far_img);
        ImageView defaultZoomCloseImg = (ImageView) layout.findViewById(R.id.popup_text_size_close_img);

        String choose = Controller.getInstance().getPreferences().getString("DefaultZoomLevel", WebSettings.ZoomDensity.MEDIUM.toString());

        // A stored value other than MEDIUM or FAR, such as CLOSE, leaves neither choice marked.
        if (choose.equals("MEDIUM")) {
            defaultZoomCloseImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
        } else if (choose.equals("FAR")) {
            defaultZoomFarImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
        }
        defaultZoomFar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Each choice writes the preference, closes the popup and refreshes the list so
            	// the row summary shows the new value.
            	Controller.getInstance().PreferencesPutString("DefaultZoomLevel", "FAR");
            	dismissPopupWindow();
        		    fillData();
            }
        });

        defaultZoomClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Controller.getInstance().PreferencesPutString("DefaultZoomLevel", "MEDIUM");
            	dismissPopupWindow();
        		    fillData();
            }
        });
        
        // 50dp converted to pixels for the current density, e.g. 100px at density 2.
        mPopupOffset = DensityUtil.dip2px(context, 50f);
        
        showPopupWindow(layout);
    }

    private void setImageQuality() {
    	// Image quality is kept as the strings "30", "60" and "100"; any other stored value is
    	// shown as high.
    	layout = getLayoutInflater().inflate(R.layout.setting_item_popup_image_quality, null, false);
		RelativeLayout rlImageQualityLow = (RelativeLayout) layout.findViewById(R.id.popup_image_quality_low);
		RelativeLayout rlImageQualityNormal = (RelativeLayout) layout.findViewById(R.id.popup_image_quality_normal);
		RelativeLayout rlImageQualityHigh = (RelativeLayout) layout.findViewById(R.id.popup_image_quality_high);
		ImageView ivImageQualityLow = (ImageView) layout.findViewById(R.id.popup_image_quality_low_img);
		ImageView ivImageQualityNormal = (ImageView) layout.findViewById(R.id.popup_image_quality_normal_img);
		ImageView ivImageQualityHigh = (ImageView) layout.findViewById(R.id.popup_image_quality_high_img);
		
		String choose = Controller.getInstance().getPreferences().getString("DefaultImageSetting", "100");
		
		if (choose.equals("30")) {
			ivImageQualityLow.setBackgroundResource(R.drawable.setting_item_popup_choose);
		} else if (choose.equals("60")) {
			ivImageQualityNormal.setBackgroundResource(R.drawable.setting_item_popup_choose);
		} else {
			ivImageQualityHigh.setBackgroundResource(R.drawable.setting_item_popup_choose);
		}
		
		rlImageQualityLow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Controller.getInstance().PreferencesPutString("DefaultImageSetting", "30");
				// Each choice also reports a statistics event with action 15 and a choice code of
				// "3", "2" or "1"; only the low and normal choices show a toast.
				startStaticsUpdaterRunnable(15, 1, "3", 1);
				Toast.makeText(
						context, String.format(getResources().getString(R.string.PreferencesActivity_LowImageQualiyPromt)),
						Toast.LENGTH_SHORT).show();
            	dismissPopupWindow();
        		fillData();
			}
		});

		rlImageQualityNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Controller.getInstance().PreferencesPutString("DefaultImageSetting", "60");
				startStaticsUpdaterRunnable(15, 1, "2", 1);
				Toast.makeText(
						context, String.format(getResources().getString(R.string.PreferencesActivity_NormalImageQualiyPromt)),
						Toast.LENGTH_SHORT).show();
            	dismissPopupWindow();
        		fillData();
			}
		});
		
		rlImageQualityHigh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Controller.getInstance().PreferencesPutString("DefaultImageSetting", "100");
				startStaticsUpdaterRunnable(15, 1, "1", 1);
            	dismissPopupWindow();
        		fillData();
			}
		});
		
		// Three rows make this popup taller, so the shift is one and a half rows; multiplying
		// before dividing keeps integer precision, e.g. 100*3/2 = 150px.
		mPopupOffset = DensityUtil.dip2px(context, 50f)*3/2;
		
		showPopupWindow(layout);
    }

    private void setDefaultBrowser() {
        // Flips the stored flag; turning off clears the preferred http handlers, and turning on
        // registers this app directly or hands the choice to the system.
        if (Controller.getInstance().getPreferences().getBoolean("BrowserSetAsDefault", false)) {
            Controller.getInstance().PreferencesPutBoolean("BrowserSetAsDefault", false);
            clearDefaultBrowser();
        } else {
        	// Stored as true before the outcome is known; the fillData call at the end rebinds the
        	// row, and getViewDefaultBrowser overwrites the flag with the real system state.
        	Controller.getInstance().PreferencesPutBoolean("BrowserSetAsDefault", true);
            PackageManager pm = getPackageManager();
            // Registering a preferred activity directly needs SET_PREFERRED_APPLICATIONS, which a
            // normal app usually lacks, so the fallback below is the common path.
            boolean permission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(
                    "android.permission.SET_PREFERRED_APPLICATIONS", getPackageName()));
            if (permission) {
                setBrowserAsDefault();
            } else {
                Intent localIntent = new Intent();
                localIntent.setAction("android.intent.action.VIEW");
                localIntent.addCategory("android.intent.category.BROWSABLE");
                localIntent.setData(Uri.parse("http://m.baidu.com"));
                // Targets the platform's resolver activity so the user can pick this browser and
                // mark it as the default; the toast tells them which entry to choose.
                localIntent.setComponent(new ComponentName("android",
                        "com.android.internal.app.ResolverActivity"));

                context.startActivity(localIntent);
                Toast.makeText(
                        context,
                        String.format(getResources().getString(R.string.replace_select),
                                getResources().getString(R.string.ApplicationName)),
                        Toast.LENGTH_SHORT).show();
            }
    	}
        // Rebinding the rows also re-checks which browser the system actually resolves to.
        fillData();
    }

    /**
     * Finds every activity that handles a browsable http VIEW and clears the preferred activities
     * of each owning package, so no default browser remains.
     */
    private void clearDefaultBrowser() {
    	PackageManager manager = this.getPackageManager();
        String category_default = "android.intent.category.DEFAULT";
        String category_browsable = "android.intent.category.BROWSABLE";
        String action = "android.intent.action.VIEW";

        Intent queryIntent = new Intent(action);
        queryIntent.addCategory(category_browsable);
        queryIntent.addCategory(category_default);
        Uri uri = Uri.parse("http://");
        queryIntent.setDataAndType(uri, null);
        List<ResolveInfo> list = manager.queryIntentActivities(queryIntent,
                PackageManager.GET_INTENT_FILTERS);
        
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo r = list.get(i);
                ActivityInfo activityInfo = r.activityInfo;
                String packageName = activityInfo.packageName;
                // Failures are ignored per package so one refused package does not stop the others
                // from being cleared.
                try {
                    manager.clearPackagePreferredActivities(packageName);
                } catch (Exception linkErr) {
                }
            }
        }
    }
    
    /**
     * Makes this app's main activity the preferred handler for http VIEW intents that have the
     * DEFAULT and BROWSABLE categories.
     */
    private void setBrowserAsDefault() {
        String packageName = this.getPackageName();
        String activityName = MainActivity.class.getName();

        PackageManager manager = this.getPackageManager();
        String category_default = "android.intent.category.DEFAULT";
        String category_browsable = "android.intent.category.BROWSABLE";
        String action = "android.intent.action.VIEW";

        // Filter the new preference is registered under; it matches by scheme, as passed through
        // MATCH_CATEGORY_SCHEME below.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category_default);
        filter.addCategory(category_browsable);
        filter.addDataScheme("http");

        Intent queryIntent = new Intent(action);
        queryIntent.addCategory(category_browsable);
        queryIntent.addCategory(category_default);
        Uri uri = Uri.parse("http://");
        queryIntent.setDataAndType(uri, null);
        List<ResolveInfo> list = manager.queryIntentActivities(queryIntent,
                PackageManager.GET_INTENT_FILTERS);
        if (list != null) {
            try {
                // addPreferredActivity needs the full set of components the choice was made from,
                // so every current http handler is collected, this app included.
                ComponentName[] set = new ComponentName[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    ResolveInfo r = list.get(i);
                    ActivityInfo activityInfo = r.activityInfo;
                    String packageName_2 = activityInfo.packageName;
                    String activityName_2 = activityInfo.name;

                    // Existing defaults of every handler are cleared first so the new preference
                    // is not overridden by an older one.
                    manager.clearPackagePreferredActivities(packageName_2);
                    ComponentName component = new ComponentName(packageName_2, activityName_2);
                    set[i] = component;
                }

                ComponentName component = new ComponentName(packageName, activityName);
                manager.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_SCHEME, set,
                        component);

                Toast.makeText(this,
                        getResources().getString(R.string.PreferencesActivity_SetDefaultBrowserToastOK),
                        Toast.LENGTH_SHORT).show();
                // Written directly to the default preferences, matching the outcome of the
                // registration.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("BrowserSetAsDefault", true).commit();
            } catch (Exception e) {
                Toast.makeText(this, getResources().getString(R.string.PreferencesActivity_SetDefaultBrowserToastFail),
                        Toast.LENGTH_SHORT).show();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("BrowserSetAsDefault", false).commit();
            }
        }
    }

    /**
     * Opens a dialog with a checkable list of record kinds; toggles change mChoiceResult at once,
     * OK clears the checked kinds, and Cancel restores the selection as it was when the dialog
     * opened.
     */
    private void clearRecords() {
        // 保存选项副本，取消时恢复
        final boolean[] originalChoiceResult = mChoiceResult.clone();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alert = builder.create();
        // The dialog is shown before its window content is replaced with the custom layout below.
        alert.show();
        alert.setCanceledOnTouchOutside(false);
        Window window = alert.getWindow();

        // 设置背景透明度
        WindowManager.LayoutParams lp = window.getAttributes();
        // 0 turns off the dimming behind the dialog.
        lp.dimAmount = 0.0f;
        // 调整亮度
        ScreenBrightnessManager.screenBrightnessAdjust(window, context);
        window.setAttributes(lp);

        // 获取Window主布局
        LayoutInflater inflater = (LayoutInflater) INSTANCE
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.preference_clear_record,
                null);

        window.setContentView(layout);

        // 加载按钮
        mListView = (ListView) window.findViewById(R.id.clear_record_gridview);
        Button mButtonOk = (Button) window.findViewById(R.id.clear_record_ok);
        Button mButtonCancle = (Button) window.findViewById(R.id.clear_record_cancel);
        mListView.setDivider(null);
        final MyClearAdapter adapter = new MyClearAdapter(this);
        mListView.setAdapter(adapter);
        // Records the list's natural height once, after its first layout, then removes itself so
        // later layouts do not overwrite the value.
        ViewTreeObserver vto2 = mListView.getViewTreeObserver();  
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override  
			public void onGlobalLayout() { 
				mListView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
				mListViewHight = mListView.getMeasuredHeight(); 
			}
		}); 
        
        // In landscape the list is capped at the display height minus 180dp so the buttons still
        // fit, e.g. 720px minus 360px at density 2 leaves 360px.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
        	ViewGroup.LayoutParams params = mListView.getLayoutParams();
        	params.height = INSTANCE.getWindowManager().getDefaultDisplay().getHeight() - DensityUtil.dip2px(context, 180f);
        	mListView.setLayoutParams(params);
		}

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions map one-to-one onto mChoices; the refresh redraws the checkbox images.
                if (mChoiceResult[position]) {
                    mChoiceResult[position] = false;
                } else {
                    mChoiceResult[position] = true;
                }
                adapter.notifyDataSetChanged();
            }
        });

        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears with the current selection; the list reference is dropped so
                // onConfigurationChanged stops resizing a closed dialog.
                alert.cancel();
                doClearRecords();
                mListView = null;
            }
        });

        mButtonCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.cancel();
                // The clone keeps its own values, so toggles made in this dialog are discarded.
                mChoiceResult = originalChoiceResult;
                mListView = null;
            }
        });
    }

    private void doClearRecords() {

        // Nothing happens when no kind is checked; otherwise a progress dialog is shown, and
        // RecordsClearer starts its own thread and dismisses that dialog when done.
        if (mChoiceResult[0] || mChoiceResult[1] || mChoiceResult[2] || mChoiceResult[3] || mChoiceResult[4] || mChoiceResult[5]) {
            mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.Commons_PleaseWait), getResources()
                    .getString(R.string.Commons_ClearingRecords));

            new RecordsClearer();
        }
    }

    protected void isPasswordSave() {
        // Two choices, save or never save; the stored flag defaults to true.
        layout = getLayoutInflater().inflate(R.layout.setting_item_popup_save_password, null, false);
        RelativeLayout passwordSave = (RelativeLayout) layout.findViewById(R.id.popup_save_password_save);
        RelativeLayout passwordNoSave = (RelativeLayout) layout.findViewById(R.id.popup_save_password_no);
        ImageView passwordSaveImg = (ImageView) layout.findViewById(R.id.popup_save_password_save_img);
        ImageView passwordNoSaveImg = (ImageView) layout.findViewById(R.id.popup_save_password_no_img);

        if (Controller.getInstance().getPreferences().getBoolean("BrowserEnablePasswords", true)) {
            passwordSaveImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
        }else {
        	passwordNoSaveImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
		}
        passwordSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Controller.getInstance().PreferencesPutBoolean("BrowserEnablePasswords", true);
            	dismissPopupWindow();
        		fillData();
            }
        });

        passwordNoSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Controller.getInstance().PreferencesPutBoolean("BrowserEnablePasswords", false);
            	dismissPopupWindow();
        		fillData();
            }
        });
        
        // Two rows need only the base shift, since 50dp*2/2 equals 50dp.
        mPopupOffset = DensityUtil.dip2px(context, 50f)*2/2;
        
        showPopupWindow(layout);
    }

    protected void exitClearHistory() {
        // Clear-on-exit defaults to off; a click flips it and refreshes the checkbox.
        if (Controller.getInstance().getPreferences().getBoolean("BrowserExitClear", false)) {
        	Controller.getInstance().PreferencesPutBoolean("BrowserExitClear", false);
        }else {
        	Controller.getInstance().PreferencesPutBoolean("BrowserExitClear", true);
		}
        fillData();
    }

    protected void exitBrowserHint() {
        // The exit prompt defaults to on; a click flips it.
        if (Controller.getInstance().getPreferences().getBoolean("BrowserEnableExit", true)) {
        	Controller.getInstance().PreferencesPutBoolean("BrowserEnableExit", false);
        }else {
        	Controller.getInstance().PreferencesPutBoolean("BrowserEnableExit", true);
		}
        fillData();
    }

    protected void networkSetting() {
    	// 跳转至系统网络设置界面
    	if (Build.VERSION.SDK_INT > 10) {
    		startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
		}else {
			startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
		}
        
    }

    protected void enableJavaScript() {
        // JavaScript defaults to on; a click flips it.
        if (Controller.getInstance().getPreferences().getBoolean("BrowserEnableJavascript", true)) {
        	Controller.getInstance().PreferencesPutBoolean("BrowserEnableJavascript", false);
        }else {
        	Controller.getInstance().PreferencesPutBoolean("BrowserEnableJavascript", true);
		}
        fillData();
    }

    /*插件设置PopupWindow*/
    protected void enablePlugins() {
    	// On API 7 and below, plugins are a simple on/off flag under a separate key; newer
    	// versions get a three-way popup.
    	if (Build.VERSION.SDK_INT <= 7) {
    		if (Controller.getInstance().getPreferences()
    				.getBoolean("BrowserEnablePluginsEclair", true)) {
    			Controller.getInstance().PreferencesPutBoolean("BrowserEnablePluginsEclair", false);
    		}else {
    			Controller.getInstance().PreferencesPutBoolean("BrowserEnablePluginsEclair", true);
    		}
    		fillData();
		}else {
			layout = getLayoutInflater().inflate(R.layout.setting_item_popup_enable_plugins, null, false);
			RelativeLayout enablePluginsOff = (RelativeLayout) layout.findViewById(R.id.popup_enable_plugins_off);
			RelativeLayout enablePluginsOndemend = (RelativeLayout) layout.findViewById(R.id.popup_enable_plugins_ondemend);
			RelativeLayout enablePluginsOn = (RelativeLayout) layout.findViewById(R.id.popup_enable_plugins_on);
			ImageView enablePluginsOffImg = (ImageView) layout.findViewById(R.id.popup_enable_plugins_off_img);
			ImageView enablePluginsOndemendImg = (ImageView) layout.findViewById(R.id.popup_enable_plugins_ondemend_img);
			ImageView enablePluginsOnImg = (ImageView) layout.findViewById(R.id.popup_enable_plugins_on_img);

			// Stored values use the WebSettings.PluginState names; anything other than OFF or ON
			// is treated as on-demand.
			String choose = Controller.getInstance().getPreferences().getString("BrowserEnablePlugins", WebSettings.PluginState.ON_DEMAND.toString());

			if (choose.equals("OFF")) {
				enablePluginsOffImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
			} else if (choose.equals("ON")) {
				enablePluginsOnImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
			}else {
				enablePluginsOndemendImg.setBackgroundResource(R.drawable.setting_item_popup_choose);
			}
			enablePluginsOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					Controller.getInstance().PreferencesPutString("BrowserEnablePlugins", "OFF");
					dismissPopupWindow();
					fillData();
				}
			});
			enablePluginsOndemend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					Controller.getInstance().PreferencesPutString("BrowserEnablePlugins", "ON_DEMAND");
					dismissPopupWindow();
					fillData();
				}
			});
			enablePluginsOn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					Controller.getInstance().PreferencesPutString("BrowserEnablePlugins", "ON");
					dismissPopupWindow();
					fillData();
				}
			});
			mPopupOffset = DensityUtil.dip2px(context, 50f)*3/2;
			showPopupWindow(layout);
		}
    }

    protected void loadOverview() {
        // Overview mode defaults to on; a click flips it.
        if (Controller.getInstance().getPreferences().getBoolean("BrowserLoadWithOverview", true)) {
        	Controller.getInstance().PreferencesPutBoolean("BrowserLoadWithOverview", false);
        }else {
        	Controller.getInstance().PreferencesPutBoolean("BrowserLoadWithOverview", true);
		}
        fillData();
    }

    protected void updataCheck() {
    	// The progress dialog is cancelable, and cancelling it stops the check through uncheck.
    	final ProgressDialog progressRegister = ProgressDialog.show(this,
    			getResources().getText(R.string.replace_checkVersion),
    			getResources().getText(R.string.replace_checking), true, true);     
    	progressRegister.setCanceledOnTouchOutside(false);
    	// Reuses the main activity's Update when one exists, so both screens share one checker;
    	// otherwise a new one is made.
    	update = MainActivity.INSTANCE != null ? MainActivity.INSTANCE.getUpdate() : null;
    	if (update == null) {
    		update = new Update();
		}
    	update.updateCheck(this, 1, progressRegister);
  
        progressRegister.setOnCancelListener(new DialogInterface.OnCancelListener() {  
                   @Override
                   public void onCancel(DialogInterface dialog) {  
                	   update.uncheck();
                   }  
        });  
    }

    protected void browserInfo() {
        // Joins the app name and version text with a space for an OK-only dialog.
        String messsage = getResources().getString(R.string.ApplicationName) + " " +
                getResources().getString(R.string.AboutActivity_VersionText);
        ApplicationUtils.showOkOnlyDialogs(context,
                getResources().getString(R.string.AboutActivity_Title), messsage, null);
    }
    
    public void showPopupWindow(View view) {  
        // Wraps the given view at its own size; focusable so the popup receives the taps on its
        // choices.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setFocusable(true); 
        popupWindow.setOutsideTouchable(false); 
        popupWindow.setTouchable(true);
        popupWindow.update();
        
     // 计算popupwindow展示的左上角坐标
        Rect frame = new Rect();
        // The top of the visible frame is the status bar height, added because the popup is placed
        // in window coordinates.
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int offsetY = 0;
        // With CENTER_VERTICAL, the y value is measured from the window centre; a row in the lower
        // half pushes the popup up by mPopupOffset, and one in the upper half pushes it down, e.g.
        // list 800, row 600..700, status bar 50 and offset 100 gives 650-400+50-100 = 200.
        if ((mBottom+mTop)/2 > mList.getHeight()/2) {
        	offsetY = (mBottom+mTop)/2-mList.getHeight()/2+statusBarHeight-mPopupOffset;
        }else {
        	offsetY = (mBottom+mTop)/2-mList.getHeight()/2+statusBarHeight+mPopupOffset;
        }
        
        popupWindow.showAtLocation(this.findViewById(R.id.system_setting_listview),
        		Gravity.RIGHT|Gravity.CENTER_VERTICAL, 
        		0, 
        		offsetY);
    }

    public void dismissPopupWindow() {
    	// Null before the first popup is shown.
    	if (popupWindow != null) {
    		popupWindow.dismiss();
		}
    }
    
    // 设置当前屏幕亮度值 0--255
    public void setBrightness(int brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness / 255.0f;
        getWindow().setAttributes(lp);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reapplies the shared activity settings after returning from the brightness or system
        // settings screens.
        Controller.getInstance().allActivitySetting(this);
    }
    
    @Override
    protected void onDestroy() {
        // Cleared so static users do not reach a destroyed activity.
        INSTANCE = null;
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	if (mListView != null) {
    	if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
        	ViewGroup.LayoutParams params = mListView.getLayoutParams();
        	params.height = INSTANCE.getWindowManager().getDefaultDisplay().getHeight() - DensityUtil.dip2px(context, 180f);
        	mListView.setLayoutParams(params);
		}else if (mListViewHight>0) {
			ViewGroup.LayoutParams params = mListView.getLayoutParams();
        	params.height = mListViewHight;
        	mListView.setLayoutParams(params);			
		}
    	}
		super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs the selected clearing steps on a new thread started by its own constructor, then
     * notifies the UI thread to close the progress dialog and show a toast.
     */
    private class RecordsClearer implements Runnable {
        /**
         * Created during construction, which happens on the UI thread in doClearRecords, so
         * handleMessage runs there and may touch the dialog.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mProgressDialog.dismiss();
                Toast.makeText(context, R.string.Commons_ClearedRecords, Toast.LENGTH_SHORT).show();
            }
        };

        public RecordsClearer() {
            (new Thread(this)).start();
        }

        @Override
        public void run() {
            // WebView calls run on the UI thread, posted ahead of the message that ends the dialog.
            if (mChoiceResult[0] && MainActivity.INSTANCE != null) {
                final TabManager tabManager = MainActivity.INSTANCE.getTabManager();
                runOnUiThread(new Runnable() {
                    public void run() {
                        for (Tab tab : tabManager.getTabList()) {
                            if (tab.getWebView() != null)
                                tab.getWebView().clearFormData();
                        }
                    }
                });
            }
            // The cache is cleared through the current tab's WebView; clearCache(true) also
            // removes files stored on disk.
            if (mChoiceResult[1] && MainActivity.INSTANCE != null && MainActivity.INSTANCE.getTabManager().getCurrentTab().getWebView() != null) {
                final Tab currentTab = MainActivity.INSTANCE.getTabManager().getCurrentTab();
                runOnUiThread(new Runnable() {
                    public void run() {
                        currentTab.getWebView().clearCache(true);
                    }
                });
                if (isHaveImageSetting) {
                	// 删除自定义WebView缓存
                	CustomCacheManager.removeAllCacheFiles();
				}
            }
            if (mChoiceResult[2]) {
                // The sync manager instance is created before CookieManager is used, as older
                // platform versions require.
                CookieSyncManager.createInstance(SystemSettingActivity.this);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
            }

            if(mChoiceResult[3]){
                // Same call as the history step below with the two flags swapped, so only the
                // bookmark side is selected here.
                BookmarksProviderWrapper.clearHistoryAndOrBookmarks(getContentResolver(), false, true);
            }

            if(mChoiceResult[4]){
                // Input history is removed through the input content provider proxy on this worker
                // thread.
                InputContentProviderProxy.delAllHotDOrReUrl(getContentResolver(), 1);
            }

            // 清除所有TAB的历史记录，不仅仅是当前TAB
            if (mChoiceResult[5]) {
                // Provider history is deleted first, then each tab's WebView back-forward list is
                // cleared on the UI thread.
                BookmarksProviderWrapper.clearHistoryAndOrBookmarks(getContentResolver(), true, false);
                if (MainActivity.INSTANCE != null) {
                    final TabManager tabManager = MainActivity.INSTANCE.getTabManager();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            for (Tab tab : tabManager.getTabList()) {
                                if (tab.getWebView() != null)
                                    tab.getWebView().clearHistory();
                            }
                        }
                    });
                }

            }

            // Sent last so the toast appears only after all provider and cookie work on this
            // thread is done.
            handler.sendEmptyMessage(0);
        }
    }

    // 清除记录使用的Adapter
    public class MyClearAdapter extends BaseAdapter {
        /**
         * One holder slot per option; each getView call overwrites the slot for that position.
         */
        ViewClearHolder holder[] = new ViewClearHolder[mChoices.length];

        private LayoutInflater mInflater;

        public MyClearAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mChoices.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, with no view reuse; the list is only six rows
            // long.
            View view = mInflater.inflate(R.layout.preference_clear_record_item, null);
            holder[position] = new ViewClearHolder();
            holder[position].mChockBox = (ImageView) view.findViewById(R.id.pre_item_checkbox);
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

    public class ViewClearHolder {
        public ImageView    mChockBox;
        public TextView     mTxtView;
        public LinearLayout mlinearLayout;
    }
    
    /*设置总的布局adapter*/
    private class MyListAdapter extends BaseAdapter {

    	 private LayoutInflater mInflater;
    	 private Context mContext;
    	 /**
    	  * Scratch summary text shared by the row builders; each builder sets it before use.
    	  */
    	 private String choose = null;
    	 /**
    	  * Transparent color used where a row shows no icon or image.
    	  */
    	 private int nu = R.color.home_page_backgroup_null;

    	        public MyListAdapter(Context context) {
    	            mInflater = LayoutInflater.from(context);
    	            mContext = context;
    	        }

    	        @Override
    	        public int getCount() {
    	            // For example 5+5+5+3+1 = 19 rows with the image option.
    	            return mGroup[0]+mGroup[1]+mGroup[2]+mGroup[3]+mGroup[4];
    	        }

    	        @Override
    	        public Object getItem(int position) {
    	            return null;
    	        }

    	        @Override
    	        public long getItemId(int position) {
    	            return 0;
    	        }

    	        @Override
    	        public View getView(int position, View convertView, ViewGroup parent) {
    	            ViewHolder holder;
    	            // Rows are recycled, so getViewHolder sets every visible attribute on each
    	            // bind to clear any leftovers from a previous row.
    	            if (convertView == null) {
    	            	holder = new ViewHolder();
    	                convertView = mInflater.inflate(R.layout.system_setting_listview_item, null);
    	                holder.mTitleBackground = (RelativeLayout) convertView
                                .findViewById(R.id.system_content_title_item);                      
    	                holder.mTitle = (TextView) convertView.findViewById(R.id.system_content_title_text);
    	                holder.mChildBackground = (RelativeLayout) convertView
                                .findViewById(R.id.system_content_listview_item);                            
    	                holder.mIcon = (ImageView) convertView.findViewById(R.id.system_content_icon);
    	                holder.mImg = (ImageView) convertView.findViewById(R.id.system_content_img);
    	                holder.mName = (TextView) convertView.findViewById(R.id.system_content_name);
    	                holder.mNew = (ImageView) convertView.findViewById(R.id.system_content_new);
    	                holder.mChoose = (TextView) convertView.findViewById(R.id.system_content_choose);
    	                holder.mLine = (ImageView) convertView.findViewById(R.id.system_content_line2);
    	                convertView.setTag(holder);
    	            } else {
    	                holder = (ViewHolder) convertView.getTag();
    	            }

    	            if (position < mGroup[0]) {
    	            	int group = 0;
    	            	int itemnun = position;
    	        		if (isHaveImageSetting) {
    	        			switch (itemnun) {
    	        			case 0:
    	        				getViewTitle(holder, group, itemnun);
    	        				break;
    	        			case 1:
    	        				getViewDefaultZoomLevel(holder, group, itemnun);
    	        				break;
    	        			case 2:
    	        				getViewImageQuality(holder, group, itemnun);
    	        				break;
    	        			case 3:
    	        				getViewAdjustBrightness(holder, group, itemnun);
    	        				break;
    	        			case 4:
    	        				getViewDefaultBrowser(holder, group, itemnun);
    	        				break;
    	        			}
    	        		} else {
    	        			switch (itemnun) {
    	        			case 0:
    	        				getViewTitle(holder, group, itemnun);
    	        				break;
    	        			case 1:
    	        				getViewDefaultZoomLevel(holder, group, itemnun);
    	        				break;
    	        			case 2:
    	        				getViewAdjustBrightness(holder, group, itemnun);
    	        				break;
    	        			case 3:
    	        				getViewDefaultBrowser(holder, group, itemnun);
    	        				break;
    	        			}
    	        		}
    				}else if (position < mGroup[0]+mGroup[1]) {
    					int group = 1;
    					int itemnun = position-mGroup[0];
    					switch (itemnun) {
    					case 0:
    						getViewTitle(holder, group, itemnun);
    		                break;
    					case 1:
    						getViewClearRecords(holder, group, itemnun);
    		                break;
    		            case 2:
    		            	getViewisPasswordSave(holder, group, itemnun);
    		                break;
    		            case 3:
    		            	getViewExitClearHistory(holder, group, itemnun);
    		                break;
    		            case 4:
    		            	getViewExitBrowserHint(holder, group, itemnun);
    		                break;
    		    		}
    				}else if (position < mGroup[0]+mGroup[1]+mGroup[2]) {
    					int group = 2;
    					int itemnun = position-mGroup[0]-mGroup[1];
    					switch (itemnun) {
    					case 0:
    						getViewTitle(holder, group, itemnun);
    		                break;
    					case 1:
    						getViewNetworkSetting(holder, group, itemnun);
    		                break;
    		            case 2:
    		            	getViewEnableJavaScript(holder, group, itemnun);
    		                break;
    		            case 3:
    		            	getViewEnablePlugins(holder, group, itemnun);
    		                break;
    		            case 4:
    		            	getViewLoadOverview(holder, group, itemnun);
    		                break;
    		    		}
    				}else if (position < mGroup[0]+mGroup[1]+mGroup[2]+mGroup[3]) {
    					int group = 3;
    					int itemnun = position-mGroup[0]-mGroup[1]-mGroup[2];
    					switch (itemnun) {
    					case 0:
    						getViewTitle(holder, group, itemnun);
    		                break;
    					case 1:
    						getViewUpdataCheck(holder, group, itemnun);
    		                break;
    		            case 2:
    		            	getViewBrowserInfo(holder, group, itemnun);
    		                break;
    		    		}
    				}else {
    					int group = 4;	
    					getViewTitle(holder, group, 0);
    				}
    	            return convertView;
    	        }

    	        /**
    	         * Item 0 of each group is its header; the header text depends on the group.
    	         */
    	        private void getViewTitle(ViewHolder holder, int group, int position) {
    	        	String title = "";
    				switch (group) {
					case 0:
						title = mContext.getResources().getString(R.string.PreferencesActivity_BrowserSettingsCategoryTitle);
						break;
					case 1:
						title = mContext.getResources().getString(R.string.PreferencesActivity_PrivacySettingsCategoryTitle);
						break;
					case 2:
						title = mContext.getResources().getString(R.string.PreferencesActivity_AdvancedSettingsCategoryTitle);
						break;
					case 3:
						title = mContext.getResources().getString(R.string.PreferencesActivity_AboutCategoryTitle);
						break;
					}
					// Position 0 sends getViewHolder into its header branch, which uses only the
					// name.
					getViewHolder(holder, group, position, nu, title, false, "", nu);
				}

				private void getViewDefaultZoomLevel(ViewHolder holder, int group, int position) {
					String name = mContext.getResources().getString(R.string.PreferencesActivity_DefaultZoomPreferenceTitle);
					// FAR shows the far text; MEDIUM, CLOSE and any other value show the close
					// text.
					choose = Controller.getInstance().getPreferences().getString("DefaultZoomLevel", WebSettings.ZoomDensity.MEDIUM.toString());
					if (choose.equals("CLOSE")) {
						choose = mContext.getResources().getString(R.string.PreferencesActivity_DefaultZoomClose);
					}else if (choose.equals("FAR")) {
						choose = mContext.getResources().getString(R.string.PreferencesActivity_DefaultZoomFar);
					}else {
						choose = mContext.getResources().getString(R.string.PreferencesActivity_DefaultZoomClose);
					}
					getViewHolder(holder, group, position, R.drawable.setting_item_text_size, name, false, choose, R.drawable.setting_item_more);
				}

				private void getViewImageQuality(ViewHolder holder, int group,
						int position) {
					boolean newfun = false;
					// The new badge appears until the first tap on this row stores 1.
					if (mNewImage == 0) {
						newfun = true;
					}
					String name = mContext.getResources().getString(R.string.PreferencesActivity_ImageSettingPreferenceTitle);
					choose = Controller.getInstance().getPreferences().getString("DefaultImageSetting", "100");
					if (choose.equals("30")) {
						choose = mContext.getResources().getString(R.string.PreferencesActivity_ImageSettingLow);						
					}else if (choose.equals("60")) {
						choose = mContext.getResources().getString(R.string.PreferencesActivity_ImageSettingNorm);
					}else {
						choose = mContext.getResources().getString(R.string.PreferencesActivity_ImageSettingHigh);
					}
					getViewHolder(holder, group, position, R.drawable.setting_item_image_setting, name, newfun, choose, R.drawable.setting_item_more);
				}
				
				private void getViewAdjustBrightness(ViewHolder holder, int group, int position) {
					String name = mContext.getResources().getString(R.string.PreferencesActivity_AdjustBrightnessPreferenceTitle);
					getViewHolder(holder, group, position, R.drawable.setting_item_brightness_set, name, false, "", R.drawable.setting_item_omit);
				}
				
				private void getViewDefaultBrowser(ViewHolder holder, int group,
						int position) {
					// Each bind asks the package manager for the real default browser and stores
					// the answer, so the checkbox follows the system state even after a change
					// made outside the app.
					Controller.getInstance().PreferencesPutBoolean("BrowserSetAsDefault", checkCurrentBrowser());
					String name = mContext.getResources().getString(R.string.PreferencesActivity_SetDefaultBrowserPreference);
					int img;
		        	if (Controller.getInstance().getPreferences().getBoolean("BrowserSetAsDefault", false)) {
		        		img = R.drawable.setting_item_checkbox_open;
        			}else {
        				img = R.drawable.setting_item_checkbox_close;
        			}
		        	getViewHolder(holder, group, position, R.drawable.setting_item_browser_default, name, false, "", img);
				}
				
				private void getViewClearRecords(ViewHolder holder, int group,
						int position) {
					String name = mContext.getResources().getString(R.string.PreferencesActivity_PrivacyPreferenceTitle);
		        	getViewHolder(holder, group, position, R.drawable.setting_item_clear_records, name, false, "", R.drawable.setting_item_omit);
				}
				
				private void getViewisPasswordSave(ViewHolder holder, int group,
						int position) {
					String name = mContext.getResources().getString(R.string.PreferencesActivity_EnablePasswordsPreferenceTitle);
		        	if (Controller.getInstance().getPreferences().getBoolean("BrowserEnablePasswords", true)) {
		        		choose = mContext.getResources().getString(R.string.PreferencesActivity_EnablePasswordsSave);
        			}else {
        				choose = mContext.getResources().getString(R.string.PreferencesActivity_EnablePasswordsNeverSave);
        			}
		        	getViewHolder(holder, group, position, R.drawable.setting_item_password_save, name, false, choose, R.drawable.setting_item_more);
				}
				
				private void getViewExitClearHistory(ViewHolder holder, int group,
						int position) {
					String name = mContext.getResources().getString(R.string.PreferencesActivity_BrowserClearHisExitPreference);
					int img;
		            if (Controller.getInstance().getPreferences().getBoolean("BrowserExitClear", false)) {
						img = R.drawable.setting_item_checkbox_open;
					} else {
						img = R.drawable.setting_item_checkbox_close;
					}
		            getViewHolder(holder, group, position, R.drawable.setting_item_clearhis_exit, name, false, "", img);
				}
				
				private void getViewExitBrowserHint(ViewHolder holder, int group,
						int position) {
					String name = mContext.getResources().getString(R.string.PreferencesActivity_BrowserExitPreference);
					int img;
		            if (Controller.getInstance().getPreferences().getBoolean("BrowserEnableExit", true)) {
						img = R.drawable.setting_item_checkbox_open;
					} else {
						img = R.drawable.setting_item_checkbox_close;
					}
		            getViewHolder(holder, group, position, R.drawable.setting_item_exit_browser, name, false, "", img);
				}
				
				private void getViewNetworkSetting(ViewHolder holder, int group,
						int position) {
					String name = mContext.getResources().getString(R.string.PreferencesActivity_NetworkSettingTitle);
		        	getViewHolder(holder, group, position, R.drawable.setting_item_network_setting, name, false, "", R.drawable.setting_item_omit);
				}
				
				private void getViewEnableJavaScript(ViewHolder holder, int group,
						int position) {
					String name = mContext.getResources().getString(R.string.PreferencesActivity_EnableJavascriptPreferenceTitle);
					int img;
		        	if (Controller.getInstance().getPreferences().getBoolean("BrowserEnableJavascript", true)) {
		        		img = R.drawable.setting_item_checkbox_open;
        			}else {
        				img = R.drawable.setting_item_checkbox_close;
        			}
		        	getViewHolder(holder, group, position, R.drawable.setting_item_enable_js, name, false, "", img);
				}
				
				private void getViewEnablePlugins(ViewHolder holder, int group,
						int position) {
					String name = mContext.getResources().getString(R.string.PreferencesActivity_EnablePluginsTitle);
					int img;
					// On API 7 and below this row is a checkbox with no summary; newer versions
					// show the chosen plugin mode and a more arrow.
					if (Build.VERSION.SDK_INT <= 7) {
		        		choose = "";
		        		if (Controller.getInstance().getPreferences().getBoolean("BrowserEnablePluginsEclair", true)) {
		        			img = R.drawable.setting_item_checkbox_open;
            			}else {
            				img = R.drawable.setting_item_checkbox_close;
            			}					
					}else {
						choose = Controller.getInstance().getPreferences().getString("BrowserEnablePlugins", WebSettings.PluginState.ON_DEMAND.toString());

		                if (choose.equals("OFF")) {
		                	choose = mContext.getResources().getString(R.string.PreferencesActivity_PluginsAlwaysOff);
		                } else if (choose.equals("ON")) {
		                	choose = mContext.getResources().getString(R.string.PreferencesActivity_PluginsAlwaysOn);
		                }else {
		                	choose = mContext.getResources().getString(R.string.PreferencesActivity_PluginsOnDemand);
		    			}
		                img = R.drawable.setting_item_more;
					}
					getViewHolder(holder, group, position, R.drawable.setting_item_enable_plugins, name, false, choose, img);
				}
				
				private void getViewLoadOverview(ViewHolder holder, int group,
						int position) {
					String name = mContext.getResources().getString(R.string.PreferencesActivity_WithOverviewPreferenceTitle);
					int img;
		        	if (Controller.getInstance().getPreferences().getBoolean("BrowserLoadWithOverview", true)) {
		        		img = R.drawable.setting_item_checkbox_open;
        			}else {
        				img = R.drawable.setting_item_checkbox_close;
        			}
		        	getViewHolder(holder, group, position, R.drawable.setting_item_load_overview, name, false, "", img);
				}
				
				private void getViewUpdataCheck(ViewHolder holder, int group,
						int position) {
					String name = mContext.getResources().getString(R.string.PreferencesActivity_UpdataDetectionPreferenceTitle);
		        	getViewHolder(holder, group, position, R.drawable.setting_item_updata_check, name, false, "", R.drawable.setting_item_omit);
				}
				
				private void getViewBrowserInfo(ViewHolder holder, int group,
						int position) {
					String name = mContext.getResources().getString(R.string.PreferencesActivity_AboutPreferenceTitle);
		        	getViewHolder(holder, group, position, R.drawable.setting_item_browser_about, name, false, "", R.drawable.setting_item_omit);
				}

				/**
				 * Position 0 shows only the header; any other position shows the item with its
				 * icon, name, badge, summary and trailing image, plus a background that depends on
				 * where it sits in its group.
				 */
				private void getViewHolder(ViewHolder holder, int group, int position,
						int icon, String name, boolean newfun, String choose, int img) {

					
					if (position == 0) {
						holder.mChildBackground.setVisibility(View.GONE);
						holder.mTitleBackground.setVisibility(View.VISIBLE);			
				    	holder.mTitle.setText(name);
					}else {
						holder.mChildBackground.setVisibility(View.VISIBLE); 
						holder.mTitleBackground.setVisibility(View.GONE);
						holder.mIcon.setBackgroundResource(icon);
						holder.mName.setText(name);
						if (newfun) {
							holder.mNew.setBackgroundResource(R.drawable.dialog_function_new);
						}else {
							holder.mNew.setBackgroundResource(R.color.home_page_backgroup_null);
						}
						holder.mChoose.setText(choose);
				    	holder.mImg.setBackgroundResource(img);
				    	// Position 1 is the top of the group, position mGroup[group]-1 the bottom,
				    	// and the rest are middle rows, e.g. in the 3-row about group item 1 is
				    	// top and item 2 is bottom; only middle and top rows draw a bottom line.
				    	if (position == 1) {
				    		holder.mChildBackground.setBackgroundResource(R.drawable.system_setting_item_bg_top);
				    		holder.mLine.setBackgroundResource(R.drawable.system_setting_item_bottom_line);	                
						} else if (position == mGroup[group]-1) {
							holder.mChildBackground.setBackgroundResource(R.drawable.system_setting_item_bg_bottom);
				    		holder.mLine.setBackgroundResource(R.color.home_page_backgroup_null);	
						} else {
							holder.mChildBackground.setBackgroundResource(R.drawable.system_setting_item_bg_mid);
							holder.mLine.setBackgroundResource(R.drawable.system_setting_item_bottom_line);
						}
					}
				}
    }

    /**
     * Cached child views of one settings row, stored as the row's tag for reuse.
     */
    public final class ViewHolder {
    	public RelativeLayout mTitleBackground;
        public TextView mTitle;
        public RelativeLayout mChildBackground;
        public ImageView mIcon;
        public ImageView mImg;
        public TextView mName;
        public ImageView mNew;
        public TextView mChoose;
        public ImageView mLine;
    }

    private void startStaticsUpdaterRunnable(int actionId, int sendType, String param1, int param2) {
        // Forwards the statistics event with this activity's context.
        StatisticsUpdateRunnable.startStaticsUpdaterRunnable(this.context, actionId, sendType, param1, param2);
    }
}
