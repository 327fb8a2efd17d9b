/*
 * Fetches the server's skin list, merges it into the skin table, and then tells the UI to redraw.
 * One timestamp taken per run ties the steps together: existing entries are stamped with it, new
 * entries are inserted with it, and deleteOldList then removes undownloaded rows older than it,
 * which are those the server no longer lists. stop() sets a volatile flag that run checks after
 * the network call, before each parsed item and before the final steps, so a stopped run returns
 * without notifying the listener.
 */
package com.mellario.browser.skin;

import android.content.Context;

import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.sessionid.SessionIdManager;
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

public class SkinListDownloadServer implements Runnable {
    private volatile boolean mToStop = false;
    private String TAG = "SkinListDownloadServer";
    private static final String UPDATE_TAG = "SDFQ34RKL";
    private String mLanguage;
    private SkinItemDbAdapter mDbAdapter;
    private SkinListRefreshListener mListener;
    private boolean haveNew = false;
    private boolean haveDelete = false;
    
    private Context mContext;
    
    /**
     * The device language is read once here and reused by every request this instance builds.
     */
    public SkinListDownloadServer(Context context, SkinItemDbAdapter adapter, SkinListRefreshListener listener){
    	super();
    	mLanguage = Locale.getDefault().getLanguage();
    	mListener = null;
    	
    	mContext = context;
    	mDbAdapter = adapter;
    	mListener = listener;
    }
    
    public void run(){
    	UpdateRequest request = new UpdateRequest(UPDATE_TAG, ConfigManager.getBrowserId(), ConfigManager.getVersion());
	    RemoteService remoteService = RemoteService.getInstant(ConfigManager.getMetaDataString(Constants.URL_BROWSERWALLPAPER));
	    try {
	    	// The response is expected to be a JSON array whose first element holds code, tag and
	    	// data; anything else ends the run quietly.
	    	String response = remoteService.invoke(request, String.class, mContext);
	    	if (mToStop) return;
	    	JSONArray jsonArr = null;
	    	JSONObject jsonObj = null;
	    	try {
	    		jsonArr = new JSONArray(response);
	    		jsonObj = jsonArr.getJSONObject(0);
			}catch(Exception e){
				e.printStackTrace();
			}
	    	if(jsonObj == null)
	    	{
	    		return;
	    	}
	    	String responseCode = jsonObj.getString("code");
	    	String tag = jsonObj.getString("tag");
	    	// A reply with a different tag or with code 500 is ignored. Code 491 discards the
	    	// stored session id.
	    	if(!UPDATE_TAG.equals(tag) || "500".equals(responseCode)){
	    		return;
	    	}
	    	if("491".equals(responseCode)){
	    		SessionIdManager.getInstance().destorySessionId();
	    		return;
	    	}
	    	String data = null;
	    	try {
	    		data = jsonObj.getString("data");
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	if(data == null){
	    		return;
	    	}
	    	
	    	Map<String, Object> resultmap = null;
	    	long create = new Date().getTime();
	    	try {
	    		jsonArr = new JSONArray(data);
	    		for(int i=0; i<jsonArr.length(); i++) {
	    			if (mToStop) return;
	    			JSONObject object = jsonArr.getJSONObject(i);
	    			resultmap = getMap(object.toString());
	    			// Server ids are shifted by 3 before use as wapaid; for example, server id 5
	    			// is stored as 8. Known ids only get their createdate refreshed. Unknown ids
	    			// are inserted undownloaded (isdownload 0, toolbartype 1), with micoImage as
	    			// the thumbnail URL, image as the wallpaper URL and no local paths.
	    			if(!mDbAdapter.judgeSameSkin(Integer.parseInt(resultmap.get("id").toString())+3, create)){
	    				haveNew = true;
	    				mDbAdapter.insertRow(Integer.parseInt(resultmap.get("id").toString())+3, resultmap.get("name").toString(), 
			    				resultmap.get("micoImage").toString(), resultmap.get("image").toString(), 
			    				null, null, 0, 1, create);
	    			} 
	    		}
	    	}catch(Exception e){
	    		// Any failure while processing the list, including a missing key, returns before
	    		// the purge, so a partly processed list never deletes entries.
	    		e.printStackTrace();
	    		return;
	    	}
	    	if (mToStop) return;
	    	haveDelete = mDbAdapter.deleteOldList(create);
	    	if(haveNew || haveDelete){
	    		SkinManager.getInstance().refreshSkinContents();
	    	}
	    } catch (Exception e) {
			e.printStackTrace();
			return;
	    }
	    // The listener is told whenever the run reached the end without being stopped, even if
	    // nothing changed.
	    if (!mToStop && null != mListener) {
	    	mListener.onRefreshGridView();
        }
    }
    
    public void stop() {
        mToStop = true;
    }
    
    /**
     * Copies the object's top-level keys into a HashMap, with nested objects and arrays kept as
     * org.json values. Text that cannot be parsed yields null, which makes the caller's get throw
     * inside its try.
     */
    public static Map<String, Object> getMap(String jsonString){  
        JSONObject jsonObject;
        Map<String, Object> valueMap = null;
        try {
            jsonObject = new JSONObject(jsonString);  
            Iterator<String> keyIter= jsonObject.keys();  
            String key; 
            Object value;  
            valueMap = new HashMap<String, Object>();  
            while(keyIter.hasNext()){  
                key = (String)keyIter.next();  
                value = jsonObject.get(key);  
                valueMap.put(key, value);  
            }
        } catch (JSONException e) {
			e.printStackTrace();
			valueMap = null;
		}  
        return valueMap;  
    }
    
    /**
     * Holds the values sent as the update request: the fixed tag, browser id, app version, a
     * constant optype, the language captured by the outer instance and the current session id.
     */
    private class UpdateRequest {
    	
    	private String tag;
    	
    	private String browserid;
    	
    	private String version;

    	private String optype = "browserWallpaper";
    	
    	private String language;
    	private String sessionid;
    	public UpdateRequest(String tag, String browserid, String version) {
    		super();
    		this.tag = tag;
    		this.browserid = browserid;
    		this.version = version;
    		this.language = mLanguage;
    		sessionid = SessionIdManager.getInstance().getSessionId();
    	}
    }
}
