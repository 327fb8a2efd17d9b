/*
 * Supplies the navigation page data and images and keeps the page fresh from a remote server.
 * getNavPageData loads the packaged default page and replaces it with the cached copy when that
 * copy differs in id or has a higher version. It then starts a background loader when no update
 * time is stored or the interval has passed. The loader sends a request, checks the echoed tag and
 * code, parses the returned XML, stores it in a cache file under the default page key, and calls
 * onNavPageDataUpdated. That method records the time and notifies the listener. Images are created
 * once per URL in a locked map, and destroy stops loading and drops the singleton.
 */
package com.mellario.browser.tab;

import android.content.Context;

import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.navigation.NavCacheMgr;
import com.mellario.browser.navigation.NavGridDao;
import com.mellario.browser.navigation.NavImgData;
import com.mellario.browser.navigation.NavPageData;
import com.mellario.browser.navigation.NavPageParser;
import com.mellario.browser.utils.RemoteService;
import com.mellario.browser.utils.RemoteServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebViewPageAdvertDao {
    
    /**
     * Performs one update on its own thread; stop() does not interrupt the request or the file
     * write, it only suppresses the success callback at the end.
     */
    private class NavGridLoader implements Runnable {
        
        private static final int BUFFER_SIZE = 8192;
        
        private static final int CODE_OK = 0;
        
        /**
         * Sent in the request and expected back unchanged in the response's tag field; any other
         * value is treated as an error.
         */
        private static final String RANDOM_TAG = "SDFQ34R";
        
        /**
         * Volatile because stop() is called from a different thread than run().
         */
        private volatile boolean mToStop = false;
        
        private NavPageData mUpdateObj;
        
        private String mUrl;
        
        public NavGridLoader(NavPageData updateObj, String url) {
            mUpdateObj = updateObj;
            mUrl = url;
        }
        
        public void stop() {
            mToStop = true;
        }
        
        @Override
        public void run() {
            // The request carries the current page's id and version, so the server reply is
            // relative to the page already shown.
            UpdateRequest request = new UpdateRequest(mUpdateObj.getId(), mUpdateObj.getVersion(), RANDOM_TAG);
            RemoteService remoteService = RemoteService.getInstant(UPDATE_SERVER);
            try {
                String response = remoteService.invoke(request, String.class, mContext);
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    JSONObject obj = new JSONObject(response);
                    String tag = obj.getString("tag");
                    // A mismatched tag goes to the empty error handler, which records no update
                    // time, so the next getNavPageData call may start a new attempt at once.
                    if (!RANDOM_TAG.equals(tag)) {
                        WebViewPageAdvertDao.this.onNavPageDataUpdateError();
                        return;
                    }
                    
                    // A non-numeric code throws and lands in the catch below. A nonzero code
                    // reports null, which records the update time but keeps the current page.
                    int code = Integer.parseInt(obj.getString("code"));
                    if (code != CODE_OK) {
                        WebViewPageAdvertDao.this.onNavPageDataUpdated(null);
                        return;
                    }
                    
                    String data = obj.getString("data");
                    if (mUpdateObj != null) {
                        // Only a payload containing "<page" is parsed; anything else is reported
                        // as an error.
                        if (data.contains("<page")) {
                            // The same UTF-8 bytes are parsed and then written out, so the cache
                            // file holds exactly the content that parsed successfully.
                            byte[] buffer = data.getBytes("UTF-8");
                            is = new ByteArrayInputStream(buffer);
                            if (is != null) {
                                NavPageData updatedPage = NavPageParser.parsePage(mContext, is);
                                if (updatedPage != null) {
                                    // The cache file is keyed by mUrl, which is
                                    // DEFAULT_PAGE_FILE_PATH, the same key getNavPageData uses to
                                    // look the cache up. A null name is turned into an exception
                                    // so it reaches the error path.
                                    String fileName = NavCacheMgr.getInstance(mContext).createCacheFile(mUrl, ".xml");
                                    if (fileName == null) {
                                        throw new Exception("Failed to create cache file");
                                    }
                                    File file = new File(fileName);
                                    fos = new FileOutputStream(file);
                                    int startPos = 0;
                                    int lengthWriting = 0;
                                    // Writes in slices of at most 8192 bytes; a 20000-byte buffer
                                    // is written as 8192, 8192 and 3616.
                                    while (startPos < buffer.length) {
                                        if (buffer.length - startPos > BUFFER_SIZE) {
                                            lengthWriting = BUFFER_SIZE;
                                        } else {
                                            lengthWriting = buffer.length - startPos;
                                        }
                                        fos.write(buffer, startPos, lengthWriting);
                                        startPos += lengthWriting;
                                    }
                                    fos.flush();
                                    
                                    // 添加入缓存列表
                                    NavCacheMgr.getInstance(mContext).addCacheItem(mUrl, fileName);
                                    // The cache file is written and registered even after stop();
                                    // only the page swap and the recording of the update time are
                                    // skipped.
                                    if (!mToStop) {
                                        WebViewPageAdvertDao.this.onNavPageDataUpdated(updatedPage);
                                    }
                                    
                                } else {
                                    WebViewPageAdvertDao.this.onNavPageDataUpdateError();
                                }
                            }
                            
                        } else {
                            WebViewPageAdvertDao.this.onNavPageDataUpdateError();
                        }
                    }
                } catch (Exception e) {
                    // JSON, parsing, encoding and file errors all end up here as an update error.
                    e.printStackTrace();
                    WebViewPageAdvertDao.this.onNavPageDataUpdateError();
                } finally {
                    try {
                        // Closes whichever of the two streams was opened before the success or the
                        // failure.
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                }
                
            } catch (RemoteServiceException e) {
                // A failed remote call is handled like any other update error.
                WebViewPageAdvertDao.this.onNavPageDataUpdateError();
            }
        }
        
    }
    
    /**
     * Its fields are set only in the constructor; the object is passed to RemoteService.invoke as
     * the request, with optype always "custbrwupdate".
     */
    private class UpdateRequest {
        
        private String optype = "custbrwupdate";
        
        private String id;
        
        private int version;
        
        private String tag;
        
        public UpdateRequest(String id, int version, String tag) {
            this.id = id;
            this.version = version;
            this.tag = tag;
        }
        
    }
    
    public static final String DEFAULT_PAGE_FILE_PATH = "file:///android_asset/page/page3.xml";
    
    /**
     * Both values are read once when the class loads. UPDATE_INTERVAL is compared with millisecond
     * differences in updateNavPageData.
     */
    private static final int UPDATE_INTERVAL = ConfigManager.getMetaDataInt("update_interval");
    
    private static final String UPDATE_SERVER = ConfigManager.getMetaDataString("grid_update_server");
    
    /**
     * Cleared by destroy(), so the next getInstance call builds a new instance with the context it
     * is given.
     */
    private static WebViewPageAdvertDao mNavGridDao = null;
    
    private static NavCacheMgr mNavCacheMgr = null;
    
    private Context mContext;
    
    /**
     * Volatile because the loader thread replaces it through onNavPageDataUpdated while other
     * threads read it.
     */
    private volatile NavPageData mNavPageData;
    
    private Map<String, NavImgData> mImgDataMap;
    
    private NavGridLoader mNavGridLoader = null;
    
    private Thread mNavGridLoaderThread = null;
    
    private NavGridDao.NavPageDataLoaderListener mNavPageDataLoaderListener;
    
    /**
     * Only the context from the call that creates the instance is kept; later contexts are
     * ignored.
     */
    public static WebViewPageAdvertDao getInstance(Context context) {
        if (mNavGridDao == null) {
            mNavGridDao = new WebViewPageAdvertDao(context);
        }
        return mNavGridDao;
    }
    
    private WebViewPageAdvertDao(Context context) {
        mContext = context;
        mNavPageData = null;
        mNavGridLoader = null;
        mNavPageDataLoaderListener = null;
        mNavCacheMgr = NavCacheMgr.getInstance(mContext);
        mImgDataMap = new HashMap<String, NavImgData>();
    }
    
    public NavPageData getNavPageData(NavGridDao.NavPageDataLoaderListener navPageDataLoaderListener) {
        // The packaged and cached pages are parsed only while no page is held. Later calls return
        // the held page and may only trigger an update.
        if (mNavPageData == null) {
            // 初始化，先加载packed，然后cache
            try {
                mNavPageData = NavPageParser.parsePage(mContext, DEFAULT_PAGE_FILE_PATH);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            NavPageData cacheNav = null;
            // If there is no cache file name, the packaged page is kept as is, even if it failed
            // to parse and is null.
            String cacheFileName = NavCacheMgr.getInstance(mContext).getCacheFileName(DEFAULT_PAGE_FILE_PATH);
            if (cacheFileName != null) {
                try {
                    cacheNav = NavPageParser.parsePage(mContext, cacheFileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                if (mNavPageData == null) {
                    mNavPageData = cacheNav;
                } else {
                    // 缓存版本更新
                    if ((cacheNav != null)
                            && ((!cacheNav.getId().equals(mNavPageData.getId())) || (cacheNav.getVersion() > mNavPageData
                                    .getVersion()))) {
                        mNavPageData = cacheNav;
                    }
                }
                
            }
        }
        
        // Called every time, but it does nothing if no page could be loaded.
        updateNavPageData(mNavPageData, DEFAULT_PAGE_FILE_PATH, navPageDataLoaderListener);
        return mNavPageData;
    }
    
    private void updateNavPageData(NavPageData navPageData, String url, NavGridDao.NavPageDataLoaderListener navPageDataLoaderListener) {
        // The request needs the page's id and version, so no update is attempted without a page.
        if ((navPageData != null) && (url != null)) {
            // The listener is replaced on every call, so only the most recent caller is notified
            // of an update.
            mNavPageDataLoaderListener = navPageDataLoaderListener;
            Date now = new Date();
            Long last = ConfigManager.getLong(DEFAULT_PAGE_FILE_PATH, -1L);
            // A stored time of -1 (no update time known) starts an update unless one is running.
            if (((mNavGridLoaderThread == null) || !mNavGridLoaderThread.isAlive())
                    && ((last == -1) || ((now.getTime() - last) >= UPDATE_INTERVAL))) {
                // With an interval of 3600000 ms and a stored time 1800000 ms ago, no loader
                // starts. It also does not start while an earlier loader thread is alive.
                mNavGridLoader = new NavGridLoader(navPageData, url);
                mNavGridLoaderThread = new Thread(mNavGridLoader);
                mNavGridLoaderThread.start();
            }
        }
    }
    
    private void onNavPageDataUpdated(NavPageData updatedPage) {
        // The time is recorded for both a new page and a null report from a nonzero code, so
        // either one delays the next check by UPDATE_INTERVAL.
        ConfigManager.putLong(DEFAULT_PAGE_FILE_PATH, System.currentTimeMillis());
        if (updatedPage != null) {
            if (mNavPageDataLoaderListener != null) {
                // Runs on the loader thread and receives the old page and the new one before the
                // field is switched.
                mNavPageDataLoaderListener.onNavPageDataUpdated(mNavPageData, updatedPage);
            }
            mNavPageData = updatedPage;
        }
    }
    
    /**
     * Does nothing, so failures store no update time and the next getNavPageData call can retry
     * immediately.
     */
    private void onNavPageDataUpdateError() {
    
    }
    
    public void stopUpdatingNavPageData() {
        // Only keeps a running loader from delivering its result; the thread itself runs to the
        // end.
        if (mNavGridLoader != null) {
            mNavGridLoader.stop();
        }
    }
    
    public NavImgData getImage(String url) {
        // A null or empty URL falls back to the bundled default image.
        if ((url == null) || ("".equals(url))) {
            url = "file:///android_asset/images/navgrid.png";
        }
        // The lock makes lookup and insertion one step, so concurrent callers asking for the same
        // URL share one instance.
        synchronized (mImgDataMap) {
            NavImgData navImgData = mImgDataMap.get(url);
            if (navImgData == null) {
                navImgData = NavImgData.createInstance(mContext, url);
                mImgDataMap.put(url, navImgData);
            }
            return navImgData;
        }
    }
    
    public void destroy() {
        if (mNavGridLoader != null) {
            mNavGridLoader.stop();
        }
        // Every cached image is told to stop loading, but the map is left as is.
        if (mImgDataMap != null && !mImgDataMap.isEmpty()) {
            for (NavImgData navImgData : mImgDataMap.values()) {
                if (navImgData != null) {
                    navImgData.stopLoading();
                }
            }
        }
        // Clears the singleton so the next getInstance call creates a fresh instance; this
        // instance's loader may still finish, but its success callback is suppressed.
        mNavGridDao = null;
    }
}
