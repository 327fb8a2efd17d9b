/*
 * Downloads the recommended-link list and replaces the stored copy. sendRequest uses the URL from
 * the metadata key Constants.URL_RECOMMEND, waits for the reply and passes it to receiveResponse,
 * which expects a JSON array of objects with linkName and linkUrl fields and writes them through
 * the same store calls as the hot-word list. Failures are printed and dropped.
 */
package com.mellario.browser.update;

import android.content.Context;

import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.input.InputContentProviderProxy;
import com.mellario.browser.sessionid.SessionIdManager;
import com.mellario.browser.utils.Constants;
import com.mellario.browser.utils.RemoteService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获得推荐链接 缓存在本地数据库中
 */
public class RecommendedUrlRequest {

	private RecommendedUrlRequestData mData;
	private Context mContext;

	public RecommendedUrlRequest(Context context) {
		mContext = context;
		mData = new RecommendedUrlRequestData();
	}

	public void sendRequest() {
		RemoteService remoteService = RemoteService.getInstant(ConfigManager.getMetaDataString(Constants.URL_RECOMMEND));

		try {
			String return_data = remoteService.invoke(mData, String.class,
					mContext);
			receiveResponse(return_data);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void receiveResponse(String responseDate) {

		try {
			// Stored rows are deleted only once the reply parses; an element missing linkName or
			// linkUrl stops the loop, and only the elements before it are kept.
			JSONArray jsonArray = new JSONArray(responseDate);
			//每次都先删除 之前数据在添加新数据
			InputContentProviderProxy.delAllHotDOrReUrl(mContext.getContentResolver(), 2);
			
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String hotWord = jsonObject.getString("linkName");
				String url = jsonObject.getString("linkUrl");
				// The value 2 is passed to the delete and to each insert, while HotWordRequest
				// passes 3.
				InputContentProviderProxy.addHotWOrReUrl(mContext.getContentResolver(), hotWord, url, 2);
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class RecommendedUrlRequestData {
		private String tag;

		private String optype;

		private String browserid;

		private String version;

		private String sessionid;

		/**
		 * Same fields as the other update requests, with optype hotLinks; they are captured once,
		 * so the session id is fixed for each instance.
		 */
		public RecommendedUrlRequestData() {
			tag = "SDFQ34RKL";
			optype = "hotLinks";
			browserid = ConfigManager.getBrowserId();
			version = ConfigManager.getVersion();
			sessionid = SessionIdManager.getInstance().getSessionId();
		}
	}
}
