package com.mellario.browser.main;

import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient.CustomViewCallback;

/**
 * Callbacks a tab uses to report page, window and permission events to its host.
 */
public interface TabListener {

    /**
     * Interface fields are implicitly public, static and final, so implementors share these scheme
     * prefixes.
     */
    static final String SCHEME_TEL = "tel:";
    static final String SCHEME_MAILTO = "mailto:";
    static final String SCHEME_MARKET = "market://";
    /**
     * The query already follows "0,0?q=", so text appended directly forms a geo search URI.
     */
    static final String SCHEME_GEO = "geo:0,0?q=";
    static final String SCHEME_WTAI = "wtai://wp/";
    /**
     * The three WTAI prefixes below all begin with SCHEME_WTAI, so a test against SCHEME_WTAI also
     * matches each of them.
     */
    static final String SCHEME_WTAI_MC = "wtai://wp/mc;";
    static final String SCHEME_WTAI_SD = "wtai://wp/sd;";
    static final String SCHEME_WTAI_AP = "wtai://wp/ap;";
    static final String SCHEME_SMS = "sms:";

    /**
     * Notify the host application that a page has stopped loading. This method
     * is called only for main frame. When onPageFinished() is called, the
     * rendering picture may not be updated yet.
     * 
     * @param url
     *            The url of the page.
     */
    void onPageFinished(String url);

    /**
     * Notify the host application that a page has started loading. This method
     * is called once for the main frame. When onPageStarted() is called, the
     * rendering picture may not be updated yet.
     * 
     * @param url
     *            The url of the page.
     */
    void onPageStarted(String url);

    /**
     * Tell the host application the current progress of loading a page.
     * 
     * @param progress
     *            Current load progress.
     */
    void setLoadWebProgress(int progress);

    /**
     * Tell the host application to update the window count.
     */
    void updateWindowCount();

    /**
     * Tell the host application onGeolocationPermission request fuction
     */
    void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback);

    /**
     * Tell the host application onGeolocationPermission cancel request fuction
     */
    void onGeolocationPermissionsHidePrompt();

    /**
     * Notify the host application that the current page would like to show a
     * customized View by android webview's onShowCustomView() method
     * */
    void onShowCustomView(View view, CustomViewCallback callback);

    /**
     * Notify the host application that the current page would like to show a
     * customized View by android webview's onShowCustomView() method
     * */
    void onShowCustomView(View view, int requestedOrientation,
            CustomViewCallback callback);

    /**
     * Notify the host application that the current page would like to hide the
     * customized View by andorid webview's onHideCustomView() method
     * */
    void onHideCustomView();

    /**
     * onUrlLoading
     * 
     * @param str
     *            The url of the page.
     */
    void onUrlLoading(String str);

    /**
     * Callback used in Auth
     * */
    void setHttpAuthUsernamePassword(String host, String realm, String username, String password);

    boolean onMailTo(String url);

    boolean onExternalApplicationUrl(String url);
}
