/*
 * Runs network update jobs (hot words, recommended URLs, other URLs, session id, statistics
 * switch) on a lazily started HandlerThread, while app-update checks run on their own plain
 * threads. The static entry points fetch the singleton and call the matching Local method. That
 * method makes sure the thread is running, then posts an UPDATE_MESSAGE_TYPE message whose arg1
 * selects the job. The handler runs the job and quits its looper once no update message is queued,
 * so the thread lives only while work is pending. The handler's alive flag is read and changed
 * under the handler's own monitor.
 */
package com.mellario.browser.update;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mellario.browser.sessionid.SessionIdManager;
import com.mellario.browser.statistics.StatisticsSwitchRequset;
import com.mellario.browser.utils.ApplicationUtils;

public class UpdateManager {
    
    /**
     * Values for the type argument of updateApplication; this class passes the value on to
     * UpdateAppRequest without reading it.
     */
    public static final int UPDATE_APP_TYPE_AUTO = 0;
    public static final int UPDATE_APP_TYPE_CUSTOM = 1;
    
    /**
     * Given to every request object; only the context of the first created instance is kept.
     */
    private Context mContext;
    /**
     * Stored app-update request, reused by later app updates and stopped by destroyLocal.
     */
    private UpdateAppRequest request = null;
    private static UpdateManager mInstance = null;
    private UpdateThreadHandler mHandler;
    private HandlerThread mThread;
    
    private UpdateManager(Context context) {
        mContext = context;
    }
    
