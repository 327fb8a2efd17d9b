/*
 * Runs the browser's main screen. onCreate loads preferences into the shared Controller, applies
 * fullscreen and the skin background, builds a first tab through TabManager and loads either the
 * intent's URL (with any push marker stripped) or the start page. It then starts background
 * threads that fetch hot words, recommended links, page info and logos, schedules a statistics
 * upload on mHandler, and registers connectivity and storage receivers. Tab URLs are saved to
 * preferences in onPause, restored through a recovery dialog or directly after re-creation, and
 * wiped by clearTabStatus. onDestroy stops each worker through its volatile stop flag, unregisters
 * both receivers and clears INSTANCE.
 */
package com.mellario.browser.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.bookmark.BookmarksProviderWrapper;
import com.mellario.browser.controller.Controller;
import com.mellario.browser.download.DownloadConnectionReceiver;
import com.mellario.browser.download.DownloadMgr;
import com.mellario.browser.download.DownloadsListActivity;
import com.mellario.browser.download.SDCardStateMonitor;
import com.mellario.browser.input.InputContentProviderProxy;
import com.mellario.browser.navigation.CustomNavigationItem;
import com.mellario.browser.navigation.NavigationMgr;
import com.mellario.browser.preferences.SystemSettingActivity;
import com.mellario.browser.preferences.skin.SkinListActivity;
import com.mellario.browser.preferences.skin.SkinManager;
import com.mellario.browser.statistics.SessionIdUtils;
import com.mellario.browser.statistics.Statistics;
import com.mellario.browser.statistics.StatisticsDao;
import com.mellario.browser.statistics.StatisticsRecord;
import com.mellario.browser.statistics.StatisticsSwitchServe;
import com.mellario.browser.statistics.StatisticsUpdateRunnable;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.Config;
import com.mellario.browser.utils.Constants;
import com.mellario.browser.utils.DensityUtil;
import com.mellario.browser.utils.IOUtils;
import com.mellario.browser.utils.ImageUtils;
import com.mellario.browser.utils.LogUtils;
import com.mellario.browser.utils.NetworkStateHandler;
import com.mellario.browser.utils.RemoteService;
import com.mellario.browser.utils.RemoteServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Browser application's main activity
 */
public class MainActivity extends Activity {

	/**
	 * Marker looked for in incoming intent URLs. The text after its last occurrence is read as a
	 * push type, and the marker plus that type are removed from the URL before it is loaded.
	 */
	private static final String PUSH_PREFIX = "mopopush:";

	/**
	 * Set in onCreate and cleared in onDestroy. Static helpers such as getList and the background
	 * runnables read it, and the statistics upload loop keeps running only while it is non-null.
	 */
	public static volatile MainActivity INSTANCE = null;

	/**
	 * Written only by onConfigurationChanged, so it stays false until the first orientation change
	 * is reported.
	 */
	public static boolean horizontalScreen = false;

	/**
	 * Time of the last "press again to quit" toast. A second back press within 2000 ms of it
	 * exits.
	 */
	private long exitTime = 0;

	/**
	 * Starts itself on a new thread from sendDataToServer. It is nulled in onDestroy, so a control
	 * run that is still pending on mHandler does nothing afterwards.
	 */
	private volatile StatisticRunnable mStatisticsThread;

    private Context context;

	/**
	 * Posted on mHandler, and its run calls mStatisticsThread.send. Nulling it in onDestroy makes
	 * the public scheduleStatistics a no-op.
	 */
	private volatile StatisticControlRunnable statisaticsControlThread;

	/**
	 * 60000 ms. This is the default delay for scheduleStatistics() and the delay of message 112
	 * sent from onResume.
	 */
	private final long updateStatisticsRecordDuration = 60 * 1000;

private volatile StatisticsSwitchServe mStatisticsSwitchServe;
	
	/**
	 * The Tab manager of the user's tabs.
	 */
	private TabManager tabManager;

	/**
	 * Created in onCreate, stopped in onDestroy, and exposed through getUpdate.
	 */
	private Update update;

	private volatile HotWordAndRecommendUrl hotWordAndRecommendUrl;

	/**
	 * Root layout whose background shows the current skin or the default colour.
	 */
	private LinearLayout mLayout;

	/**
	 * Registered for connectivity changes in onCreate. It is destroyed and unregistered in
	 * onDestroy and then set to null.
	 */
	private DownloadConnectionReceiver receiver = null;
	
	private NetworkStateHandler mNetworkHandler;

	public int mDayBrightness = -1;
	/**
	 * True on a fresh start. It becomes false when state is restored from a bundle or the recovery
	 * dialog is answered. While it is true, onPause does not save tabs and the exit paths do not
	 * clear the saved list.
	 */
	public boolean mShowRecoveryDialog = true;
	/**
	 * Lets the next save be skipped once: setmSaveTabStatus(false) suppresses the next save in
	 * onPause, and onPause then resets it to true.
	 */
	private boolean mSaveTabStatus = true;
	/**
	 * Set when an intent supplied a URL. resumeTabStatus then keeps that tab and makes it current,
	 * adding restored tabs beside it instead of replacing it.
	 */
	private boolean mUrlFromOutside = false;
	/**
	 * Kept so onNewIntent can cancel an open recovery dialog.
	 */
	private AlertDialog recoverydlg = null;
	private volatile LogoAndScrhUrlAndHomeWeburl mLogoAndScrhUrlAndHomeWeburl;

	/**
	 * Source of the session id for every server request. When the id equals "#", the fetchers and
	 * the statistics upload return without sending.
	 */
	private SessionIdUtils mSessionIdUtils = null;

	public MainActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API 11 and above the custom cache manager is initialised before anything else in the
		// activity.
		if (Build.VERSION.SDK_INT >= 11) {
			CustomCacheManager.init(getApplicationContext());
		}
		// The "recovery" marker written by onSaveInstanceState means the activity is being
		// re-created. The recovery dialog is then suppressed, and tabs are resumed directly
		// further down.
		if (savedInstanceState != null) {
			if (savedInstanceState.getString("recovery") != null
					&& savedInstanceState.getString("recovery").equals(
							"recovery")) {
				mShowRecoveryDialog = false;
			}
		}
		// requestWindowFeature must come before setContentView, which runs further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LogUtils.onError(this);
		mNetworkHandler=new NetworkStateHandler(this,null);

		// Published before the Controller calls and before the runnables that read
		// MainActivity.INSTANCE are started.
		INSTANCE = this;

		// read app information from manifest
		Controller.getInstance().parseAppInfo(this);

		//get the screen information
		Controller.getInstance().getScreenInfo(this.getApplicationContext());

		// get channel information
		Controller.getInstance().parseChannelInfo(
				this.getApplicationContext());

		context = this;

		// Both statistics runnables exist before StatisticsDao is initialised and the first upload
		// is posted. The first upload runs 5000 ms later on mHandler.
		mStatisticsThread = new StatisticRunnable();
		statisaticsControlThread = new StatisticControlRunnable();

		StatisticsDao.init(this);


		statisaticsControlThread.scheduleStatistics(5000);

		mSessionIdUtils = SessionIdUtils.getInstance(getApplicationContext());

		// Preferences must be attached to the Controller before any getPreferences call below.
		Controller.getInstance().setPreferences(
				PreferenceManager.getDefaultSharedPreferences(this));

