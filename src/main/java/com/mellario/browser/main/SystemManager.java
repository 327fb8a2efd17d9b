package com.mellario.browser.main;

import android.content.Context;

import com.mellario.browser.advertisement.AdvertisementManager;
import com.mellario.browser.apnurl.ApnUrlManager;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.download.DownloadMgr;
import com.mellario.browser.network.NetworkManager;
import com.mellario.browser.sessionid.SessionIdManager;
import com.mellario.browser.skin.SkinManager;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.systemsetting.BrightnessManager;
import com.mellario.browser.update.UpdateManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.DeviceInfoUtil;
import com.mellario.browser.videourl.VideoUrlManager;

/**
 * Creates and starts the process-wide managers, in two steps, and releases them again.
 * <p>
 * Step 0 is what every entry point needs, the push receiver included: the configuration, the
 * device info, the session id and the statistics database. Step 1 is what the screens need:
 * downloads, the network listener, the ad database, the skin, the APN and video URL lists, and the
 * update requests of a start. Each step runs once however many screens call it, until it is destroyed.
 * <p>
 * MainController tears down in two steps around its frame: destroyStep0 stops the background work
 * of step 1 before the frame goes, destroyStep1 releases the rest once the frame has saved its
 * state (the frame still writes the configuration and reports shown ads while it is destroyed).
 */
public class SystemManager {

	private static SystemManager mInstance = null;

	/**
	 * The application context: the first caller may be a receiver, whose own context cannot
	 * register receivers, and the managers outlive every activity.
	 */
	private Context mContext = null;
	private boolean mStep0Done = false;
	private boolean mStep1Done = false;

	private SystemManager(Context context) {
		mContext = context.getApplicationContext();
		// The managers' own getInstance() fall back to this context.
		ApplicationUtils.Context = mContext;
	}

	/**
	 * Only the first call builds the manager; later calls keep it.
	 */
	public static void createInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SystemManager(context);
		}
	}

	public static SystemManager getInstance() {
		return mInstance;
	}

	public void initStep0() {
		if (mStep0Done) {
			return;
		}
		ConfigManager.createInstance(mContext);
		// DeviceInfoUtil.getInstance() stays null until this; session id requests send its info.
		DeviceInfoUtil.createInstance(mContext);
		SessionIdManager.createInstance(mContext);
		StatisticsManager.createInstance(mContext);
		mStep0Done = true;
	}

	public void initStep1() {
		if (mStep1Done) {
			return;
		}
		// DownloadMgr binds its handler to the calling thread, so this runs on the main thread.
		// It comes before the network listener, which hands connectivity changes to it.
		DownloadMgr.createInstance(mContext, false, false);
		NetworkManager.createInstance(mContext);
		// The ad blocks of the frame read their records from this manager without a null check.
		AdvertisementManager.createInstance(mContext, Integer.parseInt(ConfigManager.getBrowserId()),
				DeviceInfoUtil.getInstance().toString(), SessionIdManager.getInstance());
		// Opens the skin database; the screens draw their background from its wallpaper.
		SkinManager.getInstance();
		// Both start loading their stored list and asking the server for a new one.
		ApnUrlManager.createInstance(mContext);
		VideoUrlManager.createInstance(mContext);

		// The server data of a start, fetched one after another on the update thread: the session
		// id first so the others reuse it, then the statistics switch, the page info (home page,
		// search engine, logos), hot words and recommended links. The automatic application
		// check runs on its own thread and asks the server at most once a day.
		UpdateManager.createInstance(mContext);
		UpdateManager.updateSessionId();
		UpdateManager.updateStatisticsSwitch();
		UpdateManager.updateOtherUrl();
		UpdateManager.updateHotWord();
		UpdateManager.updateRecommendedUrl();
		UpdateManager.updateApplication(UpdateManager.UPDATE_APP_TYPE_AUTO, null);
		mStep1Done = true;
	}

	/**
	 * Stops the background work of step 1: pending update requests, the URL list loaders, the
	 * network listener and the downloads (they are paused and their notifications removed).
	 */
	public void destroyStep0() {
		if (!mStep1Done) {
			return;
		}
		UpdateManager.destroy();
		VideoUrlManager.getInstance().destroy();
		ApnUrlManager.getInstance().destroy();
		NetworkManager.destroy();
		DownloadMgr.getInstance().DownloadDestroy();
	}

	/**
	 * Releases what is left once the frame is gone: the ad database, the skin and the brightness
	 * of this session, then the step 0 managers.
	 */
	public void destroyStep1() {
		if (mStep1Done) {
			AdvertisementManager.getInstance().destroy();
			SkinManager.getInstance().destroy();
			BrightnessManager.getInstance().onDestory();
			mStep1Done = false;
		}
		if (mStep0Done) {
			StatisticsManager.destroy();
			SessionIdManager.destroy();
			ConfigManager.destroy();
			mStep0Done = false;
		}
	}
}
