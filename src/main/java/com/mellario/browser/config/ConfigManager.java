/*
 * Keeps the browser's settings: static methods wrap one lazily created instance that holds the
 * default SharedPreferences, so each typed getter or setter reads or synchronously commits a
 * single key. Fixed app values come from the XML asset, which is parsed once, in full, on the
 * first call to any of several getters. For six of those values a copy already saved in
 * preferences wins over the asset. A second asset supplies a channel string, and package data is
 * looked up the first time it is needed. Some setters then pass the changed key to registered
 * ConfigChangeListener objects, and destroy drops the instance so the next call starts over.
 */
package com.mellario.browser.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.mellario.browser.R;
import com.mellario.browser.systemsetting.BrightnessManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.Constants;

import java.io.InputStream;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;

public class ConfigManager {
	public static final String MOPO_APPSTORE_EXIST = "mopoAppStoreExist";
	public static final String NAVIGATION_CACHE_PATH_NAME = "listpage_url";

	public static final String PREFERENCE_BOOKMARKS_DATABASE = "PREFERENCE_BOOKMARKS_DATABASE";
    public static final String PREFERENCE_MAINACTIVITY_LAST_TIME = "PREFERENCE_MAINACTIVITY_LAST_TIME";
    public static final String PREFERENCE_MAINACTIVITY_CREATE_TIME = "PREFERENCE_MAINACTIVITY_CREATE_TIME";
    public static final String PREFERENCE_MAINACTIVITY_PAUSE_TIME = "PREFERENCE_MAINACTIVITY_PAUSE_TIME";
    public static final String PREFERENCE_PAGE_VISIT_COUNT = "PREFERENCE_PAGE_VISIT_COUNT";
    public static final String PREFERENCE_USE_WEAVE = "PREFERENCE_USE_WEAVE";
    public static final String PREFERENCE_WEAVE_KEY = "PREFERENCE_WEAVE_KEY";
    public static final String PREFERENCE_WEAVE_PASSWORD = "PREFERENCE_WEAVE_PASSWORD";
    public static final String PREFERENCE_WEAVE_SERVER = "PREFERENCE_WEAVE_SERVER";
    public static final String PREFERENCE_WEAVE_USERNAME = "PREFERENCE_WEAVE_USERNAME";
    public static final String PREFERENCE_WEAVE_LAST_SYNC_DATE = "PREFERENCE_WEAVE_LAST_SYNC_DATE";
    public static final String PREFERENCE_FIRST_LOGIN_STATUS = "firstLogin";
    public static final String PREFERENCE_LAST_EXIT_SUCCESS = "lastExitSuccess";
    public static final String PREFERENCE_TAB_COUNT = "tabCount";
    public static final String PREFERENCE_CURRENT_TAB_ID = "currentTabCount";
    /**
     * PREFERENCE_TAB_ID is used as a key prefix: getTabUrl and setTabUrl append the numeric tab
     * id, so tab 3's URL lives under "tabId3".
     */
    public static final String PREFERENCE_TAB_ID = "tabId";
    public static final String PREFERENCE_FULL_SCREEN_MODE = "fullScreenMode";    
    public static final String WEAVE_DEFAULT_SERVER = "https://auth.services.mozilla.com/";
    /**
     * Template with four %s slots, filled in order with secret, password, username and server; the
     * values are placed inside JSON string quotes as given.
     */
    public static final String WEAVE_AUTH_TOKEN_SCHEME = "{\"secret\":\"%s\",\"password\":\"%s\",\"username\":\"%s\",\"server\":\"%s\"}";

	/**
	 * Set by createInstance or lazily by getInstance, and cleared by destroy; every static
	 * accessor below goes through it.
	 */
	private static ConfigManager mInstance = null;

	// Preferences General
	public static final String PREFERENCES_GENERAL_SEARCH_URL = "GeneralSearchUrl";
	public static final String PREFERENCES_GENERAL_HOME_PAGE = "GeneralHomePage";
	public static final String PREFERENCES_GENERAL_SWITCH_TABS_METHOD = "GeneralSwitchTabMethod";
	public static final String PREFERENCES_GENERAL_BUBBLE_POSITION = "GeneralBubblePosition";
	public static final String PREFERENCES_GENERAL_BARS_DURATION = "GeneralBarsDuration";
	public static final String PREFERENCES_UI_VOLUME_KEYS_BEHAVIOUR = "GeneralVolumeKeysBehaviour";
	public static final String PREFERENCES_SHOW_FULL_SCREEN = "GeneralFullScreen";
	public static final String PREFERENCES_SHOW_TOAST_ON_TAB_SWITCH = "GeneralShowToastOnTabSwitch";
	public static final String PREFERENCES_SET_AS_DEFAULT = "BrowserSetAsDefault";
	public static final String PREFERENCES_GENERAL_HIDE_TITLE_BARS = "GeneralHideTitleBars";

