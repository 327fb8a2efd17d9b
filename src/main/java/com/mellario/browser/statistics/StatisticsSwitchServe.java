/*
 * Fetches the statistics switch string and reporting interval from a remote service, saves changed
 * values in the browser preferences and pushes them into StatisticsUpdateRunnable's static state.
 * run() builds an UpdateRequest from the session id, browser id and version, calls the service
 * named by the "staswitch_server" meta value, and parses the reply as JSON. stop() sets a volatile
 * flag that run() checks between steps, so a stop after the request was sent still skips parsing
 * and storing, but it does not cut short a call already running.
 */
package com.mellario.browser.statistics;

import android.content.Context;

import com.mellario.browser.controller.Controller;
import com.mellario.browser.main.MainActivity;
import com.mellario.browser.utils.Config;
import com.mellario.browser.utils.Constants;
import com.mellario.browser.utils.RemoteService;
import com.mellario.browser.utils.RemoteServiceException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计数据开关获取
 */
public class StatisticsSwitchServe implements Runnable {
	private static final String TAG = "SDFQ34RKL";
	private Context mContext;
	private volatile boolean mToStop = false;
	
	public  StatisticsSwitchServe(Context context){
		mContext = context;
	}
	
	public void stop(){
		mToStop = true;
	}

	@Override
	public void run() {
		String sid = SessionIdUtils.getInstance(mContext).getSessionId();
		// A session id of "#" skips the whole exchange, while a null id is still sent.
		if (sid != null && sid.equals("#")) {
			return ;
		}
		UpdateRequest req = new UpdateRequest(TAG, Controller.getInstance()
				.getBrowserId(), Controller.getInstance().getVersion(), sid);
		RemoteService rs = RemoteService.getInstant(Config.getMetaString(
				MainActivity.INSTANCE, "staswitch_server"));
		try {
			if (!mToStop) {
				String result = rs.invoke(req, String.class, mContext);
				try {
					if (!mToStop) {
						JSONObject jobj = new JSONObject(result);
						// A reply whose tag does not echo TAG, or whose code is "500", is ignored
						// and nothing changes.
						if (!TAG.equals(jobj.getString("tag"))
								|| "500".equals(jobj.getString("code"))) {
							return;
						}
						// Code "491" throws away the stored session id instead of applying any
						// settings.
						if("491".equals(jobj.getString("code"))){
							SessionIdUtils.getInstance(mContext).destorySessionId();
						} else if (!mToStop) {
							// Each setting reaches the runnable only when putEachObj found a new
							// non-empty value, so an unchanged reply leaves the in-memory state as
							// it was.
							if(putEachObj(jobj, Constants.APPINFO_STASWITCH,
									Controller.getInstance().getStaSwitch())){
								StatisticsUpdateRunnable.setSwitch(jobj.getString(Constants.APPINFO_STASWITCH));
							}
							if(putEachObj(jobj, Constants.APPINFO_STASPACE,
									Controller.getInstance().getStaSpace())){
								StatisticsUpdateRunnable.setSpace(jobj.getString(Constants.APPINFO_STASPACE));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (RemoteServiceException e) {
		}
	}

	/**
	 * Request object passed to RemoteService.invoke, with optype fixed to "staswitch".
	 */
	private class UpdateRequest {
		private String tag;
		private String optype = "staswitch";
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
	
	/**
	 * Writes key to preferences and returns true only when the reply's value is non-empty and
	 * differs from the stored one, with comparetag as the default when nothing is stored yet. A
	 * missing key throws JSONException, which is printed and gives false.
	 */
	private  boolean putEachObj(JSONObject jobj, String key, String comparetag){
		String data;
		try {
			data = jobj.getString(key);
			if(data !=null && !data.equals("") && !data.equals(Controller.getInstance().getPreferences().getString(key, comparetag))){
				Controller.getInstance().PreferencesPutString(key, data);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;

	}
}
