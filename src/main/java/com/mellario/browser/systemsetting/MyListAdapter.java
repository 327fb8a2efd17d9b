/*
 * Renders a settings list made of five consecutive groups, whose row counts come from the int
 * array passed in. getView turns a flat list position into a group and an index inside that group;
 * index 0 is the group's header row. For each row, a helper reads the stored value from
 * ConfigManager and turns it into a localized label or a checkbox drawable. Every helper ends in
 * getViewHolder, which switches between the header layout and the item layout and picks the top,
 * middle or bottom background. Binding the default-browser row also writes a preference, using the
 * result of resolving an http VIEW intent.
 */
package com.mellario.browser.systemsetting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;

public class MyListAdapter extends BaseAdapter {

	/**
	 * Created from the constructor's context and used only to inflate recycled rows in getView.
	 */
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Row count per group, each count including the group's header row; getCount and getView read
	 * indices 0 to 4, so five entries are required. Example: {5,5,4,3,1} gives 18 rows.
	 */
	private int[] mGroup;
	/**
	 * Scratch label shared by several row helpers; each helper overwrites it before use, so its
	 * value matters only within a single bind.
	 */
	private String choose = null;
	/**
	 * Transparent color resource used as the icon and indicator for header rows.
	 */
	private int nu = R.color.home_page_backgroup_null;
	/**
	 * True on API 11 and above, where group 0 gains an image-quality row; mGroup[0] has to match
	 * (5 rows with it, 4 without) for the switch cases below to line up.
	 */
	private boolean isHaveImageSetting = false;

	public MyListAdapter(Context context, int[] group) {
		this.mInflater = LayoutInflater.from(context);
		mContext = context;
		mGroup = group;
		if (Build.VERSION.SDK_INT < 11) {
			isHaveImageSetting = false;
		} else {
			isHaveImageSetting = true;
		}
	}

	public int getCount() {
		// Total rows is the plain sum of the five group sizes; with {5,5,4,3,1} this returns 18.
		return mGroup[0] + mGroup[1] + mGroup[2] + mGroup[3] + mGroup[4];
	}

