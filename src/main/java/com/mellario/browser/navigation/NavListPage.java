/*
 * Shows the navigation list page in a WebView and keeps its cached HTML file up to date in the
 * background. Construction reads the saved cache path through ConfigManager, parses it into a
 * NavListInfo, and may start an update thread. Only if the cached page has content does it
 * configure settings and the link handler; otherwise the view is hidden. The page is loaded on the
 * first attach to a window. The update thread sends the cached page's id and version to a server,
 * writes any returned HTML to a new random file, and stores that path and a timestamp. When the
 * view is showing content, it is reloaded on the UI thread. Taps on links are not followed by the
 * WebView; they are passed to the NavigationListener and logged as statistics.
 */
package com.mellario.browser.navigation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.sessionid.SessionIdManager;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.utils.DeviceInfoUtil;
import com.mellario.browser.utils.IOUtils;
import com.mellario.browser.utils.RemoteService;
import com.mellario.browser.utils.UrlFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NavListPage extends WebView implements NavigationFocusListener {

    /**
     * Chunk size used when copying the downloaded page into its cache file.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Sent as the request's tag and expected back in the response's "tag" field. A reply carrying
     * a different tag is handled as an error.
     */
    public static final String LIST_PAGE_TAG = "SDFQ34RKL";
    public static final String LIST_PAGE_OPTYPE = "listpageinfo";
    
    /**
     * Server address for the update request, read from config metadata once at class load.
     */
    public static final String UPDATE_SERVER = ConfigManager.getMetaDataString("listpage_update_server");
    /**
     * Passed as the fallback when asking ConfigManager for the saved cache path. NavListInfo opens
     * it from the assets because of its prefix.
     */
    public static final String DEFAULT_CACHE_PATH = "file:///android_asset/html/listpage.html";
    
    /**
     * Config key holding the time, in milliseconds, at which an updated page path was last stored.
     */
    public static final String LISTPAGE_LAST_UPDATE_TIME = "listpage_last_update_time";
    /**
     * Minimum gap in milliseconds between update checks, compared with the difference between the
     * current time and the stored timestamp.
     */
    private static final int UPDATE_INTERVAL = ConfigManager.getMetaDataInt("update_interval");
    
    /**
     * Makes onAttachedToWindow load the page only on the first attach.
     */
    private boolean mFirstLayout = true;
    private NavListInfo mNavListInfo = null;
    /**
     * Set by onFocusChanged; receives the target URL of each tapped link.
     */
    NavigationListener mNavListener;

    /**
     * Added in front of plain filesystem paths so loadUrl gets a file URL.
     */
    public static final String CACHE_PREFIX = "file://";

    /**
     * If the cached page cannot be read or has no content, the view is left invisible, with
     * default settings and no link handler.
     */
    public NavListPage(Context context) {
        super(context);
        boolean success = initData(context);
        
        if(success == true){
            initSettings();
            initView(context);
        }else{
            this.setVisibility(INVISIBLE);
        }
    }

    public NavListPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean success = initData(context);
        
        if(success == true){
            initSettings();
            initView(context);
        }else{
            this.setVisibility(INVISIBLE);
        }
    }
    
    /**
     * 查看是否有缓存的数据，有的话找到缓存的路径。
     * @param context
     */
    private boolean initData(Context context) {
        // Returns true only when the cached page parsed and has content. A parse failure returns
        // false before any update check.
        boolean success = false;

        String cacheName = ConfigManager.getNavigationCachePathName(DEFAULT_CACHE_PATH);
        
        try {
            mNavListInfo = new NavListInfo(context, cacheName);
        } catch (Exception e) {
            return success;
        }

        if(mNavListInfo != null){
            // The update check runs even when the page has no content. The hidden view can still
            // fetch a replacement, which the next construction will use.
            update();
            if(mNavListInfo.hasContent() == true){
                success = true;
            }
        }
        
        return success;
    }
    
    /**
     * An update thread starts when no timestamp is stored (-1) or the elapsed time has reached the
     * interval. For example, with an interval of 3600000, last 1000 and now 3601000, the
     * difference is exactly 3600000, so an update starts. The timestamp is written only in
     * onUpdateFinished, so failed requests leave it unchanged and each new view retries. The
     * updater object is reused, but each call starts a new thread.
     */
    private void update(){
        
        // 检查更新
        Date now = new Date();
        Long lastFetchTime = ConfigManager.getLong(LISTPAGE_LAST_UPDATE_TIME, -1l);
        if (lastFetchTime == -1l || (now.getTime() - lastFetchTime) >= UPDATE_INTERVAL) {
            if(mNavListPageUpdater == null){
                mNavListPageUpdater = new NavListPageUpdater(mNavListInfo);
                
                    (new Thread(mNavListPageUpdater)).start();
            }else{
                (new Thread(mNavListPageUpdater)).start();
            }
       }
    }
    
    /**
     * Called on the updater thread. The new path and timestamp are stored even when the new page
     * has no content. The view reloads, on the UI thread, only when both the old and the new page
     * have content; otherwise the stored path takes effect the next time the view is created.
     */
    private void onUpdateFinished(String cacheFileName){
        
        if(cacheFileName != null){
            try {
                // Parses the freshly saved file. A parse exception is swallowed here and leaves
                // the stored path and timestamp unchanged.
                final NavListInfo mUpdateNavInfo = new NavListInfo(getContext(),
                        cacheFileName);
                if (mUpdateNavInfo.hasContent()) {
                    ConfigManager.setNavigationCachePathName(cacheFileName);
                    ConfigManager.putLong(LISTPAGE_LAST_UPDATE_TIME,System.currentTimeMillis());
                    
                    if(mNavListInfo.hasContent() == false){
                        return;
                    }else{
                        post(new Runnable() {
                            public void run() {
                                // The field is replaced inside the posted Runnable, so it changes
                                // only on the UI thread, right before loadContent reads it.
                                mNavListInfo = mUpdateNavInfo;
                                loadContent();
                            }
                        });
                    }
                }else{
                    ConfigManager.setNavigationCachePathName(cacheFileName);
                    ConfigManager.putLong(LISTPAGE_LAST_UPDATE_TIME,System.currentTimeMillis());
                }
            } catch (Exception e) {

            }
        }
    }

    
    /**
     * Writes the UTF-8 bytes of the page source into a newly created cache file. Returns its
     * absolute path, or null when no file could be created or the write failed.
     */
    private String savePageSource(String pageSource) {
        String cacheName = null;
        cacheName = genCacheFile("listPage", ".html");
        if (cacheName != null) {
            InputStream inputStream = null;
            FileOutputStream fos = null;
            try {
                inputStream = new ByteArrayInputStream(pageSource.getBytes("UTF-8"));
                fos = new FileOutputStream(new File(cacheName));

                byte[] buffer = new byte[BUFFER_SIZE];
                int len = 0;
                while (true) {
                    len = inputStream.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    fos.write(buffer, 0, len);
                }
                fos.flush();
            } catch (Exception e) {
                cacheName = null;
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return cacheName;
    
    }

    /**
     * Picks a random name in 0..Integer.MAX_VALUE-1 plus the extension, such as "123456.html", and
     * retries while that name already exists. It returns null when the html folder is null or
     * createNewFile throws.
     */
    private String genCacheFile(String urlPath, String ext) {
        File cacheFile = null;
        File cacheDir = null;
        String cacheName = null;
        String fileName = null;
        cacheDir = IOUtils.getHtmlFolder();
        if (cacheDir != null) {
            Random ra = new Random();
            while (true) {
                int rand = ra.nextInt(Integer.MAX_VALUE);
                fileName = rand + ext;
                cacheFile = new File(cacheDir, fileName);
                if (cacheFile.exists() == false) {
                    try {
                        cacheFile.createNewFile();
                    } catch (IOException e) {
                        break;
                    }
                    cacheName = cacheFile.getAbsolutePath();
                    break;
                }
            }
        }
        return cacheName;
    }

    /**
     * Carries the values passed to RemoteService.invoke: the fixed tag and operation type, browser
     * id, app version, the cached page's id and version, and the current session id.
     */
    private class NavListPageUpdateRequest {
        private String tag = LIST_PAGE_TAG;
        private String optype = LIST_PAGE_OPTYPE;
        private String browserid;
        private String version;
        private String id;
        private String pageversion;
        private String sessionid;
        
        public NavListPageUpdateRequest(String browserid, String version, NavListInfo obj) {
            this.browserid = browserid;
            this.version = version;
            this.id = obj.getPageId();
            this.pageversion = obj.getVersion();
            this.sessionid = SessionIdManager.getInstance().getSessionId();
        }
    }

    private class NavListPageUpdater implements Runnable {
        /**
         * Volatile so that a stopUpdate call from the UI thread is seen by the worker thread. It
         * is checked at the start, after the network call and after saving the file.
         */
        private volatile boolean mStoppped = false;
        
        private NavListInfo mUpdatObj;
        private static final int CODE_OK = 200;

        public NavListPageUpdater(NavListInfo updateObj) {
            mStoppped = false;
            mUpdatObj = updateObj;
        }
        
        public void stopUpdate() {
            mStoppped = true;
        }
        
        @Override
        public void run() {
            if (mStoppped || mUpdatObj == null) return;

            String browserId = ConfigManager.getBrowserId();
            String version = ConfigManager.getVersion();

            NavListPageUpdateRequest listReq = new NavListPageUpdateRequest(browserId, version, mUpdatObj);
            RemoteService remoteService = RemoteService.getInstant(UPDATE_SERVER);

            String remoteJsonData = null;
            JSONObject jsonObj = null;
            try {
                // Blocking network call, which is why this runs on its own thread. Any exception
                // from it is printed by the catch blocks below.
                remoteJsonData = remoteService.invoke(listReq, String.class,
                        getContext());
                if (mStoppped)
                    return;
                jsonObj = new JSONObject(remoteJsonData);
                
                // getString throws JSONException when the field is missing, which ends the run
                // through the catch below.
                String retTag = jsonObj.getString("tag");
                if (!LIST_PAGE_TAG.equals(retTag)) {
                    // 返回的数据不是列表页的数据
                    if (mUpdatObj != null)
                        onUpdateError();
                    return;
                }
                
                // The code arrives as a string. A non-numeric value throws NumberFormatException,
                // caught by the generic handler. Any number other than 200 calls onUpdateLatest.
                int code = Integer.parseInt(jsonObj.getString("code"));
                if (code != CODE_OK) {
                    if (mUpdatObj != null)
                        onUpdateLatest();
                    return;
                }
                
                String pageSource = null;
                if (mUpdatObj != null) {
                    pageSource = jsonObj.getString("data");
                    // An empty page body ends the run without writing a file or a timestamp.
                    if (pageSource == null || pageSource.equals(""))
                        return;
                    
                    // 保存pagesource成文件
                    String cacheFileFullName = savePageSource(pageSource);

                    if (mStoppped)
                        return;
                    
                    // A null path from a failed save is ignored by onUpdateFinished.
                    onUpdateFinished(cacheFileFullName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on the updater thread when the server replies with a code other than 200; does
     * nothing here.
     */
    public void onUpdateLatest() {
        
    }

    /**
     * Called on the updater thread when the reply's tag does not match; does nothing here.
     */
    public void onUpdateError() {
        
    }

    @Override
    public void destroy() {
        // A running update thread returns at its next stop check instead of saving or delivering a
        // new page. Clearing the field means a later update builds a fresh updater.
        if (mNavListPageUpdater != null) {
            mNavListPageUpdater.stopUpdate();
            mNavListPageUpdater = null;
        }
        super.destroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(16)
    private void initSettings() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // From API 16, pages loaded from file URLs may not read other files or other origins.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setSaveFormData(true);

        // 在webview的user-agent中添加Mopo字段
        String ua = webSettings.getUserAgentString();
        // Appends a token to the default user agent: browser id, version, channel, product, model
        // and screen width*height.
        String mpua = ua + " Mopo/" + ConfigManager.getBrowserId() + "("
                + ConfigManager.getVersion() + ";" + ConfigManager.getChannel() + ";"
                + Build.PRODUCT + ";" + Build.MODEL + ";"
                + DeviceInfoUtil.getInstance().getW() + "*"
                + DeviceInfoUtil.getInstance().getH() + ")";
        webSettings.setUserAgentString(mpua);

        CookieManager.getInstance().setAcceptCookie(true);
        webSettings.setSupportZoom(false);
        
        setLongClickable(false);
        setScrollbarFadingEnabled(false);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setDrawingCacheEnabled(true);

        // Application cache limited to 10 * 1024 * 1024 bytes (10 MB).
        webSettings.setAppCacheMaxSize(10 * 1024 * 1024);
        webSettings.setAppCacheEnabled(true);
        
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setNeedInitialFocus(false);
        
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);  
        // This later call overrides the setSupportZoom(false) above, so zoom support ends up
        // enabled.
        webSettings.setSupportZoom(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        
        // From API 11, on-screen zoom controls are turned off through the public setting; older
        // releases use the reflection below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        } else {
            hideZoomControl();
        }
    }

    /**
     * Swaps WebView's private zoom controller field for one whose controls are GONE. If the field
     * does not exist, the error is printed and nothing changes.
     */
    private void hideZoomControl() {

        // 通过反射替换WebView的缩放控件
        try {
            java.lang.reflect.Field field = WebView.class
                    .getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);
            ZoomButtonsController buttonsController = new ZoomButtonsController(
                    NavListPage.this);
            buttonsController.getZoomControls().setVisibility(View.GONE);

            try {
                field.set(NavListPage.this, buttonsController);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

    }

    @TargetApi(9)
    private void initView(Context context) {
        WebViewClient webClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                boolean ret = true;
                if ((url != null) && !url.equals("")) {
                    ListPageUrlItem item = UrlFilter.filterListPageItem(url);
                    if (item != null) {
                        String tmpUrl = item.getSourceUrl();
                        if (tmpUrl != null && !tmpUrl.equals("")) {
                            if (mNavListener != null) {
                                mNavListener.navigationLoadUrl(tmpUrl);
                            }

                            String type = item.getEventType();
                            // A null event type throws here. "list", "ad" and "hotword" are logged
                            // with their own statistic codes, and other types are not logged.
                            if (type.equals("list")) {
                                StatisticsManager.getInstance().addStatistic(2, 1, tmpUrl, 1);
                            }else if(type.equals("ad")){
                            //top,bottom or mid
                            int tj_type = 2;
                                String extype = item.getExtType();
                                if ("top".equals(extype)) {
                                    tj_type = 3;
                                } else if ("bottom".equals(extype)) {
                                    tj_type = 4;
                                } else if ("mid".equals(extype)) {
                                    tj_type = 5;
                                }
                                StatisticsManager.createInstance(getContext()).addStatistic(4, tj_type,tmpUrl, 1);
                            } else if(type.equals("hotword")){
                                String id = item.getSourceId();
                                String source = id+"|"+tmpUrl;
                                StatisticsManager.getInstance().addStatistic(13, 3, source, 1);
                            }
                        }
                    }
                } else {
                    ret = super.shouldOverrideUrlLoading(webView, url);
                }
                return ret;
            }

        };

        setWebViewClient(webClient);
        setWebChromeClient(new WebChromeClient());

        requestFocus();
        requestFocusFromTouch();

        setBackgroundColor(getContext().getResources().getColor(
                R.color.list_page_mid_color));

        setHorizontalScrollBarEnabled(false);
        // setOverScrollMode needs API 9, hence SDK_INT > 8.
        if(Build.VERSION.SDK_INT > 8){
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }

    @SuppressLint("NewApi")
    public void doOnPause() {
        // Below API 11 the method is looked up and called by reflection. Any lookup or call
        // failure is printed and ignored.
        if (Build.VERSION.SDK_INT < 11) {
            try {
                Method onPause = WebView.class.getMethod("onPause");
                onPause.invoke(NavListPage.this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();

            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } else {
            onPause();
        }
    }

    @SuppressLint("NewApi")
    public void doOnResume() {
        // Same reflection pattern as doOnPause, for onResume.
        if (Build.VERSION.SDK_INT < 11) {
            try {
                Method onResume = WebView.class.getMethod("onResume");
                onResume.invoke(NavListPage.this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } else {
            onResume();
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus, NavigationListener listener) {
        if (hasFocus) {
            requestFocus();
        }
        // The listener is replaced on every call, including when focus is lost.
        mNavListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Later re-attachments do not reload. Reloads after construction come only from
        // onUpdateFinished.
        if(mFirstLayout){
            loadContent();
            mFirstLayout = false;
        }
    }

    private void loadContent() {
        if(mNavListInfo != null && mNavListInfo.hasContent() == true){
            final String cachePath = mNavListInfo.getCachePath();
            if(cachePath != null && !cachePath.equals("")){
                if (cachePath.startsWith(CACHE_PREFIX)) {
                    loadUrl(cachePath);
                } else {
                    loadUrl(CACHE_PREFIX + cachePath);
                }
            }else{
                loadUrl(DEFAULT_CACHE_PATH);
            }
        }
    }
    
    /**
     * 更新下载
     */
    NavListPageUpdater mNavListPageUpdater = null;
}