    /**
     * Not synchronized; once an instance exists, the context passed here is ignored.
     */
    public static UpdateManager createInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UpdateManager(context);
        }
        return mInstance;
    }
    
    /**
     * Falls back to ApplicationUtils.Context when createInstance was never called first.
     */
    public static UpdateManager getInstance() {
        if (mInstance == null) {
            mInstance = new UpdateManager(ApplicationUtils.Context);
        }
        return mInstance;
    }
    
    /**
     * Keeps mInstance, so later update calls reuse the same manager and start a new thread on
     * demand.
     */
    public static void destroy() {
        if (mInstance != null) {
            mInstance.destroyLocal();
        }
    }
    
    public static void updateSessionId() {
        UpdateManager.getInstance().updateSessionIdLocal();
    }
    
    public static void updateHotWord() {
        UpdateManager.getInstance().updateHotWordLocal();
    }
    
    public static void updateRecommendedUrl() {
        UpdateManager.getInstance().updateRecommendedUrlLocal();
    }
    
    public static void updateOtherUrl() {
        UpdateManager.getInstance().updateOtherUrlLocal();
    }
    
    public static void updateStatisticsSwitch() {
        UpdateManager.getInstance().updateStatisticsSwitchLocal();
    }
    
    public static void updateApplication(final int type,final UpdateAppStateListener listener) {
        UpdateManager.getInstance().updateApplicationUrlLocal(type,listener);
    }
    
    public void destroyLocal() {
        
        // The app request runs on its own thread, not the handler thread, so quitting the looper
        // alone would not stop its download.
        if (request != null) {
            request.stopDownload();
            request = null;
        }
        if (mHandler == null) {
            return;
        }
        // Uses the same monitor as checkToQuit and the posting methods, so a post cannot slip in
        // between another caller's alive check and the quit.
        synchronized (mHandler) {

            if (mHandler.threadIsAlive) {
                mHandler.threadIsAlive = false;
                mHandler.getLooper().quit();
            }
            // A null handler makes the next post build a fresh thread.
            mHandler = null;
        }
    }
    
    /**
     * Builds a thread only when there is no handler or the previous looper already quit; a running
     * thread is reused.
     */
    private void createUpdateThread() {
        boolean needCreateThread = false;

        if (mHandler != null) {
            synchronized (mHandler) {
                if (!mHandler.threadIsAlive) {
                    needCreateThread = true;
                }
            }
        }

        if (mHandler == null || needCreateThread) {
            mThread = new HandlerThread("Update Thread");
            mThread.start();
            // getLooper blocks until the new thread has prepared its looper, so the handler is
            // bound before any message is sent.
            mHandler = new UpdateThreadHandler(mThread.getLooper());
        }
    }

    private class UpdateThreadHandler extends Handler {
        
        public static final int UPDATE_MESSAGE_TYPE = 100;
        public static final int UPDATE_HOTWORD_SUB_TYPE = 101;
        public static final int UPDATE_RECOMMENDED_URL_SUB_TYPE = 102;
        public static final int UPDATE_OTHER_URL_SUB_TYPE = 103;
        public static final int UPDATE_APPLICATION_SUB_TYPE = 104;
        public static final int UPDATE_SESSION_ID_SUB_TYPE = 105;
        public static final int UPDATE_STATISTICS_SWITCH_SUB_TYPE = 106;
        
        /**
         * Starts true and becomes false only when the looper is quit, by checkToQuit or
         * destroyLocal.
         */
        public boolean threadIsAlive = false;
        
        public UpdateThreadHandler(Looper looper) {
            super(looper);
            threadIsAlive = true;
        }
        
        // Stops the update thread once no update messages are pending.
        private synchronized void checkToQuit() {

            // For example, with three posts queued, the thread stays alive after the first and
            // second jobs and quits only after the third, when the queue is empty.
            if (!hasMessages(UPDATE_MESSAGE_TYPE)) {
                threadIsAlive = false;
                getLooper().quit();
            }
        }
        
        @Override
        public void handleMessage(Message msg) {
            
            // Messages with any other what value are ignored and do not trigger the quit check.
            if (UPDATE_MESSAGE_TYPE == msg.what) {
                int subType = msg.arg1;
                switch (subType) {
                    case UPDATE_HOTWORD_SUB_TYPE:
                        HotWordRequest request = new HotWordRequest(mContext);
                        request.sendRequest();
                        break;
                    case UPDATE_RECOMMENDED_URL_SUB_TYPE:
                        RecommendedUrlRequest recommendedUrlReq = new RecommendedUrlRequest(
                                mContext);
                        recommendedUrlReq.sendRequest();
                        break;
                    case UPDATE_OTHER_URL_SUB_TYPE:
                        OtherUrlsUpdateRequest otherReq = new OtherUrlsUpdateRequest(
                                mContext);
                        otherReq.sendRequest();
                        break;
                    case UPDATE_APPLICATION_SUB_TYPE:
                        // arg2 carries the install type and obj the listener; unlike
                        // updateApplicationUrlLocal, this branch builds a new request each time
                        // and does not store it in request.
                        int type = msg.arg2;
                        UpdateAppStateListener listener = (UpdateAppStateListener) msg.obj; 
                        UpdateAppRequest appReq = new UpdateAppRequest(mContext, type,listener);
                        appReq.sendRequest();
                        break;
                    case UPDATE_SESSION_ID_SUB_TYPE:
                        // The returned session id is discarded; only the call itself is needed
                        // here.
                        SessionIdManager.getInstance().getSessionId();
                        break;
                    case UPDATE_STATISTICS_SWITCH_SUB_TYPE:
                        StatisticsSwitchRequset req = new StatisticsSwitchRequset(mContext);
                        req.sendRequest();
                        break;
                    default:
                        break;
                }

                // Runs after every update message, including unknown subtypes, because default
                // only breaks out of the switch.
                checkToQuit();

            }
        }
    }
    
    /**
     * createUpdateThread runs before the lock because mHandler must be non-null to synchronize on
     * it. The re-check inside the lock catches a thread that quit in between.
     */
    public void updateSessionIdLocal() {
        createUpdateThread();
        synchronized (mHandler) {
            if (!mHandler.threadIsAlive) createUpdateThread();
            Message msg = mHandler.obtainMessage(UpdateThreadHandler.UPDATE_MESSAGE_TYPE);
            msg.arg1 = UpdateThreadHandler.UPDATE_SESSION_ID_SUB_TYPE;
            mHandler.sendMessage(msg);
        }
    }
    
    public void updateHotWordLocal() {
        createUpdateThread();
        synchronized (mHandler) {
            if (!mHandler.threadIsAlive) createUpdateThread();
            Message msg = mHandler.obtainMessage(UpdateThreadHandler.UPDATE_MESSAGE_TYPE);
            msg.arg1 = UpdateThreadHandler.UPDATE_HOTWORD_SUB_TYPE;
            mHandler.sendMessage(msg);
        }
    }
    
    public void updateRecommendedUrlLocal() {
        createUpdateThread();
        synchronized (mHandler) {
            if (!mHandler.threadIsAlive) createUpdateThread();
            Message msg = mHandler.obtainMessage(UpdateThreadHandler.UPDATE_MESSAGE_TYPE);
            msg.arg1 = UpdateThreadHandler.UPDATE_RECOMMENDED_URL_SUB_TYPE;
            mHandler.sendMessage(msg);
        }
    }
    
    public void updateOtherUrlLocal() {
        createUpdateThread();
        synchronized (mHandler) {
            if (!mHandler.threadIsAlive) createUpdateThread();
            Message msg = mHandler.obtainMessage(UpdateThreadHandler.UPDATE_MESSAGE_TYPE);
            msg.arg1 = UpdateThreadHandler.UPDATE_OTHER_URL_SUB_TYPE;
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Bypasses the handler thread and starts a new thread on each call. That thread refreshes the
     * stored request with the new data, or creates and stores one on first use, and then sends it.
     */
    public void updateApplicationUrlLocal(final int type,final UpdateAppStateListener listener) {
        
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                UpdateAppRequest appRequest = request;
                if (appRequest == null) {
                    appRequest = request = new UpdateAppRequest(mContext, type, listener);
                } else {
                    appRequest.updateAppRequestData(mContext, type, listener);
                }
                appRequest.sendRequest();
            }
        }).start();
    }
    
    /**
     * Same post pattern as updateSessionIdLocal, with the statistics-switch subtype.
     */
    public void updateStatisticsSwitchLocal() {
        createUpdateThread();
        synchronized (mHandler) {
            if (!mHandler.threadIsAlive) createUpdateThread();
            Message msg = mHandler.obtainMessage(UpdateThreadHandler.UPDATE_MESSAGE_TYPE);
            msg.arg1 = UpdateThreadHandler.UPDATE_STATISTICS_SWITCH_SUB_TYPE;
            mHandler.sendMessage(msg);
        }
    }
}
