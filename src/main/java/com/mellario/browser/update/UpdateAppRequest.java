/*
 * Asks a remote service whether a newer APK exists and, from the reply, does nothing, reports that
 * the app is already the latest, starts a silent download, asks the user, or prompts to install a
 * file already downloaded. sendRequest sends a RequestData object through RemoteService, parses
 * the JSON reply into UpdateAppResponseInfo and branches on its code, version and update type.
 * mType 0 is an automatic check limited to once a day by "apkUpdateDate"; mType 1 is a
 * user-started check that reports its progress and results. All UI output goes through
 * MainThreadHandler, so the listener and toasts run on the main thread whichever thread calls
 * sendRequest.
 */
package com.mellario.browser.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.download.DownloadApkDialog;
import com.mellario.browser.network.NetworkManager;
import com.mellario.browser.utils.IOUtils;
import com.mellario.browser.utils.RemoteService;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class UpdateAppRequest implements DialogInterface.OnClickListener {

    /**
     * 0 for an automatic check, 1 for a user-started check; sendRequest branches on these two
     * values.
     */
    private int mType = 0;

    private Context mContext;

    /**
     * Payload passed to RemoteService.invoke. It is rebuilt by the constructor and by
     * updateAppRequestData.
     */
    private RequestData mData = null;

    private MainThreadHandler mMainHandler = null;

    private UpdateAppResponseInfo mResponseData = null;

    private UpdateAppStateListener mListener = null;

    private final String BUNDLE_DOWNLOAD = "BUNDLE_DOWNLOAD";

    private final String BUNDLE_DOWNLOAD_TITLE = "BUNDLE_DOWNLOAD_TITLE";

    private final String BUNDLE_DOWNLOAD_MESSAGE = "BUNDLE_DOWNLOAD_MESSAGE";

    private final String BUNDLE_DOWNLOAD_FILENAME = "BUNDLE_DOWNLOAD_FILENAME";

    private final String BUNDLE_DOWNLOAD_PATH = "BUNDLE_DOWNLOAD_PATH";

    /**
     * Fields are filled from ConfigManager when the object is created. A browser id or version
     * that is not an integer throws NumberFormatException, which fails the enclosing constructor.
     */
    private class RequestData {
        /**
         * sendRequest accepts a reply only when its tag equals this same string.
         */
        private String tag = "TDFM34SFL";

        private String optype = "apkupdate";

        private int appid = ConfigManager.getMetaDataInt("appid");

        private int appversion = ConfigManager.getVersionCode();

        private int browserid = Integer.parseInt(ConfigManager.getBrowserId());

        private int browserver = Integer.parseInt(ConfigManager.getVersion());

        /**
         * Stays 0 until a code-300 reply stores the server time under "firstrequesttime".
         */
        private long firsttime = ConfigManager.getLong("firstrequesttime",
                0);

        private String language = Locale.getDefault().getLanguage();

        public RequestData() {

        }
    }

    /**
     * The handler is bound to the context's main looper, so messages posted from any thread are
     * handled on the UI thread.
     */
    public UpdateAppRequest(Context c, int type, UpdateAppStateListener listener) {
        mContext = c;
        mType = type;
        mData = new RequestData();
        mListener = listener;

        mMainHandler = new MainThreadHandler(c.getMainLooper());
    }

    /**
     * Resets the request fields but keeps the existing handler and the last response.
     */
    public void updateAppRequestData(Context c, int type, UpdateAppStateListener listener) {
        mContext = c;
        mType = type;
        mData = new RequestData();
        mListener = listener;
    }

    public void sendRequest() {
        if (mType == 0) {
            Date dateBase = new Date();
            // Example: last check at 1000000000000 ms and now 1000050000000 ms gives 50000 s,
            // which is below 86400, so the automatic check returns without contacting the server.
            Long nLast = ConfigManager.getLong("apkUpdateDate", -1);

            // automatic checks run at most once a day
            if ((nLast != -1) && ((dateBase.getTime() / 1000) - (nLast / 1000)) < 86400L)
                return;
        } else {
            // Only a user-started check shows the start-of-checking prompt.
            updateAppStartCheckingPrompt();
        }

        // The server address comes from manifest meta-data, with a built-in default when the entry
        // is absent.
        String url = ConfigManager.getMetaDataString("apk_update_server");
        if (url == null)
            url = "https://updates.example/custbrwupdate";

        RemoteService service = RemoteService.getInstant(url);

        try {
            // Blocking network call. Any exception from it or from JSON parsing goes to the catch
            // below.
            String retStr = service.invoke(mData, String.class, mContext);
            
            // The end prompt is posted here only for user checks. After an exception it is posted
            // for both types.
            if (mType == 1)
                updateAppEndCheckingPrompt();
            
            JSONObject jsonObj = new JSONObject(retStr);
            // UpdateAppResponseInfo swallows parse errors and leaves defaults (null tag, code 0),
            // so such a reply fails the tag check below and nothing further is shown.
            mResponseData = new UpdateAppResponseInfo(jsonObj);

            // A reply is used only when its tag matches and its code is not 500.
            if ((mResponseData.mTag != null) && (mResponseData.mTag.equals("TDFM34SFL"))
                    && (mResponseData.mCode != 500)) {
                // Code 300 stores the server time as the first request time and stamps the check
                // date. A user check is then told the app is current.
                if (mResponseData.mCode == 300) {
                    ConfigManager.putLong("firstrequesttime",
                            mResponseData.mServerTime);
                    ConfigManager.putLong("apkUpdateDate", System
                            .currentTimeMillis());

                    if (mType == 0) {
                        return;
                    } else if (mType == 1) {
                        updateAppRequestAlreadyLatest();
                        return;
                    }
                }

                // Code 201 stamps the check date without storing the server time, then ends like
                // 300.
                if (mResponseData.mCode == 201) {
                    ConfigManager.putLong("apkUpdateDate", System
                            .currentTimeMillis());

                    if (mType == 0) {
                        return;
                    } else if (mType == 1) {
                        updateAppRequestAlreadyLatest();
                        return;
                    }
                }

                // Example: server version 120 against local version 120 means no update. Any code
                // other than 200 is treated the same way.
                if ((mResponseData.mAppVersion <= Integer.parseInt(ConfigManager.getVersion()))
                        || (mResponseData.mCode != 200)) {
                    
                    if (mType == 1) {
                        updateAppRequestAlreadyLatest();
                    }
                } else {
                    // Server-forced silent download: it runs on Wi-Fi or mobile data, for either
                    // check type. With neither network nothing happens.
                    if (mResponseData.mUpdateType == 1) {
                        if (NetworkManager.isWifiAvailable() || NetworkManager.isMobileAvailable()) {
                            mResponseData.mUpdateType = 1;
                            if (needsDownload()) {
                                UpdateAppDownloadRequest.startDownload(mContext, mResponseData,
                                        mListener);
                            }
                        }
                    } else if (mType == 0 && NetworkManager.isWifiAvailable()) {
                        // An automatic check on Wi-Fi switches the type to 1, so the download runs
                        // without notifications.
                        mResponseData.mUpdateType = 1;
                        if (needsDownload()) {
                            UpdateAppDownloadRequest.startDownload(mContext, mResponseData,
                                    mListener);
                        }
                    } else {
                        // User checks, and automatic checks without Wi-Fi, ask through the
                        // listener's alert dialog; onClick handles the answer.
                        if (needsDownload())
                            updateAppRequestAlertDialog();
                    }
                }
            }
        } catch (Exception e) {
            // Failures from a user check show the error toast and call the listener; failures from
            // an automatic check only post the end prompt.
            updateAppEndCheckingPrompt();
            
            e.printStackTrace();
            
            if (mType == 1) {
                updateAppRequestFailed();
                if (mListener != null)
                    mListener.updateAppFailed();
            }
        }
    }

    /**
     * Runs listener callbacks and toasts on the main looper, one message code per UI action.
     */
    private class MainThreadHandler extends Handler {
        public static final int UPDATE_APPLICATION_FAILED = 0;

        public static final int UPDATE_APPLICATION_ALREADY_LASTEST = 1;

        public static final int UPDATE_APPLICATION_ALERT_DIALOG = 2;

        public static final int UPDATE_APPLICATION_START_CHECKING_PROMPT = 3;

        public static final int UPDATE_APPLICATION_END_CHECKING_PROMPT = 4;

        public MainThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_APPLICATION_FAILED:
                Toast.makeText(mContext,
                        mContext.getResources().getString(R.string.update_data_err),
                        Toast.LENGTH_SHORT).show();
                break;

            case UPDATE_APPLICATION_ALREADY_LASTEST:
                Toast.makeText(mContext,
                        mContext.getResources().getString(R.string.update_latestVersion),
                        Toast.LENGTH_SHORT).show();
                break;

            case UPDATE_APPLICATION_ALERT_DIALOG:
                // msg.obj carries the server's update message. This request is passed as the click
                // listener, so the dialog's buttons reach onClick.
                String message = (String) msg.obj;

                if (mListener != null)
                    mListener.updateAlertDialog(message, UpdateAppRequest.this);

                break;

            case UPDATE_APPLICATION_START_CHECKING_PROMPT:
                if (mListener != null)
                    mListener.updateAppStartChecking();

                break;

            case UPDATE_APPLICATION_END_CHECKING_PROMPT:
                if (mListener != null)
                    mListener.updateAppEndChecking();

                break;
            }
        }
    }

    /**
     * The five post methods below only enqueue a message; the handler does the UI work later on
     * the main thread.
     */
    public void updateAppStartCheckingPrompt() {
        mMainHandler.obtainMessage(MainThreadHandler.UPDATE_APPLICATION_START_CHECKING_PROMPT)
                .sendToTarget();
    }

    public void updateAppEndCheckingPrompt() {
        mMainHandler.obtainMessage(MainThreadHandler.UPDATE_APPLICATION_END_CHECKING_PROMPT)
                .sendToTarget();
    }

    public void updateAppRequestAlreadyLatest() {
        mMainHandler.obtainMessage(MainThreadHandler.UPDATE_APPLICATION_ALREADY_LASTEST)
                .sendToTarget();
    }

    /**
     * Sends the update message of the current response, so mResponseData must already be set.
     */
    public void updateAppRequestAlertDialog() {
        mMainHandler.obtainMessage(MainThreadHandler.UPDATE_APPLICATION_ALERT_DIALOG,
                mResponseData.mUpdateMessage).sendToTarget();
    }

    public void updateAppRequestFailed() {
        mMainHandler.obtainMessage(MainThreadHandler.UPDATE_APPLICATION_FAILED).sendToTarget();
    }

    /**
     * Positive sets update type 0, so the download shows notifications. Negative stamps the check
     * date, so automatic checks wait another day. Other buttons do nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mResponseData.mUpdateType = 0;
            UpdateAppDownloadRequest.startDownload(mContext, mResponseData, mListener);
        }

        if (which == DialogInterface.BUTTON_NEGATIVE) {
            ConfigManager.putLong("apkUpdateDate", System
                    .currentTimeMillis());
        }
    }

    /**
     * Same path rule as UpdateAppDownloadRequest.getFile: the APK name in the update folder, or
     * null with no folder.
     */
    private File getFile() {
        File dir = IOUtils.getPackageUpdateFolder();
        if (dir != null)
            return new File(dir, mResponseData.mAppName);
        else
            return null;
    }

    /**
     * Builds the same install prompt as UpdateAppDownloadRequest.updateApkInstall, but without a
     * stop check. It also records the URL and time.
     */
    public void updateApkInstall() {
        ConfigManager.putString("apkUpdateUrl", mResponseData.mUpdateUrl);
        ConfigManager.putLong("apkUpdateDate", System
                .currentTimeMillis());

        String message = null;

        if (NetworkManager.isMobileAvailable()) {
            try {
                message = mResponseData.mAppName
                        + mContext.getResources().getString(R.string.download_apk_toast_message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            message = mContext.getResources().getString(R.string.update_wifi_messge);
        }

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_DOWNLOAD_FILENAME, mResponseData.mAppName);
        bundle.putString(BUNDLE_DOWNLOAD_TITLE, mContext.getResources().getString(
                R.string.update_newVersionDetect));
        bundle.putString(BUNDLE_DOWNLOAD_MESSAGE, "" + message);
        bundle.putString(BUNDLE_DOWNLOAD_PATH, "memory");

        // install prompt dialog
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BUNDLE_DOWNLOAD, bundle);
        intent.setClass(mContext, DownloadApkDialog.class);
        mContext.startActivity(intent);
    }

    /**
     * Returns false, after opening the install prompt, when the stored URL equals the reply's URL
     * and the APK file already exists. Otherwise returns true.
     */
    private boolean needsDownload() {
        File apkFile = getFile();
        String apkUpdateUrl = ConfigManager.getString("apkUpdateUrl",
                null);

        // already downloaded from the same url: prompt to install instead
        if ((apkUpdateUrl != null) && (apkUpdateUrl.equals(mResponseData.mUpdateUrl))
                && (apkFile != null) && apkFile.exists()) {
            updateApkInstall();
            return false;
        } else
            return true;
    }

    /**
     * Stops the shared download through the static flag, whichever request started it.
     */
    public void stopDownload() {
        UpdateAppDownloadRequest.stopDownload();
    }
}
