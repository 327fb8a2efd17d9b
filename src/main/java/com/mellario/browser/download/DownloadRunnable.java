/*
 * Downloads one item over HTTP into a ".dt" temporary file and renames it to the final file name
 * once the stream ends. When the temp file already exists, the download resumes from its length
 * using a Range header. Start, progress, pause, abort, error and finish are reported to the
 * manager. Runnables form a chain: run() waits while the predecessor's thread is alive and
 * unfinished, and after downloading it wakes the successor set by setNextRunnableAndThread. A
 * failed attempt is retried after 15 seconds, up to RESTART_COUNT times, and then a single error
 * is reported.
 */
package com.mellario.browser.download;

import com.mellario.browser.utils.APNManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;


public class DownloadRunnable implements Runnable {

    private static final String TAG = DownloadRunnable.class.getName();

    /**
     * Bytes read from the network and written to the temp file per loop pass.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Thirty seconds to establish the connection.
     */
    private static final int CONNECT_TIMEOUT = 30 *1000;

    /**
     * Thirty seconds to wait for data on an open connection.
     */
    private static final int WAIT_TIMEOUT = 30 *1000;

    /**
     * Retries after the first failed attempt, so up to five attempts in all: mCount goes 0 to 4
     * before onError fires.
     */
    private static final int RESTART_COUNT = 4;

    private DownloadMgr mMgr = null;

    private DownloadItem mParent = null;

    /**
     * Set from other threads through abort() and stop() and polled by the download loop, hence
     * volatile.
     */
    private volatile boolean mAborted;
    private volatile boolean mStopped;

    private boolean mNotificationNeeded;

    /**
     * start is the first byte offset parsed from Content-Range; range is the byte count already in
     * the temp file and the Range request offset; completed is a percent; downloaded counts all
     * bytes, including resumed ones.
     */
    private int start = 0;
    private int range = 0;
    private int completed = 0;
    private int downloaded = 0;

    /**
     * Set after run() finishes downloading and read by the successor through isEnd().
     */
    private volatile boolean mEnd = false;

    /**
     * mCount counts retries so far; mIntoError keeps onError from firing more than once after
     * retries run out.
     */
    private int mCount = 0;
    private int mIntoError = 0;

    /**
     * Set once the file has been renamed into place, so that later download() calls return at
     * once.
     */
    private boolean mFinish = false;

    private DownloadRunnable mPreRunnable = null;
    private Thread mPreThread = null;
    private DownloadRunnable mNextRunnable = null;
    private Thread mNextThread = null;

    public DownloadRunnable(DownloadItem parent, DownloadMgr mgr, DownloadRunnable preRunnable, Thread preThread) {
        mMgr = mgr;
        mParent = parent;
        mAborted = false;
        mStopped = false;

        mPreRunnable = preRunnable;
        mPreThread = preThread;
    }

    /**
     * Prefers the item's folder, then the download folder, then the package folder. Returns null
     * and reports an error, unless stopped, when none is available.
     */
    private File getFile() {
        File downloadFolder=null;

        if(mParent.getFolder() != null){
            downloadFolder = mParent.getFolder();
        }else if(IOUtils.getDownloadFolder() != null){
            downloadFolder = IOUtils.getDownloadFolder();
        }else if(IOUtils.getPackageDownloadFolder() != null){
            downloadFolder = IOUtils.getPackageDownloadFolder();
        }
        File file = null;
        if (downloadFolder != null) {
            file = new File(downloadFolder, mParent.getFileName());
        } else {
            if (!mStopped) {
                mMgr.onError(mParent);
            }
        }
        return file;
    }

    /**
     * Chooses the folder in the same order as getFile but appends ".dt". It returns null, and
     * reports an error unless stopped, when no folder exists.
     */
    private File getTempFile() {
        File downloadFolder=null;

        if(mParent.getFolder() != null){
            downloadFolder = mParent.getFolder();
        }else if(IOUtils.getDownloadFolder() != null){
            downloadFolder = IOUtils.getDownloadFolder();
        }else if(IOUtils.getPackageDownloadFolder() != null){
            downloadFolder = IOUtils.getPackageDownloadFolder();
        }
        File file = null;
        if (downloadFolder != null) {
            file = new File(downloadFolder, mParent.getFileName() + ".dt");
        } else {
            if (!mStopped) {
                mMgr.onError(mParent);
            }
        }
        return file;
    }

