/*
 * Connects a browser tab's web page callbacks to the tab UI, dialogs, downloads and an image
 * cache. Page start, progress, finish, title and tab events are forwarded to the TabListener and
 * TabManager, each followed by a display refresh. Auth, SSL, JavaScript, form resubmission and
 * geolocation events each open a dialog that later answers the WebView's handler or callback.
 * Downloads go one of three ways: the store download path, the download dialog, or an external
 * viewer. Off Wi-Fi, jpg/jpeg/png requests can be answered from the local cache or an image proxy
 * at a chosen quality. The only mutable state is a re-entry flag for store downloads and the
 * geolocation alert that a later hide call must cancel.
 */
package com.mellario.browser.uiframe;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.download.DownloadApkDialog;
import com.mellario.browser.download.DownloadItem;
import com.mellario.browser.download.DownloadMgr;
import com.mellario.browser.history.HistoryManager;
import com.mellario.browser.main.CustomCacheManager;
import com.mellario.browser.main.Headers;
import com.mellario.browser.navigation.NavigationListener;
import com.mellario.browser.network.NetworkManager;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.tab.Tab;
import com.mellario.browser.tab.TabDownloadAlert;
import com.mellario.browser.tab.TabGeolocationPermissionsAlert;
import com.mellario.browser.tab.TabJSAlert;
import com.mellario.browser.tab.TabListener;
import com.mellario.browser.tab.TabManager;
import com.mellario.browser.tab.TabWebViewHttpAuthAlert;
import com.mellario.browser.tab.TabWebViewResubmissionAlert;
import com.mellario.browser.tab.TabWebViewWorker;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.UrlReplaceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every callback is handled on the objects given to the constructor, so these three references
 * must be set before the WebView starts calling in.
 */
public class TabNavigationClient implements NavigationListener {

    /**
     * Receives page lifecycle, display refresh, custom view, mail and external URL events, and
     * performs the tab switches.
     */
    private TabListener mTabListener;

    /**
     * Used for resources, the package manager and starting activities; intents started from it add
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not an Activity.
     */
    private Context mContext;

    /**
     * Creates tabs and loads URLs into the current tab.
     */
    private TabManager mTabManager;

    /**
     * Set only while downloadForMoPo runs, so a nested download callback for the same store path
     * during that synchronous call is ignored.
     */
    private boolean mDownloadingForMopo = false;

    /**
     * Holds the last geolocation prompt so the hide callback can cancel that same alert.
     */
    private TabGeolocationPermissionsAlert mGeolocationAlert = null;

    public TabNavigationClient(Context context, TabListener tabListener,
            TabManager tabManager) {
        mContext = context;
        mTabListener = tabListener;
        mTabManager = tabManager;
    }

    public void navigationRegisterForContextMenu(View view) {
        mTabListener.registerForContextMenu(view);
    }

    public void navigationUnregisterForContextMenu(View view) {
        mTabListener.unregisterForContextMenu(view);
    }

    /**
     * Tells the tab manager a navigation is starting before the load itself, so the manager's
     * loading state is set by the time the page begins.
     */
    public void navigationLoadUrl(String url) {
        mTabManager.onNavigationLoadingUrl();
        mTabManager.currentTabLoadUrl(url);
    }

    /**
     * Creates the tab first, then switches to it and refreshes, so the switch sees the new tab.
     */
    public void navigationBuildNewTab(String Url, boolean hasParent) {
        mTabManager.createNewTab(Url);
        mTabListener.changeToTab();
        mTabListener.updateDisplayInfo();
    }

    /**
     * The dialog owns both messages; choosing an option is expected to send one of them so the
     * WebView can go on.
     */
    public void navigationOnFormResubmission(WebView webView,
            Message dontResend, Message resend) {
        TabWebViewResubmissionAlert alert = new TabWebViewResubmissionAlert(
                webView.getContext(), dontResend, resend);
        alert.show();
    }

    /**
     * The title and favicon arguments are not used; the display refresh reads current state from
     * the listener side.
     */
    public void navigationOnPageStarted(WebView webView, String url,
            String title, Bitmap favicon) {
        mTabListener.onNavigationMainFrameStarted();
        mTabListener.updateDisplayInfo();
    }

