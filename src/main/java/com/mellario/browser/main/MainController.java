/*
 * Runs the browser's main screen. Creation either shows a start logo for 1.5 seconds and then
 * builds the page frame through a delayed handler message, or builds the frame at once. After that
 * it sends launch and later intents to the frame as pages to open. It turns menu, key and web view
 * callbacks into other activities, toasts and setting changes. Active time and page-visit counts
 * are saved on each pause and reported on a later resume once a set interval has passed. Exit asks
 * for confirmation, clears data when that setting is on, and tears the frame and managers down in
 * a fixed order.
 */
package com.mellario.browser.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.bookmark.BookmarksHistoryActivity;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.download.DownloadMgr;
import com.mellario.browser.download.DownloadsListActivity;
import com.mellario.browser.history.HistoryManager;
import com.mellario.browser.input.InputActivity;
import com.mellario.browser.input.InputContentProviderProxy;
import com.mellario.browser.push.PushUtils;
import com.mellario.browser.skin.SkinListActivity;
import com.mellario.browser.skin.SkinManager;
import com.mellario.browser.skin.SkinSettingListener;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.systemsetting.AdjustBrightnessDialog;
import com.mellario.browser.systemsetting.BrightnessManager;
import com.mellario.browser.systemsetting.BrightnessSettingListener;
import com.mellario.browser.systemsetting.SystemSettingActivity;
import com.mellario.browser.tools.SystemTools;
import com.mellario.browser.uiframe.UIFrame;
import com.mellario.browser.uiframe.UIFrameListener;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.Constants;
import com.mellario.browser.utils.IOUtils;
import com.mellario.browser.utils.ImageUtils;
import com.mellario.browser.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class MainController extends Activity implements UIFrameListener,
		ExitBrowserAlertDialog.ExitBrowserAlertDialogListener, SkinSettingListener, BrightnessSettingListener {
	/*
	 * 从初始化开始，到平稳后所处的状态
	 */
	private final static int INIT_STATE_START_PAGE = 0;		//初始状态
	private final static int INIT_STATE_NORMAL = 1;			//稳定状态

	
	/*
	 * 协议的前缀
	 */
	public static final String SCHEME_WTAI = "wtai://wp/";
	public static final String SCHEME_WTAI_MC = "wtai://wp/mc;";
	public static final String SCHEME_WTAI_SD = "wtai://wp/sd;";
	public static final String SCHEME_WTAI_AP = "wtai://wp/ap;";
	public static final String SCHEME_TEL = "tel:";
	public static final String SCHEME_MARKET = "market://";
	public static final String SCHEME_MAILTO = "mailto:";
	public static final String SCHEME_GEO = "geo:0,0?q=";
	public static final String SCHEME_SMS = "sms:";

	/*
	 * static
	 */
	public static MainController mMainContext;

	/*
	 * member
	 */
	private UIFrame mFrame;
	/**
	 * Time of the last handleResume in the normal state; onPause adds now minus this to
	 * mActiveLastTime.
	 */
	private long mResumeTimePoint;
	/**
	 * Pages visited since the last report, raised by addPageClickCount and saved on each pause.
	 */
	private int mPageVisitCount;
	/**
	 * True when the activity is re-created from a bundle written by onSaveInstanceState; passed to
	 * the UIFrame constructor.
	 */
	private boolean mSavedStateWhenExit;
	/**
	 * Milliseconds active since the last report, summed over pause/resume pairs.
	 */
	private long mActiveLastTime;
	
	private int mInitStep = INIT_STATE_START_PAGE;
	private final int HANDLER_CREATE_START = 1;
	/**
	 * Ends the logo delay: it builds the browser and then runs handleResume by hand. The real
	 * onResume ran while mInitStep was still the start page, so it did nothing.
	 */
	private Handler mInitHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_CREATE_START: {
				browserInitStep0();
				handleResume();
				break;
			}
			}
			super.handleMessage(msg);
		}

	};
	
	/**
	 * Orientation fields start from the requested orientation, so onHideCustomView has a value to
	 * compare even if no video changed it.
	 */
	public MainController() {
		mExitBrowserAlertDialog = null;
		mExitTime = 0;
		mCustomView = null;
		mFullscreenContainer = null;
		mDisplayVideoNow = false;
		mLastOrientation = this.getRequestedOrientation();
		mCustomOrientation = this.getRequestedOrientation();
		mCustomViewCallback = null;
		
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static handle to the live activity, replaced by each newly created instance.
		mMainContext = this;
		if (savedInstanceState != null) {
			mSavedStateWhenExit = savedInstanceState
					.getBoolean("savedStateWhenExit");
		}
		SystemManager.createInstance(this);
		SystemManager.getInstance().initStep0();
		mInitStep = INIT_STATE_START_PAGE;
		// With this feature on, the logo layout is shown full screen and init waits 1500 ms.
		// Otherwise init runs at once, and onResume then finds the normal state.
		if (ConfigManager.isFeatureEnable(2)) {
			onEnterFullScreen();
			setContentView(R.layout.entrylogo);
			ImageView logoimg = (ImageView) findViewById(R.id.logo);//used for logo
			setStartPage(logoimg);
			// The create time is also what clearInputWhenExit passes when input history is
			// cleared.
			ConfigManager.putLong(
					"PREFERENCE_MAINACTIVITY_CREATE_TIME",
					System.currentTimeMillis());
			
			mInitHandler.sendEmptyMessageDelayed(HANDLER_CREATE_START,
					1500L);
		} else {
			browserInitStep0();
		}
	}
	
	/**
	 * 读取长整型数据
	 * @param keyString
	 * @return
	 */
	private long ConfigGetLong(String keyString)
	{
		/*
		 * ConfigGetLong()方法用于获取限时logo的开始时间和结束时间
		 */
		return ConfigManager.getLong(keyString, 0);
	}

	/**
	 * 加载logo页
	 * @param logoimg
	 */
	private void setStartPage(ImageView logoimg)
	{
		//如果当前时间不在logo时间内或者不存在时间内的logo文件 再去加载不限量的图文件
		if (System.currentTimeMillis()> ConfigGetLong(Constants.LIMITLOGOSTARTTIME) && System.currentTimeMillis()
				< ConfigGetLong(Constants.LIMITLOGOENDTIME) 
						&& setDownloadStartPage(logoimg,Constants.APPINFO_LIMITLOGOFILENAME))
		{
			// Reached only when now is strictly between the stored start and end times (both 0
			// when unset, so the window never matches) and the time-limited file decodes to a
			// bitmap.
			return;
		}
		// Falls back to the plain downloaded logo, then to the built-in drawable.
		if (!setDownloadStartPage(logoimg,Constants.APPINFO_LOGOFILENAME))
		{
			// 没有下载的logo文件时使用内置logo
			logoimg.setBackgroundResource(R.drawable.logo);
		}
	}
	
	/**
	 * 根据文件扩展名加载logo页图片
	 * @param logoimg
	 * @param fileExtraName
	 */
	private boolean setDownloadStartPage(ImageView logoimg, String fileExtraName) 
	{
		// Logo files sit in the app's private files directory under a fixed subfolder, with
		// fileExtraName as the file name.
		File logoFile = new File(getFilesDir().getPath() + "/maopaobrw/logo/" + fileExtraName);	
		if(logoFile.exists())
		{
			InputStream fis = null;
			try {
				fis = new FileInputStream(logoFile.getPath());
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			}
			// The stream is closed whether or not decoding worked.
			Bitmap bitmap = ImageUtils.decodeStream(fis);
			IOUtils.closeQuietly(fis);
			// True only when a bitmap was decoded; a file that exists but is unreadable counts as
			// no logo.
			if (null != bitmap)
			{					
				logoimg.setBackgroundDrawable(new BitmapDrawable(bitmap));
				return true;
			}
		}
		return false;
	}
