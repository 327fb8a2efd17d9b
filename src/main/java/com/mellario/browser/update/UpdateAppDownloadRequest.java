/*
 * Downloads an update APK on a background thread into the package update folder, resuming from a
 * partial ".dt" temp file with an HTTP Range request, then renames it to the final name, shows
 * status bar notifications and opens an install prompt activity. startDownload reuses one static
 * instance, and stopDownload sets both the static stop flag and that instance's cancel flag; the
 * receive loop, the end notification and the install step all check these through isStopped. run
 * goes straight to the install prompt when the stored update URL matches and the file exists, and
 * otherwise calls downloadApp. downloadApp retries itself after a 15 second sleep, up to four
 * times, before posting a failure notification.
 */
package com.mellario.browser.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.download.DownloadApkDialog;
import com.mellario.browser.network.NetworkManager;
import com.mellario.browser.utils.APNManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Random;

public class UpdateAppDownloadRequest implements Runnable {

    /**
     * Worker thread. startThread replaces it with a new Thread on each start, because a Thread
     * that has finished cannot be started again.
     */
    private Thread mThread;

    /**
     * Progress notification. updateNotification creates it lazily, and only when mUpdateType is 0.
     */
    private Notification mNotification = null;

    private Context mContext;

    private UpdateAppResponseInfo mInfo;

    private UpdateAppStateListener mListener = null;

    /**
     * Static stop flag shared by every instance. It is volatile so the worker thread sees a
     * stopDownload call made from another thread.
     */
    private static volatile boolean mStop = false;

    /**
     * Per-instance cancel flag. It stays set on the old instance after stopDownload clears
     * mInstance, so that instance's thread still stops even if a later start resets the static
     * mStop.
     */
    private volatile boolean mCancelled = false;

    /**
     * Shared instance. startDownload creates it on demand and stopDownload drops it.
     */
    private static UpdateAppDownloadRequest mInstance = null;

    /**
     * Stays 0 until createNotification picks a random id in 0..Integer.MAX_VALUE-1. The progress,
     * cancel and end notifications all use this id, so each one replaces the previous one.
     */
    private int mNotificationId = 0;

    /**
     * Keys of the extras bundle handed to DownloadApkDialog by updateApkInstall; UpdateAppRequest
     * builds the same bundle with the same key strings.
     */
    private final String BUNDLE_DOWNLOAD = "BUNDLE_DOWNLOAD";

    private final String BUNDLE_DOWNLOAD_TITLE = "BUNDLE_DOWNLOAD_TITLE";

    private final String BUNDLE_DOWNLOAD_MESSAGE = "BUNDLE_DOWNLOAD_MESSAGE";

    private final String BUNDLE_DOWNLOAD_FILENAME = "BUNDLE_DOWNLOAD_FILENAME";

    private final String BUNDLE_DOWNLOAD_PATH = "BUNDLE_DOWNLOAD_PATH";

    /**
     * Percentage last computed in recvData and shown in the progress notification title.
     */
    private int mProgress = 0;

    /**
     * Retries made since the last thread start. startThread resets it, and downloadApp stops
     * retrying once it reaches 4.
     */
    private int mRetryCount = 0;

    /**
     * Expected full file size: the bytes already in the temp file plus this response's
     * Content-Length. recvData only computes a percentage while this is above 0.
     */
    private long mTotalLength = 0;

    /**
     * Creates the thread but does not start it. An unstarted thread is not alive, so the first
     * startThread call always replaces it and starts a new one.
     */
    public UpdateAppDownloadRequest() {
        mStop = false;
        mThread = new Thread(this);
        mThread.setName("Update App Thread" + mThread);
    }

    /**
     * While a download thread is still alive, the call only swaps in the new response info and
     * starts nothing; the running thread reads mInfo, so it picks up the new data.
     */
    public static void startDownload(Context c, UpdateAppResponseInfo data,
            UpdateAppStateListener listener) {
        if (mInstance == null) {
            mInstance = new UpdateAppDownloadRequest();
        }

        mInstance.startThread(c, data, listener);
    }

    /**
     * Clearing mInstance makes the next startDownload build a fresh instance with its own cancel
     * flag.
     */
    public static void stopDownload() {
        mStop = true;
        if (mInstance != null)
            mInstance.mCancelled = true;
        mInstance = null;
    }