	public Object getItem(int position) {
		// No row data object is exposed; a row is identified by its position alone.
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and caches the child views only for a new row; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.system_setting_listview_item, null);
			holder.mTitleBackground = (RelativeLayout) convertView
					.findViewById(R.id.system_content_title_item);
			holder.mTitle = (TextView) convertView
					.findViewById(R.id.system_content_title_text);
			holder.mChildBackground = (RelativeLayout) convertView
					.findViewById(R.id.system_content_listview_item);
			holder.mIcon = (ImageView) convertView
					.findViewById(R.id.system_content_icon);
			holder.mImg = (ImageView) convertView
					.findViewById(R.id.system_content_img);
			holder.mName = (TextView) convertView
					.findViewById(R.id.system_content_name);
			holder.mNew = (ImageView) convertView
					.findViewById(R.id.system_content_new);
			holder.mChoose = (TextView) convertView
					.findViewById(R.id.system_content_choose);
			holder.mLine = (ImageView) convertView
					.findViewById(R.id.system_content_line2);
			// Storing the holder lets later binds skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Positions are split by cumulative group sizes. Example with {5,5,4,3,1}: position 7
		// fails < 5, passes < 10, so group 1 with index 7 - 5 = 2, the password row.
		if (position < mGroup[0]) { // 浏览器设置
			int group = 0;
			int itemnun = position;
			// With the image row present, the brightness and default-browser rows move down by one
			// index compared with the else branch.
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
		} else if (position < mGroup[0] + mGroup[1]) { // 隐私设定
			int group = 1;
			// Subtracting the earlier group sizes gives the index inside this group, where 0 is
			// the header.
			int itemnun = position - mGroup[0];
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
		} else if (position < mGroup[0] + mGroup[1] + mGroup[2]) { // 高级设定
			int group = 2;
			int itemnun = position - mGroup[0] - mGroup[1];
			switch (itemnun) {
			case 0:
				getViewTitle(holder, group, itemnun);
				break;
			case 1:
				getViewNetworkSetting(holder, group, itemnun);
				break;
			case 2:
				getViewEnablePlugins(holder, group, itemnun);
				break;
			case 3:
				getViewLoadOverview(holder, group, itemnun);
				break;
			}
		} else if (position < mGroup[0] + mGroup[1] + mGroup[2] + mGroup[3]) { // 关于
			int group = 3;
			int itemnun = position - mGroup[0] - mGroup[1] - mGroup[2];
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
		} else {
			// The last group renders only a header, and getViewTitle has no case for group 4, so
			// that header's text is an empty string.
			int group = 4;
			getViewTitle(holder, group, 0);
		}
		return convertView;
	}

	/**
	 * Maps a group number to its category title string; groups outside 0 to 3 keep the empty
	 * default.
	 */
	private void getViewTitle(ViewHolder holder, int group, int position) {
		String title = "";
		switch (group) {
		case 0:
			title = mContext.getResources().getString(
					R.string.PreferencesActivity_BrowserSettingsCategoryTitle);break;
		case 1:
			title = mContext.getResources().getString(
					R.string.PreferencesActivity_PrivacySettingsCategoryTitle);break;
		case 2:
			title = mContext.getResources().getString(
					R.string.PreferencesActivity_AdvancedSettingsCategoryTitle);break;
		case 3:
			title = mContext.getResources().getString(
					R.string.PreferencesActivity_AboutCategoryTitle);break;
		}
		// For position 0, getViewHolder sets only the title text, so the icon, label and indicator
		// arguments here have no effect.
		getViewHolder(holder, group, position, nu, title, false, "", nu);
	}

	private void getViewDefaultZoomLevel(ViewHolder holder, int group,
			int position) {
		String name = mContext.getResources().getString(
				R.string.PreferencesActivity_DefaultZoomPreferenceTitle);
		// The stored zoom value is read with the MEDIUM density name as its default. CLOSE and FAR
		// each map to their own label, and every other value, MEDIUM included, takes the else
		// branch.
		choose = ConfigManager.getDefaultZoomLevel(WebSettings.ZoomDensity.MEDIUM.toString());
		if(choose.equals("CLOSE")){
			choose = mContext.getResources().getString(
					R.string.PreferencesActivity_DefaultZoomClose);
		}else if(choose.equals("FAR")){
			choose = mContext.getResources().getString(
					R.string.PreferencesActivity_DefaultZoomFar);
		}else{
			choose = mContext.getResources().getString(
					R.string.PreferencesActivity_DefaultZoomClose);
		}
		getViewHolder(holder, group, position, R.drawable.setting_item_text_size,
				name, false, choose, R.drawable.setting_item_more);
	}

	private void getViewImageQuality(ViewHolder holder, int group, int position) {
		boolean newfun = false;
		// The "new" badge shows while the stored flag is 0, which is also the default.
		if(ConfigManager.getSystemImageNewFunction(0) == 0){
			newfun = true;
		}
		String name = mContext.getResources().getString(
				R.string.PreferencesActivity_ImageSettingPreferenceTitle);
		// Stored quality values "30" and "60" map to low and normal; any other value, including
		// the default "100", shows as high.
		choose = ConfigManager.getDefaultImageSetting("100");
		if(choose.equals("30")){
			choose = mContext.getResources().getString(
					R.string.PreferencesActivity_ImageSettingLow);
		}else if(choose.equals("60")){
			choose = mContext.getResources().getString(
					R.string.PreferencesActivity_ImageSettingNorm);
		}else{
			choose = mContext.getResources().getString(
					R.string.PreferencesActivity_ImageSettingHigh);
		}
		getViewHolder(holder, group, position, R.drawable.setting_item_image_setting, name,
				newfun, choose, R.drawable.setting_item_more);
	}
	
	private void getViewAdjustBrightness(ViewHolder holder, int group,
			int position) {
		String name = mContext.getResources().getString(
				R.string.PreferencesActivity_AdjustBrightnessPreferenceTitle);
		getViewHolder(holder, group, position, R.drawable.setting_item_brightness_set, name, false, "",
				R.drawable.setting_item_omit);
	}

	private void getViewDefaultBrowser(ViewHolder holder, int group,
			int position) {
		// Each time this row is bound, it stores whether this app is the system's current http
		// handler, then reads the stored flag to choose the checkbox drawable.
		ConfigManager.setBrowserSetAsDefault(checkCurrentBrowser());
		String name = mContext.getResources().getString(
				R.string.PreferencesActivity_SetDefaultBrowserPreference);
		int img = 0;
		if (ConfigManager.getBrowserSetAsDefault(false)) {
			img = R.drawable.setting_item_checkbox_open;
		} else {
			img = R.drawable.setting_item_checkbox_close;
		}
		getViewHolder(holder, group, position, R.drawable.setting_item_browser_default,
				name, false, "", img);
	}

	private void getViewClearRecords(ViewHolder holder, int group, int position) {
		String name = mContext.getResources().getString(
				R.string.PreferencesActivity_PrivacyPreferenceTitle);
		getViewHolder(holder, group, position, R.drawable.setting_item_clear_records, name,
				false, "", R.drawable.setting_item_omit);
	}

	private void getViewisPasswordSave(ViewHolder holder, int group,
			int position) {
		String name = mContext.getResources().getString(
				R.string.PreferencesActivity_EnablePasswordsPreferenceTitle);
		// Saving passwords counts as enabled when nothing is stored; the result is shown as a text
		// label rather than a checkbox.
		if(ConfigManager.getBrowserEnablePasswords(true)){
			choose = mContext.getResources().getString(
					R.string.PreferencesActivity_EnablePasswordsSave);
		}else{
			choose = mContext.getResources().getString(
					R.string.PreferencesActivity_EnablePasswordsNeverSave);
		}
		getViewHolder(holder, group, position, R.drawable.setting_item_password_save, name, false, choose,
				R.drawable.setting_item_more);
	}

	private void getViewExitClearHistory(ViewHolder holder, int group,
			int position) {
		String name = mContext.getResources().getString(
				R.string.PreferencesActivity_BrowserClearHisExitPreference);
		int img = 0;
		// Clearing history on exit defaults to off, so the checkbox starts closed.
		if (ConfigManager.getBrowserExitClear(false)) {
			img = R.drawable.setting_item_checkbox_open;
		} else {
			img = R.drawable.setting_item_checkbox_close;
		}
		getViewHolder(holder, group, position, R.drawable.setting_item_clearhis_exit, name, false, "",
				img);
	}

	private void getViewExitBrowserHint(ViewHolder holder, int group,
			int position) {
		String name = mContext.getResources().getString(
				R.string.PreferencesActivity_BrowserExitPreference);
		int img = 0;
		// The exit prompt defaults to on.
		if (ConfigManager.getBrowserEnableExit(true)) {
			img = R.drawable.setting_item_checkbox_open;
		} else {
			img = R.drawable.setting_item_checkbox_close;
		}
		getViewHolder(holder, group, position, R.drawable.setting_item_exit_browser, name,
				false, "", img);
	}

	private void getViewNetworkSetting(ViewHolder holder, int group,
			int position) {
		String name = mContext.getResources().getString(
				R.string.PreferencesActivity_NetworkSettingTitle);
		getViewHolder(holder, group, position, R.drawable.setting_item_network_setting, name,
				false, "", R.drawable.setting_item_omit);
	}

	@SuppressWarnings("unused")
	private void getViewEnableJavaScript(ViewHolder holder, int group,
			int position) {
		String name = mContext.getResources().getString(
				R.string.PreferencesActivity_EnableJavascriptPreferenceTitle);
		int img = 0;
		if (ConfigManager.getBrowserEnableJavascript(true)) {
			img = R.drawable.setting_item_checkbox_open;
		} else {
			img = R.drawable.setting_item_checkbox_close;
		}
		getViewHolder(holder, group, position, R.drawable.setting_item_enable_js, name, false, "", img);
	}

	private void getViewEnablePlugins(ViewHolder holder, int group, int position) {
		String name = mContext.getResources().getString(
				R.string.PreferencesActivity_EnablePluginsTitle);
		int img = 0;
		// On API 7 and below, plugins are a boolean checkbox with no label, so choose is reset to
		// "". On newer APIs, a PluginState name is stored instead: OFF and ON get their own
		// labels, any other value shows as on-demand, and the row uses the "more" arrow.
		if (Build.VERSION.SDK_INT <= 7) {
			choose = "";
			if (ConfigManager.getBrowserEnablePluginsEclair(true)) {
				img = R.drawable.setting_item_checkbox_open;
			} else {
				img = R.drawable.setting_item_checkbox_close;
			}
		} else {
			choose = ConfigManager.getBrowserEnablePlugins(WebSettings.PluginState.ON_DEMAND.toString());
			if(choose.equals("OFF")){
				choose = mContext.getResources().getString(
						R.string.PreferencesActivity_PluginsAlwaysOff);
			}else if(choose.equals("ON")){
				choose = mContext.getResources().getString(
						R.string.PreferencesActivity_PluginsAlwaysOn);
			}else{
				choose = mContext.getResources().getString(
						R.string.PreferencesActivity_PluginsOnDemand);
			}
			img = R.drawable.setting_item_more;
		}
		getViewHolder(holder, group, position, R.drawable.setting_item_enable_plugins, name, false, choose, img);
	}

	private void getViewLoadOverview(ViewHolder holder, int group, int position) {
		String name = mContext.getResources().getString(
				R.string.PreferencesActivity_WithOverviewPreferenceTitle);
		int img = 0;
		// Loading pages in overview mode defaults to on.
		if (ConfigManager.getBrowserLoadWithOverview(true)) {
			img = R.drawable.setting_item_checkbox_open;
		} else {
			img = R.drawable.setting_item_checkbox_close;
		}
		getViewHolder(holder, group, position, R.drawable.setting_item_load_overview, name, false, "", img);
	}

	private void getViewUpdataCheck(ViewHolder holder, int group, int position) {
		String name = mContext.getResources().getString(R.string.PreferencesActivity_UpdataDetectionPreferenceTitle);
		getViewHolder(holder, group, position, R.drawable.setting_item_updata_check, name, false, "", R.drawable.setting_item_omit);
	}

	private void getViewBrowserInfo(ViewHolder holder, int group, int position) {
		String name = mContext.getResources().getString(R.string.PreferencesActivity_AboutPreferenceTitle);
		getViewHolder(holder, group, position, R.drawable.setting_item_browser_about, name, false, "", R.drawable.setting_item_omit);
	}

	/**
	 * Position 0 shows only the header layout. Any other position shows the item layout, with its
	 * icon, name, badge, label and right-hand indicator.
	 */
	private void getViewHolder(ViewHolder holder, int group, int position, int icon, String name,
			boolean newfun, String choose, int img) {
		if (position == 0) {
			holder.mChildBackground.setVisibility(View.GONE);
			holder.mTitleBackground.setVisibility(View.VISIBLE);
			holder.mTitle.setText(name);
		} else {
			holder.mChildBackground.setVisibility(View.VISIBLE);
			holder.mTitleBackground.setVisibility(View.GONE);
			holder.mIcon.setBackgroundResource(icon);
			holder.mName.setText(name);
			// The badge background is reset in both branches, because a recycled view may still
			// carry the badge from another row.
			if (newfun) {
				holder.mNew.setBackgroundResource(R.drawable.dialog_function_new);
			} else {
				holder.mNew.setBackgroundResource(R.color.home_page_backgroup_null);
			}
			holder.mChoose.setText(choose);
			holder.mImg.setBackgroundResource(img);
			// The first item after the header gets the top background. The group's last item
			// (mGroup[group] - 1) gets the bottom background and no divider. Example for a group
			// of size 3: position 1 is top and position 2 is bottom. In a group of size 2,
			// position 1 matches the first test and is drawn as top.
			if (position == 1) {
				holder.mChildBackground.setBackgroundResource(R.drawable.system_setting_item_bg_top);
				holder.mLine.setBackgroundResource(R.drawable.system_setting_item_bottom_line);
			} else if (position == mGroup[group] - 1) {
				holder.mChildBackground.setBackgroundResource(R.drawable.system_setting_item_bg_bottom);
				holder.mLine.setBackgroundResource(R.color.home_page_backgroup_null);
			} else {
				holder.mChildBackground.setBackgroundResource(R.drawable.system_setting_item_bg_mid);
				holder.mLine.setBackgroundResource(R.drawable.system_setting_item_bottom_line);
			}
		}
	}

	/**
	 * 验证Skybrowser是不是默认浏览器
	 * @return true：默认 false：不是默认
	 */
	private boolean checkCurrentBrowser() {
		// Resolves an http VIEW intent with MATCH_DEFAULT_ONLY and compares the package of the
		// resolved activity with this app's package. When several browsers exist and none is set
		// as default, Android resolves to its chooser activity, whose package differs, so the
		// result is false. A null resolution, or an empty package name, also yields false.
		boolean result = false;
		PackageManager manager = mContext.getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.baidu.com"));
		ResolveInfo mInfo = manager.resolveActivity(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (mInfo == null || mInfo.activityInfo == null) {
			return false;
		}
		String packageName = mInfo.activityInfo.packageName;
		if(packageName != null && !packageName.equals("")){
			if (packageName.equals(mContext.getPackageName())) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Caches the child views of one inflated row, holding both the header part and the item part,
	 * because getViewHolder toggles which part is visible.
	 */
	public final class ViewHolder {
		public RelativeLayout mTitleBackground;
		public TextView mTitle;
		public RelativeLayout mChildBackground;
		public ImageView mIcon;
		public ImageView mNew;
		public TextView mName;
		public TextView mChoose;
		public ImageView mImg;
		public ImageView mLine;
	}
}
