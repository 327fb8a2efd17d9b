/*
 * Requests a session id from the URL stored under the config metadata key "sessionid_server".
 * RemoteService.invoke runs synchronously, and its string reply is parsed as JSON in
 * receiveResponse. The listener is updated only when the tag matches, the code is the string
 * "200", the session id is non-empty and expire is positive. Any failure is printed and leaves the
 * listener unchanged.
 */
package com.mellario.browser.sessionid;

import android.content.Context;

import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.utils.DeviceInfoUtil;
import com.mellario.browser.utils.RemoteService;

import org.json.JSONObject;

public class SessionIdRequest {

	private static final String TAG = "SDFQ34RKL";
	private SessionIdRequestData mData = null;
	private Context mContext = null;
	private UpdateSessionIdListener mListener = null;
	
	public SessionIdRequest(Context context, UpdateSessionIdListener listener){
		mContext = context;
		mData = new SessionIdRequestData();
		mListener = listener;
	}

	public void sendRequest() {
		String url = ConfigManager
				.getMetaDataString("sessionid_server");
		RemoteService remoteService = RemoteService.getInstant(url);
		try {
			String rec = remoteService.invoke(mData, String.class, mContext);
			receiveResponse(rec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void receiveResponse(String response) {
		try {
			if (response != null && !response.equals("")) {
				JSONObject jsonobject = new JSONObject(response);
				// The code must be the JSON string "200". A numeric 200 does not equal the string,
				// so the reply is dropped.
				if (TAG.equals(jsonobject.get("tag")) && "200".equals(jsonobject.get("code"))) {
					
					String sessionId = (String) jsonobject.get("sessionid");
					// A non-integer expire throws ClassCastException here, which the catch below
					// swallows.
					int validTime = (Integer) jsonobject.get("expire");
					if (sessionId != null && !sessionId.equals("") && (validTime > 0)) {
						mListener.updateSIdAndValidTime(sessionId, validTime);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Payload passed to RemoteService.invoke. info holds the string form of DeviceInfoUtil's
	 * instance.
	 */
	private class SessionIdRequestData {
		private String tag = "SDFQ34RKL";
		private String optype = "sessionget";
		private String info = DeviceInfoUtil.getInstance().toString();
		private int enc = 1;

		public SessionIdRequestData() {

		}
	}
	
}
