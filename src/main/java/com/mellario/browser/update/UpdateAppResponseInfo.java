package com.mellario.browser.update;

import org.json.JSONObject;

/**
 * Update information that exists on the server,which will be returned to client
 * 
 */
public class UpdateAppResponseInfo {

    /**
     * identifier string
     */
    public String mTag;

    /**
     * return status
     */
    public int mCode;

    /**
     * update browser version
     */
    public int mAppVersion;

    /**
     * apk name
     */
    public String mAppName;

    /**
     * 1: download without asking, 0: download after confirmation with notifications
     */
    public int mUpdateType;

    /**
     * Update message
     */
    public String mUpdateMessage;

    /**
     * update URL address
     */
    public String mUpdateUrl;

    /**
     * server time
     */
    public long mServerTime;

    public UpdateAppResponseInfo(JSONObject jsonObj) {
        try {
            mTag = jsonObj.getString("tag");
            mCode = Integer.parseInt(jsonObj.getString("code"));
            mAppVersion = jsonObj.getInt("browserver");
            mAppName = jsonObj.getString("browsername") + ".apk";
            mUpdateType = jsonObj.getInt("updatetype");
            mUpdateMessage = jsonObj.getString("updatemsg");
            mUpdateUrl = jsonObj.getString("updateurl");

            mServerTime = jsonObj.getLong("servertime");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