    /**
     * Runs one attempt, then recursively retries through downloadRetry() on the same thread, so
     * the call returns only after success, a stop or abort, or the final error.
     */
    public void download() {
        if(mFinish) {
            return;
        }

        boolean dlError = false;
        File downloadFile = getFile();
        File downloadTempFile = getTempFile();
        if (downloadTempFile != null) {
            if (downloadTempFile.exists()) {
                // Resume offset. For example, a 10240-byte temp file gives range 10240.
                range = (int) downloadTempFile.length();
            } else {
                try {
                    downloadTempFile.createNewFile();
                } catch (IOException e) {
                }
            }
            // stop() may have been called while the files were being resolved.
            if (mStopped) {
                // pause or deleted
                return;
            }
            // onStart is reported only on the first attempt, not on retries.
            if (0 == mCount) {
                mMgr.onStart(mParent);
            }
            // Preset to failure so that any exception before recvData counts as a failed attempt.
            dlError = true;
            try {
                URL url = new URL(mParent.getUrl());
                HttpURLConnection conn;
                
                // APN type 1 goes through the default proxy
                if(APNManager.checkApnType(ApplicationUtils.Context) == 1){
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
                    conn = (HttpURLConnection) url.openConnection(proxy);  
                    
                }else{
                    conn = (HttpURLConnection) url.openConnection();
                }
                
                if(mParent.getReferer() != null) {
                	conn.setRequestProperty("Referer", mParent.getReferer());
                }

                if(!mParent.getUserAgent().equalsIgnoreCase("")) {
                    conn.addRequestProperty("User-Agent", mParent.getUserAgent());
                } else {
                	conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.66");
                }
                // An empty Accept-Encoding asks for the identity encoding, so the bytes received
                // are the bytes of the file.
                conn.setRequestProperty("Accept-Encoding","");
                if (range > 0) {
                    // For example, range 10240 sends "bytes=10240-".
                    conn.addRequestProperty("Range", "bytes=" + range + "-");
                }

                // Set the timeout in milliseconds until a connection is
                // established.
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                conn.setReadTimeout(WAIT_TIMEOUT);

                InputStream is = conn.getInputStream();
                try {
                    // Length of the remaining part only. For example, 5000 more bytes after range
                    // 10240 give a file size of 15240.
                    int length = conn.getContentLength();
                    // A true result means the temp file was discarded and range reset, so this
                    // attempt counts as an error and the retry starts from zero.
                    if (!checkRetran(conn, mParent, downloadTempFile)) {
                        mParent.setFileSize(range + length);
                        dlError = recvData(conn, is, downloadFile, downloadTempFile);
                    } else {
                        dlError = true;
                    }
                } finally {
                    is.close();
                    conn.disconnect();
                }

            } catch (Exception e) {

            }
        }

        // Retry on error unless finished, paused or aborted
        if (dlError && !mFinish && !mStopped && !mAborted) {
            // Each retry sleeps 15 seconds first.
            if (mCount < RESTART_COUNT) {
                mCount++;
                downloadRetry();
            } else {
                if (0 == mIntoError) {
                    mMgr.onError(mParent);
                    mIntoError++;
                }               
            }
        }
    }    

