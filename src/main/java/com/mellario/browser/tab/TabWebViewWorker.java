/*
 * Runs web view cache work on one background Handler thread, away from the calling thread. Callers
 * get the shared instance from getHandler() and post messages that add a response body to the
 * cache, trim or clear it, or pause and resume cache transactions. After a successful resume, a
 * ticker message commits and restarts the transaction every minute and re-posts itself. A pause
 * removes the ticker. The static mCacheTickersBlocked flag starts true, so no ticker work happens
 * until a resume succeeds.
 */
package com.mellario.browser.tab;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mellario.browser.main.CustomCacheManager;
import com.mellario.browser.main.Headers;

import java.io.IOException;
import java.io.InputStream;

public class TabWebViewWorker extends Handler {
    
    public static final int MSG_ADD_CACHE = 100;
    
    public static final int MSG_TRIM_CACHE = 108;
    
    public static final int MSG_CLEAR_CACHE = 109;
    
    public static final int MSG_CACHE_TRANSACTION_TICKER = 110;
    
    public static final int MSG_PAUSE_CACHE_TRANSACTION = 111;
    
    public static final int MSG_RESUME_CACHE_TRANSACTION = 112;
    
    /**
     * 60 * 1000 = 60000 ms, one minute, used both as the ticker period and as the retry delay
     * after a failed resume.
     */
    private static final int CACHE_TRANSACTION_TICKER_INTERVAL = 60 * 1000;
    
    private static final String THREAD_NAME = "CustomWebViewWorkerThread";
    
    private static TabWebViewWorker sWorkerHandler = null;
    
    /**
     * Read and written only inside handleMessage, so only on the worker thread.
     */
    private static boolean mCacheTickersBlocked = true;
    
    /**
     * Synchronized so that concurrent first calls create just one thread and one handler; later
     * calls return the same instance.
     */
    public static synchronized TabWebViewWorker getHandler() {
        if (sWorkerHandler == null) {
            HandlerThread thread = new HandlerThread(THREAD_NAME, 1);
            // The thread must be started first, because getLooper() waits until the started thread
            // has prepared its looper.
            thread.start();
            sWorkerHandler = new TabWebViewWorker(thread.getLooper());
        }
        return sWorkerHandler;
    }
    
    private TabWebViewWorker(Looper looper) {
        super(looper);
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_CLEAR_CACHE:
            CustomCacheManager.clearCache();
            break;
        
        case MSG_TRIM_CACHE:
            CustomCacheManager.trimCacheIfNeeded();
            break;
        
        case MSG_ADD_CACHE: {
            CacheAddData data = (CacheAddData) msg.obj;
            // A null result means no cache entry could be created; the stream is then just closed
            // in the else branch.
            CustomCacheManager.CacheResult cache = CustomCacheManager.createCacheFile(data.mUrl, data.mStatusCode, data.mHeaders, data.mMimeType,
                    data.mPostId, false);
            if (cache != null) {
                // Length is taken from the headers before the body is read, so an oversized
                // response is discarded without copying any of it.
                cache.contentLength = data.mHeaders.getContentLength();
                if (cache.contentLength > CustomCacheManager.CACHE_MAX_SIZE) {
                    CustomCacheManager.cleanupCacheFile(cache);
                    closeStream(data.is);
                } else {
                    try {
                        byte[] buffer = new byte[4096];
                        int count = 0;
                        // Copies in chunks of up to 4096 bytes until read returns no more data; a
                        // 10000-byte body takes writes of 4096, 4096 and 1808.
                        while ((count = data.is.read(buffer)) > 0) {
                            cache.outStream.write(buffer, 0, count);
                        }
                        // The entry is saved only after the whole body is written; an IOException
                        // during the copy discards the partial file instead.
                        CustomCacheManager.saveCacheFile(data.mUrl, data.mPostId, cache);
                    } 
                    catch (IOException ioe) {
                        CustomCacheManager.cleanupCacheFile(cache);
                    } finally {
                        // The input stream is closed on every path of this case, so the sender
                        // must not use it after posting.
                        try {
                            data.is.close();
                        } catch (IOException ioe2) {
                            ioe2.printStackTrace();
                        }
                    }
                }
            } else {
                closeStream(data.is);
            }
            break;
        }
        
        case MSG_CACHE_TRANSACTION_TICKER: {
            // The flag ends the chain if a ticker is handled after a pause, so the transaction is
            // left alone and no further ticker is posted.
            if (!mCacheTickersBlocked) {
                CustomCacheManager.endTransaction();
                CustomCacheManager.startTransaction();
                sendEmptyMessageDelayed(MSG_CACHE_TRANSACTION_TICKER, CACHE_TRANSACTION_TICKER_INTERVAL);
            }
            break;
        }
        
        case MSG_PAUSE_CACHE_TRANSACTION: {
            // Tickers are blocked and removed only when disabling succeeds; otherwise the ticker
            // chain continues.
            if (CustomCacheManager.disableTransaction()) {
                mCacheTickersBlocked = true;
                removeMessages(MSG_CACHE_TRANSACTION_TICKER);
            }
            break;
        }
        
        case MSG_RESUME_CACHE_TRANSACTION: {
            if (CustomCacheManager.enableTransaction()) {
                mCacheTickersBlocked = false;
                sendEmptyMessageDelayed(MSG_CACHE_TRANSACTION_TICKER, CACHE_TRANSACTION_TICKER_INTERVAL);
            } else {
                // A failed resume is retried every minute until enableTransaction returns true and
                // the ticker chain starts.
                sendEmptyMessageDelayed(MSG_RESUME_CACHE_TRANSACTION, CACHE_TRANSACTION_TICKER_INTERVAL);
            }
            break;
        }
        }
    }
    
    /**
     * Null-safe close; a failure to close is only printed and never propagates out of
     * handleMessage.
     */
    private static void closeStream(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    /**
     * Payload of MSG_ADD_CACHE. The worker closes the stream is once it has handled the message.
     */
    public static class CacheAddData {
        
        public String mUrl;
        
        public InputStream is;
        
        public String mMimeType;
        
        public Headers mHeaders;
        
        public int mStatusCode;
        
        public long mPostId;
        
    }
}