    private void startThread(Context c, UpdateAppResponseInfo data,
            UpdateAppStateListener listener) {
        // A null data keeps the previous response info.
        if (data != null) {
            mInfo = data;
        }

        // Context, listener and retry count change only when no thread is running, so a download
        // in progress keeps its own.
        if (!mThread.isAlive()) {
            mContext = c;
            mListener = listener;
            mStop = false;
            mRetryCount = 0;
            mThread = new Thread(this);
            mThread.setName("Update App Thread " + mThread);

            mThread.start();
        }
    }

    private boolean isStopped() {
        return mStop || mCancelled;
    }

    /**
     * Final APK path, named by mAppName. Returns null when no update folder is available.
     */
    private File getFile() {
        File dir = IOUtils.getPackageUpdateFolder();
        if (dir != null)
            return new File(dir, mInfo.mAppName);
        else
            return null;
    }

    /**
     * Temp path is the APK name plus ".dt". Its length is the resume offset used by downloadApp.
     */
    private File getTempFile() {
        File dir = IOUtils.getPackageUpdateFolder();
        if (dir != null)
            return new File(dir, mInfo.mAppName + ".dt");
        else
            return null;
    }

    /**
     * download update file
     */
    public void downloadApp() {
        try {
            HttpURLConnection conn = null;
            File updateFile = getFile();
            File updateTempFile = getTempFile();
            long start = 0;

            // Resume offset example: 1048576 bytes left from an earlier attempt produce "Range:
            // bytes=1048576-". A null temp file throws a NullPointerException here, which the
            // outer catch counts as a retry.
            if (updateTempFile.exists()) {
                start = updateTempFile.length();
            } else {
                updateTempFile.createNewFile();
            }

            URL url = new URL(mInfo.mUpdateUrl);

            // When checkApnType reports 1, the connection goes through the system default proxy
            // host and port.
            if (APNManager.checkApnType(ApplicationUtils.Context) == 1) {
                Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                        new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy
                                .getDefaultPort()));
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn
                    .addRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.66");

            conn.setRequestProperty("Accept-Encoding", "");

            // resume a partial download
            if (start > 0)
                conn.addRequestProperty("Range", "bytes=" + start + "-");

            // A connect or read timeout of 30 seconds throws into the outer catch and counts as
            // one retry.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            InputStream isr = conn.getInputStream();
            // getContentLength returns -1 when the header is absent. For a range response it is
            // the size of the remaining part only.
            int length = conn.getContentLength();
            int nStart;
            try {
                // If the Content-Range value cannot be parsed, the stream and connection are
                // closed before the exception goes on to the outer catch.
                nStart = checkRetran(conn, updateTempFile);
            } catch (RuntimeException e) {
                isr.close();
                conn.disconnect();
                throw e;
            }

            // The server's start offset must match the local temp length. For example, with no
            // Content-Range header checkRetran gives 0 while start is 1048576, so the temp file is
            // deleted and the next attempt starts from byte 0.
            if (nStart != start) {
                isr.close();
                conn.disconnect();
                updateTempFile.delete();

                // downloadRetry sleeps 15 s and then calls downloadApp again on this same thread.
                // After four retries only the failure notification is posted.
                if (mRetryCount < 4) {
                    mRetryCount++;
                    downloadRetry();
                } else {
                    updateNotificationOnEnd(true);
                }
            } else {
                // Example: 1048576 bytes already saved plus a Content-Length of 3000000 gives
                // mTotalLength 4048576.
                mTotalLength = length + start;

                // recvData returns true only when reading, writing or closing failed, and that
                // case is retried like a network error.
                if (recvData(conn, isr, updateFile, updateTempFile)) {
                    if (mRetryCount < 4) {
                        mRetryCount++;
                        downloadRetry();
                    } else {
                        updateNotificationOnEnd(true);
                    }
                }
            }
        } catch (Exception e) {
            // Catches any failure, including a malformed URL, a null file or a connection error,
            // and feeds it into the same four-retry limit.
            if (mRetryCount < 4) {
                mRetryCount++;
                downloadRetry();
            } else {
                updateNotificationOnEnd(true);
                e.printStackTrace();
            }
        }
    }

    /**
     * returns the start offset given in the Content-Range header, 0 if none
     */
    private int checkRetran(HttpURLConnection conn, File updateTempFile) {
        // Parses Content-Range. For "bytes 1048576-4048575/4048576", nEnd is the index of the
        // first '-'; the scan stops at the first digit (index 6), and parseInt reads "1048576".
        // With no header the string is empty, indexOf gives -1 and the result is 0. If no digit
        // comes before '-', or the value exceeds int range, parseInt throws NumberFormatException,
        // which downloadApp handles.
        int nStart = 0, nEnd = 0;
        conn.getHeaderField("Etag");
        conn.getHeaderField("Last-Modified");
        String contentRange = conn.getHeaderField("Content-Range");
        if (contentRange == null)
            contentRange = "";

        nEnd = contentRange.indexOf('-');

        if (nEnd >= 0) {
            int i;
            for (i = 0; i < nEnd; i++) {
                char c = contentRange.charAt(i);

                if (c >= '0' && c <= '9') {
                    break;
                }
            }
            nStart = i;

            nStart = Integer.parseInt(contentRange.substring(nStart, nEnd));
        }

        return nStart;
    }

    private boolean recvData(URLConnection conn, InputStream isr, File updateFile,
            File updateTempFile) {
        boolean bError = false;

        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        int len;
        long uProgress, lastTime, currentTime, nLen;
        byte buf[] = new byte[4096];

        lastTime = 0;

        try {
            bis = new BufferedInputStream(isr);
            // Opens the temp file in append mode so new bytes follow the resumed part. nLen starts
            // at the existing length, so the percentage covers the whole file.
            fos = new FileOutputStream(updateTempFile, true);
            nLen = updateTempFile.length();

            do {
                len = bis.read(buf);
                // read returns -1 at end of stream. The loop also leaves as soon as a stop is
                // requested, keeping the partial temp file for a later resume.
                if (len <= 0 || isStopped())
                    break;

                fos.write(buf, 0, len);
                nLen = nLen + len;
                uProgress = nLen;
                currentTime = new Date().getTime();

                // update every 1 second
                if ((lastTime == 0) || (currentTime - lastTime > 1000)) {
                    // Example: nLen 2024288 of mTotalLength 4048576 gives 50. The multiply by 100
                    // is done in long, so it cannot overflow int.
                    if (mTotalLength > 0)
                        mProgress = (int) ((uProgress * 100) / mTotalLength);

                    updateNotification();
                    lastTime = currentTime;
                }
            } while (!isStopped());
        } catch (Exception ex) {
            bError = true;
            ex.printStackTrace();
        }

        // If an opening step threw, bis or fos is still null and the NullPointerException also
        // marks the run as failed.
        try {
            bis.close();
            fos.close();
        } catch (Exception ex) {
            bError = true;
            ex.printStackTrace();
        }

        // This branch also runs when stopped: any existing final APK is deleted, the temp file is
        // left unrenamed, the end step cancels the notification and the install step does nothing.
        if (!bError) {
            if (updateFile.exists())
                updateFile.delete();

            if (!isStopped()) {
                updateTempFile.renameTo(updateFile);
                // chmod 644 gives the owner read and write access and everyone else read access to
                // the renamed APK.
                String cmd = "chmod 644 " + updateFile.getPath();
                try {
                    Runtime.getRuntime().exec(cmd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            updateNotificationOnEnd(false);
            updateApkInstall();
        }

        // True tells downloadApp to retry.
        return bError;
    }

    /**
     * Each retry nests one more downloadApp call on the worker thread's stack. If the sleep is
     * interrupted, the exception is printed and retrying ends.
     */
    private void downloadRetry() {
        try {
            Thread.sleep(15000L);
            downloadApp();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * create status bar notification
     */
    private void createNotification() {
        // Notifications are shown only for update type 0, the download the user confirmed.
        if (mInfo.mUpdateType == 0) {
            Random random = new Random();
            mNotificationId = random.nextInt(Integer.MAX_VALUE);

            // create notification
            mNotification = new Notification(R.drawable.download_anim,
                    mContext.getString(R.string.DownloadNotification_DownloadStart), System
                            .currentTimeMillis());

            // Tapping the notification opens the app's launcher activity.
            Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
            notificationIntent.setPackage("com.mellario.browser");
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                    0);

            mNotification
                    .setLatestEventInfo(mContext, mContext
                            .getString(R.string.DownloadNotification_DownloadInProgress), mInfo.mAppName,
                            contentIntent);
        }
    }

    /**
     * update status bar notification progress
     */
    private void updateNotification() {
        // Builds the notification on first use, then rewrites its title with the percentage, for
        // example the in-progress text followed by "50%", and re-posts it under the same id.
        if (mInfo.mUpdateType == 0) {
            if (mNotification == null)
                createNotification();

            // update notification progress
            Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
            notificationIntent.setPackage("com.mellario.browser");
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                    0);
            mNotification.setLatestEventInfo(mContext, mContext
                    .getString(R.string.DownloadNotification_DownloadInProgress)
                    + mProgress + "%", mInfo.mAppName, contentIntent);

            NotificationManager mNM = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.notify(mNotificationId, mNotification);
        }
    }

    /**
     * When stopped, removes the progress notification. Otherwise, for type 0, replaces it under
     * the same id with a final one: on failure it opens the launcher, and on success it opens the
     * downloaded APK with the package-archive MIME type. FLAG_AUTO_CANCEL removes it once tapped.
     */
    private void updateNotificationOnEnd(boolean error) {
        if (isStopped()) {
            NotificationManager mNM = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.cancel(mNotificationId);
        } else {
            if (mInfo.mUpdateType == 0) {
                // create notification
                Notification notification;
                CharSequence tickerText;
                Context context;
                CharSequence contentTitle;
                CharSequence contentText;
                Intent notifyIntent;
                int icon = R.drawable.stat_sys_download;

                if (error) {
                    tickerText = mContext
                            .getString(R.string.DownloadNotification_DownloadFailed);
                    notifyIntent = new Intent(Intent.ACTION_MAIN);
                    notifyIntent.setPackage("com.mellario.browser");
                    notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                } else {
                    tickerText = mContext
                            .getString(R.string.DownloadNotification_DownloadComplete);
                    File dir = IOUtils.getPackageUpdateFolder();
                    Uri uri = Uri.fromFile(new File(dir, mInfo.mAppName));

                    notifyIntent = new Intent(Intent.ACTION_VIEW);
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notifyIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                }

                notification = new Notification(icon, tickerText, System.currentTimeMillis());
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                context = mContext;
                contentTitle = tickerText;
                contentText = mInfo.mAppName;
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notifyIntent,
                        0);
                notification.setLatestEventInfo(context, contentTitle, contentText,
                        contentIntent);
                NotificationManager mNM = (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                mNM.notify(mNotificationId, notification);
            }
        }
    }

    /**
     * Records the update URL and the current time. run and UpdateAppRequest.needsDownload use the
     * URL to skip downloading again, and sendRequest uses the time for its one-day limit. Then
     * opens DownloadApkDialog as an install prompt.
     */
    public void updateApkInstall() {
        if (!isStopped()) {
            ConfigManager.putString("apkUpdateUrl", mInfo.mUpdateUrl);
            ConfigManager.putLong("apkUpdateDate", System
                    .currentTimeMillis());

            String message = null;

            // With mobile data available, the message is the APK name followed by a toast text;
            // otherwise it is the Wi-Fi message. If the resource lookup fails, message stays null
            // and the bundle gets the text "null".
            if (NetworkManager.isMobileAvailable()) {
                try {
                    message = mInfo.mAppName
                            + mContext.getResources()
                                    .getString(R.string.download_apk_toast_message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                message = mContext.getResources().getString(R.string.update_wifi_messge);
            }

            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_DOWNLOAD_FILENAME, mInfo.mAppName);
            bundle.putString(BUNDLE_DOWNLOAD_TITLE, mContext.getResources().getString(
                    R.string.update_newVersionDetect));
            bundle.putString(BUNDLE_DOWNLOAD_MESSAGE, "" + message);
            bundle.putString(BUNDLE_DOWNLOAD_PATH, "memory");

            // install prompt dialog
            Intent intent = new Intent();
            // NEW_TASK is needed because the activity is started from a Context that may not be an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(BUNDLE_DOWNLOAD, bundle);
            intent.setClass(mContext, DownloadApkDialog.class);
            mContext.startActivity(intent);
        }
    }

    /**
     * Runs on the worker thread started by startThread.
     */
    @Override
    public void run() {
        File updateFile = getFile();
        String apkUpdateUrl = ConfigManager.getString("apkUpdateUrl",
                null);

        // already downloaded from the same url: install it, otherwise download it
        if ((apkUpdateUrl != null) && (apkUpdateUrl.equals(mInfo.mUpdateUrl))
                && (updateFile != null) && updateFile.exists()) {
            updateApkInstall();
        } else {
            downloadApp();
        }
    }
}
