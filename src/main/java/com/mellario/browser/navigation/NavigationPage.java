/*
 * Keeps one navigation page's cards and its top and bottom advert block ids, loaded from a cached
 * XML file or, failing that, from the bundled asset. load syncs the cache with the asset and can
 * start a background grid refresh once the update interval has passed. The grid worker thread
 * calls back into onUpdateFinish, onUpdateLatest or onUpdateError, and each of these then starts
 * the advert worker. The advert worker reports through onUpdateAdvertFinish or onDismissAdvert,
 * which notify the registered PageObservers on that worker thread.
 */
package com.mellario.browser.navigation;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.mellario.browser.controller.Controller;
import com.mellario.browser.main.MainActivity;
import com.mellario.browser.statistics.SessionIdUtils;
import com.mellario.browser.utils.Config;
import com.mellario.browser.utils.IOUtils;
import com.mellario.browser.utils.RemoteService;
import com.mellario.browser.utils.RemoteServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class NavigationPage {
	public final static String DTD_FILE_PATH = "file:///android_asset/page/page.dtd";
	public final static int PAGE_UPDATED = 0;
	public final static int PAGE_NOUPDATE = 1;
	public final static int UPDATE_INTERVAL = Config.getMetaInt(MainActivity.INSTANCE,
			"update_interval");
	public final static String GRID_UPDATE_SERVER = Config.getMetaString(MainActivity.INSTANCE,
			"grid_update_server");
	public final static String ADVERT_UPDATE_SERVER = Config.getMetaString(MainActivity.INSTANCE,
			"advert_update_server");
	/**
	 * Notify types passed to PageObserver.changeNotify: GRID after new cards load, AD after a new
	 * advert file is cached, AD_DISSMISS when both block ids are "0".
	 */
	public static int CHANGE_NOTIFY_TYPE_ALL = 1;
	public static int CHANGE_NOTIFY_TYPE_AD = 2;
	public static int CHANGE_NOTIFY_TYPE_GRID = 3;
	public static int CHANGE_NOTIFY_TYPE_AD_DISSMISS = 4;
	private String id = null;
	private int version;

	/**
	 * Replaced as a whole by load and loadDataFromFile; it is null until the first successful
	 * parse, and validate treats null as a failed page.
	 */
	private volatile List<Card> cards = null;
	private String mTopAdvBlockId = null;
	private String mBottomAdvBlockId = null;
	
	/**
	 * Raw probability strings taken from the parsed page; the getters return "-1" while these are
	 * unset.
	 */
	private String mTopAdvProbability = null;
	private String mBottomAdvProbability = null;
	
	public void setmTopAdvProbability(String mTopAdvProbability) {
		this.mTopAdvProbability = mTopAdvProbability;
	}
	
	public void setmBottomAdvProbability(String mBottomAdvProbability) {
		this.mBottomAdvProbability = mBottomAdvProbability;
	}
	
	public String getmTopAdvProbability() {
		return null == mTopAdvProbability ? "-1" : mTopAdvProbability;
	}
	
	public String getmBottomAdvProbability() {
		return null == mBottomAdvProbability ? "-1" : mBottomAdvProbability;
	}
	
	String mUrl = null;
	/**
	 * True once load has read the cache file; load skips all work while it is true, so
	 * onUpdateFinish clears it to force a reload.
	 */
	boolean mCacheSynced = false;
	/**
	 * Advert asset URL used by getTopAdvBlock and getBottomAdvBlock; only the String constructor
	 * sets it, and only for the three known page URLs.
	 */
	String mAdvUrl = null;
	
	private NavigationRunnable mRunnable = null;
	private NavigationAdvertRunnable mAdvertRunnable = null;
	private List<PageObserver> observers = new CopyOnWriteArrayList<PageObserver>();

	public NavigationPage() {
		observers.clear();
	}
	
	/**
	 * Shallow copy: the card list is copied into a new ArrayList but holds the same Card objects,
	 * and the observer list starts empty, so observers are not shared.
	 */
	public NavigationPage(NavigationPage page) {
		id = page.id;
		version = page.version;
		cards = new ArrayList<Card>(page.cards);
		mTopAdvBlockId = page.mTopAdvBlockId;
		mBottomAdvBlockId = page.mBottomAdvBlockId;
		mUrl = page.mUrl;
		mCacheSynced = page.mCacheSynced;
		mAdvUrl = page.mAdvUrl;
	}

	public NavigationPage(String url) {
		mUrl = url;
		if(mUrl.equals("file:///android_asset/page/page1.xml")) {			
			mAdvUrl = "file:///android_asset/page/advert1.xml";
		} else if(mUrl.equals("file:///android_asset/page/page2.xml")) {
			mAdvUrl = "file:///android_asset/page/advert2.xml";
		} else if(mUrl.equals("file:///android_asset/page/page3.xml")) {
			mAdvUrl = "file:///android_asset/page/advert3.xml";
		} 
		observers.clear();
	}

	/**
	 * Sets the stop flag on both workers, so a running worker does not report its finish, but its
	 * network call and file write still run to the end.
	 */
	public void stopUpdate() {
		if (mRunnable != null) {
			mRunnable.stop();
		}
		if (mAdvertRunnable != null) {
			mAdvertRunnable.stop();
		}
	}

	public void registerObserver(PageObserver observer) {
		if (null != observer && !observers.contains(observer)) {
			observers.add(observer);
		}
	}
	public void removeObserver(PageObserver observer) {
		if (null != observer) {
			observers.remove(observer);
		}
	}

	/**
	 * Gets notifications on the worker thread that finished the update. The CopyOnWriteArrayList
	 * lets observers register or leave while a notification loop runs.
	 */
	public interface PageObserver {
		public void changeNotify(int notifyType);
	}

	// 校验card，移除无效的card
	public boolean validate() {
		if (null == cards) {
			return false;
		} else {
			for (Iterator<Card> iterator = cards.iterator(); iterator.hasNext();) {
				Card card = iterator.next();
				if (!card.validate()) {
					iterator.remove();
				}
			}
		}
		return true;
	}

	/**
	 * Compares the bundled asset with the cached copy and overwrites the cache with the asset when
	 * the ids differ or the asset's version is higher. For example, asset version 5 against cached
	 * version 3 leads to a copy, while cached version 7 keeps the downloaded file. If either file
	 * fails to parse, nothing is copied.
	 */
	public void updateCacheFile(String cacheFileName){    
		InputStream fis = null;
		InputStream inStream = null;
		try {
			AssetManager am = MainActivity.INSTANCE.getResources().getAssets();
			fis = am.open(mUrl.substring(mUrl.indexOf("android_asset") + 14));
			NavigationPageParser parser = new NavigationPageParser();		
			NavigationPage assetPage	= parser.getPage(fis);	
			inStream = new FileInputStream(new File(cacheFileName));
			NavigationPage page = parser.getPage(inStream);
			fis.close();
			inStream.close();
			if(null != assetPage && null != page) {
				if (!assetPage.getId().equals(page.getId())) {
					IOUtils.copyAssetFile(mUrl, cacheFileName);
				} else if (assetPage.getVersion() > page.getVersion()){
					IOUtils.copyAssetFile(mUrl, cacheFileName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(inStream);
			
		}
	}
	
	/**
	 * Works only while the cache is not yet synced, and returns true straight away otherwise. On
	 * the first call for a URL it copies the asset into a new cache file and registers it. Later
	 * calls refresh an existing cache from the asset. It then reads the cache, or parses the asset
	 * directly if that fails.
	 */
	public boolean load(boolean toUpdate) {
		boolean ret = true;
		if (!mCacheSynced) {
			ret = false;
			String cacheFileName = NavigationCache.getCacheFileName(mUrl);
			if (cacheFileName == null) {
				cacheFileName = NavigationCache.genCacheFile(mUrl, ".xml");
				if (IOUtils.copyAssetFile(mUrl, cacheFileName)) {
					NavigationCache.add(mUrl, cacheFileName);
				} else {
					// A failed copy leaves no cache file, so loadDataFromFile gets null and the
					// asset fallback below takes over.
					cacheFileName = null;
				}
			} else {
				updateCacheFile(cacheFileName);
			}
			if(loadDataFromFile(cacheFileName)) {
				ret = true;
				mCacheSynced = true;
			} else {
				// The asset fallback leaves mCacheSynced false, so the next load tries the cache
				// again.
				mCacheSynced = false;
				AssetManager am = MainActivity.INSTANCE.getResources().getAssets();
				InputStream fis = null;
				try {
					fis = am.open(mUrl.substring(mUrl.indexOf("android_asset") + 14));
					NavigationPageParser parser = new NavigationPageParser();		
					NavigationPage page		= parser.getPage(fis);		 
					if(null != page) {
						ret = true;
						id = page.getId();
						version = page.getVersion();
						cards = page.getCards();
						mTopAdvProbability = page.getmTopAdvProbability();
						mBottomAdvProbability = page.getmBottomAdvProbability();
						setAdvBlockId(page.getTopAdvBlockId(), page.getBottomAdvBlockId());
					}
					fis.close();	
				} catch (Exception e) {
				} finally {
					IOUtils.closeQuietly(fis);
					
				}					
			}

			// 第三个页面不进行校验
			if (ret && !mUrl.equals("file:///android_asset/page/page3.xml")) {
				// validate decides the final result: if the parsed page had no card list, load
				// returns false even though parsing worked.
				ret = validate();
			}
			// A refresh is requested even when loading failed, so a page with no usable data can
			// still be fixed by a download.
			if (toUpdate) {
				updateCheck();
			}
		}
		return ret;
	}
	
	/**
	 * Fills this page from the parsed cache file. It returns false, leaving the fields unchanged,
	 * when the name is null, the file can't be read or the parser returns null.
	 */
	private boolean loadDataFromFile(String cacheFileName){
		boolean bFlag = false;
		InputStream is = null;
		try {	
			if(cacheFileName != null) {			
				is = new FileInputStream(cacheFileName);
				NavigationPageParser parser = new NavigationPageParser();
				NavigationPage page		= parser.getPage(is);
				if(null != page) {
					id = page.getId();
					version = page.getVersion();					
					cards = page.getCards();
					mTopAdvBlockId = page.getTopAdvBlockId();
					mBottomAdvBlockId = page.getBottomAdvBlockId();
					
					mTopAdvProbability = page.getmTopAdvProbability();
					mBottomAdvProbability = page.getmBottomAdvProbability();
					is.close();	
					bFlag = true;
				}					
			}					
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(is);
			
		}
		return bFlag;			
	}

	/**
	 * The last successful check time is stored in preferences under the page URL. The default of
	 * -1 means the page has never been checked, so it updates at once. Otherwise it updates when
	 * the elapsed milliseconds reach UPDATE_INTERVAL.
	 */
	private void updateCheck() {
		Date now = new Date();
		Long lastUpdateDate = Controller.getInstance().getPreferences().getLong(mUrl, -1);
		if (lastUpdateDate == -1 || (now.getTime() - lastUpdateDate) >= UPDATE_INTERVAL) {
			update();
		}
	}

	private void update() {
		if (null != mRunnable) {
			// Detaching the old worker makes its owner checks fail, so the callbacks guarded by
			// those checks are skipped and only the newest worker updates this page.
			mRunnable.setOwner(null);
		}
		mRunnable = new NavigationRunnable(NavigationPage.this);
		new Thread(mRunnable).start();
	}

	/**
	 * Records the check time, registers the downloaded file as the cache for this URL, and reloads
	 * from it with no further update check, so the refresh does not loop. Only then does it tell
	 * observers about the new grid and start the advert refresh.
	 */
	public void onUpdateFinish(String fileName) {
		SharedPreferences.Editor editor = Controller.getInstance().getPreferences().edit();
		editor.putLong(mUrl, System.currentTimeMillis());
		editor.commit();

		NavigationCache.add(mUrl, fileName);
		mCacheSynced = false;
		load(false);
		for (PageObserver observer : observers) {
			if(null != observer) {
				observer.changeNotify(CHANGE_NOTIFY_TYPE_GRID);
			}
		}
		updateAdvert();
	}

	/**
	 * Failed grid updates record no timestamp, so the next load with toUpdate retries; the advert
	 * refresh still runs.
	 */
	public void onUpdateError(int code) {
		updateAdvert();
	}

	/**
	 * The server reported no newer grid. Storing the time delays the next check by the full
	 * interval.
	 */
	public void onUpdateLatest() {
		SharedPreferences.Editor editor = Controller.getInstance().getPreferences().edit();
		editor.putLong(mUrl, System.currentTimeMillis());
		editor.commit();
		updateAdvert();
	}
	
	/**
	 * Caches the advert file under the advert URL that matches this page. Any page URL other than
	 * page1 or page2, matched without case, goes under advert3.
	 */
	public void onUpdateAdvertFinish(String fileName) {
		if("file:///android_asset/page/page1.xml".equalsIgnoreCase(mUrl)) {
			NavigationCache.add("file:///android_asset/page/advert1.xml", fileName);
		}else if("file:///android_asset/page/page2.xml".equalsIgnoreCase(mUrl)) {
			NavigationCache.add("file:///android_asset/page/advert2.xml", fileName);
		}else{
			NavigationCache.add("file:///android_asset/page/advert3.xml", fileName);
		}
		for (PageObserver observer : observers) {
			if(null != observer) {
				observer.changeNotify(CHANGE_NOTIFY_TYPE_AD);
			}
		}
	}

	public void onUpdateAdvertLatest() {

	}

	public void onUpdateAdvertError(int code) {

	}
	
	public void onDismissAdvert() {
		for (PageObserver observer : observers) {
			if(null != observer) {
				observer.changeNotify(CHANGE_NOTIFY_TYPE_AD_DISSMISS);
			}
		}
	}

	private void updateAdvert() {
		if (null != mAdvertRunnable) {
			mAdvertRunnable.setOwner(null);
		}
		mAdvertRunnable = new NavigationAdvertRunnable(NavigationPage.this);
		new Thread(mAdvertRunnable).start();
	}

	/**
	 * Background grid download. It waits two seconds and skips the request when the session id is
	 * "#". The server must echo RANDOM_TAG; otherwise the response is treated as an error.
	 */
	private class NavigationRunnable implements Runnable {
		private final static String RANDOM_TAG = "SDFQ34R";
		private static final int CODE_OK = 0;
		private static final int BUFFER_SIZE = 8192;
		private volatile boolean mToStop = false;

		private NavigationPage mUpdateObj;

		public NavigationRunnable(NavigationPage updateObj) {
			this.mUpdateObj = updateObj;
		}

		public void setOwner(NavigationPage owner) {
			this.mUpdateObj = owner;
		}

		public void stop() {
			mToStop = true;
		}

		public void run() {
			if (null == mUpdateObj) {
				return;
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if(MainActivity.INSTANCE == null || null == mUpdateObj){
				return ;
			}
			String sessionId = SessionIdUtils.getInstance(MainActivity.INSTANCE).getSessionId();
			if(null != sessionId && sessionId.equals("#")){
				return;
			}
			UpdateRequest request = new UpdateRequest(mUpdateObj.getId(), mUpdateObj.getVersion(),
					RANDOM_TAG , sessionId);

			RemoteService remoteService = RemoteService.getInstant(GRID_UPDATE_SERVER);
			try {
				String response = remoteService.invoke(request, String.class, MainActivity.INSTANCE);
				try {
					JSONObject obj = new JSONObject(response);// 返回结果是一个json
					String tag = obj.getString("tag");
					if (!RANDOM_TAG.equals(tag)) {
						mUpdateObj.onUpdateError(CODE_OK);
						return;
					}

					// Any non-zero code is handled as "already latest", so the timestamp is stored
					// and the advert refresh starts. A code of 491 also discards the stored
					// session id first.
					int code = Integer.parseInt(obj.getString("code"));
					if (code != 0) {
						if(code == 491){
							SessionIdUtils.getInstance(MainActivity.INSTANCE).destorySessionId();
						}
						if(null != mUpdateObj){
							mUpdateObj.onUpdateLatest();
						}
						return;
					}
					String data = obj.getString("data");
					if (null != mUpdateObj) {
						String cacheFileName = NavigationCache.genCacheFile(
								mUpdateObj.getUrl(), ".xml");
						if (null == cacheFileName) {
							if (null != mUpdateObj) {
								mUpdateObj.onUpdateError(CODE_OK);
							}
							return;
						}
						// The data is checked twice before it is written: it must contain a page
						// element and must parse. A bad response therefore never replaces the
						// cache file.
						if(!data.contains("<page")){
							mUpdateObj.onUpdateError(CODE_OK);
							return ;
						}
						NavigationPageParser parser = new NavigationPageParser();
						NavigationPage page = parser.getPage(new ByteArrayInputStream(
								data.getBytes("UTF-8")));
						if (null == page) {
							mUpdateObj.onUpdateError(CODE_OK);
							return;
						}
						// The new block ids are set on the owner before onUpdateFinish reloads.
						// The advert worker started after the reload reads them through the
						// getters.
						mUpdateObj.setAdvBlockId(page.getTopAdvBlockId(),
								page.getBottomAdvBlockId());
						InputStream in = new ByteArrayInputStream(data.getBytes("UTF-8"));
						FileOutputStream fos = new FileOutputStream(new File(cacheFileName));
						try {
							byte[] buffer = new byte[BUFFER_SIZE];
							int len;
							while ((len = in.read(buffer)) != -1) {
								fos.write(buffer, 0, len);
							}
							fos.flush();
						} finally {
							in.close();
							fos.close();
						}
						if (!mToStop) {
							mUpdateObj.onUpdateFinish(cacheFileName);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (null != mUpdateObj) {
						mUpdateObj.onUpdateError(CODE_OK);
					}
					return;
				}
			} catch (RemoteServiceException e) {
				if (mUpdateObj != null) {
					mUpdateObj.onUpdateError(CODE_OK);
				}
			}
		}
	}

	private class NavigationAdvertRunnable implements Runnable {
		private final static String RANDOM_TAG = "SDFQ34R";
		private static final int BUFFER_SIZE = 8192;
		private volatile boolean mToStop = false;

		private NavigationPage mUpdateObj;

		public NavigationAdvertRunnable(NavigationPage updateObj) {
			this.mUpdateObj = updateObj;
		}

		public void setOwner(NavigationPage owner) {
			this.mUpdateObj = owner;
		}

		public void stop() {
			mToStop = true;
		}

		/**
		 * Sends the two block ids joined by a comma, for example "12,34" after the trailing comma
		 * of "12,34," is trimmed. If both are "0" (also the value for unset ids), no request is
		 * made and observers are told to dismiss adverts.
		 */
		public void run() {
			if (null == mUpdateObj) {
				return;
			}
			StringBuffer sb = new StringBuffer();
			if(mUpdateObj.getTopAdvBlockId().equals("0")&&mUpdateObj.getBottomAdvBlockId().equals("0")){
				mUpdateObj.onDismissAdvert();
			}else {
				sb.append(mUpdateObj.getTopAdvBlockId()+","+mUpdateObj.getBottomAdvBlockId()+",");
				//请求网络数据
				String sessionid = SessionIdUtils.getInstance(MainActivity.INSTANCE).getSessionId();
				if(null != sessionid && sessionid.equals("#")){
					return ;
				}
				UpdateAdvertRequest request = new UpdateAdvertRequest(RANDOM_TAG, Controller
						.getInstance().getBrowserId(),sb.toString().substring(0, sb.toString().length() - 1),sessionid);

				RemoteService remoteService = RemoteService.getInstant(ADVERT_UPDATE_SERVER);
				try {
					String response = remoteService.invoke(request, String.class, MainActivity.INSTANCE);
					try {
						JSONObject obj = new JSONObject(response);// 返回结果是一个json
						String tag = obj.getString("tag");
						if (!RANDOM_TAG.equals(tag)) { // 如果该TAG与预期不符，不处理
							if (null != mUpdateObj) {
								mUpdateObj.onUpdateAdvertError(0);
							}
							return;
						}
						// Code "500" maps to the empty latest handler and "491" drops the session
						// id; neither notifies observers or touches the cache.
						if ("500".equals(obj.getString("code"))) {
							onUpdateAdvertLatest();
							return;
						} else if ("491".equals(obj.getString("code"))) {
							SessionIdUtils.getInstance(MainActivity.INSTANCE).destorySessionId();
							return;
						}
						String data = obj.getString("data");
						if (null != mUpdateObj) {
							// The advert file name comes from the page URL, not the advert URL;
							// only the key passed to NavigationCache in onUpdateAdvertFinish ties
							// it to the advert.
							String cacheFileName = NavigationCache.genCacheFile(
									mUpdateObj.getUrl(), ".xml");
							if (null == cacheFileName) {
								if (null != mUpdateObj) {
									mUpdateObj.onUpdateAdvertError(0);
								}
								return;
							}
							AdvertisementParser adParser = new AdvertisementParser();
							// The response is written only if AdvertisementParser returns a
							// non-null result for it, so data that doesn't parse leaves the old
							// advert cache in place.
							if (null != adParser
									.getAllAdvertisement(new ByteArrayInputStream(data.getBytes("UTF-8")))) {
								InputStream in = new ByteArrayInputStream(data.getBytes("UTF-8"));
								FileOutputStream fos = new FileOutputStream(new File(
										cacheFileName));
								try {
									byte[] buffer = new byte[BUFFER_SIZE];
									int len;
									while ((len = in.read(buffer)) != -1) {
										fos.write(buffer, 0, len);
									}
									fos.flush();
								} finally {
									in.close();
									fos.close();
								}
								if (!mToStop && mUpdateObj != null) {
									mUpdateObj.onUpdateAdvertFinish(cacheFileName);
								}
								return;
							}
							if (null != mUpdateObj) {
								mUpdateObj.onUpdateAdvertError(0);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (null != mUpdateObj) {
							mUpdateObj.onUpdateAdvertError(0);
						}
						return;
					}
				} catch (RemoteServiceException e1) {
					if (null != mUpdateObj) {
						mUpdateObj.onUpdateAdvertError(0);
					}
				}    
			}
		}
	}

	/**
	 * Request body for the grid server, with the current page id and version so the server can
	 * decide whether a newer page exists.
	 */
	private class UpdateRequest {
		private String optype = "custbrwupdate";
		private String id;
		private int version;
		private String tag;
		private String sessionid;

		public UpdateRequest(String id, int version, String tag, String sessionid) {
			this.id = id;
			this.version = version;
			this.tag = tag;
			this.sessionid = sessionid;
		}
	}
	
	/**
	 * Request body for the advert server; advIds holds the comma-joined top and bottom block ids.
	 */
	private class UpdateAdvertRequest {
		private String optype = "advertisement";
		private String advIds;
		private String tag;
		private String browserId;
		private String sessionid;

		public UpdateAdvertRequest(String tag, String browserid, String id, String sessionid) {
			this.advIds = id;
			this.tag = tag;
			this.browserId = browserid;
			this.sessionid = sessionid;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
	public void setAdvBlockId(String topId, String bottomId) {
		mTopAdvBlockId = topId;
		mBottomAdvBlockId = bottomId;
	}

	public List<Card> getCards() {
		return cards;
	}

	public void setCards(List<Card> cards) {
		this.cards = cards;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	/**
	 * Returns "0" for an unset id. The advert worker treats "0" on both sides as "no adverts".
	 */
	public String getTopAdvBlockId() {
		return (null == mTopAdvBlockId) ? "0" : mTopAdvBlockId;
	}
	
	public String getBottomAdvBlockId() {
		return (null == mBottomAdvBlockId) ? "0" : mBottomAdvBlockId;
	}
	
	/**
	 * Returns null for an id that is unset or "0". Otherwise it looks the block up in the advert
	 * that NavigationMgr holds for mAdvUrl, and returns null if that advert is not loaded.
	 */
	public AdvertBlock getTopAdvBlock() {
		if (null == mTopAdvBlockId || mTopAdvBlockId.equals("0")) {
			return null;
		}
		NavigationAdvert navAdv = NavigationMgr.getInstance().getAdvert(mAdvUrl);
		if (null != navAdv) {
			return navAdv.getBlock(mTopAdvBlockId);
		}
		return null;
	}
	
	public AdvertBlock getBottomAdvBlock() {
		if (null == mBottomAdvBlockId || mBottomAdvBlockId.equals("0")) {
			return null;
		}
		NavigationAdvert navAdv = NavigationMgr.getInstance().getAdvert(mAdvUrl);
		if (null != navAdv) {
			return navAdv.getBlock(mBottomAdvBlockId);
		}
		return null;
	}
	
	/**
	 * Returns the position of the first card whose id equals the given string, or -1 if none
	 * matches; it expects the card list to be loaded.
	 */
	public int getCardIndexByName(String url) {
		for (int i = 0; i < this.cards.size(); i++) {
			if (url.equals(this.cards.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

}