		// below are used to control options
		Controller.setNeverShowAd(false);
		// "GeneralFullScreen" defaults to false. When it is set, TabManager is also told so that
		// tabs lay out in fullscreen mode.
		Boolean setFullScreen = false;
		Boolean isFullscreen = Controller.getInstance().getPreferences()
				.getBoolean("GeneralFullScreen", setFullScreen);
		if (isFullscreen) {
			TabManager.setIsfullscreenMode(isFullscreen);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (Controller
				.getInstance()
				.getPreferences()
				.getBoolean(
						"GeneralHideTitleBars", true)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
        Controller.getInstance().allActivitySetting(this);
		// if is a new installed version, shortcut should be created
		// browserHomeSet should be set to system default
		if (!Controller.getInstance().getVersion().equals(
				Controller
						.getInstance()
						.getPreferences()
						.getString(
								Constants.APPINFO_VERSION,
								Controller.getInstance().getVersion()))) {
			// The stored version defaults to the current version, so a missing key counts as
			// unchanged. Only a different stored version resets the home URL to the Controller's
			// value and records the new version.
			Controller.getInstance().PreferencesPutString(
					Constants.APPINFO_HOMEWEBURL,
					Controller.getInstance().getHomeWeburl());
			Controller.getInstance().PreferencesPutString(
					Constants.APPINFO_VERSION,
					Controller.getInstance().getVersion());
			// "CREATE_SHORTCUT_ALREADY" survives version changes, so the shortcut is created at
			// most once, and only when feature 1 is enabled.
			if (!Controller.getInstance().getPreferences()
					.getBoolean("CREATE_SHORTCUT_ALREADY", false)
					&& Controller.getInstance().getFeatureEnable(1)) {
				ApplicationUtils.createShortCut(this);
				Controller.getInstance().PreferencesPutBoolean(
						"CREATE_SHORTCUT_ALREADY", true);
			}
		}
		setContentView(R.layout.main);
		mLayout = (LinearLayout) findViewById(R.id.mainActivity);
		// For a non-zero skin id, the bitmap from SkinManager is tried first, then its drawable.
		// If both fail, a toast is shown and the id is reset to 0 in both preferences and
		// SkinManager, so the layout's default background stays.
		if (Controller.getInstance().getPreferences()
				.getInt("SkinCurrentId", 0) != 0) {
			Bitmap bitmap = SkinManager.getInstant(this).getBitmap();
			BitmapDrawable drawable = null;
			if (bitmap != null) {
				drawable = new BitmapDrawable(bitmap);
			}
			if (drawable != null) {
				mLayout.setBackgroundDrawable(drawable);
			} else {
				BitmapDrawable drawable1 = SkinManager.getInstant(this)
						.getSkin();
				if (drawable1 != null) {
					mLayout.setBackgroundDrawable(drawable1);
				} else {
					Toast.makeText(
							this,
							this.getResources().getString(
									R.string.skin_add_error),
							Toast.LENGTH_SHORT).show();
					Controller.getInstance().PreferencesPutInt(
							"SkinCurrentId", 0);
					SkinManager.getInstant(this).setSkinId(0);
				}
			}
		}
		// A start-page tab is built before the intent is handled, so navigateToUrl always finds a
		// current tab.
		tabManager = TabManager.getInstant(this);
		tabManager.buildNewTab("about:start", false);

		DownloadMgr.createInstance(this, true, false);

		// use the intent data
		Intent i = getIntent();
		// The intent's URL is used only on a fresh start. When the activity is re-created, the
		// else branch loads the start page or the saved URL instead.
		if (i.getData() != null && mShowRecoveryDialog) {
			if (Controller.getInstance().getPreferences()
					.getInt("BrowserTabCount", 0) > 0) {
				// While saved tabs exist, the new tab is marked with setSaveTabUrl(false). Both
				// buttons of the recovery dialog set it back to true.
				tabManager.getCurrentTab().setSaveTabUrl(false);
			}

			String forwardUrl = i.getDataString();
			if (forwardUrl != null && !forwardUrl.equals("")) {
				if (forwardUrl.indexOf(PUSH_PREFIX) >= 0) {
					String pushType = forwardUrl.substring(
							forwardUrl.lastIndexOf(PUSH_PREFIX),
							forwardUrl.length()).replace(
							PUSH_PREFIX, "");
					forwardUrl = forwardUrl.replace(PUSH_PREFIX
							+ pushType, "");
					if (pushType != null) {
						if (pushType.equals("0") || pushType.equals("1")) {
							navigateToUrl(forwardUrl);
							startStaticsUpdaterRunnable(
									14,
									2,
									forwardUrl, 1);
						}
					} else {
						if (forwardUrl != null) {
							navigateToUrl(forwardUrl);
							startStaticsUpdaterRunnable(
									14,
									2,
									forwardUrl, 1);
						}
					}
				} else {
					navigateToUrl(i.getDataString());
				}
			}
			// Event (9, 4) is recorded with the raw data string for every intent URL here, so a
			// push URL is counted under both events.
			mUrlFromOutside = true;
			if (i.getDataString() != null)
				startStaticsUpdaterRunnable(
						9,
						4,
						i.getDataString(), 1);
		} else {
			// did the browser want to restore the last open pages
			// again?
			boolean lastPageRestored = false;
			// The last page is restored only when the preference is on and the bundle carries
			// EXTRA_SAVED_URL. Otherwise the start page is loaded.
			if (PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean(
							"PREFERENCES_BROWSER_RESTORE_LAST_PAGE",
							false)) {
				if (savedInstanceState != null) {
					final String savedUrl = savedInstanceState
							.getString("EXTRA_SAVED_URL");
					if (savedUrl != null) {
						navigateToUrl(savedUrl);
						lastPageRestored = true;
					}
				}
			}
			if (!lastPageRestored) {
				navigateToUrl("about:start");
			}
		}

		// Each fetcher runs on its own thread and reads INSTANCE and mSessionIdUtils, which are
		// set above.
		hotWordAndRecommendUrl = new HotWordAndRecommendUrl();
		new Thread(hotWordAndRecommendUrl).start();

		// version update upgrade
		update = new Update();
		update.updateCheck(this, 0, null);

		new Thread(mLogoAndScrhUrlAndHomeWeburl = new LogoAndScrhUrlAndHomeWeburl()).start();

		new Thread(mStatisticsSwitchServe = new StatisticsSwitchServe(this)).start();
		
		IntentFilter fil = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new DownloadConnectionReceiver();

		registerReceiver(receiver, fil);

		// This filter starts from the connectivity action and adds the media actions. Media
		// broadcasts carry a file: URI, so the "file" data scheme is needed for them to match.
		IntentFilter sdcardfil = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);

		sdcardfil.setPriority(1000);
		sdcardfil.addAction(Intent.ACTION_MEDIA_SHARED);
		sdcardfil.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdcardfil.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdcardfil.addAction(Intent.ACTION_MEDIA_CHECKING);
		sdcardfil.addAction(Intent.ACTION_MEDIA_EJECT);
		sdcardfil.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdcardfil.addDataScheme("file");

		SDCardStateMonitor = new SDCardStateMonitor();

		registerReceiver(SDCardStateMonitor, sdcardfil);
		
		// The dialog is offered only when the last run did not exit in an orderly way
		// (CompleteExit false) and more than one tab was saved, or a single tab that is not
		// "about:start". Example: BrowserTabCount 1 with BrowserTabItem1 "about:start" shows no
		// dialog. A re-created activity resumes the tabs directly.
		if (!Controller.getInstance().getPreferences()
				.getBoolean("CompleteExit", true)
				&& (Controller.getInstance().getPreferences()
						.getInt("BrowserTabCount", 0) > 1 || (Controller
						.getInstance().getPreferences()
						.getInt("BrowserTabCount", 0) == 1 && !Controller
						.getInstance()
						.getPreferences()
						.getString("BrowserTabItem1",
								"about:start")
						.equals("about:start"))) && mShowRecoveryDialog) {
			recoveryTabDialog();
		} else if (!mShowRecoveryDialog) {
			resumeTabStatus();
			clearTabStatus(false);
		}

		// CompleteExit is written false now, so a process that dies without an orderly exit leaves
		// it false. clearTabStatus(true) sets it back on orderly exits.
		Controller.getInstance().PreferencesPutBoolean("CompleteExit",
				false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent.getData() != null) {
			// A new URL takes priority over recovery. An open dialog is dismissed, and the saved
			// tabs are discarded rather than restored.
			if (recoverydlg != null && recoverydlg.isShowing()) {
				recoverydlg.cancel();
				clearTabStatus(false);
				mShowRecoveryDialog = false;
			}

			// Each incoming intent with data gets its own new tab, leaving existing tabs
			// untouched.
			tabManager.buildNewTab("about:start", false);
			mUrlFromOutside = true;

			String forwardUrl = intent.getDataString();
			if (forwardUrl != null && !forwardUrl.equals("")) {
				// Push handling is the same as in onCreate. Here, however, event (9, 4) is
				// recorded only for plain URLs.
				if (forwardUrl.indexOf(PUSH_PREFIX) >= 0) {
					String pushType = forwardUrl.substring(
							forwardUrl.lastIndexOf(PUSH_PREFIX),
							forwardUrl.length()).replace(
							PUSH_PREFIX, "");
					forwardUrl = forwardUrl.replace(PUSH_PREFIX
							+ pushType, "");
					if (pushType != null) {
						if (pushType.equals("0") || pushType.equals("1")) {
							navigateToUrl(forwardUrl);
							startStaticsUpdaterRunnable(
									14,
									2,
									forwardUrl, 1);
						}
					} else {
						if (forwardUrl != null) {
							navigateToUrl(forwardUrl);
							startStaticsUpdaterRunnable(
									14,
									2,
									forwardUrl, 1);
						}
					}
				} else {
					navigateToUrl(intent.getDataString());
					startStaticsUpdaterRunnable(
							9,
							4,
							intent.getDataString(), 1);
				}
			}
		}
		// Stored so that later getIntent calls, such as the one in restartApplication, see the
		// latest intent.
		setIntent(intent);

		super.onNewIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate to tell a re-creation from a fresh start.
		outState.putString("recovery", "recovery");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Loads the URL in the current tab and brings that tab to the front. It needs tabManager,
	 * which onCreate sets before its first call.
	 */
	public void navigateToUrl(String url) {
		Tab tab = tabManager.getCurrentTab();
		tab.loadUrl(url);
		tab.setAsFront(tab);
	}

	/**
	 * Request code 1. onActivityResult loads the returned EXTRA_ID_URL when the result is
	 * RESULT_OK.
	 */
	public void openDownloadsList() {
		Intent i = new Intent(this, DownloadsListActivity.class);
		startActivityForResult(i, 1);
	}

	public void restartApplication() {
		// The current intent is scheduled 2000 ms ahead through AlarmManager, and then the process
		// is ended with System.exit(2). The alarm starts the app again.
		PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0,
				new Intent(getIntent()), 0);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, intent);
		System.exit(2);
	}

	public void openPreferences() {
		Intent systemsettingActivity = new Intent(this,
				SystemSettingActivity.class);
		// Request code 4. onActivityResult loads a returned URL and re-applies the activity
		// settings.
		startActivityForResult(systemsettingActivity, 4);
	}

	public void applyPreferences() {
		tabManager.applyPreferences();
	}

	public void setImageReference() {
		// Toggles "BrowserEnableImages" (default true). commit writes synchronously before
		// applyPreferences, so the tabs read the new value.
		final SharedPreferences.Editor edior = Controller.getInstance().getPreferences().edit();
		String tip = null;
		if (Controller.getInstance().getPreferences()
				.getBoolean("BrowserEnableImages", true)) {
			edior.putBoolean("BrowserEnableImages", false);
			tip = this.getResources().getString(R.string.imageDisableTip);
		} else {
			edior.putBoolean("BrowserEnableImages", true);
			tip = this.getResources().getString(R.string.imageEnableTip);
		}
		edior.commit();
		applyPreferences();

		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Tab tab =  tabManager.getCurrentTab();
		// A shown custom view is closed first and ends the handling of the key. Otherwise the
		// current tab goes back if it can, else the exit path runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(tab!=null){
				if(tab.hideCustomView()){
					return false;
				}
			}
			if (tabManager.getCurrentTabCount() > 1) {
				if (tab.isTabCanBack()) {
					tabManager.goBackOrQuit();
				} else {
					exitAction();
				}
			} else {
				if (tab != null && tab.isTabCanBack()) {
					tabManager.goBackOrQuit();
				} else {
					exitAction();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.getRepeatCount() == 0) {
			if (tab != null) {
				tab.hideCustomView();
			}
			tab.openMenu();
		}
		return false;
	}

	public void exitAllTab() {
		exitAction();
	}

	/**
	 * With "BrowserEnableExit" (default true), a confirmation dialog is shown. Otherwise
	 * double-press applies. Example: a press at 10000 ms shows the toast; a press at 11500 ms is
	 * 1500 ms later, which is not over 2000, so the exit proceeds, first asking when downloads are
	 * running.
	 */
	private void exitAction() {
		if (Controller.getInstance().getPreferences()
				.getBoolean("BrowserEnableExit", true)) {
			exitBrowser();
		} else {
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.replace_quitConfirm),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				if (DownloadMgr.getInstance().getDownloadingSize() > 0) {
					ApplicationUtils.showDialogs(
							this,
							getResources().getString(R.string.exitDialogTitle),
							getResources().getString(
									R.string.exitBrowserWhenDownloadingTip),
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The saved list is cleared only after recovery was settled.
									// Clearing with true also sets CompleteExit, so the next start
									// shows no recovery dialog.
									if (!mShowRecoveryDialog)
										clearTabStatus(true);
									if (Controller.getInstance()
											.getPreferences()
											.getBoolean(
													"BrowserExitClear",
													false)) {
										// HistoryClearer starts its own thread in its constructor
										// and later sends message 1 to baseHandler, which calls
										// finish as well.
										new HistoryClearer();
									}
									MainActivity.this.finish();
								}
							}, null);
				} else {
					if (!mShowRecoveryDialog)
						clearTabStatus(true);
					if (Controller.getInstance().getPreferences()
							.getBoolean("BrowserExitClear", false)) {
						new HistoryClearer();
					}
					finish();
				}
			}
		}
	}

	/**
	 * Exits without confirmation. When clear-on-exit is on, finishing is left to HistoryClearer,
	 * which posts message 1 to baseHandler once clearing is done.
	 */
	public void directExit() {
		if (!mShowRecoveryDialog)
			clearTabStatus(true);
		if (Controller.getInstance().getPreferences()
				.getBoolean("BrowserExitClear", false)) {
			new HistoryClearer();
		} else {
			finish();
		}
	}

	public void exitBrowser() {
		// The window is customised after show(), so the custom layout replaces the default dialog
		// content. The dialog does not close on outside touches and does not dim the screen.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
		Window window = dlg.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = 0.0f;
		window.setAttributes(lp);
		window.setContentView(R.layout.exit_dialog);
		TextView tittle = (TextView) window.findViewById(R.id.exit_diglog_title);
		// The title warns when downloads are still running.
		if (DownloadMgr.getInstance().getDownloadingSize() > 0) {
			tittle.setText(getResources().getString(
					R.string.exitBrowserWhenDownloadingTip));
		} else {
			tittle.setText(getResources().getString(R.string.exitBrowserTip));
		}
		CheckBox clear_check = (CheckBox) window
				.findViewById(R.id.exit_clear_check);
		if (Controller.getInstance().getPreferences()
				.getBoolean("BrowserExitClear", false)) {
			clear_check.setChecked(true);
		} else {
			clear_check.setChecked(false);
		}
		// The checkbox mirrors "BrowserExitClear" and writes each change at once, so the OK
		// handler below reads the latest choice.
		clear_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				final SharedPreferences.Editor edior = Controller.getInstance().getPreferences()
						.edit();
				if (isChecked) {
					edior.putBoolean("BrowserExitClear", true);
				} else {
					edior.putBoolean("BrowserExitClear", false);
				}
				edior.commit();
			}
		});

		Button ok = (Button) window.findViewById(R.id.exit_diglog_ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// OK follows the same steps as directExit and then closes the dialog.
				if (!mShowRecoveryDialog)
					clearTabStatus(true);
				if (Controller.getInstance().getPreferences()
						.getBoolean("BrowserExitClear", false)) {
					new HistoryClearer();
				} else {
					finish();
				}
				dlg.cancel();
			}
		});
		Button cancel = (Button) window.findViewById(R.id.exit_diglog_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});

		// This checkbox is inverted: checked means "BrowserEnableExit" is false, so later exits
		// use the double-press toast instead of this dialog.
		CheckBox check = (CheckBox) window.findViewById(R.id.exit_check);
		if (Controller.getInstance().getPreferences()
				.getBoolean("BrowserEnableExit", true)) {
			check.setChecked(false);
		} else {
			check.setChecked(true);
		}

		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				final SharedPreferences.Editor edior = Controller.getInstance().getPreferences()
						.edit();
				if (isChecked) {
					edior.putBoolean("BrowserEnableExit", false);
				} else {
					edior.putBoolean("BrowserEnableExit", true);
				}
				edior.commit();
			}
		});
	}

	public void recoveryTabDialog() {
		recoverydlg = new AlertDialog.Builder(this).create();
		recoverydlg.setCanceledOnTouchOutside(false);
		recoverydlg.show();
		Window window = recoverydlg.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = 0.0f;
		// The dialog is raised from the centre by half the screen height minus 102 dp. Example: on
		// an 800 px screen where 102 dp converts to 153 px, y is 400 - 153 = 247.
		lp.y = DensityUtil.getScreenHeight(INSTANCE) / 2
				- DensityUtil.dip2px(INSTANCE, 102);
		window.setAttributes(lp);
		window.setContentView(R.layout.recovery_state_dialog);
		Button recovery = (Button) window
				.findViewById(R.id.dialog_recovery_button);
		recovery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				recoverydlg.cancel();

				// Re-enables URL saving for the tab that onCreate marked with
				// setSaveTabUrl(false).
				tabManager.getCurrentTab().setSaveTabUrl(true);

				// The restore is posted to mHandler so it runs on the main thread after the click
				// has been handled. Afterwards the saved list is cleared and mShowRecoveryDialog
				// turns false, so onPause starts saving again.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						resumeTabStatus();
						clearTabStatus(false);
						mShowRecoveryDialog = false;
					}
				});

			}
		});
		ImageView cancel = (ImageView) window
				.findViewById(R.id.dialog_cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel discards the saved tabs without restoring them.
				recoverydlg.cancel();

				tabManager.getCurrentTab().setSaveTabUrl(true);
				clearTabStatus(false);
				mShowRecoveryDialog = false;

			}
		});

	}

	@Override
	protected void onPause() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// On API 11 and above, message 111 is sent to CustomWebViewWorker's handler. onResume
			// sends 112.
			CustomWebViewWorker.getHandler().sendEmptyMessage(111);
		}
		// Adds the milliseconds since the last onResume to the foreground total. The pause time,
		// that total and the page visit count are persisted so onResume can report them even after
		// the process dies.
		Controller.getInstance().mMainActivityLastTime += System
				.currentTimeMillis()
				- Controller.getInstance().mMainActivityResumeTimePoint;
		Controller.getInstance().PreferencesPutLong("PREFERENCE_MAINACTIVITY_PAUSE_TIME",
				System.currentTimeMillis());
		Controller.getInstance().PreferencesPutLong("PREFERENCE_MAINACTIVITY_LAST_TIME",
				Controller.getInstance().mMainActivityLastTime);
		Controller.getInstance().PreferencesPutLong("PREFERENCE_PAGE_VISIT_COUNT",
				Controller.getInstance().mPageVisitCount);
		// Nothing is saved while the recovery choice is pending, because saving would overwrite
		// the list the dialog is about to offer.
		if (mSaveTabStatus && (!mShowRecoveryDialog)) {
			saveTabStatus();
		}
		mSaveTabStatus = true;
		// The try keeps a failure in the tab calls from skipping super.onPause and the later
		// calls.
		if(tabManager != null) {
			try {
				tabManager.pause();
				 tabManager.getCurrentTab().hideCustomView();	
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		super.onPause();
		mNetworkHandler.onPause();
		WebView.disablePlatformNotifications();
	}

	@Override
	protected void onResume() {
		long pagePauseTime = Controller.getInstance().getPreferences()
				.getLong("PREFERENCE_MAINACTIVITY_PAUSE_TIME", 0);
		// "statistics_interval" is a manifest meta value in milliseconds. A pause longer than this
		// makes the next resume report the previous session.
		int interval = Config
				.getMetaInt(MainActivity.INSTANCE, "statistics_interval");
		if (System.currentTimeMillis() - pagePauseTime > interval) {
			long lastTime = Controller.getInstance().getPreferences()
					.getLong("PREFERENCE_MAINACTIVITY_LAST_TIME", 0);
			// Event 0 carries the visit count, the pause time as a string and the foreground total
			// in seconds. Example: a lastTime of 125000 ms is sent as 125. On the first launch the
			// pause time is 0, so a report is always sent.
			startStaticsUpdaterRunnable(
					0,
					(int) Controller.getInstance().getPreferences()
							.getLong("PREFERENCE_PAGE_VISIT_COUNT", 0),
					pagePauseTime + "", (int) (lastTime / 1000));
			Controller.getInstance().mMainActivityLastTime = 0;
			Controller.getInstance().mPageVisitCount = 0;
		}
		// Starting point that the next onPause subtracts to get the foreground time.
		Controller.getInstance().mMainActivityResumeTimePoint = System
				.currentTimeMillis();
		if(tabManager != null) {
			tabManager.resume();
		}
		
		super.onResume();
		mNetworkHandler.onResume();
		WebView.enablePlatformNotifications();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Message 112 is delayed by updateStatisticsRecordDuration, which is 60000 ms.
			CustomWebViewWorker.getHandler().sendEmptyMessageDelayed(112,
					updateStatisticsRecordDuration);
		}
	}

	private void startStaticsUpdaterRunnable(final int eventType,
			final int sourceType, final String sourceData, final int sourceCount) {
		// Passes the activity context along with the event fields.
		StatisticsUpdateRunnable.startStaticsUpdaterRunnable(context, eventType,
				sourceType, sourceData, sourceCount);
	}

	/**
	 * release the components, background tasks and receivers such as
	 * downloadMgr, tabs, NavigationMgr and the statistics tasks
	 */
	@Override
	protected void onDestroy() {
		// Removes session cookies on its own thread. The stop calls below only set flags, which
		// each worker checks between steps, so a request already in flight still completes.
		new ClearSession();
		DownloadMgr.getInstance().DownloadDestroy();
		tabManager.destroy();
		NavigationMgr.destroy();

		if (SkinManager.getInstant() != null)
			SkinManager.getInstant().destroy();

		if (update != null) {
			update.stop();
		}

		if (mSessionIdUtils != null) {
			mSessionIdUtils.stop();
			mSessionIdUtils.destory();
			mSessionIdUtils = null;
		}
		
		if (mStatisticsThread != null) {
			mStatisticsThread.stop();
			mStatisticsThread = null;
		}
		
		if (mLogoAndScrhUrlAndHomeWeburl != null) {
			mLogoAndScrhUrlAndHomeWeburl.stop();
			mLogoAndScrhUrlAndHomeWeburl = null;
		}

		if(mStatisticsSwitchServe!=null)
		{
			mStatisticsSwitchServe.stop();
			mStatisticsSwitchServe=null;
		}
		// A control run still pending on mHandler finds mStatisticsThread null and does nothing.
		statisaticsControlThread = null;

		if (hotWordAndRecommendUrl != null) {
			hotWordAndRecommendUrl.stop();
			hotWordAndRecommendUrl = null;
		}

		StatisticsDao.destroy();
		receiver.destroy();
		unregisterReceiver(receiver);
		unregisterReceiver(SDCardStateMonitor);
		receiver = null;
		SDCardStateMonitor = null;
		// Clearing INSTANCE also ends the retry loop in StatisticRunnable.run.
		INSTANCE = null;
		super.onDestroy();

		// Runs after the tabs saved in onPause, so an orderly destroy leaves no saved tabs and
		// CompleteExit true. Recovery is offered only when onDestroy never ran.
		clearTabStatus(true);
	}

	public Update getUpdate() {
		return update;
	}

	public DownloadConnectionReceiver getReceiver() {
		return receiver;
	}

	/**
	 * Erases slots 1 to 6, the same cap that resumeTabStatus uses for the tab count. The count
	 * becomes 0 and the current tab -1. When isexit is true, CompleteExit is also recorded.
	 */
	public void clearTabStatus(boolean isexit) {
		for (int i = 1; i < 7; i++) {
			Controller.getInstance().PreferencesPutString(
					"BrowserTabItem" + i, null);
		}
		if (isexit)
			Controller.getInstance().PreferencesPutBoolean(
					"CompleteExit", true);
		Controller.getInstance().PreferencesPutInt("BrowserTabCount",
				0);
		Controller.getInstance().PreferencesPutInt(
				"BrowserCurTab", -1);
	}

	/**
	 * Numbers the saved tabs from 1, skipping tabs with no WebView, no URL or a view state of 0.
	 * Example: A saved, B skipped, C current gives Item1=A, Item2=C, count 2, BrowserCurTab 1. If
	 * none qualify, the count is still 1 with no item written, so resume loads "about:start".
	 */
	public void saveTabStatus() {
		int i = 0, cur = 1;
		for (Tab tab : tabManager.getTabList()) {
			if (tab.getWebView() != null && tab.getWebView().getUrl() != null
					&& tab.getmViewState() != 0) {
				i++;
				Controller.getInstance().PreferencesPutString(
						"BrowserTabItem" + i,
						tab.getWebView().getUrl());
				if (tab == tabManager.getCurrentTab()) {
					cur = i;
				}
			}
		}
		if (i == 0)
			i = 1;
		Controller.getInstance().PreferencesPutInt("BrowserTabCount",
				i);
		Controller.getInstance().PreferencesPutInt(
				"BrowserCurTab", cur - 1);
	}

	/**
	 * A count of 0 returns at once. The tab opened from outside is kept, or else the placeholder
	 * tab is closed. Then one tab is built per saved item, stopping once 6 tabs are open; a
	 * missing item loads "about:start".
	 */
	public void resumeTabStatus() {
		int count = Controller.getInstance().getPreferences()
				.getInt("BrowserTabCount", 0);
		if (count == 0)
			return;
		int curtab = Controller.getInstance().getPreferences()
				.getInt("BrowserCurTab", 0);

		Tab outurltab = null;
		if (mUrlFromOutside) {
			outurltab = tabManager.getCurrentTab();
		} else {
			tabManager.closeCurrentTab();
		}
		for (int i = 1; i <= count; i++) {
			if (tabManager.getCurrentTabCount() >= 6)
				break;
			Tab tab = tabManager.buildNewTab("about:start", false);
			tabManager.notifyDataSetChanged();
			tabManager.getCurrentTab().updateWindowCount();
			tab.setSaveTabUrl(false);
			tab.loadUrl(Controller
					.getInstance()
					.getPreferences()
					.getString("BrowserTabItem" + i,
							"about:start"));
		}
		// curtab is used directly as a list index, and only when the placeholder was closed rather
		// than kept. Example: count 3 and curtab 2 select the third restored tab.
		if (curtab < count && (!mUrlFromOutside)) {
			tabManager.setActiveTab(tabManager.getTabList().get(curtab));
			tabManager.getCurrentTab().updateWindowCount();
			if (tabManager.getCurrentTab().getWebView() != null)
				tabManager.getCurrentTab().getWebView().requestFocus();
			tabManager.notifyDataSetChanged();
		}
		// A URL from outside keeps focus on its own tab rather than on the saved current tab.
		if (mUrlFromOutside) {
			tabManager.setActiveTab(outurltab);
			tabManager.getCurrentTab().updateWindowCount();
			if (tabManager.getCurrentTab().getWebView() != null)
				tabManager.getCurrentTab().getWebView().requestFocus();
			tabManager.notifyDataSetChanged();
		}
	}

	/**
	 * Passing false skips only the next save in onPause, which resets the flag to true.
	 */
	public void setmSaveTabStatus(boolean mSaveTabStatus) {
		this.mSaveTabStatus = mSaveTabStatus;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 0 returns a URL: result code 5 opens it in a new tab, any other result loads it
		// in the current tab.
		if (requestCode == 0 && intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				if (resultCode == 5) {
					tabManager.buildNewTab(b.getString("EXTRA_ID_URL"),
							true);
				} else
					navigateToUrl(b.getString("EXTRA_ID_URL"));
			}
		} else if (requestCode == 2) {
			// Request 2 answers the page's file chooser. A cancel or a missing intent passes null,
			// so the callback is still answered.
			ValueCallback<Uri> UploadMessage = tabManager.getCurrentTab()
					.getWebChromeClient().getUploadMessage();
			if (UploadMessage != null) {
				UploadMessage.onReceiveValue((intent == null || resultCode != RESULT_OK) ? null
						: intent.getData());
			}
		} else if (requestCode == 1 && intent != null) {
			if (resultCode == RESULT_OK) {
				Bundle b = intent.getExtras();
				if (b != null) {
					navigateToUrl(b.getString("EXTRA_ID_URL"));
				}
			}
		} else if (requestCode == 4) {
			if (resultCode == RESULT_OK && intent != null) {
				Bundle b = intent.getExtras();
				if (b != null) {
					navigateToUrl(b.getString("EXTRA_ID_URL"));
				}
			}
			// Settings (request 4) and brightness (request 3) both re-apply the activity-wide
			// settings when they return.
			Controller.getInstance().allActivitySetting(this);
		} else if (requestCode == 3) {
			Controller.getInstance().allActivitySetting(this);
		} else if (requestCode == 5) {
			// For the skin list, result 3 changes only the background, while result 2 also
			// refreshes the tab icons. Skin id 0 restores the default colour; a bitmap that fails
			// to load only shows a toast.
			if (resultCode == 3) {
				int id = Controller.getInstance().getPreferences()
						.getInt("SkinCurrentId", 0);
				if (id == 0) {
					mLayout.setBackgroundResource(R.color.home_page_backgroup);
				} else {
					Bitmap bitmap = SkinManager.getInstant(this).getBitmap();
					BitmapDrawable drawable = null;
					if (bitmap != null) {
						drawable = new BitmapDrawable(bitmap);
					}

					if (drawable != null) {
						mLayout.setBackgroundDrawable(drawable);
					} else {
						Toast.makeText(
								this,
								this.getResources().getString(
										R.string.skin_add_error),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else if (resultCode == 2) {
				int id = Controller.getInstance().getPreferences()
						.getInt("SkinCurrentId", 0);
				if (id == 0) {
					mLayout.setBackgroundResource(R.color.home_page_backgroup);
					tabManager.refreshIconAndBg(id);
				} else {
					Bitmap bitmap = SkinManager.getInstant(this).getBitmap();
					BitmapDrawable drawable = null;
					if (bitmap != null) {
						drawable = new BitmapDrawable(bitmap);
					}
					if (drawable != null) {
						mLayout.setBackgroundDrawable(drawable);
						tabManager.refreshIconAndBg(id);
					} else {
						Toast.makeText(
								this,
								this.getResources().getString(
										R.string.skin_add_error),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Refreshes the tab icons only when the skin bitmap loaded. Otherwise it shows the error toast
	 * and leaves the background unchanged.
	 */
	public void refreshSkinBg(int id) {
		Bitmap bitmap = SkinManager.getInstant(this).getBitmap();
		BitmapDrawable drawable = null;
		if (bitmap != null) {
			drawable = new BitmapDrawable(bitmap);
		}

		if (drawable != null) {
			mLayout.setBackgroundDrawable(drawable);
			tabManager.refreshIconAndBg(id);
		} else {
			Toast.makeText(this,
					this.getResources().getString(R.string.skin_add_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientations other than landscape and portrait leave the flag unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			horizontalScreen = true;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			horizontalScreen = false;
		}
	}

	public static boolean getScreenDirection() {
		return horizontalScreen;
	}

	public TabManager getTabManager() {
		return tabManager;
	}

	/**
	 * Created as a field on the main thread, so its messages run there. Message 1, sent by
	 * HistoryClearer, finishes the activity.
	 */
	private Handler baseHandler = new Handler() {
		private final int BASE_HANDLER_EXIT_BROWSER = 1;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case BASE_HANDLER_EXIT_BROWSER:
				finish();
				break;
			}
			super.handleMessage(msg);

		}
	};

	/**
	 * Empty handler used to post runnables to the main thread, namely the recovery restore and the
	 * statistics schedule.
	 */
	private Handler mHandler = new Handler() {

	};

	/**
	 * Starts itself on a new thread from its constructor. It clears history from
	 * PREFERENCE_MAINACTIVITY_CREATE_TIME (default 0) in the bookmarks provider and input history,
	 * and clears each tab's WebView history. It sends message 1 even when a step throws, so the
	 * activity always finishes.
	 */
	private class HistoryClearer implements Runnable {
		public HistoryClearer() {
			new Thread(this).start();
		}

		@Override
		public void run() {
			try {
				BookmarksProviderWrapper.clearHistoryWhenExit(INSTANCE,
						Controller.getInstance().getPreferences()
								.getLong("PREFERENCE_MAINACTIVITY_CREATE_TIME", 0));

				for (Tab tab : TabManager.getInstant().getTabList()) {
					if (tab.getWebView() != null)
						tab.clearHistory();
				}

				InputContentProviderProxy.clearInputHistoryWhenExit(
						getContentResolver(), Controller.getInstance()
								.getPreferences()
								.getLong("PREFERENCE_MAINACTIVITY_CREATE_TIME", 0));

			} catch (Exception e) {
				e.printStackTrace();
			}

			baseHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Copies the top-level keys. Nested objects stay JSONObject values, and parse failure returns
	 * null.
	 */
	public static Map<String, Object> getMap(String jsonString) {
		final Map<String, Object> map;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			Iterator<String> keyIter = jsonObject.keys();
			String key;
			map = new HashMap<String, Object>();
			Object value;
			while (keyIter.hasNext()) {
				key = (String) keyIter.next();
				value = jsonObject.get(key);
				map.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return map;
	}

	/**
	 * Rows of the given type are deleted only after the array parses, so bad JSON keeps the old
	 * rows. Type 3 stores hotWord/url pairs and type 2 linkName/linkUrl pairs. A missing key
	 * throws, which stops the loop and keeps the rows inserted so far.
	 */
	public static void getList(String jsonString, int type) {
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			InputContentProviderProxy.delAllHotDOrReUrl(
					INSTANCE.getContentResolver(), type);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (type == 3) {
					InputContentProviderProxy.addHotWOrReUrl(INSTANCE
							.getContentResolver(), getMap(jsonObject.toString())
							.get("hotWord").toString(),
							getMap(jsonObject.toString()).get("url").toString(),
							3);
				} else if (type == 2) {
					InputContentProviderProxy.addHotWOrReUrl(INSTANCE
							.getContentResolver(), getMap(jsonObject.toString())
							.get("linkName")
							.toString(), getMap(jsonObject.toString()).get(
							"linkUrl").toString(),
							2);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Looks up the long-pressed item in NavSite's navigation grid adapter.
		int position = info.position;
		CustomNavigationItem navItem = (CustomNavigationItem) NavSite
				.getInstance().getmNavigationScrollContent().getmGridView()
				.getmAdapter().getItem(position);
		// Only items of type 1 can be deleted, through menu id 1. The grid is refreshed after the
		// delete, and every selection is still passed to super.
		if (null != navItem && navItem.getType() == 1) {
			int menuId = item.getItemId();
			switch (menuId) {
			case 1:
				deleteItem(navItem.getSourceId(), navItem.getSourceUrl(),
						navItem.getSourceTitle());
				NavSite.getInstance().refreshNavigationScrollContent();
				break;
			default:
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Errors are logged and swallowed, so the refresh that follows still runs.
	 */
	private void deleteItem(long id, String url, String title) {
		try {
			NavSite.getInstance().getmCustomNavigationDao().deleteItem(id, url,
					title);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request body for the page-info call. optype is fixed and the other fields come from the
	 * constructor.
	 */
	private class UpdateRequest {
		private String optype = "pageinfo";
		private String tag;
		private String browserid;
		private String version;
		private String sessionid;

		public UpdateRequest(String tag, String browserid, String version,
				String sessionid) {
			this.tag = tag;
			this.browserid = browserid;
			this.version = version;
			this.sessionid = sessionid;
		}
	}

	class LogoAndScrhUrlAndHomeWeburl implements Runnable {
		private static final String UPDATE_TAG = "SDFQ34RKL";
		private static final int BUFFER_SIZE = 8 * 1024;
		/**
		 * Directory under the app's files dir where logos and their ".dt" temporary files are
		 * written.
		 */
		private String FILE_DIRS = MainActivity.this.getFilesDir()
				.getPath() + "/maopaobrw/logo/";

		/**
		 * Checked once, before the request is sent.
		 */
		private volatile boolean mToStop = false;

		public void stop() {
			mToStop = true;
		}

		@Override
		public void run() {
			String sessionId = mSessionIdUtils.getSessionId();
			if (sessionId != null && sessionId.equals("#")) {
				return;
			}
			UpdateRequest request = new UpdateRequest(UPDATE_TAG, Controller
					.getInstance().getBrowserId(), Controller.getInstance()
					.getVersion(), sessionId);

			RemoteService remoteService = RemoteService
					.getInstant(Config.getMetaString(MainActivity.INSTANCE,
							"pageinfo_server"));
			String response = null;
			try {
				if (!mToStop) {
					response = remoteService.invoke(request, String.class,
							context);

					// process response
					try {
						JSONObject obj = new JSONObject(response);
						// A wrong tag or code "500" is ignored, and "491" drops the session id.
						// Otherwise the home URL, search engine and both logos are updated, and
						// the time is stored under "pageinfoupdata".
						if (!UPDATE_TAG.equals(obj.getString("tag"))
								|| "500".equals(obj.getString("code"))) {
						} else if ("491".equals(obj.getString("code"))) {
							SessionIdUtils.getInstance(context)
									.destorySessionId();
						} else {

							if (putEachObj(obj, Constants.APPINFO_HOMEWEBURL,
									Controller.getInstance().getHomeWeburl())) {
								// The home view is refreshed only when the home URL changed and is
								// not URL_NO_HOMEWEB.
								if (NavSite.getInstance() != null
										&& !Constants.URL_NO_HOMEWEB
												.equals(obj
														.getString(Constants.APPINFO_HOMEWEBURL)))
									NavSite.getInstance()
											.refreshHomeWebView();
							}
							putEachObj(obj, Constants.APPINFO_SEARCHENGINE,
									Controller.getInstance()
											.getSearchEngine());

							putStartPageObj(obj, Constants.APPINFO_LOGOURL,
									Controller.getInstance().getLogourl(),
									Constants.APPINFO_LOGOFILENAME);

							putStartPageObj(obj,
									Constants.APPINFO_LIMITLOGOURL,
									Controller.getInstance()
											.getLimitWelcomeurl(),
									Constants.APPINFO_LIMITLOGOFILENAME);

							ctrlPutLong("pageinfoupdata",
									System.currentTimeMillis());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (RemoteServiceException e) {
				return;
			}
		}

		/**
		 * Returns true only for a value that is present, non-empty and different from the stored
		 * preference, whose default is the Controller's value. Example: stored "a" and received
		 * "a" returns false and writes nothing. A missing key also returns false.
		 */
		private boolean putEachObj(JSONObject obj, String constantsKey,
				String controllerGetStr) {
			try {
				String key = obj.getString(constantsKey);
				if (key == null || key.equals("")
						|| key.equals(Controller.getInstance().getPreferences()
								.getString(constantsKey, controllerGetStr)))
					return false;
				Controller.getInstance().PreferencesPutString(constantsKey, key);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

		}

		private void putStartPageObj(JSONObject obj, String constantsKey,
				String controllerGetStr, String filename) {
			String oldUrl = Controller.getInstance().getPreferences()
					.getString(constantsKey, controllerGetStr);
			// A successful download renames the ".dt" file away, so if it still exists the
			// download failed. The old URL is then restored so a later run tries again.
			if (putEachObj(obj, constantsKey, controllerGetStr)) {
				try {
					logodownload(obj.getString(constantsKey), filename);
					if (new File(FILE_DIRS + filename + ".dt").exists())
						Controller.getInstance().PreferencesPutString(constantsKey, oldUrl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// For the limited logo the start and end times are also stored. A missing start key
			// skips the end time.
			if (filename.equals(Constants.APPINFO_LIMITLOGOFILENAME)) {
				String time = Constants.LIMITLOGOSTARTTIME;
				try {
					ctrlPutLong(time, obj.getLong(time));
					time = Constants.LIMITLOGOENDTIME;
					ctrlPutLong(time, obj.getLong(time));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		private void ctrlPutLong(String keyString, Long value) {
			Controller.getInstance().PreferencesPutLong(keyString, value);
		}

		/**
		 * Data is written to "<filename>.dt" first, and only PNG or JPEG responses are accepted.
		 * Reads go in 8 KB chunks until read returns 0 or less. The old file is then deleted, the
		 * temporary file renamed into place and the image rescaled. Any other content type leaves
		 * the ".dt" file behind.
		 */
		public void logodownload(String logourl, String filename) {
			File file = new File(FILE_DIRS);
			if (!file.exists()) {
				file.mkdirs();
			}
			File file1 = new File(FILE_DIRS + filename + ".dt");
			if (!file1.exists()) {
				try {
					file1.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			HttpURLConnection conn = null;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				conn = (HttpURLConnection) new URL(logourl).openConnection();
				conn.setRequestMethod("GET");
				conn.connect();

				String type = conn.getContentType();

				if (type != null
						&& (type.equalsIgnoreCase("image/png") || type
								.equalsIgnoreCase("image/jpeg"))) {
					// 获取链接的数据流,并写入本地
					InputStream is = conn.getInputStream();
					bis = new BufferedInputStream(is);
					bos = new BufferedOutputStream(new FileOutputStream(file1));
					// 下载文件
					byte buffer[] = new byte[BUFFER_SIZE];
					int size = 0;
					boolean downLoading = true;
					while (downLoading) {

						size = bis.read(buffer);
						if (size > 0)
							bos.write(buffer, 0, size);
						else
							downLoading = false;
					}

					bis.close();
					bos.close();
					conn.disconnect();

					File oldfile = new File(FILE_DIRS + filename);
					if (oldfile.exists()) {
						oldfile.delete();
					}
					file1.renameTo(oldfile);
					
					adjustLogoImage(oldfile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(bis);
				IOUtils.closeQuietly(bos);
				if (conn != null)
					conn.disconnect();
			}
		}

		/**
		 * Decodes the logo, resizes it to the screen's width and height, and writes it back over
		 * the same file as PNG. PNG is lossless, so the quality value 100 has no effect.
		 */
		public void adjustLogoImage(File file) {
			InputStream fis = null;
			try {
				fis = new FileInputStream(file.getPath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bitmap = ImageUtils.resizedBitmap(
					ImageUtils.decodeStream(fis),
					DensityUtil.getScreenWidth(MainActivity.this),
					DensityUtil.getScreenHeight(MainActivity.this));
			IOUtils.closeQuietly(fis);
			try {
				FileOutputStream out = new FileOutputStream(file);
				if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					out.flush();
				}
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Request body for the hot-word call. optype is fixed.
	 */
	private class HotWordRequest {
		private String optype = "hotWords";
		private String tag;
		private String browserid;
		private String version;
		private String sessionid;

		public HotWordRequest(String tag, String browserid, String version,
				String sessionid) {
			this.tag = tag;
			this.browserid = browserid;
			this.version = version;
			this.sessionid = sessionid;
		}
	}

	/**
	 * Request body for the recommended-link call. optype is fixed.
	 */
	private class RecommendUrlRequest {
		private String optype = "hotLinks";
		private String tag;
		private String browserid;
		private String version;
		private String sessionid;

		public RecommendUrlRequest(String tag, String browserid,
				String version, String sessionid) {
			this.tag = tag;
			this.browserid = browserid;
			this.version = version;
			this.sessionid = sessionid;
		}
	}

	/**
	 * Makes two calls in sequence: hot words are stored as type 3 and recommended links as type 2.
	 * The stop flag is checked after each response, so a stop during the first call discards it
	 * and skips the second. A failed first call does not prevent the second.
	 */
	private class HotWordAndRecommendUrl implements Runnable {
		private static final String UPDATE_TAG = "SDFQ34RKL";
		private volatile boolean mToStop = false;

		public void stop() {
			mToStop = true;
		}

		@Override
		public void run() {
			String sessionId = mSessionIdUtils.getSessionId();
			if (sessionId != null && sessionId.equals("#")) {
				return;
			}

			HotWordRequest hotWordrequest = new HotWordRequest(UPDATE_TAG,
					Controller.getInstance().getBrowserId(), Controller
							.getInstance().getVersion(), sessionId);

			RemoteService remoteService = RemoteService
					.getInstant(Config.getMetaString(MainActivity.INSTANCE,
							Constants.URL_HOTWORD));
			String response = null;
			try {
				response = remoteService.invoke(hotWordrequest, String.class,
						context);

				if (!mToStop) {
					getList(response, 3);
				} else {
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (!mToStop) {
				RecommendUrlRequest recommendrequest = new RecommendUrlRequest(
						UPDATE_TAG, Controller.getInstance().getBrowserId(),
						Controller.getInstance().getVersion(), sessionId);

				remoteService = RemoteService
						.getInstant(Config.getMetaString(MainActivity.INSTANCE,
								Constants.URL_RECOMMEND));
				try {
					response = remoteService.invoke(recommendrequest,
							String.class, context);
					if (!mToStop) {
						getList(response, 2);
					} else {
						return;
					}
				} catch (Exception e) {

					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * schedules sending the collected statistics records to the server
	 */
	private class StatisticControlRunnable implements Runnable {
		/**
		 * Blocks a second post while one is pending. run resets it, so the next schedule is
		 * accepted.
		 */
		private volatile boolean mScheduled = false;

		@Override
		public void run() {
			mScheduled = false;
			if (mStatisticsThread != null) {
				mStatisticsThread.send();
			}
		}

		/**
		 * onCreate passes 5000 ms, and the other callers use the 60000 ms default. Example: two
		 * schedule calls within one window lead to a single upload.
		 */
		public void scheduleStatistics(long delayMills) {
			if (!mScheduled) {
				mScheduled = true;
				mHandler.postDelayed(statisaticsControlThread, delayMills);
			}
		}

		public void scheduleStatistics() {
			scheduleStatistics(updateStatisticsRecordDuration);
		}
	}

	private class StatisticRunnable implements Runnable {
		private int STATUS_NONE = 0;
		private int STATUS_SENDING = 1;
		private int STATUS_SENT = 2;
		private int STATUS_FAILED = 3;

		/**
		 * Guards against parallel uploads. sendDataToServer starts a thread only while the status
		 * is not SENDING, and it clears mToStop so an earlier failure does not block the new run.
		 */
		private volatile int mStatus = STATUS_NONE;
		private volatile boolean mToStop = false;
		private long startUploadTime;

		public void sendDataToServer() {
			if (mStatus != STATUS_SENDING) {
				mStatus = STATUS_SENDING;
				mToStop = false;
				new Thread(mStatisticsThread).start();
			}
		}

		public void send() {
			sendDataToServer();
		}

		public void stop() {
			mToStop = true;
		}

		public void run() {
			Statistics stacs = new Statistics();
			stacs.setTag("SDFQ34R");

			// Records up to this time are read now and, on success, deleted up to the same time,
			// so records added during the upload remain for the next run.
			startUploadTime = System.currentTimeMillis();
			List<StatisticsRecord> recordList = StatisticsDao
					.getInstance(context).getAllEventRecordWithCurrentTime(
							startUploadTime);
			if (mToStop) {
				mStatus = STATUS_FAILED;
				return;
			}

			try {

				// When switch 1 is on, one record is added per non-zero navigation show count,
				// with source type j+1 and the time offset by j ms so each record is distinct.
				// Example: {0,3,5} adds source 2 with count 3 at t-1 and source 3 with count 5 at
				// t-2.
				if (StatisticsUpdateRunnable
						.getSwitch(1)) {
					int[] showCount = NavSite.getInstance()
							.getStatisticsRecord();

					long time1 = System.currentTimeMillis();
					for (int j = 0; j < showCount.length; j++) {
						if (showCount[j] != 0) {
							StatisticsRecord user = new StatisticsRecord();
							user.setEventType(1);
							user.setSourceType(j + 1);
							user.setSourceCount(showCount[j]);
							user.setEventTime(time1 - j);
							recordList.add(user);
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			int status;
			RemoteService remoteService;
			if (recordList.size() > 0) {
				stacs.setRecordCount(recordList.size());
				stacs.setRecordList(recordList);

				if (mToStop) {
					status = STATUS_FAILED;
					mStatus = status;
					return;
				}
				// No upload happens without a session id, and none when the id equals "#".
				String sessionId = mSessionIdUtils.getSessionId();
				if (sessionId == null) {
					status = STATUS_FAILED;
					mStatus = status;
					return;
				}
				if (sessionId.equals("#")) {
					status = STATUS_FAILED;
					mStatus = status;
					return;
				}

				stacs.setSessionid(sessionId);

				// retries only while a failure has not stopped the upload
				while (MainActivity.INSTANCE != null) {
					String STATISTICS_SERVER = Config.getMetaString(
							MainActivity.INSTANCE, "statistics_server");
					remoteService = RemoteService
							.getInstant(STATISTICS_SERVER);
					String result = null;
					try {

						result = remoteService.invoke(stacs, String.class,
								context);

					} catch (Exception e1) {
					}
					if (result == null || result.equals("")) {
						mToStop = true;
						status = STATUS_FAILED;
					} else {
						try {
							JSONObject obj = new JSONObject(result);
							// The response must echo the tag that was sent. Code "200" resets the
							// show counts and deletes the uploaded records, and "491" drops the
							// session id. Every failure sets mToStop, so the check after this
							// block returns after one attempt.
							if (!"SDFQ34R".equals(obj.get("tag"))) {
								mToStop = true;
								status = STATUS_FAILED;
							} else {
								if (mToStop) {
									status = STATUS_FAILED;
									mStatus = status;
									return;
								} else {
									if ("200".equals(obj.get("code"))) {
										status = STATUS_SENT;
										NavSite.getInstance()
												.resetShowCount();

										StatisticsDao.getInstance(context)
												.deleteEventRecordWithTime(
														startUploadTime);
									} else if ("491".equals(obj
											.getString("code"))) {
										SessionIdUtils.getInstance(context)
												.destorySessionId();
										mToStop = true;
										status = STATUS_FAILED;
									} else {
										mToStop = true;
										status = STATUS_FAILED;
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
							mToStop = true;
							status = STATUS_FAILED;
						}
					}
					if (status != STATUS_FAILED || mToStop) {
						mStatus = status;
						return;
					}
				}
			} else {
				// With nothing to send, the status returns to NONE so the next send starts a
				// thread.
				status = STATUS_NONE;
				mStatus = status;
			}
		}
	}

	private class ClearSession implements Runnable {

		public ClearSession() {
			new Thread(this).start();
		}

		@Override
		public void run() {
			// The CookieSyncManager is created before CookieManager is used, and only session
			// cookies are removed.
			CookieSyncManager.createInstance(MainActivity.this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
		}

	}

	public void scheduleStatistics() {
		// The control runnable is nulled in onDestroy, so calls after that do nothing.
		if (null != statisaticsControlThread) {
			statisaticsControlThread.scheduleStatistics();
		}
	}

	public void setModeNightOrDay() {

		String tip = null;
		// Toggles "BrowserModeNight" (default false) and re-applies the activity-wide settings so
		// the new mode shows at once.
		if (!Controller.getInstance().getPreferences()
				.getBoolean("BrowserModeNight", false)) {
			Controller.getInstance().PreferencesPutBoolean(
					"BrowserModeNight", true);
			tip = this.getResources().getString(R.string.modeNightTip);
		} else {
			Controller.getInstance().PreferencesPutBoolean(
					"BrowserModeNight", false);
			tip = this.getResources().getString(R.string.modeDayTip);
		}

		Controller.getInstance().allActivitySetting(this);

		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();

	}

	public void openSkinManager() {
		Intent intent = new Intent(this, SkinListActivity.class);

		startActivityForResult(intent, 5);
	}

	/**
	 * Registered in onCreate for the media and connectivity filter, and unregistered and nulled in
	 * onDestroy.
	 */
	private SDCardStateMonitor SDCardStateMonitor = null;

	public void adjustBrightness() {
		// Request code 3. On return, onActivityResult re-applies the activity-wide settings.
		Intent intent = new Intent(this, AdjustBrightnessDialog.class);
		Bundle bundle = new Bundle();
		bundle.putInt("WhereToSetAdjustBright", 1);
		intent.putExtras(bundle);
		startActivityForResult(intent, 3);
	}

	public void setBrightness(int brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Maps 0–255 onto the window's 0.0–1.0 scale. Example: 128 gives about 0.502.
		lp.screenBrightness = brightness / 255.0f;
		getWindow().setAttributes(lp);

	}

	public void setBrowserTrackOrNo() {
		String tip = null;
		// Toggles "BrowserEnableNoTrace" (default false), and the toast names the mode now in
		// effect.
		if (Controller.getInstance().getPreferences()
				.getBoolean("BrowserEnableNoTrace", false)) {
			Controller.getInstance().PreferencesPutBoolean("BrowserEnableNoTrace",
					false);
			tip = this.getResources().getString(R.string.browserRecordHistoryTip);
			
		} else {
			Controller.getInstance().PreferencesPutBoolean("BrowserEnableNoTrace",
					true);
			tip = this.getResources().getString(R.string.browserNoTrackTip);
		}
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
	}

	public void setBrowserFullScreenOrNo() {
		// Toggles "BrowserModeFullScreen", which is separate from the "GeneralFullScreen" key read
		// at startup. Both TabManager's flag and the current tab are updated.
		if (Controller.getInstance().getPreferences()
				.getBoolean("BrowserModeFullScreen", false)) {
			Controller.getInstance().PreferencesPutBoolean(
					"BrowserModeFullScreen", false);
			TabManager.setIsfullscreenMode(false);
			getTabManager().getCurrentTab().fullScreenMode(false);
		} else {
			Controller.getInstance().PreferencesPutBoolean(
					"BrowserModeFullScreen", true);
			TabManager.setIsfullscreenMode(true);
			getTabManager().getCurrentTab().fullScreenMode(true);
		}
	}

}
