/*
 * Collects usage events, stores them in a local database from one worker thread, and uploads them
 * in batches from a second worker thread. addStatistic filters each event by its per-type switch
 * flag. It counts event type 1 only in memory and writes type 6 only once every space calls; every
 * other enabled event is queued to the database thread. Each stored record, and each in-memory
 * count, schedules at most one pending upload, delayed by a minute. The network thread sends every
 * stored record plus the in-memory counts, then on success deletes those records and subtracts the
 * counts it sent. Each worker quits its looper when no more of its own message is queued, and a
 * new thread is created on the next request.
 */
package com.mellario.browser.statistics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.sessionid.SessionIdManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.RemoteService;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsManager {

    /**
     * Created lazily; destroyLocal clears it, so the next getInstance or createInstance builds a
     * fresh manager.
     */
    private static StatisticsManager mInstance = null;
    private HandlerThread mNetworkThread = null;
    private StatisticsNetworkThreadHandler mNetworkHandler = null;
    private StatisticsDatabase mDatabase = null;
    private HandlerThread mDatabaseThread = null;
    private StatisticsDbThreadHandler mDatabaseHandler = null;
    private Context mContext = null;
    /**
     * One flag per event type, indexed by event type, parsed from a string of characters where '1'
     * means on, so "0101" enables types 1 and 3. While null, every event is dropped.
     */
    private volatile boolean[] switchchar = null;
    // PV统计每space次记录一次
    private int space = 1;
    /**
     * currentSpace counts type-6 calls since the last type-6 record; currentPv counts addUrlPv
     * calls over the same span.
     */
    private int currentSpace = 1;
    private int currentPv = 0;

    private final long SEND_RECORDS_TO_SERVER_INTERVAL = 60 * 1000;
    /**
     * Runs uploads on the network thread; threadIsAlive is read and written under this handler's
     * lock by both this thread and the senders.
     */
    private class StatisticsNetworkThreadHandler extends Handler {
        public static final int STATISTICS_SEND_RECORDS_TO_SERVER_MSG = 0;
        public boolean threadIsAlive = false;
        public StatisticsNetworkThreadHandler(Looper looper) {
            super(looper);
            this.threadIsAlive = true;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case STATISTICS_SEND_RECORDS_TO_SERVER_MSG:
                sendStatisticsToServer();
                // sendRecordsToServer posts while holding the same lock, so a message cannot be
                // queued between this empty check and the quit.
                synchronized (this) {
                    if (!hasMessages(STATISTICS_SEND_RECORDS_TO_SERVER_MSG)) {
                        this.threadIsAlive = false;
                        getLooper().quit();
                    }
                }
                break;
            }
        }
    }
    /**
     * Per-source counts of type-1 events, slot sourceType-1. navShowToSever is the snapshot taken
     * for the current upload; subtracting it afterwards keeps counts added meanwhile, e.g.
     * snapshot 5, two more arrive making 7, success leaves 2.
     */
    private int[] navShow = new int[]{0,0,0,0};
    private int[] navShowToSever = new int[]{0,0,0,0};

    /**
     * Runs database inserts on the database thread and quits its looper once no insert message is
     * left.
     */
    private class StatisticsDbThreadHandler extends Handler {

        public boolean threadIsAlive = false;

        public static final int STATISTICS_ADD_RECORD_TO_DATABASE_MSG = 0;

        public StatisticsDbThreadHandler(Looper looper) {
            super(looper);
            this.threadIsAlive = true;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case STATISTICS_ADD_RECORD_TO_DATABASE_MSG:
                StatisticsRecord record = (StatisticsRecord) msg.obj;
                mDatabase.insertRecord(record);
                // The insert happens before the upload is scheduled, so the upload a minute later
                // includes this record.
                sendRecordsToServer();
                synchronized (this) {
                    if (!hasMessages(STATISTICS_ADD_RECORD_TO_DATABASE_MSG)) {
                        this.threadIsAlive = false;
                        getLooper().quit();
                    }
                }
                break;
            }
        }
    }

    private HashMap<String, StatisticsRecord> NavGridViewTopAdvert = null;
    private HashMap<String, StatisticsRecord> NavGridViewBottomAdvert = null;
    private HashMap<String, StatisticsRecord> TabWebviewTopAdvert = null;

    /**
     * Loads the switch flags and space from config, so filtering applies from the first event.
     */
    private StatisticsManager(Context context) {
        mContext = context;
        mDatabase = new StatisticsDatabase(context);
        // The switch and space getters read the appinfo values (or those the switch server stored)
        // only once they are loaded; a restart in the same process has not loaded them yet.
        ConfigManager.updateCustomInfo();
        setStatisticsSwitch(ConfigManager.getStatisticsSwitch());
        setStatisticsSpace(ConfigManager.getStatisticsSpace());
    }

    /**
     * The context is used only when no instance exists; later calls return the existing manager
     * and ignore the argument.
     */
    public static StatisticsManager createInstance(Context context) {
        if (mInstance == null) {
            mInstance = new StatisticsManager(context);
        }
        return mInstance;
    }

    public static StatisticsManager getInstance() {
        if (mInstance == null) {
            mInstance = new StatisticsManager(ApplicationUtils.Context);
        }
        return mInstance;
    }

    public static void destroy() {
        getInstance().destroyLocal();
    }

    /**
     * Quitting a looper discards its queued messages, so pending inserts and a pending upload are
     * not run; then the database is destroyed and the singleton cleared.
     */
    public void destroyLocal() {
        if (mDatabaseHandler != null) {
            synchronized (mDatabaseHandler) {
                if (mDatabaseHandler.threadIsAlive) {
                    mDatabaseHandler.threadIsAlive = false;
                    mDatabaseHandler.getLooper().quit();
                }
                mDatabaseHandler = null;
            }
        }
        if (mNetworkHandler != null) {
            synchronized (mNetworkHandler) {
                if (mNetworkHandler.threadIsAlive) {
                    mNetworkHandler.threadIsAlive = false;
                    mNetworkHandler.getLooper().quit();
                }
                mNetworkHandler = null;
            }
        }

        mDatabase.destroy();
        mInstance = null;
    }

    public void addStatistic(int eventType, int sourceType, String sourceData,
            int sourceCount) {
        
        // The event type must index a flag that is set; types beyond the switch string's length
        // count as off.
        if (eventType < 0 || switchchar == null || eventType >= switchchar.length
                || switchchar[eventType] == false) {
            return;
        } else if (eventType == 1) {
            synchronized (navShow) {
                navShow[sourceType-1] ++;
            }
            sendRecordsToServer();
            return;
        } else if (eventType == 6){
            if (currentSpace < space){
                currentSpace ++;
                // An upload is still scheduled even though nothing new is stored.
                sendRecordsToServer();
                return;
            }else {
                currentSpace = 1;
                sourceType = currentPv;
                sourceCount = space;
                currentPv = 0;
            }
        }
        StatisticsRecord record = new StatisticsRecord(eventType, sourceType,
                sourceData, sourceCount);
        addRecordToDatabase(record);
    }

    
    /**
     * The total is carried in the sourceType of the next type-6 record and then reset.
     */
    public void addUrlPv() {
        ++currentPv;
    }
    
    
    /**
     * Null or empty input keeps the current flags; any character other than '1' turns that type
     * off. The new array replaces the old one whole.
     */
    public void setStatisticsSwitch(String data) {
        if (data != null && !data.equals("")) {
            int length = data.length();
            boolean[] flags = new boolean[length];
            for (int i = 0; i < length; ++i) {
                if (data.charAt(i) == '1') {
                    flags[i] = true;
                } else {
                    flags[i] = false;
                }
            }
            switchchar = flags;
        }
    }
    
    /**
     * Zero or negative values become 1, so every type-6 call writes a record; empty or unparsable
     * input keeps the current space.
     */
    public void setStatisticsSpace(String data){
        try{
            if (data != null && !data.equals("")){
                int a = Integer.parseInt(data);
                if (a <= 0){
                    a = 1;
                } 
                space = a;
            }
        } catch (NumberFormatException e){
            e.printStackTrace();
        }
    }

    /**
     * Starts a new thread when there is no handler or the previous one has quit its looper.
     */
    private void createDatabaseThread() {
        boolean needCreateThread = false;
        if (mDatabaseHandler != null) {
            synchronized (mDatabaseHandler) {
                if (!mDatabaseHandler.threadIsAlive) {
                    needCreateThread = true;
                }
            }
        }
        if (mDatabaseHandler == null || needCreateThread) {
            mDatabaseThread = new HandlerThread("Statistics Database Thread");
            mDatabaseThread.start();
            mDatabaseHandler = new StatisticsDbThreadHandler(mDatabaseThread
                    .getLooper());
        }
    }

    /**
     * Loops because the worker can quit between createDatabaseThread and taking the handler's
     * lock; a quit handler reports not alive, so the next pass starts a new thread. The method
     * lock serialises callers.
     */
    private synchronized void addRecordToDatabase(StatisticsRecord record) {
        boolean sent = false;
        while (!sent) {
            createDatabaseThread();
            StatisticsDbThreadHandler handler = mDatabaseHandler;
            synchronized (handler) {
                if (handler.threadIsAlive) {
                    Message msg = handler
                            .obtainMessage(StatisticsDbThreadHandler.STATISTICS_ADD_RECORD_TO_DATABASE_MSG);
                    msg.obj = record;
                    handler.sendMessage(msg);
                    sent = true;
                }
            }
        }
    }

    private void createNetworkThread() {
        boolean needCreateThread = false;
        if (mNetworkHandler != null) {
            synchronized (mNetworkHandler) {
                if (!mNetworkHandler.threadIsAlive) {
                    needCreateThread = true;
                }
            }
        }
        if (mNetworkHandler == null || needCreateThread) {
            mNetworkThread = new HandlerThread("Statistics Network Thread");
            mNetworkThread.start();
            mNetworkHandler = new StatisticsNetworkThreadHandler(mNetworkThread
                    .getLooper());
        }
    }

    /**
     * At most one upload message is pending: with events at 0s and 30s, both are sent at 60s and
     * the second call does not push the send back.
     */
    private synchronized void sendRecordsToServer() {
        createNetworkThread();
        synchronized (mNetworkHandler) {
            // The handler may have quit after createNetworkThread checked it, so it is checked
            // again under its lock.
            if (!mNetworkHandler.threadIsAlive) {
                createNetworkThread();
            }
            if (!mNetworkHandler
                    .hasMessages(StatisticsNetworkThreadHandler.STATISTICS_SEND_RECORDS_TO_SERVER_MSG)) {
                Message msg = mNetworkHandler
                        .obtainMessage(StatisticsNetworkThreadHandler.STATISTICS_SEND_RECORDS_TO_SERVER_MSG);
                // 60s send to server
                mNetworkHandler.sendMessageDelayed(msg,
                        SEND_RECORDS_TO_SERVER_INTERVAL);
            }
        }
    }

    private void sendStatisticsToServer() {

        // The same time is passed to the query and to the later delete.
        long uploadTime = System.currentTimeMillis();
        List<StatisticsRecord> recordList = mDatabase
                .getAllEventRecordWithCurrentTime(uploadTime);
        // insert nav_platform_num element
        try {
            // If the flags are null or too short, or the list is null, the exception is caught and
            // the type-1 counts are left for a later upload.
            if (switchchar[1]) {
                int[] showCount = getNavShowArray();
                int length = showCount.length;
                for (int i = 0; i < length; i++) {
                    if (showCount[i] != 0) {
                        StatisticsRecord record = new StatisticsRecord(null);
                        record
                                .setEventType(1);
                        record.setSourceType(i + 1);
                        record.setSourceCount(showCount[i]);
                        // Each count record gets a distinct time: source 1 uses uploadTime, source
                        // 4 uses uploadTime minus 3.
                        record.setEventTime(uploadTime - i);// 每条记录使用不同的时间
                        recordList.add(record);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (recordList == null || recordList.size() == 0) {
            return;
        }
        String server = ConfigManager.getMetaDataString("statistics_server");

        Statistics s = new Statistics();
        String sessionid = SessionIdManager.getInstance().getSessionId();
        // Without a usable session id nothing is sent, and stored records and counts stay for a
        // later upload.
        if (sessionid == null || "#".equals(sessionid))
            return;

        s.setSessionid(sessionid);
        s.setTag("SDFQ34R");
        s.setRecordCount(recordList.size());
        s.setRecordList(recordList);

        RemoteService remoteService = RemoteService.getInstant(server);
        String result = null;
        try {
            // A failed call leaves result null, so nothing is deleted or reset.
            result = remoteService.invoke(s, String.class, mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result != null && !result.equals("")) {
            try {
                JSONObject obj = new JSONObject(result);
                // Only a reply carrying the same tag counts. Code 200 deletes the sent records and
                // subtracts the sent counts, code 491 discards the session id, and any other code
                // keeps everything.
                if ("SDFQ34R".equals(obj.get("tag"))) {
                    if ("200".equals(obj.get("code"))) {
                        mDatabase.deleteEventRecordWithTime(uploadTime);
                        resetNavShow();
                    } else if("491".equals(obj.get("code"))){
                        SessionIdManager.getInstance().destorySessionId();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Copies into the shared snapshot array and returns that same array, so resetNavShow subtracts
     * exactly what the last call read.
     */
    public int[] getNavShowArray(){
        synchronized (navShow) {
            for (int i=0; i<4; i++){
                navShowToSever[i] = navShow[i];
            }
        }
        return navShowToSever;
    }
    public void resetNavShow(){
        synchronized (navShow) {
            for (int i=0; i<4; i++){
                navShow[i] = navShow[i] - navShowToSever[i] ;
            }
        }
    }

}