	// Preferences Browser
	public static final String PREFERENCES_BROWSER_ENABLE_IMAGES = "BrowserEnableImages";
	public static final String PREFERENCES_BROWSER_RESTORE_LAST_PAGE = "PREFERENCES_BROWSER_RESTORE_LAST_PAGE";
	public static final String PREFERENCES_BROWSER_EXIT_CLEAR = "BrowserExitClear";
	public static final String PREFERENCES_BROWSER_ENABLE_JAVASCRIPT = "BrowserEnableJavascript";
	public static final String PREFERENCES_BROWSER_ENABLE_PLUGINS = "BrowserEnablePlugins";
	public static final String PREFERENCES_BROWSER_ENABLE_PLUGINS_ECLAIR = "BrowserEnablePluginsEclair";
	public static final String PREFERENCES_BROWSER_LOAD_WITH_OVERVIEW = "BrowserLoadWithOverview";
	public static final String PREFERENCES_BROWSER_ENABLE_COOKIES = "BrowserEnableCookies";
	public static final String PREFERENCES_BROWSER_ENABLE_FORM_DATA = "BrowserEnableFormData";
	public static final String PREFERENCES_BROWSER_ENABLE_PASSWORDS = "BrowserEnablePasswords";
	public static final String PREFERENCES_BROWSER_ENABLE_NO_TRACE = "BrowserEnableNoTrace";
	public static final String PREFERENCES_BROWSER_ENABLE_PROXY_SETTINGS = "BrowserEnableProxySettings";
	public static final String PREFERENCES_BROWSER_USER_AGENT = "BrowserUserAgent";
	public static final String PREFERENCES_BROWSER_ENABLE_EXIT = "BrowserEnableExit";
	public static final String PREFERENCES_BROWSER_MODE_NIGHT = "BrowserModeNight";
	public static final String PREFERENCES_BROWSER_SCREEN_BRIGHT_DAY = "BrowserScreenBrightDay";
	public static final String PREFERENCES_BROWSER_SCREEN_BRIGHT_NIGHT = "BrowserScreenBrightNight";
	public static final String PREFERENCES_BROWSER_ADJUST_BRIGHTNESS = "BrowserAdjustBrightness";
	public static final String PREFERENCES_BROWSER_BRIGHTNESS_CHECKBOX = "BrightnessCheckbox";
	public static final String PREFERENCES_BROWSER_HISTORY_SIZE = "BrowserHistorySize";
	public static final String PREFERENCES_BROWSER_USE_WIDE_VIEWPORT = "BrowserUseWideViewPort";
	public static final String PREFERENCES_DEFAULT_IMAGE_SETTING = "DefaultImageSetting";
	public static final String PREFERENCES_DEFAULT_ZOOM_LEVEL = "DefaultZoomLevel";

	// Preferences Privacy Security
	public static final String PREFERENCES_PRIVACY_CLEAR_CACHE_ON_EXIT = "PrivacyClearCacheOnExit";

	// Preferences Start Page
	public static final String PREFERENCES_START_PAGE_BOOKMARKS_LIMIT = "StartPageBookmarksLimit";
	public static final String PREFERENCES_START_PAGE_HISTORY_LIMIT = "StartPageHistoryLimit";
	public static final String PREFERENCES_START_PAGE_SHOW_BOOKMARKS = "StartPageEnableBookmarks";
	public static final String PREFERENCES_START_PAGE_SHOW_HISTORY = "StartPageEnableHistory";
	public static final String PREFERENCES_START_PAGE_SHOW_SEARCH = "StartPageEnableSearch";

	// Preferences AdBlocker
	public static final String PREFERENCES_ADBLOCKER_ENABLE = "AdBlockerEnable";

	// Preferences Extra
	public static final String PREFERENCES_BOOKMARKS_SORT_MODE = "BookmarksSortMode";
	public static final String PREFERENCES_LAST_VERSION_CODE = "LastVersionCode";
	public static final String PREFERENCES_SKIN_CURRENT_ID = "SkinCurrentId";
	
	public static final String PREFERENCES_DIALOG_TITLE_NEW_FUNCTION = "PREFERENCES_DIALOG_TITLE_NEW_FUNCTION";
	public static final String PREFERENCES_DIALOG_NEW_FUNCTION = "PREFERENCES_DIALOG_NEW_FUNCTION";
	public static final String PREFERENCES_SYSTEM_IMAGE_NEW_FUNCTION = "PREFERENCES_SYSTEM_IMAGE_NEW_FUNCTION";
	public static final String PREFERENCES_TOOLBAR_NEW_FUNCTION = "PREFERENCES_TOOLBAR_NEW_FUNCTION";
	public static final String PREFERENCES_SYSTEM_ROOT_NEW_FUNCTION = "PREFERENCES_SYSTEM_ROOT_NEW_FUNCTION";

	public static final String PREFERENCES_BROWSER_INIT_NAVI_PAGE_FAILED = "BrowserInitNaviPageFailed";
	public static final String PREFERENCES_BROWSER_GET_ROOT = "BrowserGetRoot";	
	
	// Feature flags
	public static final int CREATESHORTCUT =1;
	/**
	 * Each flag is a distinct power of two, so several can share one int and be tested with a
	 * bitwise AND; for example 24 is PRINTLOG (8) plus IPHONE_ERROR_PAGE (16).
	 */
	public static final int STARTPAGE =2;
	public static final int CUSTOMNAVIGATION =4;
	public static final int PRINTLOG =8;
	public static final int IPHONE_ERROR_PAGE = 16;
	public static final int AUTOPUSH = 32;
	
	
	private Context mContext = null;
	private SharedPreferences mPreferences = null;
	/**
	 * The string fields from here through mStatisticsSpace are filled by getCustomInfo, except
	 * mChannel, which getChannelInfo fills; each stays null until its loader has run.
	 */
	private String mHomeWebUrl = null;
	private String mVersion = null;
	private String mBrowserId = null;
	private String mAbout = null;
	private String mSearchEngine = null;
	private String mLogoUrl = null;
	private String mLimitWelcomeUrl = null;
	private String mFeature = null;
	private String mChannel = null;
	private String mStatisticsSwitch = null; 
	private String mStatisticsSpace = null;
	private String mPackageName = null;
	/**
	 * Cached after the first successful package lookup; while null, the version and metadata
	 * getters repeat the lookup on each call.
	 */
	private PackageInfo mPackageInfo = null;
	private ApplicationInfo mApplicationInfo = null;
	/**
	 * The HashSet keeps each listener at most once; the set becomes null after destroyLocal, and
	 * every listener method checks for that.
	 */
	private HashSet<ConfigChangeListener> mListenerList; 
	
	/**
	 * Static and never written to preferences, so it is not cleared by destroy and exists only for
	 * the life of the process.
	 */
	private static Boolean mNeverShowAd = false;

