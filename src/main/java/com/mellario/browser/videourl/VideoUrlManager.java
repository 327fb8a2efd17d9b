/*
 * Keeps an in-memory list of video URL fragments, backed by the SQLite table, and reports whether
 * a page URL contains any of them. The constructor starts a background thread. That thread first
 * loads the stored fragments, then asks the server for a new list. A valid reply clears both the
 * list and the table and refills them. Loading, replacing and checkUrl all lock the manager, so
 * checkUrl does not see the list halfway through a rewrite.
 */
package com.mellario.browser.videourl;

import android.content.Context;
import android.database.Cursor;

import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.sessionid.SessionIdManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.RemoteService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频流媒体的地址管理类；MANAGER
 * 
 */
public class VideoUrlManager {

	private Context mContext = null;
	private static VideoUrlManager mInstance = null;
	private VideoUrlDbAdaper mDbAdapter = null;
	private VideoUrlRunnable mVideoUrlRunnable;
	private Thread mNetThread;

	private List<String> mListVideoUrls = null; // 服务端下发的视频地址列表

	/**
	 * 获取单例
	 */
	public static VideoUrlManager createInstance(Context mContext) {
		// The check is not synchronized. The first call creates the instance and its thread; later
		// calls ignore their context and return the existing instance.
		if (null == mInstance) {
			mInstance = new VideoUrlManager(mContext);
		}
		return mInstance;
	}

	public static VideoUrlManager getInstance() {
		if (null == mInstance) {
			mInstance = new VideoUrlManager(ApplicationUtils.Context);
		}
		return mInstance;
	}

	public synchronized void destroy() {
		// The singleton is cleared before the database is closed. The background update checks
		// mInstance and mDbAdapter under the same lock, so it skips writing once destroy has run.
		mInstance = null;
		mDbAdapter.close();
		mDbAdapter = null;
	}

	public VideoUrlManager(Context context) {
		mContext = context;
		mDbAdapter = new VideoUrlDbAdaper(mContext);
		mVideoUrlRunnable = new VideoUrlRunnable();
		mNetThread = new Thread(mVideoUrlRunnable);
		mNetThread.start();
	}

	public synchronized void initVideoUrl() {
		Cursor cursor = null;
		try {
			if (mListVideoUrls == null) {
				mListVideoUrls = new ArrayList<String>();
			}
			cursor = mDbAdapter.queryAll();
			if (null != cursor) {
				boolean moveToFirst = cursor.moveToFirst();
				if (moveToFirst) {
					do {
						String string = cursor.getString(cursor
								.getColumnIndex(VideoUrlDbAdaper.KEY_URL));
						if (string != null) {
							mListVideoUrls.add(string);
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public synchronized boolean checkUrl(String url) {
		boolean bRet = false;
		if (url != null) {
			Iterator<String> i = null ;
			if(mListVideoUrls != null){
				i = mListVideoUrls.iterator();
				while (i.hasNext()) {
					String string = (String) i.next();
					// Matching is plain substring containment, so an empty stored string would
					// match every URL.
					if (url.contains(string)) {
						bRet = true;
						break;
					}
				}
			}
		}
		return bRet;
	}

	public class VideoUrlRunnable implements Runnable {

		@Override
		public void run() {
			initVideoUrl();
			sendToServer();
		}

		private void sendToServer() {
			RequestData request = new RequestData();
			String url = ConfigManager
					.getMetaDataString("videourl_update_server");
			RemoteService newInstant = RemoteService.getInstant(url);
			try {
				String res = newInstant.invoke(request, String.class,
						mContext);
				JSONObject obj = new JSONObject(res);
				synchronized (VideoUrlManager.this) {
				// A reply that fails to parse, or lacks the matching tag or code 200, leaves the
				// list and table as they were. An exception inside the loop stops it, keeping only
				// the rows added so far.
				if (mInstance != null && obj != null
						&& mDbAdapter != null) {
					if (obj.getString("tag") != null
							&& obj.getString("tag").equals("SDFQ34RKL")) {
						if (200 == obj.getInt("code")) {
							// 把数据插入到数据库当中去
							String string = obj.getString("links");
							JSONArray array = new JSONArray(string);
							if (mListVideoUrls != null) {
								mListVideoUrls.clear();
							}
							mDbAdapter.deleteAll();
							for (int j = 0; j < array.length(); j++) {
								JSONObject obj2 = array.getJSONObject(j);
								String string2 = obj2.getString("url");
								mListVideoUrls.add(string2);
								mDbAdapter.insertRow(string2);
							}
						}
					}
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class RequestData {
		private String tag;
		private String optype;
		private String browserid;
		private String version;
		private String sessionid;

		public RequestData() {
			this.tag = "SDFQ34RKL";
			this.optype = "videourl";
			this.browserid = ConfigManager.getBrowserId();
			this.version = ConfigManager.getVersion();
			this.sessionid = SessionIdManager.getInstance().getSessionId();
		}

	}
}
