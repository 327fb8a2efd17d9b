/*
 * Fetches the remote skin list on a background thread and merges it into the skin table. run()
 * sends a request tagged with UPDATE_TAG and checks the reply's tag and code. For each listed skin
 * it then either stamps the existing row or inserts a new undownloaded one, all with one
 * timestamp, and then prunes undownloaded rows that missed that stamp. If rows were added or
 * pruned, SkinManager reloads its contents, and the grid on SkinListActivity is refreshed on the
 * UI thread. stop() sets a volatile flag that is checked between steps, so a request already sent
 * still completes.
 */
package com.mellario.browser.preferences.skin;

import android.content.Context;
import android.util.Log;

import com.mellario.browser.controller.Controller;
import com.mellario.browser.statistics.SessionIdUtils;
import com.mellario.browser.utils.Config;
import com.mellario.browser.utils.Constants;
import com.mellario.browser.utils.RemoteService;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 皮肤列表更新 
 */
public class SkinListDownloadServer implements Runnable {
	// DB(参数)
	private SkinItemDbAdapter mDbAdapter;
	// Member
	private boolean isRefresh = false;
	// Context
	private Context mContext;
	// Log
	private String TAG = "SkinListDownloadServer";

	// 开关用于停止线程
	private volatile boolean mToStop = false;
	// 自定义请求类
	private class UpdateRequest {
		/**
		 * Fixed operation name carried by every request; the other fields come from the
		 * constructor.
		 */
		private String optype = "browserWallpaper";
		private String tag;
		private String browserid;
		private String version;
		private String language;
		private String sessionid;

		public UpdateRequest(String tag, String browserid, String version, String sessionid) {
			this.tag = tag;
			this.browserid = browserid;
			this.version = version;
			// Taken from the outer field, which holds the default locale's language as it was when
			// this server object was constructed.
			this.language = mLanguage;
			this.sessionid = sessionid;
		}
	}

	// LanguageType
	private String mLanguage = Locale.getDefault().getLanguage();
	// TAG(判别)
	private static final String UPDATE_TAG = "SDFQ34RKL";

	public SkinListDownloadServer(Context context,SkinItemDbAdapter skinItemDbAdapter) {
		this.mContext = context;
		this.mDbAdapter = skinItemDbAdapter;
	}

	public void run() {
		// 获取SessionId
		String sessionId = SessionIdUtils.getInstance(mContext).getSessionId();
		// A session id of "#" ends the run before any request is sent.
		if(sessionId!=null && sessionId.equals("#")){
			return;
		}
		// 自定义请求类
		UpdateRequest request = new UpdateRequest(UPDATE_TAG, Controller.getInstance().getBrowserId(), Controller.getInstance().getVersion(),sessionId);
		// 获取链接地址
		RemoteService service = RemoteService.getInstant(Config.getMetaString(mContext, Constants.URL_BROWSERWALLPAPER));
		// 重置
		if(SkinManager.getInstant()!=null) {
			SkinManager.getInstant().setIsFirstfalse();
		}
		String response = null;
		try {
			// 获取Json数据
			JSONObject data = null;
			// Blocks until the service answers; the stop flag is only checked after it returns.
			response = service.invoke(request, String.class, mContext);
			// 停止执行
			if (mToStop) {
				return;
			}
			
			String jsonString = response;			
			try {
				// The reply is a JSON array whose first object carries tag, code and data; a parse
				// failure leaves data null, and the check below ends the run.
				JSONArray jsonArray = new JSONArray(jsonString);
				data = jsonArray.getJSONObject(0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (data == null || (!UPDATE_TAG.equals(data.getString("tag")))
					|| ("500".equals(data.getString("code")))) {
				return;
			}
			// Code 491 discards the stored session id and ends the run without touching the table.
			if ("491".equals(data.getString("code"))) {
				SessionIdUtils.getInstance(mContext).destorySessionId();
				return;
			}
			String dataString = null;
			try {
				dataString = data.getString("data");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 解析获取的Json数据
			if (dataString == null) {
				return;
			}

			// One timestamp for the whole run: rows stamped or inserted with it survive
			// deleteOldList(currentTime), which removes only undownloaded rows stamped earlier.
			long currentTime = new Date().getTime();
			JSONArray dataJsonArray;
			// 写入Skin表格中
			try {
				dataJsonArray = new JSONArray(dataString);
				for (int i = 0; i < dataJsonArray.length(); i++) {
					if (mToStop) {
						return;
					}
					JSONObject object = dataJsonArray.getJSONObject(i);
					Map<String, Object> pic = getMap(object.toString());
					// Server ids are shifted by 3 so they land above the built-in rows 0, 1 and 2;
					// for example, server id 5 becomes wapaid 8. A malformed entry throws, is
					// caught below and ends the run before pruning.
					boolean judge = mDbAdapter.judgeSameSkin(Integer.parseInt(pic.get("id").toString()) + 3, currentTime);
					if (!judge) {
						isRefresh = true;
						// New rows get the remote thumbnail and image URLs, no local paths,
						// isdownload 0 and toolbar type 1.
						mDbAdapter.insertRow(Integer.parseInt(pic.get("id").toString()) + 3,
								pic.get("name").toString(), pic.get("micoImage").toString(),
								pic.get("image").toString(), null, null, 0, 1, currentTime);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// 停止执行
			if (mToStop) {
				return;
			}

			boolean ischange = mDbAdapter.deleteOldList(currentTime);

			// 通知刷新皮肤列表内容
			if (isRefresh || ischange) {
				SkinManager.getInstant(mContext).refreshSkinContents();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "jsonArray:error:");
			return;
		}

		// 停止执行
		if (mToStop) {
			return;
		}

		// 刷新主界面的UI
		if (SkinListActivity.INSTANT != null) {
			SkinListActivity.INSTANT.runOnUiThread(new Runnable() {
				public void run() {
					// 界面可能已在此期间销毁
					if (SkinListActivity.INSTANT != null) {
						SkinListActivity.INSTANT.onRefreshGridView();
					}
				}
			});
		}
	}

	public void stop() {
		mToStop = true;
	}
	
	/**
	 * Copies the object's top-level keys into a HashMap, keeping nested values as the JSON objects
	 * or arrays the parser returns; returns null if the string is not a JSON object.
	 */
	public static Map<String, Object> getMap(String jsonString) { 
        JSONObject jsonObject;
        Map<String, Object> valueMap = null;
		try {
			jsonObject = new JSONObject(jsonString);
			Iterator<String> keyIter = jsonObject.keys();
	        String key;
	        Object value;
	         
            valueMap = new HashMap<String, Object>();
	        while (keyIter.hasNext()) {
	            key = keyIter.next();
	            value = jsonObject.get(key);
	            valueMap.put(key, value);
	        }
		} catch (JSONException e) {
			e.printStackTrace();
			valueMap = null;
		}
        return valueMap; 
    } 
}