/**
 * 恢复时按统计间隔上报上次的活跃数据，并记录恢复的时间点
 */
	private void handleResume() {
		
		// Does nothing during the logo, because mFrame does not exist yet.
		if (mInitStep == INIT_STATE_NORMAL) {
			long lastTime = ConfigManager.getLong(
					"PREFERENCE_MAINACTIVITY_PAUSE_TIME", 0);
			// The interval is compared with a millisecond difference. Example: paused at 1,000,000
			// with an interval of 600,000, resumed at 1,700,000: 700,000 > 600,000, so the saved
			// totals are reported.
			int statistics_interval = ConfigManager.getMetaDataInt("statistics_interval");
			// 上次暂停时间与现在的时间间隔大于统计时间间隔，则重新统计
			if (System.currentTimeMillis() - lastTime > statistics_interval) {
				// 上报上次的存活时长和页面点击次数
				long previousTime = ConfigManager.getLong(
						"PREFERENCE_MAINACTIVITY_LAST_TIME", 0);
				long previousCount = ConfigManager.getLong(
						"PREFERENCE_PAGE_VISIT_COUNT", 0);
				// Time goes in as whole seconds, so 90,500 ms is sent as 90. With no saved pause
				// time, lastTime is 0 and the check always passes.
				StatisticsManager.getInstance().addStatistic(
						0,
						(int) previousCount,//点击网页的次数
						lastTime + "",
						(int) (previousTime / 1000));//返回程序存活时长
				// Resets only the in-memory totals. The stored values are overwritten on the next
				// pause.
				mActiveLastTime = 0;
				mPageVisitCount = 0;
			}
				
			// A resume inside the interval keeps adding to the same totals instead of starting new
			// ones.
			mResumeTimePoint = System.currentTimeMillis();
			mFrame.onResume();
		}
	}

	private void displayContentPage() {
		// After this, mFrame is non-null, and onNewIntent and onKeyDown begin acting on it.
		mFrame = new UIFrame(this, this, mSavedStateWhenExit);
		mFrame.setUIFrameListener(this);
		setContentView(mFrame.getView());
	}

	private void browserInitStep0() {
		// Also reached from the handler after the logo, so the SystemManager set-up that onCreate
		// already did runs again here.
		mInitStep = INIT_STATE_START_PAGE;
		ApplicationUtils.MainActivity = this;
		// init
		SystemManager.createInstance(this);
		SystemManager.getInstance().initStep0();

		// The first-create flag defaults to true and is set false below, so this block runs once
		// per install's preferences.
		if (ConfigManager.getCreateShortcutFirstCreate(true)) {
			// 首次进入，创建快捷方式，并设定标记符号
			if (ConfigManager.isFeatureEnable(1)) {
				// The already-created flag stops a second shortcut; it is reset when the feature
				// is off, so enabling it later creates one.
				if (ConfigManager.getCreateShortcutAlready(false) == false) {
					ApplicationUtils.createShortCut(this);
					ConfigManager.setCreateShortcutAlready(true);
				}
			}else
			{
				ConfigManager.setCreateShortcutAlready(false);//未启用时，重置已创建的标记
			}
			ConfigManager.setCreateShortcutFirstCreate(false);
			//用户第一次进入浏览器，配置文件的主页地址赋值为默认的。
			if (!ConfigManager.getHomeWebUrl().equals(Constants.URL_NO_HOMEWEB))
			{
				// The home URL is copied only when it is not the no-home-page marker.
				ConfigManager.setAppInfoHomeWebUrl(ConfigManager.getHomeWebUrl());
			}
			//用户第一次进入浏览器，配置文件的版本号赋值为最新的。
			ConfigManager.setAppInfoVersion(ConfigManager.getVersion());
		}

		// 导出错误日志
		LogUtils.onError(this);

		// init done, next step to step 1
		browserInitStep1();
	}

	private void browserInitStep1() {
		// The numbered steps run straight through on the same call stack; the values 1–3 are set
		// only for the time each step runs.
		mInitStep = 1;
		browserInitStep2();
	}

	private void browserInitStep2() {

		mInitStep = 2;
		SystemManager.getInstance().initStep1();
		// init done, next step to step 3
		browserInitStep3();
	}

	private void browserInitStep3() {

		mInitStep = 3;

		ConfigManager.setNeverShowAd(false);
		// Builds and shows the frame before the brightness and start-up calls and before the
		// launch intent is opened into it.
		displayContentPage();
		SystemTools.createShortCut();
		SystemTools.setActivityBrightness(this);
		SystemTools.browserStarted();

		// 主动模式统计初始化
		mPageVisitCount = 0;
		// Set before the launch intent is handled, so handleResume works from here on.
		mInitStep = INIT_STATE_NORMAL;
		onExitFullScreen();
		// The launch intent, or the last one that arrived during the logo, is checked once here.
		// Later intents arrive through onNewIntent.
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();

		Uri uri = null;
		if (queryAction != null
				&& queryAction.equals("mellario.intent.action.OPENSHORTCUT")) {
			uri = queryIntent.getData();

			if (uri != null) {
				mFrame.onOpenWebPage(uri.toString());
				StatisticsManager
						.getInstance()
						.addStatistic(
								9,
								4,
								uri.toString(), 1);
			}
		}
		// Only the VIEW branch returns early; the actions are distinct strings, so at most one
		// branch matches anyway.
		if (queryAction != null
				&& queryAction.equals("android.intent.action.VIEW")) {
			uri = queryIntent.getData();

			if (uri != null) {
				mFrame.onOpenWebPage(uri.toString());
				StatisticsManager
						.getInstance()
						.addStatistic(
								9,
								4,
								uri.toString(), 1);
				super.onNewIntent(queryIntent);
				return;
			}
		}
		if (queryAction != null
				&& queryAction.equals("com.mellario.browser.LAUNCHER")) {
			uri = queryIntent.getData();

			if (uri != null) {
				mFrame.onOpenWebPage(uri.toString());
				StatisticsManager
						.getInstance()
						.addStatistic(
								9,
								4,
								uri.toString(), 1);
			}
		}
		// 推送启动
		if (queryAction != null
				&& queryAction.equals("mellario.intent.action.PUSH")) {
			uri = queryIntent.getData();
			String messageContent = queryIntent
					.getStringExtra("pushType");
			// A notification id equal to DELETE_PENDING_ID lowers the push notification count even
			// when no page is opened.
			int notifyId= queryIntent.getIntExtra("cancelIntentId", 0);
			if(notifyId == PushUtils.DELETE_PENDING_ID){
				PushUtils.reduceCurrentNotificationCount();
			}
			
			// A push opens a page only for pushType "0" or "1" with a data URI; other types just
			// update the count.
			if ((messageContent.equals("0") ||
				 messageContent.equals("1"))
											&& uri != null) {
				mFrame.onOpenWebPage(uri.toString());
				StatisticsManager.getInstance().addStatistic(
						14,
						2,
						uri.toString(), 1);
			}
		}

	}

	/**
	 * Handles the same actions as at launch, but shortcut, launcher and push URIs go through
	 * onOpenShortCut instead of onOpenWebPage. The first matching action with a URI returns; the
	 * push branch does not call super. While the logo shows, the intent is kept for browserInitStep3.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (mFrame == null) {
			// The logo is still up: browserInitStep3 opens this intent as the launch intent.
			setIntent(intent);
			return;
		}
		// The push branch below has no super call and no early return, unlike the three above.
		Intent queryIntent = intent;
		String queryAction = queryIntent.getAction();
		Uri uri = null;
		if (queryAction != null
				&& queryAction.equals("mellario.intent.action.OPENSHORTCUT")) {
			uri = queryIntent.getData();

			if (uri != null) {
				mFrame.onOpenShortCut(uri.toString());
				StatisticsManager
						.getInstance()
						.addStatistic(
								9,
								4,
								uri.toString(), 1);
				super.onNewIntent(queryIntent);
				return;
			}
		}
		if (queryAction != null
				&& queryAction.equals("android.intent.action.VIEW")) {
			uri = queryIntent.getData();

			if (uri != null) {
				mFrame.onOpenWebPage(uri.toString());
				StatisticsManager
						.getInstance()
						.addStatistic(
								9,
								4,
								uri.toString(), 1);
				super.onNewIntent(queryIntent);
				return;
			}
		}
		if (queryAction != null
				&& queryAction.equals("com.mellario.browser.LAUNCHER")) {
			uri = queryIntent.getData();

			if (uri != null) {
				mFrame.onOpenShortCut(uri.toString());
				StatisticsManager
						.getInstance()
						.addStatistic(
								9,
								4,
								uri.toString(), 1);
				super.onNewIntent(queryIntent);
				return;
			}
		}

		if (queryAction != null
				&& queryAction.equals("mellario.intent.action.PUSH")) {
			uri = queryIntent.getData();
			String messageContent = queryIntent
					.getStringExtra("pushType");
			int notifyId= queryIntent.getIntExtra("cancelIntentId", 0);
			if(notifyId == PushUtils.DELETE_PENDING_ID){
				PushUtils.reduceCurrentNotificationCount();
			}
			if ((messageContent.equals("0") ||
			     messageContent.equals("1"))
				                          && uri != null) {
				mFrame.onOpenShortCut(uri.toString());
				StatisticsManager.getInstance().addStatistic(
						14,
						2,
						uri.toString(), 1);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Always true, so any re-creation from a saved bundle is flagged for the frame.
		outState.putBoolean("savedStateWhenExit", true);
		super.onSaveInstanceState(outState);
	}

	public void openDownloadListActivity() {
		Intent i = new Intent(this, DownloadsListActivity.class);
		startActivityForResult(i,
				1);

	}

	public void restartApplication() {
		// The alarm fires the launch intent 2000 ms later on wall-clock time, and System.exit ends
		// the process before that. The activity comes back in a fresh process.
		PendingIntent restartIntent = PendingIntent.getActivity(getBaseContext(), 0, getIntent(),0);
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+2000, restartIntent);
		System.exit(2);
	}

	public void openSystemSettingActivity() {
		Intent intent = new Intent(this, SystemSettingActivity.class);
		startActivityForResult(intent,
				4);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = true;
		// Back is always consumed. During the logo, mFrame is null, so it does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// A fullscreen video takes back first; only when the frame does not handle back itself
			// does the exit flow start.
			if (mDisplayVideoNow == true) 
			{
				onHideCustomView();
			} else if (mFrame != null
					&& mFrame.onBackButtonPressed() == false) 
			{
				receiveExitAction(false);
			}
			return true;
		}
		
		// Only the first menu key event (repeat count 0) opens the menu; held-key repeats and
		// other keys return false to the system.
		if (keyCode != KeyEvent.KEYCODE_MENU || event.getRepeatCount() != 0) 
		{
			result = false;
		}
		else 
		{
			// Any fullscreen video is closed before the menu opens over the frame.
			onHideCustomView();
			if (mFrame != null) 
			{
				mFrame.openMenuDialog();
				mFrame.showBars();
				mFrame.hideFullScreenViews();
			}
		}
		return result;
	}

	private void clearHistoryWhenExit() {
		HistoryManager.clearHistoryWhenExitSync();
	}

	private void clearInputWhenExit() {
		InputContentProviderProxy
				.clearInputHistoryWhenExit(this.getContentResolver(),
						ConfigManager
								.getLong(
										"PREFERENCE_MAINACTIVITY_CREATE_TIME",
										0));
	}

	private void clearTabHistory() {
		mFrame.clearTabHistory();
	}

	private void clearSession() {
		CookieManager.getInstance().removeSessionCookie();
	}

	/**
	 * Created once and reused for every exit prompt.
	 */
	private ExitBrowserAlertDialog mExitBrowserAlertDialog = null;

	public void displayExitBrowserAlertDialog() {
		if (mExitBrowserAlertDialog == null) {
			mExitBrowserAlertDialog = new ExitBrowserAlertDialog(this);
			mExitBrowserAlertDialog.setListener(this);
		}
		mExitBrowserAlertDialog.show();
	}

	@Override
	public void onExitBrowserAlertDialogOKButtonClicked() {
		// The setting defaults to false; when it is on, history, typed input, tab history and
		// session cookies are cleared before finish.
		if (ConfigManager.getBrowserExitClear(false)) {
			clearHistoryWhenExit();
			clearInputWhenExit();
			clearTabHistory();
			clearSession();
		}
		// finish leads to onDestroy, which runs exit.
		this.finish();
	}
	//记录用户点击退出时间
	private long mExitTime=0;
	
	private void receiveExitAction(boolean menuitemclick) {

		// The prompt is on by default; when it is off, a menu exit is immediate, while back needs
		// a second press.
		if (ConfigManager.getBrowserEnableExit(true)) {// 启用弹出窗口
			displayExitBrowserAlertDialog();
		} else {
			if (menuitemclick) {// 菜单点击退出
				onExitBrowserAlertDialogOKButtonClicked();
			} else {// 返回键点击退出
				// Double-press rule: mExitTime starts at 0, so the first press always shows the
				// toast. Example: presses at t and t+1500 ms exit; a second press at t+2500 shows
				// the toast again and restarts the window.
				if (System.currentTimeMillis() - mExitTime > 2000){
					Toast.makeText(getApplicationContext(),
							getString(R.string.replace_quitConfirm),
							Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();					
				}else{
						// With active downloads, the user must confirm; the null second listener
						// makes cancel just close the dialog.
						if (DownloadMgr.getInstance().getDownloadingSize()>0)
						{
							ApplicationUtils.showDialogs(this, getResources()
							.getString(R.string.exitDialogTitle), getResources()
							.getString(R.string.exitBrowserWhenDownloadingTip),
							new View.OnClickListener()
							{
								
								@Override
								public void onClick(View v)
								{
									onExitBrowserAlertDialogOKButtonClicked();						
								}
							}, null);
						
						}else
						{
							onExitBrowserAlertDialogOKButtonClicked();	
						}					
				}	
			}
		}
	}

	public void exit() {
		SkinManager.getInstance().removeListener(this);

		// Order: skin listener off, manager step 0, pending logo message dropped, frame destroyed,
		// manager step 1.
		SystemManager.getInstance().destroyStep0();

		// Destroyed during the logo: the frame was never built, and the pending start must not run.
		mInitHandler.removeMessages(HANDLER_CREATE_START);
		if (mFrame != null) {
			mFrame.destroy();
		}

		SystemManager.getInstance().destroyStep1();
	}

	@Override
	protected void onPause() {
		// Closes the current active span; the next handleResume opens a new one.
		mActiveLastTime += System.currentTimeMillis() - mResumeTimePoint;
		// 存储此时间和程序存活时长和页面点击次数
		ConfigManager.putLong(
				"PREFERENCE_MAINACTIVITY_PAUSE_TIME",
				System.currentTimeMillis());
		// Persisted so the totals survive the process being killed before the next resume.
		ConfigManager.putLong(
				"PREFERENCE_MAINACTIVITY_LAST_TIME",
				mActiveLastTime);
		ConfigManager.putLong(
				"PREFERENCE_PAGE_VISIT_COUNT",
				mPageVisitCount);

		if (mFrame != null) {
			mFrame.onPause();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		// handleResume runs before super.onResume; during the logo it is a no-op.
		handleResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		exit();
		super.onDestroy();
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
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request codes pair with the launches in this class: 6 input, 1 downloads, 4 settings, 3
		// brightness, 0 bookmarks. Code 5 from the skin list has no branch.
		if (requestCode == 6) {
			mFrame.onReceiveInputUrlResult(requestCode, resultCode, intent);
		}
		// Download results reach the frame only on RESULT_OK.
		if (requestCode == 1
				&& resultCode == RESULT_OK) {
			mFrame.onReceiveDownloadActivityResult(requestCode, resultCode,
					intent);
		}

		if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				mFrame.onReceiveSettingActivityResult(requestCode, resultCode,
						intent);
			}
			// Brightness is applied again whatever the settings result was.
			SystemTools.setActivityBrightness(this);
		}

		if (requestCode == 3) {
			// Ends the live brightness preview registered in onLightMenuItemClick.
			BrightnessManager.getInstance().removeListener(this);
			SystemTools.setActivityBrightness(this);
		}

		if (requestCode == 0) {
			mFrame.onReceiveBookmarkActivityResult(requestCode, resultCode,
					intent);

		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);

		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏

		} else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		return super.onContextItemSelected(item);
	}

	@Override
	public void onTitleBarClick(String currentTabUrl) {
		// The current URL goes to the input screen, whose result comes back with request code 6.
		Intent intent = new Intent(this, InputActivity.class);
		intent.putExtra("currentTabUrl", currentTabUrl);
		startActivityForResult(intent,
				6);
	}

	/**
	 * 事件回调：点击菜单"添加到快捷方式"
	 */
	@Override
	public void onAddToShortcutMenuItemClick(String title, String url) {
		Intent intent = new Intent(this, AddWebPageToShortcut.class);
		intent.putExtra("EXTRA_ID_BOOKMARK_TITLE", title);
		intent.putExtra("EXTRA_ID_BOOKMARK_URL", url);
		startActivity(intent);
	}

	@Override
	public void onOpenBookmarkMenuItemClick() {
		Intent intent = new Intent(this, BookmarksHistoryActivity.class);
		startActivityForResult(intent,
				0);
	}

	@Override
	public void onDownloadMenuItemClick() {
		Intent intent = new Intent(this, DownloadsListActivity.class);
		startActivityForResult(intent,
				1);
	}

	@Override
	public void onShareMenuItemClick(String title, String url) {
		// Nothing is shared for a null or empty URL; a blank title becomes the default subject.
		if (url != null && !url.equals("")) {
			if (title == null || title.trim().equals(""))
				title = getString(R.string.shareDefaultSubject);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); // 分享文本。
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, url);
			startActivity(intent);
		}
	}

	@Override
	public void onExitBrowserMenuItemClick() {
		receiveExitAction(true);

	}

	@Override
	public void onSettingMenuItemClick() {
		Intent intent = new Intent(this, SystemSettingActivity.class);
		startActivityForResult(intent,
				4);

	}

	@Override
	public void onSkinMenuItemClick() {
		Intent intent = new Intent(this, SkinListActivity.class);
		// Registered before the skin list opens and removed only in exit, so skin changes reach
		// onSkinChange until then.
		SkinManager.getInstance().registListener(this);
		startActivityForResult(intent,
				5);
	}

	@Override
	public void onNightModeMenuItemClick() {
		String tip;
		// Toggles the stored night flag (default off) and applies brightness again so the new mode
		// shows at once.
		if (!ConfigManager.getBrowserModeNight(false)) {
			ConfigManager.setBrowserModeNight(true);
			tip = getResources().getString(R.string.modeNightTip);
		} else {
			ConfigManager.setBrowserModeNight(false);
			tip = getResources().getString(R.string.modeDayTip);
		}
		SystemTools.setActivityBrightness(this);

		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onPrivateReadMenuItemClick() {
		String tip;
		// Toggles no-trace browsing (default off), and the toast names the new state.
		if (ConfigManager.getBrowserEnableNoTrace(false)) {
			ConfigManager.setBrowserEnableNoTrace(false);
			tip = getResources().getString(R.string.browserRecordHistoryTip);
		} else {
			ConfigManager.setBrowserEnableNoTrace(true);
			tip = getResources().getString(R.string.browserNoTrackTip);
		}
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onLightMenuItemClick() {
		// Registered before the dialog starts, so each change there reaches onBrightnessChange and
		// shows live.
		BrightnessManager.getInstance().registListener(this);
		Intent intent = new Intent(this, AdjustBrightnessDialog.class);
		startActivityForResult(intent,
				3);
	}

	@Override
	public void onBrightnessChange(int currentBrightness) {
		SystemTools.setActivityBrightness(this, currentBrightness);
	}

	@Override
	public boolean shouldOverrideUrlLoading(String url) {
		boolean result = true;
		// Returning false lets the web view load the URL. The wtai sd and ap forms are left to it,
		// and other wtai URLs match no branch below, so they fall through to false.
		if (url.startsWith(SCHEME_WTAI)) {
			if (url.startsWith(SCHEME_WTAI_MC)) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(SCHEME_TEL + url.substring(SCHEME_WTAI_MC.length())));
				startExternalActivity(intent);
				return true;
			}
			else if (url.startsWith(SCHEME_WTAI_SD)) {
				return false;
			}
			else if (url.startsWith(SCHEME_WTAI_AP)) {
				return false;
			}
		}
		if (url.startsWith(SCHEME_MARKET)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			startExternalActivity(intent);
		} else if (url.startsWith(SCHEME_MAILTO)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startExternalActivity(intent);
		} else if (url.startsWith(SCHEME_TEL)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startExternalActivity(intent);
		} else if (url.startsWith(SCHEME_SMS)) {
			// The address is the text after sms: up to any '?'. Example: sms:5551234?body=hi gives
			// address 5551234 and sms_body hi.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String address = null;
			int parmIndex = url.indexOf('?');
			if (parmIndex == -1) {
				address = url.substring(SCHEME_SMS.length());
			} else {
				address = url.substring(SCHEME_SMS.length(), parmIndex);
				Uri uri = Uri.parse(url);
				String query = uri.getQuery();
				if (query != null) {
					// A body is taken only when the query starts with body=, so sms:1?x=1&body=hi
					// sends no body.
					if (query.startsWith("body=")) {
						intent.putExtra("sms_body", query.substring(5));
					}
				}
			}
			intent.setData(Uri.parse(SCHEME_SMS + address));
			intent.putExtra("address", address);
			intent.setType("vnd.android-dir/mms-sms");
			startExternalActivity(intent);
		} else {
			// False lets the web view load the URL itself. True means it went to another app,
			// or to none when the device has no app for it.
			result = false;
		}
		return result;
	}

	@Override
	public boolean shouldMailTo(String data) {
		// Always reports the mailto as handled, whether or not an app opened it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
		startExternalActivity(intent);
		return true;
	}

	/** A link for another app does nothing when no app on the device handles it. */
	private void startExternalActivity(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onEnterFullScreen() {
		// Shared by the logo screen and the frame; onExitFullScreen is called once init is done.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onExitFullScreen() {
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * A true argument sets FLAG_FULLSCREEN and false clears it; the video paths pass true so the
	 * video covers the status bar.
	 */
	private void setStatusBarVisibility(boolean visible) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if (visible) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
			if (mCustomView != null) {
			}
		}
		win.setAttributes(winParams);
	}

	/**
	 * Non-null exactly while a fullscreen video view is shown; used as the guard against a second
	 * one.
	 */
	private View mCustomView;
	private FullscreenHolder mFullscreenContainer;
	private boolean mDisplayVideoNow;
	/**
	 * Orientation requested before a video changed it, restored by onHideCustomView.
	 */
	private int mLastOrientation;
	/**
	 * Orientation the video asked for; compared with mLastOrientation to decide whether to
	 * restore.
	 */
	private int mCustomOrientation;
	/**
	 * Must be told when the video view is removed; cleared with mCustomView.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	/**
	 * A black layer over the whole window; it returns true for every touch, so nothing under the
	 * video gets touches.
	 */
	private class FullscreenHolder extends FrameLayout {
		public FullscreenHolder(Context ctx) {
			super(ctx);
			setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
		}

		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			return true;
		}
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation,
			WebChromeClient.CustomViewCallback callback) {
		// A second request while a video shows is refused at once through its own callback.
		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}
		// The orientation is switched, and the old one kept, only when the request differs from
		// the current one.
		int currentOrientation = this.getRequestedOrientation();
		if (requestedOrientation != currentOrientation) {
			this.setRequestedOrientation(requestedOrientation);
			mCustomOrientation = requestedOrientation;
			mLastOrientation = currentOrientation;
		}
		FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
		// The container is created once and reused; each show adds it to the decor view and each
		// hide removes it.
		if (mFullscreenContainer == null) {
			mFullscreenContainer = new FullscreenHolder(this);
		}
		mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		decorView.addView(mFullscreenContainer, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		setStatusBarVisibility(true);
		mDisplayVideoNow = true;
		mCustomView = view;
		mCustomViewCallback = callback;
		mFrame.hideTabForVideo();
	}

	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// Same as the orientation overload, but it leaves orientation and the saved orientation
		// fields as they are.
		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}
		FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
		if (mFullscreenContainer == null) {
			mFullscreenContainer = new FullscreenHolder(this);
		}
		mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		decorView.addView(mFullscreenContainer, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		setStatusBarVisibility(true);
		
		mDisplayVideoNow = true;
		mCustomView = view;
		mCustomViewCallback = callback;
		mFrame.hideTabForVideo();
	}

	@Override
	public void onHideCustomView() {
		// Called from back and menu handling too, so it returns quietly when no video is shown.
		if (mCustomView == null)
			return;
		mFrame.displayTabForVideo();
		FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
		decorView.removeView(mFullscreenContainer);
		mFullscreenContainer.removeView(mCustomView);
		// Restores the orientation from before the video when it was changed, then marks the two
		// values equal.
		if (mCustomOrientation != mLastOrientation) {
			this.setRequestedOrientation(mLastOrientation);
			mCustomOrientation = mLastOrientation;
		}
		// The callback is told only after the view is gone from the window.
		mCustomViewCallback.onCustomViewHidden();
		mDisplayVideoNow = false;
		mCustomView = null;
		mCustomViewCallback = null;
	}

	@Override
	public void changeOrientation(int orientation) {
		this.setRequestedOrientation(orientation);
	}

	@Override
	public void onSkinChange(int skinId) {
		// The frame's background is changed on the UI thread whatever thread calls this listener.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFrame.changeBackgroundImage();
			}

		});

	}

	@Override
	public void frameRegisterForContextMenu(View view) {
		registerForContextMenu(view);
	}

	@Override
	public void frameUnregisterForContextMenu(View view) {
		unregisterForContextMenu(view);

	}

	@Override
	public void addPageClickCount() {
		// Read and persisted by onPause, then reported and reset by handleResume.
		mPageVisitCount++;

	}

}