	/**
	 * If an instance already exists, the given context is ignored and the existing instance is
	 * returned, so the first context stays in use until destroy.
	 */
	public static ConfigManager createInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ConfigManager(context);
		}
		return mInstance;
	}
	
	/**
	 * Falls back to ApplicationUtils.Context, so static calls made before createInstance or after
	 * destroy still build an instance, provided that field is set.
	 */
	private static ConfigManager getInstance() {
		if (mInstance == null) {
			mInstance = new ConfigManager(ApplicationUtils.Context);
		}
		return mInstance;
	}
	
	/**
	 * Empties the listener set before dropping the instance; cached asset and package data go with
	 * it, so the next access reads them again.
	 */
	public static void destroy(){
		if(mInstance!=null){
			mInstance.destroyLocal();
			mInstance = null;
		}
	}
	
	
	public static void registerConfigChangeListener(ConfigChangeListener listener) {
		getInstance().registerConfigChangeListenerLocal(listener);
	}
	
	public static void unregisterConfigChangeListener(ConfigChangeListener listener) {
		getInstance().unregisterConfigChangeListenerLocal(listener);
	}
	
	/**
	 * Only binds the default preferences; assets and package data are read lazily by the getters
	 * that need them.
	 */
	private ConfigManager(Context context){
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mListenerList = new HashSet<ConfigChangeListener>();
	}
	
	private void destroyLocal(){
		if(mListenerList != null){
			mListenerList.clear();
			mListenerList = null;
		}		
	}
	
	
	/**
	 * Does nothing after destroyLocal, because the set is then null.
	 */
	public void registerConfigChangeListenerLocal(ConfigChangeListener listener) {
		if (mListenerList != null && !mListenerList.contains(listener)){
			mListenerList.add(listener);
		}
	}

	public void unregisterConfigChangeListenerLocal(ConfigChangeListener listener) {
		if (mListenerList != null && mListenerList.contains(listener)){
			mListenerList.remove(listener);
		}
	}
	
	/**
	 * Notification follows HashSet iteration order, not registration order; a listener must not
	 * register or unregister inside onConfigChange, because the set is being iterated.
	 */
	public void callbackListener(String changeConfigType) {
		if (mListenerList != null) {
			for (ConfigChangeListener listener : mListenerList) {
				listener.onConfigChange(changeConfigType);
			}
		}
	}
	
	// appinfo.xml's config information
	public static final String CONFIG_APP_INFO_FILE = "xml/appinfo.xml";
	/**
	 * These names are not final, and each one selects which info element's value fills a field;
	 * the logo and welcome names also serve as their own preference keys in getCustomInfo.
	 */
	public static String APP_INFO_NAME_BROWSER_ID = "browserid";
	public static String APP_INFO_NAME_VERSION = "version";
	public static String APP_INFO_NAME_ABOUT = "about";
	public static String APP_INFO_NAME_SEARCH_ENGINE = "searchengine";
	public static String APP_INFO_NAME_HOME_WEB_URL = "homeweburl";
	public static String APP_INFO_NAME_LOGO_URL = "logourl";
	public static String APP_INFO_NAME_WELCOME_URL = "limitwelcomeurl";
	public static String APP_INFO_NAME_FEATURE = "feature";
	public static String APP_INFO_NAME_STATISTICS_SWITCH = "staswitch";
	public static String APP_INFO_NAME_STATISTICS_SPACE = "staspace";
	
	
	/**
	 * Set only after a complete parse or channel read; while false, each getter below retries its
	 * loader.
	 */
	private boolean mGetCustomInfoAlready = false;
	private boolean mGetChannelInfoAlready = false;
	

	
	/**
	 * This getter and the similar ones below call getCustomInfo, which fills every asset-backed
	 * field in one pass, so the first getter called pays for the whole parse.
	 */
	public static String getAbout() {
		if(!getInstance().mGetCustomInfoAlready){
			getInstance().getCustomInfo();
		}
		return getInstance().mAbout;
	}
	
	public static String getLogoUrl() {
		if(!getInstance().mGetCustomInfoAlready){
			getInstance().getCustomInfo();
		}
		return getInstance().mLogoUrl;
	}
	
	public static String getLimitWelcomeUrl() {
		if(!getInstance().mGetCustomInfoAlready){
			getInstance().getCustomInfo();
		}
		return getInstance().mLimitWelcomeUrl;
	}

	public static String getBrowserId() {
		if(!getInstance().mGetCustomInfoAlready){
			getInstance().getCustomInfo();
		}
		return getInstance().mBrowserId;
	}
	
	public static String getVersion() {
		if(!getInstance().mGetCustomInfoAlready){
			getInstance().getCustomInfo();
		}
		return getInstance().mVersion;
	}
	
	public static String getHomeWebUrl() {
		if(!getInstance().mGetCustomInfoAlready){
			getInstance().getCustomInfo();
		}
		return getInstance().mHomeWebUrl;
	}
	
	/**
	 * The value is committed to the same key getCustomInfo checks first, so it overrides the asset
	 * value on later parses; listeners are told only after the commit.
	 */
	public static void setHomeWebUrl(String url) {
		getInstance().mHomeWebUrl = url;
		putString(Constants.APPINFO_HOMEWEBURL, url);
		getInstance().callbackListener(Constants.APPINFO_HOMEWEBURL);
	}
	
	public static String getChannel() {
		if(!getInstance().mGetChannelInfoAlready){
			getInstance().getChannelInfo();
		}
		return getInstance().mChannel;
	}
	
	public static String getSearchEngine() {
		if(!getInstance().mGetCustomInfoAlready){
			getInstance().getCustomInfo();
		}
		return getInstance().mSearchEngine;
	}
	
	/**
	 * Persisted the same way as the home URL, but no listeners are notified.
	 */
	public static void setSearchEngine(String url) {
		getInstance().mSearchEngine = url; 
		putString(Constants.APPINFO_SEARCHENGINE, url);
	}
	
	/**
	 * The stored text is parsed as a decimal int, so "24" yields 24; null yields 0, meaning no
	 * bits are set, and non-numeric text makes parseInt throw NumberFormatException.
	 */
	public static int getFeature(){		
		if(!getInstance().mGetCustomInfoAlready){
			getInstance().getCustomInfo();
		}
		return (getInstance().mFeature == null) ? 0 : Integer.parseInt(getInstance().mFeature);
	}
	
	/**
	 * Only the cached string changes. If the asset has not been parsed yet, the next getFeature
	 * parses it and replaces this value with the asset's.
	 */
	public static void setFeature(String feature){
		getInstance().mFeature = feature;
	}
	
	/**
	 * Unlike the getters above, this does not trigger the parse, so it returns null unless a parse
	 * has already run or a setter has assigned the field.
	 */
	public static String getStatisticsSwitch() {
		return getInstance().mStatisticsSwitch;
	}
	
	public static void setStatisticsSwitch(String swi) {
		getInstance().mStatisticsSwitch = swi;
		putString(Constants.APPINFO_STATISTICS_SWITCH, swi);
	}
	
	public static String getStatisticsSpace() {
		return getInstance().mStatisticsSpace;
	}
	
	public static void setStatisticsSpace(String spa) {
		getInstance().mStatisticsSpace = spa;
		putString(Constants.APPINFO_STATISTICS_SPACE, spa);
	}
	
	// IPHONE_ERROR_PAGE is enabled when its bit is set; every other feature is enabled when its bit is clear
	public static boolean isFeatureEnable(int value){
		// Worked example with a feature value of 16: IPHONE_ERROR_PAGE gives 16 & 16 == 16, so it
		// is enabled; PRINTLOG gives 16 & 8 == 0, so it is also enabled. With 24, PRINTLOG gives 8
		// and is disabled.
		if(value == IPHONE_ERROR_PAGE){
			if((getFeature() & value) == value){
				return true;
			}
			return false;
		}else if((getFeature() & value) == value ){
			return false;
		}
		return true;
	}
	
	/**
	 * Four cases. Night mode with the checkbox gives 35. Night mode alone gives the stored night
	 * brightness, which defaults to 35. Day mode with the checkbox gives -1. Day mode alone asks
	 * BrightnessManager for its current value.
	 */
	public static int getActivityBrightnessValue() {
		int screenBrightNess = -1;
		boolean brightnessModeNight = ConfigManager.getBrowserModeNight(false);
		boolean brightnessCheckbox = ConfigManager.getBrowserBightnessCheckBox(false);
		int brightness = ConfigManager.getBrowserScreenBrightNight(35);
		if (brightnessModeNight) {
			if (brightnessCheckbox) {
				screenBrightNess = 35;
			} else {
				screenBrightNess = brightness;
			}
		} else {
			if (brightnessCheckbox) {
				screenBrightNess = -1;
			} else {
				screenBrightNess = BrightnessManager.getInstance().getmBrightness();
			}
		}
		return screenBrightNess;
	}
	
	/**
	 * Each put method opens its own editor and uses commit, which writes to disk before returning
	 * on the calling thread, so saving several settings costs one write each.
	 */
	public static void putInt(String key, int value){
		SharedPreferences.Editor editor = getInstance().mPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static int getInt(String key, int defaultValue) {
		return getInstance().mPreferences.getInt(key, defaultValue);
	}
	
	public static void putBoolean(String key, boolean value){
		SharedPreferences.Editor editor = getInstance().mPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	public static boolean getBoolean(String key, boolean defaultValue) {
		return getInstance().mPreferences.getBoolean(key, defaultValue);
	}
	
	public static void putString(String key, String value){
		SharedPreferences.Editor editor = getInstance().mPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	/**
	 * Passes the default straight to SharedPreferences, which returns it when the key is absent;
	 * reading a key stored under another type throws ClassCastException.
	 */
	public static String getString(String key, String defaultValue) {
		return getInstance().mPreferences.getString(key, defaultValue);
	}
	
	public static void putLong(String key, long value){
		SharedPreferences.Editor editor = getInstance().mPreferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static long getLong(String key, long defaultValue) {
		return getInstance().mPreferences.getLong(key, defaultValue);
	}
	
	/**
	 * getCustomInfo checks its flag, so once a parse has succeeded this call does nothing; it only
	 * retries a parse that failed or never ran.
	 */
	public static void updateCustomInfo() {
		getInstance().getCustomInfo();
	}
	
	/**
	 * Pull-parses the asset. Every info element whose name attribute matches a known name sets one
	 * field from its value attribute; other names are ignored, and a repeated name overwrites the
	 * earlier one.
	 */
	private void getCustomInfo() {
		if(!mGetCustomInfoAlready){
			AssetManager assetManager = mContext.getResources().getAssets();
			InputStream inputStream = null;
			XmlPullParser parser = null;
			int eventType;
			try {
				inputStream = assetManager.open(CONFIG_APP_INFO_FILE);
				parser = Xml.newPullParser();
				parser.setInput(inputStream, "UTF-8");
				// Starting at -1, which is not END_DOCUMENT, lets the loop run at least once; its
				// first next call moves the parser into the document.
				eventType = -1;
			}catch (Exception exception){
				exception.printStackTrace();
				closeQuietly(inputStream);
				return;
			}
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("info")){
					String name = parser.getAttributeValue(null, "name");
					if (APP_INFO_NAME_BROWSER_ID.equals(name)) {
						mBrowserId = parser.getAttributeValue(null, "value");
					} else if (APP_INFO_NAME_VERSION.equals(name)) {
						mVersion = parser.getAttributeValue(null, "value");
					} else if (APP_INFO_NAME_ABOUT.equals(name)) {
						mAbout = parser.getAttributeValue(null, "value");
					} else if (APP_INFO_NAME_SEARCH_ENGINE.equals(name)) {
						// A previously saved search engine takes priority; the asset's value is
						// used only when nothing has been saved under this key.
						mSearchEngine = getString(Constants.APPINFO_SEARCHENGINE, null);
						if(mSearchEngine == null)
							mSearchEngine = parser.getAttributeValue(null, "value");
					} else if (APP_INFO_NAME_HOME_WEB_URL.equals(name)) {
						mHomeWebUrl = getString(Constants.APPINFO_HOMEWEBURL, null);
						if(mHomeWebUrl == null)
							mHomeWebUrl = parser.getAttributeValue(null, "value");
					} else if (APP_INFO_NAME_LOGO_URL.equals(name)) {
						// Unlike the other preferred values, the logo URL and welcome URL are
						// looked up under their own asset names rather than Constants keys.
						mLogoUrl = getString(APP_INFO_NAME_LOGO_URL, null);
						if(mLogoUrl == null){
							mLogoUrl = parser.getAttributeValue(null, "value");
						}
					} else if (APP_INFO_NAME_WELCOME_URL.equals(name)) {
						mLimitWelcomeUrl = getString(APP_INFO_NAME_WELCOME_URL, null);
						if(mLimitWelcomeUrl == null){
							mLimitWelcomeUrl = parser.getAttributeValue(null, "value");
						}
					} else if (APP_INFO_NAME_FEATURE.equals(name)) {
						// Feature bits always come from the asset; no saved preference is
						// consulted.
						mFeature = parser.getAttributeValue(null, "value");
					} else if (APP_INFO_NAME_STATISTICS_SWITCH.equals(name)) {
						mStatisticsSwitch = getString(Constants.APPINFO_STATISTICS_SWITCH, null);
						if(mStatisticsSwitch == null){
							mStatisticsSwitch = parser.getAttributeValue(null, "value");
						}
					} else if (APP_INFO_NAME_STATISTICS_SPACE.equals(name)) {
						mStatisticsSpace = getString(Constants.APPINFO_STATISTICS_SPACE, null);
						if(mStatisticsSpace == null){
							mStatisticsSpace = parser.getAttributeValue(null, "value");
						}
					}
				}
				// If reading fails partway, fields already assigned keep their values, but the
				// flag stays false, so the next getter parses the whole file again.
				try {
					eventType = parser.next();
				} catch (Exception exception) {
					exception.printStackTrace();
					closeQuietly(inputStream);
					return;
				}
			}
			closeQuietly(inputStream);
			// Reached only after END_DOCUMENT, so a partial parse never marks the data as loaded.
			mGetCustomInfoAlready = true;
		}
	}

	//load the "mellario_a" from the assets
	private void getChannelInfo() {
		// Reads the asset in one read call, sized by available(). An empty asset returns before
		// mChannel or the flag is set, so getChannel returns null and tries again on each call.
		if(!mGetChannelInfoAlready){
			InputStream inStream = null;
			byte[] buffer = null;
			try {
				inStream = mContext.getAssets().open("mellario_a");
				if(inStream.available() == 0){
					return;
				}
				buffer = new byte[inStream.available()];
				inStream.read(buffer);
			}catch (Exception exception){
				exception.printStackTrace();
				return;
			}finally{
				closeQuietly(inStream);
			}
			
			// The bytes are decoded with the platform default charset. The flag is the text before
			// the first underscore, so "1_x" gives "1".
			String mellario_a_str = new String(buffer);
			String flag = mellario_a_str.subSequence(0, mellario_a_str.indexOf("_")).toString();
			
			if(flag.equals("1")){
				// build the channel from the Build fields when they are present
				String mellario_a = null;
				try {
					// get(null) works because the field is static. A missing field throws, and the
					// exception is caught here, which leaves the value null.
					mellario_a = (String)Build.class.getField("MELLARIO_A").get(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// MELLARIO_A is not a standard Build field, so on most builds getField throws, the
				// exception is caught and the value stays null. In that case the raw asset text
				// becomes the channel, but the early return skips setting mGetChannelInfoAlready,
				// so every getChannel call reads the asset again.
				if(mellario_a == null || mellario_a.equals("")){
					mChannel = mellario_a_str;
					return;
				}
				
				String mobi_project = null;
				try {
					mobi_project = (String)Build.class.getField("MELLARIO_PROJECT").get(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Worked example: MELLARIO_A "abc" with MELLARIO_PROJECT "p" gives "1_abc_!p_"; with
				// no project field it gives "1_abc_". The original asset text is discarded in both
				// cases.
				if(mobi_project == null || mobi_project.equals("")){
					mellario_a_str = "1_"+mellario_a+"_";
				}else{
					mellario_a_str = "1_"+mellario_a+"_!"+mobi_project+"_";
				}
			}
			
			// Any flag other than "1" reaches this point with the asset text unchanged, and the
			// result is cached by setting the flag.
			mChannel = mellario_a_str;
            mGetChannelInfoAlready = true;
		}
	}
	
	/**
	 * Accepts null, so the failure paths above can call it before the stream has been opened.
	 */
	private static void closeQuietly(InputStream in){
		if(in != null){
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The package name is set before the lookup, so it survives a failed lookup; mPackageInfo then
	 * stays null and callers retry.
	 */
	private void getPackageInfo(){
		try {
			mPackageName = mContext.getPackageName();
			mPackageInfo = mContext.getPackageManager().getPackageInfo(mPackageName, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * GET_META_DATA is required for the metaData bundle to be filled; the package name is fetched
	 * first if no earlier lookup has set it.
	 */
	private void getApplicationInfo(){
		try {
			if(mPackageName == null){
				getPackageInfo();
			}
		    mApplicationInfo = mContext.getPackageManager().getApplicationInfo(mPackageName, PackageManager.GET_META_DATA);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns 0 when the package lookup fails, so callers comparing against a stored version code
	 * see 0.
	 */
	public static int getVersionCode() {
		if (getInstance().mPackageInfo == null) {
			getInstance().getPackageInfo();
		}
		return getInstance().mPackageInfo == null ? 0 : getInstance().mPackageInfo.versionCode;
	}

	public static String getVersionName() {
		if (getInstance().mPackageInfo == null) {
			getInstance().getPackageInfo();
		}
		return getInstance().mPackageInfo == null ? null : getInstance().mPackageInfo.versionName;
	}

	/**
	 * Bundle.getInt returns 0 when the key is missing or holds another type; the same holds for
	 * the long and string variants below, with 0 and null.
	 */
	public static int getMetaDataInt(String value) {
		if (getInstance().mApplicationInfo == null) {
			getInstance().getApplicationInfo();
		}
		return getInstance().mApplicationInfo == null ? 0 : getInstance().mApplicationInfo.metaData.getInt(value);
	}

	public static long getMetaDataLong(String value) {
		if (getInstance().mApplicationInfo == null) {
			getInstance().getApplicationInfo();
		}
		return getInstance().mApplicationInfo == null ? 0 : getInstance().mApplicationInfo.metaData.getLong(value);
	}

	public static String getMetaDataString(String value) {
		if (getInstance().mApplicationInfo == null) {
			getInstance().getApplicationInfo();
		}
		return getInstance().mApplicationInfo == null ? null : getInstance().mApplicationInfo.metaData.getString(value);
	}

	/**
	 * Reads the string resource on every call; nothing is cached.
	 */
	public static String getApplicationName() {
		String name = getInstance().mContext.getResources().getText(R.string.ApplicationName).toString();
		return name;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Preferences 
	///////////////////////////////////////////////////////////////////////////
	
	// APP
	public static String getDefaultZoomLevel(String defaultValue){
		// Like every preference getter below, this hands back the caller's default when the key
		// has never been written; no defaults are stored in this class.
		return getString(PREFERENCES_DEFAULT_ZOOM_LEVEL, defaultValue);
	}
	public static int getSystemImageNewFunction(int defaultValue){
		return getInt(PREFERENCES_SYSTEM_IMAGE_NEW_FUNCTION, defaultValue);
	}
	public static int getSkinCurrentId(int defaultValue) {
		return getInt(PREFERENCES_SKIN_CURRENT_ID, defaultValue);
	}
	public static String getDefaultImageSetting(String defaultValue) {
		return getString(PREFERENCES_DEFAULT_IMAGE_SETTING, defaultValue);
	}
	public static boolean getBrowserSetAsDefault(boolean defaultValue) {
		return getBoolean(PREFERENCES_SET_AS_DEFAULT, defaultValue);
	}
	public static boolean getBrowserEnablePasswords(boolean defaultValue) {
		return getBoolean(PREFERENCES_BROWSER_ENABLE_PASSWORDS, defaultValue);
	}
	public static boolean getBrowserExitClear(boolean defaultValue) {
		return getBoolean(PREFERENCES_BROWSER_EXIT_CLEAR, defaultValue);
	}
	public static boolean getBrowserEnableExit(boolean defaultValue) {
		return getBoolean(PREFERENCES_BROWSER_ENABLE_EXIT, defaultValue);
	}
	public static boolean getBrowserEnableJavascript(boolean defaultValue) {
		return getBoolean(PREFERENCES_BROWSER_ENABLE_JAVASCRIPT, defaultValue);
	}
	public static boolean getBrowserEnablePluginsEclair(boolean defaultValue) {
		return getBoolean(PREFERENCES_BROWSER_ENABLE_PLUGINS_ECLAIR, defaultValue);
	}
	public static String getBrowserEnablePlugins(String defaultValue) {
		return getString(PREFERENCES_BROWSER_ENABLE_PLUGINS, defaultValue);
	}
	public static boolean getBrowserLoadWithOverview(boolean defaultValue) {
		return getBoolean(PREFERENCES_BROWSER_LOAD_WITH_OVERVIEW, defaultValue);
	}
	public static boolean getGeneralHideTitleBars(boolean defaultValue) {
		return getBoolean(PREFERENCES_GENERAL_HIDE_TITLE_BARS, defaultValue);
	}
	public static boolean getBrowserModeNight(boolean defaultValue) {
		return getBoolean(PREFERENCES_BROWSER_MODE_NIGHT, defaultValue);
	}
	public static boolean getBrowserEnableNoTrace(boolean defaultValue) {
		return getBoolean(PREFERENCES_BROWSER_ENABLE_NO_TRACE, defaultValue);
	}
	public static int getBrowserScreenBrightNight(int defaultValue) {
		return getInt(PREFERENCES_BROWSER_SCREEN_BRIGHT_NIGHT, defaultValue);
	}
	public static boolean getBrowserBightnessCheckBox(boolean defaultValue) {
		return getBoolean(PREFERENCES_BROWSER_BRIGHTNESS_CHECKBOX, defaultValue);
	}
	/**
	 * The literal key must match the one used in setCreateShortcutAlready; there is no constant
	 * shared between the two.
	 */
	public static boolean getCreateShortcutAlready(boolean defaultValue) {
		return getBoolean("CREATE_SHORTCUT_ALREADY", defaultValue);
	}
	
	public static boolean getBrowserGetRoot(boolean defaultValue) {
		return getBoolean(ConfigManager.PREFERENCES_BROWSER_GET_ROOT, defaultValue);
	}
	public static boolean getCreateShortcutFirstCreate(boolean defaultValue){
		return getBoolean("CREATE_SHORTCUT_FIRST_CREATE", defaultValue);
	}
	/**
	 * Reads the key that setHomeWebUrl writes, going straight to preferences and bypassing the
	 * cached mHomeWebUrl.
	 */
	public static String getAppInfoHomeWebUrl(String defaultValue) {
		return getString(Constants.APPINFO_HOMEWEBURL, defaultValue);
	}
	public static String getAppInfoVersion(String defaultValue) {
		return getString(Constants.APPINFO_VERSION, defaultValue);
	}
	
	public static boolean getBrowserEnableImages(boolean defaultValue) {
		return getBoolean(PREFERENCES_BROWSER_ENABLE_IMAGES, defaultValue);
	}
	public static String getBrowserHistorySize(String defaultValue) {
		return getString(PREFERENCES_BROWSER_HISTORY_SIZE, defaultValue);
	}
	public static boolean getBrowserUseWideViewport(boolean defaultValue) {
		return getBoolean(PREFERENCES_BROWSER_USE_WIDE_VIEWPORT, defaultValue);
	}
	public static boolean getBrowserEnableFormData(boolean defaultValue) {
		return getBoolean(PREFERENCES_BROWSER_ENABLE_FORM_DATA, defaultValue);
	}
	public static boolean getBrowserEnableCookies(boolean defaultValue) {
		return getBoolean(PREFERENCES_BROWSER_ENABLE_COOKIES, defaultValue);
	}
	// complete exit button state
	public static boolean getCompleteExit(boolean defaultValue) {
		// The literal must match the one in setCompleteExit.
		return getBoolean("CompleteExit", defaultValue);
	}
	
	
	// new function prompts
	public static int getDialogTitleNewFunction(int defaultValue){
		return getInt(PREFERENCES_DIALOG_TITLE_NEW_FUNCTION, defaultValue);
	}
	public static int getDialogNewFunction(int defaultValue){
		return getInt(PREFERENCES_DIALOG_NEW_FUNCTION, defaultValue);
	}
	public static int getToolbarNewFunction(int defaultValue){
		return getInt(PREFERENCES_TOOLBAR_NEW_FUNCTION, defaultValue);
	}
	
	public static String getGeneralHomePage(String defaultValue) {
		return getString(PREFERENCES_GENERAL_HOME_PAGE, defaultValue);
	}
	
	public static boolean getMopoAppStoreExit(boolean defaultValue) {
		return getBoolean(MOPO_APPSTORE_EXIST, defaultValue);
	}
	
	public static String getNavigationCachePathName(String defaultValue) {
		return getString(NAVIGATION_CACHE_PATH_NAME, defaultValue);
	}
	
	public static String getGeneralSearchUrl(String defaultValue) {
		return getString(PREFERENCES_GENERAL_SEARCH_URL, defaultValue);
	}
	
	public static boolean getFirstLoginStatus(boolean defaultValue){
		return getBoolean(PREFERENCE_FIRST_LOGIN_STATUS, defaultValue);
	}
	
	public static boolean getLastExitSuccess(boolean defaultValue){
		return getBoolean(PREFERENCE_LAST_EXIT_SUCCESS, defaultValue);
	}
	
	public static int getTabCount(int defaultValue){
		int count = getInt(PREFERENCE_TAB_COUNT, defaultValue);
		return count;
	}
	
	public static int getCurrentTabId(int defaultValue){
		int id = getInt(PREFERENCE_CURRENT_TAB_ID, defaultValue);
		return id;
	}
	
	/**
	 * Example: getTabUrl(2, url) reads key "tabId2" and returns url if that tab was never saved.
	 */
	public static String getTabUrl(int id , String url){
		String returnUrl = getString(PREFERENCE_TAB_ID + id, url);
		return returnUrl;
	}
	
	public static boolean getFullScreenMode( boolean defaultValue){
		return getBoolean(PREFERENCE_FULL_SCREEN_MODE, defaultValue);
	}
	
	// APP
	public static void setDefaultZoomLevel(String zoomLevel){
		putString(PREFERENCES_DEFAULT_ZOOM_LEVEL,zoomLevel);
		// Listeners are called after the commit, so a listener that reads the key back sees the
		// new value.
		getInstance().callbackListener(PREFERENCES_DEFAULT_ZOOM_LEVEL);
	}	
	/**
	 * Setters like this one, with no callbackListener call, only persist the value; registered
	 * listeners are not told of the change.
	 */
	public static void setSystemImageNewFunction(int value){
		putInt(PREFERENCES_SYSTEM_IMAGE_NEW_FUNCTION, value);
	}	
	public static void setSkinCurrentId(int value) {
		putInt(PREFERENCES_SKIN_CURRENT_ID, value);
	}
	public static void setDefaultImageSetting(String value) {
		putString(PREFERENCES_DEFAULT_IMAGE_SETTING, value);
	}
	public static void setBrowserSetAsDefault(boolean value) {
		putBoolean(PREFERENCES_SET_AS_DEFAULT, value);
	}
	public static void setBrowserEnablePasswords(boolean value) {
		putBoolean(PREFERENCES_BROWSER_ENABLE_PASSWORDS, value);
		getInstance().callbackListener(PREFERENCES_BROWSER_ENABLE_PASSWORDS);
	}
	public static void setBrowserExitClear(boolean value) {
		putBoolean(PREFERENCES_BROWSER_EXIT_CLEAR, value);
	}
	public static void setBrowserEnableExit(boolean value) {
		putBoolean(PREFERENCES_BROWSER_ENABLE_EXIT, value);
	}
	public static void setBrowserEnableJavascript(boolean value) {
		putBoolean(PREFERENCES_BROWSER_ENABLE_JAVASCRIPT, value);
		getInstance().callbackListener(PREFERENCES_BROWSER_ENABLE_JAVASCRIPT);
	}
	public static void setBrowserEnablePluginsEclair(boolean value) {
		putBoolean(PREFERENCES_BROWSER_ENABLE_PLUGINS_ECLAIR, value);
		getInstance().callbackListener(PREFERENCES_BROWSER_ENABLE_PLUGINS_ECLAIR);
	}
	public static void setBrowserEnablePlugins(String value) {
		putString(PREFERENCES_BROWSER_ENABLE_PLUGINS, value);
		getInstance().callbackListener(PREFERENCES_BROWSER_ENABLE_PLUGINS);
	}
	public static void setBrowserLoadWithOverview(boolean value) {
		putBoolean(PREFERENCES_BROWSER_LOAD_WITH_OVERVIEW, value);
		getInstance().callbackListener(PREFERENCES_BROWSER_LOAD_WITH_OVERVIEW);
	}
	public static void setGeneralHideTitleBars(boolean value) {
		putBoolean(PREFERENCES_GENERAL_HIDE_TITLE_BARS, value);
	}
	public static void setBrowserModeNight(boolean value) {
		putBoolean(PREFERENCES_BROWSER_MODE_NIGHT, value);
	}
	public static void setBrowserEnableNoTrace(boolean value) {
		putBoolean(PREFERENCES_BROWSER_ENABLE_NO_TRACE, value);
	}
	public static void setBrowserScreenBrightNight(int value) {
		putInt(PREFERENCES_BROWSER_SCREEN_BRIGHT_NIGHT, value);
	}
	public static void setBrowserBightnessCheckBox(boolean value) {
		putBoolean(PREFERENCES_BROWSER_BRIGHTNESS_CHECKBOX, value);
	}
	public static void setCreateShortcutAlready(boolean value) {
		putBoolean("CREATE_SHORTCUT_ALREADY", value);
	}

	public static void setBrowserGetRoot(boolean value) {
		putBoolean(ConfigManager.PREFERENCES_BROWSER_GET_ROOT, value);
	}
	public static void setCreateShortcutFirstCreate(boolean value){
		putBoolean("CREATE_SHORTCUT_FIRST_CREATE", value);
	}
	/**
	 * Writes the same key as setHomeWebUrl but leaves mHomeWebUrl and listeners alone, so once the
	 * asset has been parsed getHomeWebUrl keeps returning the cached value.
	 */
	public static void setAppInfoHomeWebUrl(String value) {
		putString(Constants.APPINFO_HOMEWEBURL, value);
	}
	/**
	 * Does not change mVersion; getVersion reads the version only from the asset.
	 */
	public static void setAppInfoVersion(String value) {
		putString(Constants.APPINFO_VERSION, value);
	}

	public static void setBrowserEnableImages(boolean value) {
		putBoolean(PREFERENCES_BROWSER_ENABLE_IMAGES, value);
		getInstance().callbackListener(PREFERENCES_BROWSER_ENABLE_IMAGES);
		
	}
	public static void setBrowserHistorySize(String value) {
		putString(PREFERENCES_BROWSER_HISTORY_SIZE, value);
	}
	public static void setBrowserUseWideViewport(boolean value) {
		putBoolean(PREFERENCES_BROWSER_USE_WIDE_VIEWPORT, value);
		getInstance().callbackListener(PREFERENCES_BROWSER_USE_WIDE_VIEWPORT);
	}
	public static void setBrowserEnableFormData(boolean value) {
		putBoolean(PREFERENCES_BROWSER_ENABLE_FORM_DATA,value);
		getInstance().callbackListener(PREFERENCES_BROWSER_ENABLE_FORM_DATA);
	}
	public static void setBrowserEnableCookies(boolean value) {
		putBoolean(PREFERENCES_BROWSER_ENABLE_COOKIES,value);
		getInstance().callbackListener(PREFERENCES_BROWSER_ENABLE_COOKIES);
	}
	
	// complete exit button state
	public static void setCompleteExit(boolean value) {
		putBoolean("CompleteExit",value);
	}
	 
	// new function prompts
	public static void setDialogTitleNewFunction(int value){
		putInt(PREFERENCES_DIALOG_TITLE_NEW_FUNCTION, value);
	}
	public static void setDialogNewFunction(int value){
		putInt(PREFERENCES_DIALOG_NEW_FUNCTION, value);
	}
	public static void setToolbarNewFunction(int value){
		putInt(PREFERENCES_TOOLBAR_NEW_FUNCTION, value);
	}
	
	public static void setGeneralHomePage(String value) {
		putString(PREFERENCES_GENERAL_HOME_PAGE, value);
	}
	
	public static void setMopoAppStoreExit(boolean value) {
		putBoolean(MOPO_APPSTORE_EXIST, value);
	}
	
	public static void setNavigationCachePathName(String value) {
		putString(NAVIGATION_CACHE_PATH_NAME, value);
	}
	
	public static void setGeneralSearchUrl(String value) {
		putString(PREFERENCES_GENERAL_SEARCH_URL, value);
	}
	
	public static void setFirstLoginStatus(boolean value){
		putBoolean(PREFERENCE_FIRST_LOGIN_STATUS, value);
	}

	public static void setLastExitSuccess(boolean value){
		putBoolean(PREFERENCE_LAST_EXIT_SUCCESS, value);
	}
	
	public static void setTabCount(int count){
		// Storing a smaller count does not delete any tabIdN keys; they remain until setTabUrl
		// overwrites them.
		putInt(PREFERENCE_TAB_COUNT, count);
	}
	
	public static void setCurrentTabId(int id){
		putInt(PREFERENCE_CURRENT_TAB_ID, id);
	}
	
	public static void setTabUrl(int id , String url){
		// The key is the prefix followed by the id in decimal, so setTabUrl(3, u) writes "tabId3".
		putString(PREFERENCE_TAB_ID + id, url);
	}
	
	public static void setFullScreenMode( boolean value){
		putBoolean(PREFERENCE_FULL_SCREEN_MODE, value);
	}
	
	public static Boolean getNeverShowAd() {
		return mNeverShowAd;
	}

	/**
	 * The parameter shadows the static field, so the class name is needed to assign the field.
	 */
	public static void setNeverShowAd(Boolean mNeverShowAd) {
		ConfigManager.mNeverShowAd = mNeverShowAd;
	}
	
}