    @Override
    public void run() {
        synchronized (this) {
            if (null != mPreThread && null != mPreRunnable) {
                if (mPreThread.isAlive() && !mPreRunnable.isEnd()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        download();
        
        mEnd = true;
        
        threadNotify();
    }
    
    /**
     * notify() requires holding the successor's monitor. It is sent only when the successor thread
     * is in WAITING, which is the state it is in after calling wait() in run().
     */
    public void threadNotify(){
        if (null != mNextThread) {
            synchronized (mNextRunnable) {
                if (mNextThread.getState() == Thread.State.WAITING) {
                    mNextRunnable.notify();
                }
            }
        }
    }

    /**
     * Sleeps on the downloading thread and then calls download() again unless stopped. An
     * interrupt skips this retry.
     */
    private void downloadRetry() {
        try {
            Thread.sleep(15000);
            if (!mStopped) {
                download();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public boolean isEnd(){
        return mEnd;
    }

    /**
     * Only raises the flag. recvData sees it on its next pass, deletes the temp file and reports
     * onAbort.
     */
    public void abort() {
        mAborted = true;
    }

    /**
     * Pause is reported right away with the bytes counted so far. The temp file is kept so a later
     * download() resumes from its length.
     */
    public void stop(boolean updateNotify) {
        mStopped = true;
        mNotificationNeeded = updateNotify;

        mMgr.onPause(mParent, downloaded, mNotificationNeeded);
    }

    /**
     * Stores the new Etag and Last-Modified on the item and parses the start offset from
     * Content-Range. It returns true when the partial data cannot be continued; in that case it
     * deletes the temp file and sets range to 0.
     */
    boolean checkRetran(HttpURLConnection conn, DownloadItem mParent,File downloadTempFile) {

        boolean bRetran = false;
        boolean bTranError = false;

        String newEtag = conn.getHeaderField("Etag");
        if (newEtag == null)
            newEtag = "";

        String newlastModify = conn.getHeaderField("Last-Modified");
        if (newlastModify == null)
            newlastModify = "";

        String contentRange = conn.getHeaderField("Content-Range");
        if (contentRange == null)
            contentRange = "";

        int index1 = 0;
        start = 0;
        // For "bytes 10240-15239/15240", the scan stops at the first digit and start becomes
        // 10240. When there is no Content-Range, start stays 0. Text with no digits before '-'
        // makes parseInt throw, which download() treats as a failed attempt.
        int index2 = contentRange.indexOf('-');
        if (index2 >= 0) {
            for (index1 = 0; index1 < index2; index1++) {
                if (contentRange.charAt(index1) >= '0' && contentRange.charAt(index1) <= '9') {
                    break;
                }
            }
            start = Integer.parseInt(contentRange.substring(index1, index2));
        }

        String oldEtag = mParent.getEtag();
        mParent.setEtag(newEtag);

        String oldlastModify = mParent.getlastModify();
        mParent.setLastModify(newlastModify);

        if (oldEtag.compareToIgnoreCase(newEtag) != 0) {
            bRetran = true;
        }

        if (oldlastModify.compareToIgnoreCase(newlastModify) != 0) {
            bRetran = true;
        }

        // When the validators are unchanged, the server must resume exactly at range. When they
        // changed, any partial data on either side is discarded.
        if (!bRetran) {
            if (start != range) {
                downloadTempFile.delete();
                range = 0;
                bTranError = true;
            }
        } else {
            if (start > 0 || range > 0) {
                downloadTempFile.delete();
                range = 0;
                bTranError = true;
            }
        }
        return bTranError;
    }

    /**
     * Appends to the temp file until read returns no bytes or the download is aborted or stopped.
     * It returns true on an I/O error. On a clean end that was neither stopped nor aborted, it
     * promotes the temp file and reports finish.
     */
    private boolean recvData(URLConnection conn, InputStream is, File downloadFile, File downloadTempFile) {
        boolean downLoading = true;
        boolean bError = false;
        BufferedInputStream bis = null;
        FileOutputStream stream = null;
        int lastTime = 0;

        try {
            bis = new BufferedInputStream(is);
            stream = new FileOutputStream(downloadTempFile, true);
            downLoading = true;
            byte[] buffer = new byte[BUFFER_SIZE];
            downloaded = range;
            // downloaded starts at range so that progress covers the resumed bytes.
            while (downLoading && !mAborted && !mStopped) {
                int read = bis.read(buffer);
                if (read > 0) {
                    stream.write(buffer, 0, read);
                    downloaded += read;
                } else {
                    downLoading = false;
                }
                
                int curTime = (int) (new Date()).getTime();
                // Progress is reported on the first pass and then at most about once per second.
                if (0==lastTime || curTime - lastTime > 1000) {
                    if (!mAborted && !mStopped) {
                        if (mParent.getFileSize() > 0) {
                            // The long math keeps downloaded * 100 from overflowing an int. For
                            // example, 7620 of 15240 bytes gives 50.
                            completed = (int) ((long) downloaded * 100 / mParent.getFileSize());
                        }
                        mParent.setRecSize(downloaded);
                        mParent.setProgress(completed);
                        
                        mMgr.onProgress(mParent);
                        lastTime=curTime;
                    }                 
                }
            }

        } catch (Exception e) {
            bError = true;

        }
        // An error while closing also counts as a failed attempt.
        try {
            if (stream != null) {
                stream.close();
            }
            bis.close();
        } catch (Exception e) {
            bError = true;
        }

        // A stopped download has already reported its pause, so neither abort nor finish is
        // reported.
        if (!bError && !mStopped) {
            if (mAborted) {
                if (downloadTempFile.exists()) {
                    downloadTempFile.delete();
                }
                mMgr.onAbort(mParent, downloaded);
            } else {
                // The existing target is removed so renameTo can take its name.
                if (downloadFile.exists()) {
                    downloadFile.delete();
                }
                downloadTempFile.renameTo(downloadFile);

                // Makes the file world-readable through an external chmod process, whose result is
                // not awaited.
                final String[] cmd = { "chmod", "644", downloadFile.getPath() };
                try {
                    Runtime.getRuntime().exec(cmd);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                deleteTempFile();

                mFinish = true;

                mMgr.onFinished(mParent, downloaded);
            }
        }

        return bError;
    }
    
    /**
     * Must be set before this runnable's run() ends, or the successor will not be woken.
     */
    public void setNextRunnableAndThread(DownloadRunnable nextRunnable ,final Thread nextThread){
        mNextRunnable = nextRunnable;
        mNextThread = nextThread;
    }
    
    /**
     * Removes a leftover ".dt" file of this item from the general and the package download
     * folders.
     */
    public void deleteTempFile(){
        File downloadFolder;
        
        if(IOUtils.getDownloadFolder() != null){
            downloadFolder = IOUtils.getDownloadFolder();
            File tempFile = new File(downloadFolder, mParent.getFileName() + ".dt");
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
        
        if(IOUtils.getPackageDownloadFolder() != null){
            downloadFolder = IOUtils.getPackageDownloadFolder();
            File tempFile = new File(downloadFolder, mParent.getFileName() + ".dt");
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }
}
