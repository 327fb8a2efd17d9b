/*
 * Downloads the hot-word list and replaces the stored copy. sendRequest builds the client for the
 * URL held under the metadata key Constants.URL_HOTWORD, waits for the string reply from invoke,
 * and passes it to receiveResponse, which expects a JSON array of objects with hotWord and url
 * fields. Every failure is printed and dropped, so a caller gets no signal when nothing changed.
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
 *	获得热词  缓存在本地数据库中
 */
public class HotWordRequest {

	private HotWordRequestData mData;
	private Context mContext;
	
	public HotWordRequest(Context context) {
		mContext = context;
		mData = new HotWordRequestData();
	}

	public void sendRequest() {
		RemoteService remoteService = RemoteService.getInstant(ConfigManager.getMetaDataString(Constants.URL_HOTWORD));

		try {
			String return_data = remoteService.invoke(mData, String.class,mContext);
			receiveResponse(return_data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void receiveResponse(String responseDate) {
		try {
			// Old rows are deleted only after the reply parses as an array; a later element
			// without hotWord or url ends the loop, and only the elements before it stay stored.
			JSONArray jsonArray = new JSONArray(responseDate);
			//每次都先删除 之前数据在添加新数据
			InputContentProviderProxy.delAllHotDOrReUrl(mContext.getContentResolver(), 3);
			
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String hotWord = jsonObject.getString("hotWord");
				String url = jsonObject.getString("url");
				// The same value, 3, goes to the delete and to every insert, while
				// RecommendedUrlRequest passes 2.
				InputContentProviderProxy.addHotWOrReUrl(mContext.getContentResolver(), hotWord, url, 3);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class HotWordRequestData {
		private String tag;

		private String optype;

		private String browserid;

		private String version;

		private String sessionid;

		/**
		 * Values are captured once here, so repeated sendRequest calls on one instance reuse the
		 * same session id.
		 */
		public HotWordRequestData() {
			tag = "SDFQ34RKL";
			optype = "hotWords";
			browserid = ConfigManager.getBrowserId();
			version = ConfigManager.getVersion();
			sessionid = SessionIdManager.getInstance().getSessionId();
		}
	}
}