    public void navigationOnPageFinished(WebView webView, String url,
            String title) {
        mTabListener.onNavigationMainFrameFinished();
        mTabListener.updateDisplayInfo();
    }

    /**
     * Each progress step both reports the percentage and redraws the display, so this runs many
     * times per page load.
     */
    public void navigationOnProgressChanged(WebView view, int newProgress) {
        mTabListener.onNavigationProgressChanged(newProgress);
        mTabListener.updateDisplayInfo();
    }

    public void navigationOnPageSelected(View page) {
        mTabListener.updateDisplayInfo();
    }

    /**
     * Chooses a download route: store URLs with a Content-Disposition take the store path, any
     * other "attachment" disposition opens the download dialog, and everything else is offered to
     * an external viewer if one exists.
     */
    public void navigationOnDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength,
            String referer) {
        // Since && binds tighter than ||, this reads as (referer mentions the store host AND
        // disposition present) OR (url mentions the store host AND disposition present); a null
        // referer only disables the first half.
        if (referer != null && referer.indexOf("m.store.example") != -1
                && contentDisposition != null ||
                url.indexOf("m.store.example") != -1 && contentDisposition != null) {
            // Raising the flag around the synchronous call drops any re-entrant store download
            // until this one returns.
            if (!mDownloadingForMopo) {
                mDownloadingForMopo = true;
                downloadForMoPo(url, userAgent, contentDisposition, mimetype,
                        contentLength, referer);
                mDownloadingForMopo = false;
            }
        } else if (contentDisposition != null
                && contentDisposition.regionMatches(true, 0, "attachment", 0, 10)) {
            // Attachments go straight to the download dialog
            if (!DownloadMgr.getInstance().isShowDownloadDialog()) {
                DownloadMgr.getInstance().setmIsShowDownloadDialog(true);
                DownloadMgr.getInstance().newDownloadDiag(url, userAgent,
                        contentDisposition, mimetype, contentLength, referer);
            }
        } else {
            // An ACTION_VIEW intent for the URL and its MIME type checks whether an installed app
            // can open the content directly.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = mContext.getPackageManager();
            // MATCH_DEFAULT_ONLY counts only activities that accept implicit intents, which are
            // the ones a plain startActivity could reach.
            ResolveInfo info = pm.resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // If a viewer exists, the user chooses in TabDownloadAlert, which also receives the
            // download parameters so it can fall back to downloading.
            if (info != null) {
                TabDownloadAlert alert = new TabDownloadAlert(mContext, intent);
                alert.setParams(url, userAgent,
                        contentDisposition, mimetype, contentLength, referer);
                alert.show();
            } else {
                // With no viewer, the same guarded download dialog as the attachment branch is
                // used.
                if (!DownloadMgr.getInstance().isShowDownloadDialog()) {
                    DownloadMgr.getInstance().setmIsShowDownloadDialog(true);
                    DownloadMgr
                            .getInstance().newDownloadDiag(url, userAgent,
                                    contentDisposition, mimetype, contentLength,
                                    referer);
                }
            }
        }
    }

    /**
     * Looks up an existing download by URL: status 4 opens the APK dialog activity, any other
     * known item is restarted (unless its status is 1) with a toast, and an unknown URL becomes a
     * new download item named from the headers or URL.
     */
    public void downloadForMoPo(String url, String userAgent,
            String contentDisposition, String mimetype,
            long contentLength, String referer) {
        DownloadItem item = DownloadMgr.getInstance()
                .getItemWithUrl(url);
        // Status values are compared as stored by DownloadMgr; only 4 leads to the install dialog
        // here.
        if (item != null
                && item.getStatus() == 4) {
            String fileName = null;
            fileName = DownloadMgr.getInstance()
                    .getFileNamefromUrl(url);

            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_DOWNLOAD_FILENAME", fileName);
            bundle.putString("BUNDLE_DOWNLOAD_TITLE", mContext.getResources()
                    .getString(R.string.download_apk_toast_title));
            // The message is the file name with the localized suffix appended directly, so the
            // resource string supplies its own leading space or punctuation.
            bundle.putString("BUNDLE_DOWNLOAD_MESSAGE", fileName
                    + mContext.getResources().getString(
                            R.string.download_apk_toast_message));

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("BUNDLE_DOWNLOAD", bundle);
            intent.setClass(mContext, DownloadApkDialog.class);

            mContext.startActivity(intent);
        } else if (item != null) {
            // An item already at status 1 is left as is; any other status is restarted under its
            // existing ID before the toast.
            if (item.getStatus() != 1) {
                DownloadMgr.getInstance().restartDownloadItem(item,
                        item.getID(), false);
            }
            Toast.makeText(mContext,
                    mContext.getString(R.string.download_tasks_added),
                    Toast.LENGTH_SHORT).show();
        } else {
            // File name from Content-Disposition: text after "attachment;" then after "filename=";
            // a leading quote is dropped and the name ends at the next quote. Example: attachment;
            // filename="my app.apk"; size=9 gives my app.apk. An unquoted value is kept up to the
            // end of the header.
            String fileName = null;
            if (contentDisposition != null
                    && contentDisposition.contains("attachment;")) {
                // The search starts after "attachment;", so a filename= before that token is not
                // used.
                int fileNameIndex = contentDisposition
                        .indexOf("attachment;")
                        + "attachment;".length();
                String tmpStr = contentDisposition.substring(fileNameIndex);
                if (tmpStr.contains("filename=")) {
                    fileNameIndex = tmpStr.indexOf("filename=")
                            + "filename=".length();
                    fileName = tmpStr.substring(fileNameIndex);
                    if (fileName.startsWith("\"")) {
                        fileName = fileName.substring(1);
                        if (fileName.contains("\"")) {
                            fileName = fileName.substring(0,
                                    fileName.indexOf("\""));
                        }
                    }
                }
            }

            if (fileName == null) {
                fileName = url.substring(url.lastIndexOf("/") + 1);

                if (fileName.contains("?")) {
                    fileName = fileName.substring(0, fileName.indexOf("?"));
                }
            }

            // URL-decoding turns app%20v2.apk into app v2.apk; a bad escape such as %zz makes
            // URLDecoder throw IllegalArgumentException, and the undecoded name is kept.
            String newfileName = fileName;
            try {
                newfileName = URLDecoder.decode(fileName);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // The two zeros are passed as given to the new item's remaining numeric parameters.
            DownloadMgr.getInstance().newDownloadItem(url, userAgent,
                    contentDisposition,
                    mimetype, newfileName, contentLength,
                    0, 0,
                    referer);
        }
    }

    /**
     * Answers an HTTP auth challenge without a dialog when the WebView allows reuse and has both a
     * stored username and password for this host and realm; otherwise it prompts.
     */
    public void navigationOnReceivedHttpAuthRequest(WebView view,
            HttpAuthHandler handler, String host, String realm) {
        String username = null;
        String password = null;

        // When the handler reports that stored credentials may not be reused, none are looked up
        // and the dialog always opens.
        boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

        if (reuseHttpAuthUsernamePassword && view != null) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            // Only a two-element result is taken as a username and password pair; null or any
            // other length leaves both null.
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }

        // Both values must be present; a stored username without a password still leads to the
        // dialog, which then receives nulls.
        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            TabWebViewHttpAuthAlert alert = new TabWebViewHttpAuthAlert(view,
                    handler, host, realm, username, password);
            alert.show();
        }
    }

    /**
     * Builds a warning from a header, a blank line, and one " - " line for each of the untrusted,
     * ID mismatch, expired and not-yet-valid flags present; e.g. an expired certificate with a
     * wrong host gives the header then the mismatch line then the expired line. Other error flags
     * add no line.
     */
    public void navigationOnReceivedSslError(WebView view,
            final SslErrorHandler handler, SslError error) {
        StringBuilder text = new StringBuilder();
        text.append(view.getResources().getString(R.string.Commons_SslWarningsHeader)).append("\n\n");
        if (error.hasError(SslError.SSL_UNTRUSTED)) {
            text.append(" - ").append(view.getResources().getString(R.string.Commons_SslUntrusted)).append("\n");
        }

        if (error.hasError(SslError.SSL_IDMISMATCH)) {
            text.append(" - ").append(view.getResources().getString(R.string.Commons_SslIDMismatch)).append("\n");
        }
        if (error.hasError(SslError.SSL_EXPIRED)) {
            text.append(" - ").append(view.getResources().getString(R.string.Commons_SslExpired)).append("\n");
        }
        if (error.hasError(SslError.SSL_NOTYETVALID)) {
            text.append(" - ").append(view.getResources().getString(R.string.Commons_SslNotYetValid)).append("\n");
        }

        // The page waits until the user picks a button: continue calls proceed and cancel calls
        // cancel, each after the dialog is dismissed.
        ApplicationUtils.showContinueCancelDialog(view.getContext(),
                android.R.drawable.ic_dialog_info,
                view.getResources().getString(R.string.Commons_SslWarning),
                text.toString(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        handler.proceed();
                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        handler.cancel();
                    }
                });
    }

    /**
     * Load errors are ignored here, so the WebView shows its own error page.
     */
    public void navigationOnReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        // nothing to do.
    }

    /**
     * Returns null so the WebView loads normally when Wi-Fi is up, the URL is not a jpg/jpeg/png,
     * or image quality is 100. Otherwise the image comes from the cache or the proxy according to
     * the WebView's cache mode. The do/while(false) lets each check exit with break.
     */
    public WebResourceResponse navigationShouldInterceptRequest(
            WebView view, String url) {
        InputStream is = null;
        WebResourceResponse wrp = null;
        CustomCacheManager.CacheResult result;
        String mimeType = null;
        int quality = 0;

        do {
            if (NetworkManager.isWifiAvailable()) {
                break;
            }
            if (!isImageUrl(url)) {
                break;
            }
            // The setting string is parsed as an integer with "100" as the argument given; a
            // non-numeric value makes Integer.valueOf throw NumberFormatException.
            quality = Integer.valueOf(ConfigManager.getDefaultImageSetting("100")).intValue();
            if (quality == 100) {
                break;
            }
            WebSettings settings = view.getSettings();
            // A break inside a case only leaves the switch, so each case ends with wrp holding its
            // answer, which is then returned.
            switch (settings.getCacheMode()) {
                // Cache first: a non-empty cached image is served as is; otherwise the cache
                // stream is closed and the image is fetched from the proxy with no validators.
                case WebSettings.LOAD_CACHE_ELSE_NETWORK:
                    result = CustomCacheManager.getCacheFile(url, null);
                    if (result != null) {
                        is = result.getInputStream();
                        if (is != null && result.getContentLength() != 0) {
                            mimeType = result.getMimeType();
                            if (mimeType != null
                                    && mimeType.toLowerCase(
                                            Locale.ENGLISH).startsWith(
                                            "image") == true) {
                                wrp = new WebResourceResponse(mimeType,
                                        result.getEncoding(), result.getInputStream());
                                break;
                            }
                        }
                    }
                    // Reached only when the cache entry was missing, empty or not an image, so the
                    // stream opened for the check is closed before going to the network.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    is = null;
                    wrp = getImageFromProxy(view, url, null, null, quality,
                            null, null, is);
                    break;
                // No cache: always asks the proxy, with no validators and no cached stream.
                case WebSettings.LOAD_NO_CACHE:
                    wrp = getImageFromProxy(view, url, null, null, quality,
                            null, null, null);
                    break;
                // Cache only: serve a cached image or return null; no proxy request is made in
                // this mode.
                case WebSettings.LOAD_CACHE_ONLY:
                    result = CustomCacheManager.getCacheFile(url, null);
                    if (result != null) {
                        is = result.getInputStream();
                        if (is != null && result.getContentLength() != 0) {
                            mimeType = result.getMimeType();
                            if (mimeType != null
                                    && mimeType.toLowerCase(
                                            Locale.ENGLISH).startsWith(
                                            "image") == true) {
                                wrp = new WebResourceResponse(mimeType,
                                        result.getEncoding(), result.getInputStream());
                                break;
                            }
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Null here hands the request back to the WebView, which applies its own
                    // cache-only rules.
                    wrp = null;
                    break;
                // Default mode: the cache lookup fills headerMap with any validators for the
                // entry, which decide between serving the cache and revalidating through the
                // proxy.
                default:
                    Map<String, String> headerMap = new HashMap<String, String>();
                    result = CustomCacheManager.getCacheFile(url, headerMap);
                    if (result != null) {
                        is = result.getInputStream();
                        if (is != null && result.getContentLength() != 0) {
                            mimeType = result.getMimeType();
                            if (mimeType != null
                                    && mimeType.toLowerCase(
                                            Locale.ENGLISH).startsWith(
                                            "image") == true) {
                                String etag = headerMap
                                        .get("if-none-match");
                                String lastModify = headerMap
                                        .get("if-modified-since");
                                // With no ETag or Last-Modified validator, the cached image is
                                // served without a network round trip.
                                if (etag == null && lastModify == null) {
                                    wrp = new WebResourceResponse(mimeType,
                                            result.getEncoding(), is);
                                } else {
                                    // Revalidate the cached image through the proxy
                                    wrp = getImageFromProxy(view, url, etag,
                                            lastModify, quality, mimeType,
                                            result.getEncoding(), is);
                                }
                                break;
                            }
                        }
                    }
                    // After a cache miss the stream is closed and set to null, so the proxy call
                    // below gets no cached stream to fall back on.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    is = null;
                    wrp = getImageFromProxy(view, url, null, null, quality,
                            null, null, is);
                    break;
            }
        } while (false);
        return wrp;
    }

    /**
     * Matches only by suffix and ignores case; a URL with a query string, such as a.jpg?w=1, or
     * another image type returns false and is not intercepted.
     */
    private boolean isImageUrl(String url) {
        if (url != null &&
                (url.toLowerCase(Locale.ENGLISH).endsWith(".jpg")
                        || url.toLowerCase(Locale.ENGLISH).endsWith(".jpeg") || url.toLowerCase(
                                Locale.ENGLISH).endsWith(".png"))) {
            return true;
        }
        return false;
    }

    /**
     * Fetches an image through the proxy at the given quality. A 200 image response is returned
     * and also queued for caching; a 304 returns the cached stream that was passed in, with the
     * caller's MIME type and encoding. Any other status, a bad URL or an I/O error gives null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private WebResourceResponse getImageFromProxy(WebView view, String url,
            String ifNoneMatch, String ifModifiedSince, int quality,
            String mimeType, String encoding, InputStream is) {
        WebResourceResponse wrp = null;
        HttpURLConnection con = null;
        InputStream imageStream = null;
        InputStream rspIs = null;
        do {
            try {
                URL imageUrl = new URL("https://proxy.example/imageproxy?source="
                        + URLEncoder.encode(url, "UTF-8") + "&quality=" + quality);
                con = (HttpURLConnection) imageUrl.openConnection();
                con.setRequestMethod("GET");
                // The cookies sent are those stored for the original image URL, not for the proxy,
                // so the proxy can fetch the image as the page would.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null && cookie.length() > 0) {
                    con.addRequestProperty("Cookie", cookie);
                }
                // The page URL is sent as Referer so images that check their referrer can still be
                // served.
                if (view.getUrl() != null && view.getUrl().length() > 0) {
                    con.addRequestProperty("Referer", view.getUrl());
                }
                if (ifNoneMatch != null) {
                    con.addRequestProperty("If-None-Match", ifNoneMatch);
                }
                if (ifModifiedSince != null) {
                    con.addRequestProperty("If-Modified-Since", ifModifiedSince);
                }
                con.connect();
                Headers headers = new Headers();
                headers.parseHeader(con);
                // Headers are parsed before the status is read, so they can be stored with the
                // cached copy.
                int httpStatusCode = con.getResponseCode();
                switch (httpStatusCode) {
                    case HttpURLConnection.HTTP_OK:
                        mimeType = con.getContentType();
                        encoding = con.getContentEncoding();
                        imageStream = con.getInputStream();
                        // A body is kept only if the length header is positive and the type starts
                        // with "image"; a response with no length (-1) falls through and gives
                        // null.
                        if (imageStream != null
                                && con.getContentLength() > 0
                                && mimeType != null
                                && mimeType.toLowerCase(
                                        Locale.ENGLISH).startsWith(
                                        "image") == true) {
                            // The body is read fully into memory and copied twice: one copy
                            // answers the WebView, the other goes to the cache worker, so neither
                            // reader affects the other.
                            ByteArrayOutputStream rspBaos = new ByteArrayOutputStream();
                            ByteArrayOutputStream cacheBaos = new ByteArrayOutputStream();
                            byte[] buff = new byte[4096];
                            int len = -1;
                            while ((len = imageStream.read(buff)) != -1) {
                                rspBaos.write(buff, 0, len);
                                cacheBaos.write(buff, 0, len);
                            }
                            byte[] rspBuff = rspBaos.toByteArray();
                            rspIs = new ByteArrayInputStream(rspBuff);
                            byte[] cacheBuff = cacheBaos.toByteArray();
                            InputStream cacheIs = new ByteArrayInputStream(
                                    cacheBuff);
                            TabWebViewWorker.CacheAddData data = new TabWebViewWorker.CacheAddData();
                            data.is = cacheIs;
                            data.mUrl = url;
                            data.mMimeType = mimeType;
                            data.mStatusCode = httpStatusCode;
                            data.mPostId = 0;
                            data.mHeaders = headers;
                            // Message 100 with the CacheAddData hands the copy to
                            // TabWebViewWorker's handler, so it is written to the cache on that
                            // handler's thread.
                            TabWebViewWorker.getHandler().
                                obtainMessage(100, data).
                                sendToTarget();
                        }
                        break;
                    // Not modified: the cached stream becomes the response body, and the finally
                    // block keeps it open because it equals rspIs.
                    case HttpURLConnection.HTTP_NOT_MODIFIED:
                        rspIs = is;
                        break;
                    default:
                        break;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The cached stream is still needed when it is handed back on 304
                if (is != null && is != rspIs) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    is = null;
                }
                // The network stream and connection are released on every path, since the 200 case
                // has already copied the body into memory.
                if (imageStream != null) {
                    try {
                        imageStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    imageStream = null;
                }
                if (con != null) {
                    con.disconnect();
                    con = null;
                }
            }
        } while (false);
        // 优化图片没有获取到的先直接返回空
        if (rspIs != null) {
            // The MIME type and encoding come from the proxy response on 200, or from the caller's
            // cache entry on 304.
            wrp = new WebResourceResponse(mimeType, encoding, rspIs);
        }
        return wrp;
    }

    /**
     * Returns true to stop the WebView loading the URL itself: external app schemes go to the
     * listener, clicks on email links go to the mail handler, and URLs needing CID or TIE
     * replacement are reloaded in replaced form.
     */
    public boolean navigationShouldOverrideUrlLoading(WebView view, String url) {
        boolean needStop = false;
        if (isExternalApplicationUrl(url)) {
            needStop = mTabListener.shouldTabOverrideUrlLoading(url);
        } else {
            // The hit test describes the last element the user touched; if it is null, nothing is
            // intercepted and false is returned.
            WebView.HitTestResult result = view.getHitTestResult();
            if (result != null) {
                if (result.getType() == WebView.HitTestResult.EMAIL_TYPE) {
                    needStop = mTabListener.shouldTabMailTo(url);
                } else {
                    // Reload URLs that need CID/TIE substitution
                    if (url != null && !url.equals("")) {
                        // Both replacements are applied, CID first and then TIE with the view's
                        // context; loading the result and returning true makes the replaced URL
                        // the one that actually loads.
                        if (UrlReplaceUtil.needReplaceCID(url) || UrlReplaceUtil.needReplaceTIE(url)) {
                            view.loadUrl(UrlReplaceUtil.replaceTIE(
                                    UrlReplaceUtil.replaceCID(url),
                                    view.getContext()));
                            needStop = true;
                        }
                    }
                }
            }
        }
        return needStop;
    }

    /**
     * A prefix match against a fixed list of schemes that the browser hands to other apps; the
     * match is case-sensitive, so "TEL:" is not caught.
     */
    private boolean isExternalApplicationUrl(String url) {
        if (url.startsWith("vnd.")
                || url.startsWith("rtsp://")
                || url.startsWith("itms://")
                || url.startsWith("itpc://")
                || url.startsWith("wtai://wp/")
                || url.startsWith("tel:")
                || url.startsWith("sms:")
                || url.startsWith("market://")) {
            return true;
        }
        return false;
    }

    public Bitmap navigationGetDefaultVideoPoster() {
        return BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.default_video_poster);
    }

    public View navigationGetVideoLoadingProgressView() {
        return LayoutInflater.from(mContext).inflate(
                R.layout.video_loading_progress,
                null);
    }

    /**
     * Opens a popup window as a new blank tab: the new tab's WebView goes into the transport, and
     * the message is sent even when no tab was created so the caller is not left waiting.
     */
    public boolean navigationOnCreateWindow(WebView view,
            boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // A null URL gives the new tab nothing to load; the requesting page's WebView fills it
        // through the transport.
        Tab newTab = mTabManager.createNewTab(null);
        mTabListener.changeToNavigationView();
        if (newTab != null) {
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newTab.getWebView());
        }
        // The message must be sent after setWebView, because sending it is what lets the WebView
        // attach the child window.
        resultMsg.sendToTarget();
        return true;
    }

    public void navigationOnHideCustomView() {
        mTabListener.onHideCustomView();
    }

    /**
     * Each JavaScript dialog type passes its own code to TabJSAlert (0 here, 1 for confirm, 2 for
     * prompt), and returning true tells the WebView that the dialog will answer the result.
     */
    public boolean navigationOnJsAlert(WebView view,
            String url, String message, JsResult result) {
        TabJSAlert.createAlertAndShow(0, view.getContext(),
                message, result, null, null);
        return true;
    }

    public boolean navigationOnJsPrompt(
            WebView view, String url, String message,
            String defaultValue, JsPromptResult result) {
        TabJSAlert.createAlertAndShow(2, view.getContext(),
                message, null, defaultValue, result);
        return true;
    }

    public boolean navigationOnJsConfirm(WebView view,
            String url, String message, JsResult result) {
        TabJSAlert.createAlertAndShow(1, view.getContext(),
                message, result, null, null);
        return true;
    }

    /**
     * Grants the current quota plus twice the requested amount, e.g. quota 1000 and required 300
     * give 1600, so the next few growths need no further request.
     */
    public void navigationOnReachedMaxAppCacheSize(long requiredStorage,
            long quota, WebStorage.QuotaUpdater quotaUpdater) {
        quotaUpdater.updateQuota(quota + 2 * requiredStorage);
    }

    public void navigationOnReceivedIcon(WebView view, Bitmap icon) {
    }

    /**
     * A new title is written to history under both the current and the original URL, then the
     * display is refreshed and a statistic is recorded for the current URL.
     */
    public void navigationOnReceivedTitle(WebView view, String title) {
        HistoryManager.update(title, view.getUrl(), view.getOriginalUrl());
        mTabListener.updateDisplayInfo();
        StatisticsManager.getInstance().addStatistic(2,
                3, view.getUrl(), 1);
    }

    public void navigationOnShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        mTabListener.onShowCustomView(view, callback);
    }

    /**
     * Overload that also passes the requested screen orientation to the listener.
     */
    public void navigationOnShowCustomView(View view, int requestedOrientation,
            WebChromeClient.CustomViewCallback callback) {
        mTabListener.onShowCustomView(view, requestedOrientation, callback);
    }

    /**
     * Each prompt replaces the stored alert, so a later hide cancels only the most recent one.
     */
    public void navigationOnGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        mGeolocationAlert = new TabGeolocationPermissionsAlert(mContext, origin, callback);
        mGeolocationAlert.show();
    }

    /**
     * Depends on a prompt having been shown first, since the alert field starts out null.
     */
    public void navigationOnGeolocationPermissionsHidePrompt() {
        mGeolocationAlert.cancel();
    }

}
