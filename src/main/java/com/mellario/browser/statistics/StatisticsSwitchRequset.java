/*
 * Fetches the statistics switch string and space value from the switch server, and saves and
 * applies whichever differs from the stored config. sendRequest posts a RequestData built in the
 * constructor and passes the reply straight to receiveResponse. saveConfig writes to
 * ConfigManager, and StatisticsManager is updated only for values that were saved. Any exception
 * along the way is caught and logged, leaving config unchanged.
 */
package com.mellario.browser.statistics;

import android.content.Context;

import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.sessionid.SessionIdManager;
import com.mellario.browser.utils.Constants;
import com.mellario.browser.utils.RemoteService;

import org.json.JSONObject;

public class StatisticsSwitchRequset {

    private final String TAG = "SDFQ34RKL";
    private Context mContext;
    private RequestData mData;

    /**
     * Field initialisers run when the request object is constructed, so the session id and other
     * values are those current at that moment.
     */
    private class RequestData {

        private String tag = "SDFQ34RKL";
        private String optype = "staswitch";
        private String browserid = ConfigManager.getBrowserId();
        private String version = ConfigManager.getVersion();
        private String sessionid = SessionIdManager.getInstance()
                .getSessionId();

        public RequestData() {}
    }

    public StatisticsSwitchRequset(Context context) {
        mContext = context;
        mData = new RequestData();
    }

    public void sendRequest() {
        String server = ConfigManager.getMetaDataString("statistics_switch_server");
        RemoteService remoteService = RemoteService.getInstant(server);
        String response = null;
        try {
            response = remoteService.invoke(mData, String.class,
                    mContext);
            // Called inside the try, so a null or malformed reply throws and is caught here.
            receiveResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing tag or code key throws and is caught. Code 500 is ignored and 491 discards the
     * session id. For any other code both values are read before anything is saved, so a reply
     * missing either key changes nothing.
     */
    public void receiveResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String code = jsonObject.getString("code");
            if (!TAG.equals(jsonObject.getString("tag"))){
                return;
            }
            if (!"500".equals(code)) {       
                if ("491".equals(code)){
                    SessionIdManager.getInstance().destorySessionId();
                    
                }else{
                    String statisticsSwitch = jsonObject.getString(Constants.APPINFO_STATISTICS_SWITCH);
                    String statisticsSpace = jsonObject.getString(Constants.APPINFO_STATISTICS_SPACE);
                    
                    /**
                    *   For statistics, at first, if switch changed, update the StatisticsManager
                    *   switchchar.
                    */
                    boolean isSwitchSuc = saveConfig(statisticsSwitch, 
                            Constants.APPINFO_STATISTICS_SWITCH, 
                            ConfigManager.getStatisticsSwitch());
                    
                    // The manager is updated only when the stored value changed, keeping it in
                    // step with the config.
                    if (isSwitchSuc){
                        StatisticsManager.getInstance().setStatisticsSwitch(statisticsSwitch);
                    }
                    
                    boolean isSpaceSuc = saveConfig(statisticsSpace,
                            Constants.APPINFO_STATISTICS_SPACE,
                            ConfigManager.getStatisticsSpace());
                    
                    if (isSpaceSuc){
                        StatisticsManager.getInstance().setStatisticsSpace(statisticsSpace);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }   
    
    /**
     * Returns true only after storing a non-empty value that differs from the old one, e.g. old
     * "0101" and new "0101" gives false and no write.
     */
    private boolean saveConfig(String newConfig, 
            String tag, String oldConfig) {
        try{
            if (newConfig != null && !newConfig.equals("")){
                if (!newConfig.equals(oldConfig)){
                    ConfigManager.putString(tag, newConfig);
                    return true;
                }
            }
            return false;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
    
}
