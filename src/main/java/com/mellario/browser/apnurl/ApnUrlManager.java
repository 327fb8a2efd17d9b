/*
 * Keeps a list of URL fragments that trigger an APN alert, first filled from a local SQLite table
 * and then refreshed from a remote server. Constructing the manager starts a background thread
 * that loads the stored rows into the list, then requests the server list and, if the reply
 * matches, replaces both the list and the table rows. checkUrl and the refresh share the list
 * under the instance lock. onLoadSpecificURL shows the alert dialog and loads the page when the
 * user confirms or the APN check passes. destroy clears the singleton and closes the database,
 * after which a pending refresh skips its write.
 */
package com.mellario.browser.apnurl;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.main.MainController;
import com.mellario.browser.sessionid.SessionIdManager;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.RemoteService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * loads the urls that need an APN check from the server and shows the CMCC
 * URL Alert Dialog for them
 */
public class ApnUrlManager {
	private static ApnUrlManager mInstance = null;
	private Context mContext = null;
	private ApnUrlDatabase mDatabase = null;

	// the url that need to filter CMCC.
	private List<String> mListApnUrls = null;

	// runnable for loading apn urls
	private ApnUrlRunnable mApnUrlRunnable = null;
	// thread running the runnable
	private Thread mNetThread = null;

	/**
	 * Each construction opens the database and starts a new loading thread, so the factory methods
	 * build one only while mInstance is null.
	 */
	public ApnUrlManager(Context context) {
		mContext = context;
		mDatabase = new ApnUrlDatabase(mContext);
		mApnUrlRunnable = new ApnUrlRunnable();
		mNetThread = new Thread(mApnUrlRunnable);
		mNetThread.start();
	}

	public static ApnUrlManager createInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ApnUrlManager(context);
		}
		return mInstance;
	}

	public static ApnUrlManager getInstance() {
		// Falls back to ApplicationUtils.Context; returns null when there is neither an instance
		// nor that context.
		if (mInstance == null && ApplicationUtils.Context != null) {
			mInstance = new ApnUrlManager(ApplicationUtils.Context);
		}
		return mInstance;
	}

	/**
	 * destroy
	 */
	public synchronized void destroy() {
		mInstance = null;
		mDatabase.close();
		mDatabase = null;
	}

	/**
	 * init data from sqlite database
	 * 
	 */
	public synchronized void initApnUrl() {
		Cursor cursor = null;
		try {
			// Rows are appended to whatever the list already holds, and null column values are
			// skipped.
			if (mListApnUrls == null) {
				mListApnUrls = new ArrayList<String>();

			}
			cursor = mDatabase.queryAll();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String videourl = cursor.getString(cursor
								.getColumnIndex(ApnUrlDatabase.KEY_URL));
						if (videourl != null) {
							mListApnUrls.add(videourl);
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

	/**
	 * judge url contain in url list or not
	 * 
	 * @return true if url contains one of the listed urls
	 */
	public synchronized boolean checkUrl(String url) {
		boolean checkno = false;
		if (url != null && mListApnUrls != null) {
			for (String netUrl : mListApnUrls) {
				if (url.contains(netUrl)) {
					checkno = true;
					break;
				}
			}
		}
		return checkno;
	}

	public boolean onLoadSpecificURL(String specificUrl, final WebView webview) {
		boolean isAlert = false;
		// Returns false and shows nothing when there is no main context or webview, or the url is
		// empty; otherwise it returns true once the alert has the url, and the page loads only
		// from a callback.
		if (MainController.mMainContext != null && webview != null
				&& !TextUtils.isEmpty(specificUrl)) {
			final String contentUrl = specificUrl;
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(
						android.content.DialogInterface dialogInterface, int id) {
					// Both callbacks load the same url and differ only in the second statistic
					// argument: 2 for a dialog click, 3 for a passed APN check.
					webview.loadUrl(contentUrl);
					StatisticsManager.getInstance().addStatistic(17, 2,
							contentUrl, 1);
				}
			};
			CMCCUrlAlert.APNCheckListener checkListener = new CMCCUrlAlert.APNCheckListener() {

				@Override
				public void onAPNCheckCorrect() {
					webview.loadUrl(contentUrl);
					StatisticsManager.getInstance().addStatistic(17, 3,
							contentUrl, 1);
				}
			};
			CMCCUrlAlert alert = CMCCUrlAlert
					.getInstance(MainController.mMainContext);
			alert.onReceiveSepcificURL(specificUrl, MainController.mMainContext,
					clickListener, checkListener);
			isAlert = true;
		}
		return isAlert;
	}

	private class RequestData {

		private String tag = "SDFQ34RKL";

		private String optype = "apnurl";

		/**
		 * These values are read each time sendToServer builds a new request object.
		 */
		private String browserid = ConfigManager.getBrowserId();

		private String version = ConfigManager.getVersion();

		private String sessionid = SessionIdManager.getInstance()
				.getSessionId();
	}

	public class ApnUrlRunnable implements Runnable {

		@Override
		public void run() {
			initApnUrl();
			sendToServer();

		}

		/**
		 * request the apn url list from the server and store it in the list
		 * and the database
		 */
		private void sendToServer() {
			JSONObject jObject = null;

			RequestData _reqData = new RequestData();
			String url = ConfigManager.getMetaDataString("apnurl_update_server");
			RemoteService _server = RemoteService.getInstant(url);
			try {
				String _jsonStr = _server.invoke(_reqData, String.class,
						mContext);

				jObject = new JSONObject(_jsonStr);
				// Holding the manager lock keeps checkUrl from seeing a half-rebuilt list, and the
				// mInstance and mDatabase checks skip the update after destroy.
				synchronized (ApnUrlManager.this) {
				if (mInstance != null && jObject != null
						&& mDatabase != null) {
					if (jObject.getString("tag") != null
							&& jObject.getString("tag").equals("SDFQ34RKL")) {
						// If an item has no "url" key, getString throws and the loop stops,
						// leaving the list and table only partly refilled.
						if (200 == jObject.getInt("code")) {
							JSONArray jArray = new JSONArray(jObject
									.getString("links"));
							if (mListApnUrls != null) {
								mListApnUrls.clear();
							}
							mDatabase.deleteAll();
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jsonObject = jArray.getJSONObject(i);
								String unit = jsonObject.getString("url");
								mListApnUrls.add(unit);
								mDatabase.insertRow(unit);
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
}
