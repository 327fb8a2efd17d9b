/*
 * A WebView that, when ConfigManager has a home URL other than the Constants.URL_NO_HOMEWEB
 * marker, applies browser preferences and loads that URL the first time it is attached to a
 * window. Otherwise it only hides itself. Installed clients pass page, dialog, media, download and
 * context-menu events to the NavigationListener that onFocusChanged last supplied. Many of these
 * callbacks use the listener in place of the default handling, others call both, and a few have no
 * default at all. The view registers for config changes at the end of performSettings and
 * unregisters in destroy. In between, onConfigChange re-applies single preferences by key.
 */
package com.mellario.browser.navigation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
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
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigChangeListener;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.js.MopoNtvJSObject;
import com.mellario.browser.utils.Constants;
import com.mellario.browser.utils.DeviceInfoUtil;
import com.mellario.browser.utils.UrlReplaceUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NavWebPage extends WebView implements NavigationFocusListener,
        ConfigChangeListener {

    /**
     * Assigned only in performSettings. Config-change registration also happens only there, so a
     * view hidden for lack of a home URL never receives onConfigChange and never reads this field.
     */
    private WebSettings mSettings;

    /**
     * Null until onFocusChanged runs. Every forwarding callback checks it before use, so events
     * that arrive before any focus change get default handling or none.
     */
    private NavigationListener mNavListener;
    /**
     * Cleared on the first onAttachedToWindow, so later detach and re-attach cycles do not reload
     * the home URL.
     */
    private boolean mFirstLayout = true;
    /**
     * Passed to the hidden setPageCacheCapacity through reflection in performSettings.
     */
    private static int PAGE_CACHE_CAPACITY = 20;

    private Context mContext;

    /**
     * Both constructors share one rule: an unset home URL (the marker default comes back) makes
     * the view INVISIBLE and skips all settings, clients and the JavaScript interface.
     */
    public NavWebPage(Context context) {
        super(context);
        mContext = context;
        String homeUrl = ConfigManager.getAppInfoHomeWebUrl(Constants.URL_NO_HOMEWEB);
        if (homeUrl.equals(Constants.URL_NO_HOMEWEB)) {
            this.setVisibility(View.INVISIBLE);
        } else {
            performSettings();
            initView(context);
        }
    }

    /**
     * Layout-inflation constructor with the same home-URL check as the one-argument constructor.
     */
    public NavWebPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        String homeUrl = ConfigManager.getAppInfoHomeWebUrl(Constants.URL_NO_HOMEWEB);
        if (homeUrl.equals(Constants.URL_NO_HOMEWEB)) {
            this.setVisibility(View.INVISIBLE);
        } else {
            performSettings();
            initView(context);
        }
    }
    
    /**
     * Each preference is read from ConfigManager with the default used again in onConfigChange
     * (true for booleans, MEDIUM for zoom, ON_DEMAND for plugins). The view registers as a config
     * listener last, so every setting exists before any change callback can arrive.
     */
    public void performSettings() {
        mSettings = getSettings();

        // Enable this, then Javascript function Window.open works
        mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Enable this, then window open works
        mSettings.setSupportMultipleWindows(true);

        mSettings.setJavaScriptEnabled(ConfigManager
                .getBrowserEnableJavascript(true));
        mSettings.setLoadsImagesAutomatically(ConfigManager
                .getBrowserEnableImages(true));

        // Enable this, then link's content+size fits screen size maximize
        mSettings.setUseWideViewPort(ConfigManager
                .getBrowserUseWideViewport(true));
        // Enables the WebView to be zoomed out so that it shows the whole page
        mSettings.setLoadWithOverviewMode(ConfigManager
                .getBrowserLoadWithOverview(true));

        mSettings.setSaveFormData(ConfigManager
                .getBrowserEnableFormData(true));
        mSettings.setSavePassword(ConfigManager
                .getBrowserEnablePasswords(true));
        // Enum valueOf needs the stored string to be an exact ZoomDensity constant name such as
        // "MEDIUM"; any other text throws IllegalArgumentException out of performSettings.
        mSettings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(ConfigManager
                .getDefaultZoomLevel(WebSettings.ZoomDensity.MEDIUM
                        .toString())));
        
        // to add mopo's UA String.
        String ua = mSettings.getUserAgentString();

        // Keeps the WebView's own user agent and appends " Mopo/" and a parenthesised group. The
        // group holds three DeviceInfoUtil values and Build.PRODUCT and Build.MODEL separated by
        // ';', then two more values joined by '*', shaped like "<default UA>
        // Mopo/x(y;z;PRODUCT;MODEL;a*b)".
        String mpua = ua
                + " Mopo/"
                + DeviceInfoUtil.getInstance().getBi()
                + "("
                + DeviceInfoUtil.getInstance().getBv()
                + ";"
                + DeviceInfoUtil.getInstance().getCi()
                + ";"
                + android.os.Build.PRODUCT
                + ";"
                + android.os.Build.MODEL
                + ";"
                + DeviceInfoUtil.getInstance().getW()
                + "*"
                + DeviceInfoUtil.getInstance().getH()
                + ")";

        mSettings.setUserAgentString(mpua);
        
        
        // CookieManager is a process-wide singleton, so this switch affects every WebView in the
        // app, not just this one.
        CookieManager.getInstance().setAcceptCookie(
                ConfigManager.getBrowserEnableCookies(true));
        // API 7 and below only have the boolean plugin switch. Later versions take a PluginState
        // parsed from its stored name, where a name that is not a constant throws as valueOf does
        // for zoom.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            mSettings.setPluginsEnabled(ConfigManager
                    .getBrowserEnablePluginsEclair(true));
        } else {
            mSettings.setPluginState(WebSettings.PluginState
                    .valueOf(ConfigManager
                            .getBrowserEnablePlugins(WebSettings.PluginState.ON_DEMAND
                                    .toString())));
        }

        // Enable zoom
        mSettings.setSupportZoom(true);

        // Enable window open
        mSettings.setSupportMultipleWindows(true);

        // Long presses must be enabled for the context menu built in initView to appear.
        setLongClickable(true);

        setScrollbarFadingEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setDrawingCacheEnabled(true);

        // Set WebSetting to make HTML5 work on WebView
        mSettings.setAppCachePath(getContext().getDir("appcache",
                Context.MODE_PRIVATE).getPath());
        mSettings.setAppCacheMaxSize((long) 5 * 1024 * 1024);
        mSettings.setAppCacheEnabled(true);

        /**
         * According to WebSetting class, PageCacheCapacity is a hidden method.
         * We use java reflection to set PageCacheCapacity.
         */
        Method m = null;
        // If the hidden method is absent or the call fails, the stack trace is printed and the
        // default capacity stays in place.
        try {
            m = mSettings.getClass().getDeclaredMethod("setPageCacheCapacity",
                    int.class);
            m.setAccessible(true);
            m.invoke(mSettings, PAGE_CACHE_CAPACITY);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSettings.setDatabaseEnabled(true);
        mSettings.setDomStorageEnabled(true);

        mSettings.setNeedInitialFocus(false);

        mSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        mSettings.setBuiltInZoomControls(true);
        mSettings.setSupportZoom(true);
        
        // From API 11 the public setting hides the on-screen zoom buttons while pinch zoom stays
        // on through setBuiltInZoomControls. Older versions use the reflective replacement in
        // hideZoomControl.
        if(Build.VERSION.SDK_INT >= 11) {
        	mSettings.setDisplayZoomControls(false);
        } else {
        	hideZoomControl();
        }
        
        // Paired with unregisterConfigChangeListener in destroy.
        ConfigManager.registerConfigChangeListener(this);
    }
    
    // 隐藏缩放按键
    private void hideZoomControl() {
    	
    	// Replaces WebView's private mZoomButtonsController field with a new controller whose zoom
    	// controls are GONE. If the field is missing or cannot be set, the trace is printed and
    	// the built-in controller stays.
    	try {
			Field zoomControlsField = WebView.class.getDeclaredField("mZoomButtonsController");
			zoomControlsField.setAccessible(true);
			ZoomButtonsController controller = new ZoomButtonsController(this);
			controller.getZoomControls().setVisibility(View.GONE);
			try {
				zoomControlsField.set(this, controller);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
    }

    /**
     * Runs only from the constructors when a home URL is configured. It installs the JavaScript
     * bridge, the WebViewClient and WebChromeClient forwarders, the download listener and the
     * context-menu builder.
     */
    private void initView(Context context) {

        // Page scripts reach a MopoNtvJSObject, which is given this view, under the global name
        // "mopontv".
        addJavascriptInterface(new MopoNtvJSObject(mContext, this), "mopontv");

        setWebViewClient(new WebViewClient() {

            // super is never called, so with no listener neither the dontResend nor the resend
            // message is sent here.
            @Override
            public void onFormResubmission(WebView view, Message dontResend,
                    Message resend) {
                if (mNavListener != null) {
                    mNavListener.navigationOnFormResubmission(view, dontResend,
                            resend);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mNavListener != null) {
                    mNavListener.navigationOnPageFinished(view, url,
                            view.getTitle());
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mNavListener != null) {
                    mNavListener.navigationOnPageStarted(view, url,
                            view.getTitle(), favicon);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                // The listener must proceed or cancel the handler itself. Only without a listener
                // does default handling apply.
                if (mNavListener != null) {
                    mNavListener.navigationOnReceivedSslError(view, handler,
                            error);
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // The listener is notified and the default handling still runs afterwards.
                if (mNavListener != null) {
                    mNavListener.navigationOnReceivedError(view, errorCode,
                            description, failingUrl);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                    HttpAuthHandler handler, String host, String realm) {
                if (mNavListener != null) {
                    mNavListener.navigationOnReceivedHttpAuthRequest(view,
                            handler, host, realm);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    String url) {
                // A null from the listener lets the WebView fetch the resource normally. A
                // response replaces the network load.
                return mNavListener != null ? mNavListener
                        .navigationShouldInterceptRequest(view, url) : super
                        .shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A true result from the listener stops the WebView from loading the URL itself.
                return mNavListener != null ? mNavListener
                        .navigationShouldOverrideUrlLoading(view, url) : super
                        .shouldOverrideUrlLoading(view, url);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                return mNavListener != null ? mNavListener
                        .navigationGetDefaultVideoPoster() : super
                        .getDefaultVideoPoster();
            }

            @Override
            public View getVideoLoadingProgressView() {
                return mNavListener != null ? mNavListener
                        .navigationGetVideoLoadingProgressView() : super
                        .getVideoLoadingProgressView();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog,
                    boolean userGesture, Message resultMsg) {
                // Pages can open windows because performSettings enables multiple windows. A
                // listener returning true is expected to deliver resultMsg with the new WebView.
                return mNavListener != null ? mNavListener
                        .navigationOnCreateWindow(view, dialog, userGesture,
                                resultMsg) : super.onCreateWindow(view, dialog,
                        userGesture, resultMsg);
            }

            @Override
            public void onHideCustomView() {
                if (mNavListener != null) {
                    mNavListener.navigationOnHideCustomView();
                } else {
                    super.onHideCustomView();
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    JsResult result) {
                // The alert, prompt and confirm handlers give the listener full control. Returning
                // true means it will confirm or cancel the JsResult itself.
                return mNavListener != null ? mNavListener.navigationOnJsAlert(
                        view, url, message, result) : super.onJsAlert(view,
                        url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                    String defaultValue, JsPromptResult result) {
                return mNavListener != null ? mNavListener.navigationOnJsPrompt(
                        view, url, message, defaultValue, result) : super
                        .onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url,
                    String message, JsResult result) {
                return mNavListener != null ? mNavListener
                        .navigationOnJsConfirm(view, url, message, result)
                        : super.onJsConfirm(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mNavListener != null) {
                    mNavListener.navigationOnProgressChanged(view, newProgress);
                } else {
                    super.onProgressChanged(view, newProgress);
                }
            }

            // Reached when the 5 MiB app-cache cap set in performSettings is exceeded. The
            // listener may raise the quota through quotaUpdater.
            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage,
                    long quota, WebStorage.QuotaUpdater quotaUpdater) {
                if (mNavListener != null) {
                    mNavListener.navigationOnReachedMaxAppCacheSize(
                            requiredStorage, quota, quotaUpdater);
                } else {
                    super.onReachedMaxAppCacheSize(requiredStorage, quota,
                            quotaUpdater);
                }
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                if (mNavListener != null) {
                    mNavListener.navigationOnReceivedIcon(view, icon);
                } else {
                    super.onReceivedIcon(view, icon);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The listener sees the title first and default handling always follows.
                if (mNavListener != null) {
                    mNavListener.navigationOnReceivedTitle(view, title);
                }
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (mNavListener != null) {
                    mNavListener.navigationOnShowCustomView(view, callback);
                } else {
                    super.onShowCustomView(view, callback);
                }
            }

            // Unlike the two-argument overload, this one calls both the listener and super.
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void onShowCustomView(View view, int requestedOrientation,
                    CustomViewCallback callback) {
                if (mNavListener != null) {
                    mNavListener.navigationOnShowCustomView(view,
                            requestedOrientation, callback);
                }
                super.onShowCustomView(view, requestedOrientation, callback);
            }

            // The listener is told of the prompt, but super still runs after it.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                if (mNavListener != null) {
                    mNavListener.navigationOnGeolocationPermissionsShowPrompt(
                            origin, callback);
                }
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                if (mNavListener != null) {
                    mNavListener.navigationOnGeolocationPermissionsHidePrompt();
                }
                super.onGeolocationPermissionsHidePrompt();
            }
        });

        // A download is only acted on when a listener exists. The current page URL from getUrl()
        // is passed as the last argument.
        setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                if (mNavListener != null) {
                    mNavListener.navigationOnDownloadStart(url, userAgent,
                            contentDisposition, mimetype, contentLength,
                            getUrl());
                }

            }
        });

        // Builds the long-press menu from the WebView hit test at the pressed spot.
        setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {

                // The cast holds because this menu listener is installed only on this NavWebPage.
                NavWebPage webView = (NavWebPage) v;
                HitTestResult supLastResult = webView.getHitTestResult();
                final HitTestResult lastResult = supLastResult;

                if (lastResult != null) {
                    // The extra is the image source or link target, depending on the hit type. It
                    // can be null.
                    final String url = lastResult.getExtra();
                    switch (lastResult.getType()) {
                    // Image hits get one "download image" item. It sends the image URL to the
                    // download path with the current user agent, a null content disposition, the
                    // "image/" MIME type and length 0, and ignores null or empty URLs.
                    case HitTestResult.IMAGE_TYPE:
                    case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                if (url != null && !url.equals("") && mNavListener != null) {
                                    mNavListener.navigationOnDownloadStart(url,
                                            getSettings().getUserAgentString(),
                                            null, "image/", 0, getUrl());
                                }
                                return true;
                            }
                        };
                        menu.add(
                                0,
                                0,
                                0,
                                getContext().getString(
                                        R.string.Main_MenuDownloadImage))
                                .setOnMenuItemClickListener(handler);
                        break;
                    // Unrecognised hits, such as plain text, get only the select-text item.
                    case HitTestResult.UNKNOWN_TYPE:
                        menu.add(
                                0,
                                1,
                                0,
                                getContext().getString(
                                        R.string.WebPageSelectText))
                                .setOnMenuItemClickListener(
                                        new MenuItem.OnMenuItemClickListener() {
                                            public boolean onMenuItemClick(
                                                    MenuItem item) {
                                                // selectText is looked up by name at run time. If it
                                                // is not found, the trace is printed and the shift
                                                // press below still runs.
                                                try {
                                                    WebView.class.getMethod(
                                                            "selectText")
                                                            .invoke(NavWebPage.this);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    // A left-shift key-down event is dispatched to this
                                                    // view after the selection call. Unlike the
                                                    // reflection failure above, any exception here is
                                                    // rethrown as AssertionError.
                                                    KeyEvent shiftPressEvent = new KeyEvent(
                                                            0,
                                                            0,
                                                            KeyEvent.ACTION_DOWN,
                                                            KeyEvent.KEYCODE_SHIFT_LEFT,
                                                            0, 0);
                                                    shiftPressEvent
                                                            .dispatch(NavWebPage.this);
                                                } catch (Exception e) {
                                                    throw new AssertionError(e);
                                                }
                                                return true;
                                            }
                                        });
                        break;
                    // Link hits get two items: open the link in a new tab through
                    // navigationBuildNewTab(url, true), and the same select-text action as for
                    // unknown hits.
                    case HitTestResult.SRC_ANCHOR_TYPE:
                        menu.add(
                                0,
                                0,
                                0,
                                getContext().getString(
                                        R.string.WebUrlOpenInTab))
                                .setOnMenuItemClickListener(
                                        new MenuItem.OnMenuItemClickListener() {
                                            public boolean onMenuItemClick(
                                                    MenuItem item) {
                                                if (mNavListener != null) {
                                                    mNavListener
                                                            .navigationBuildNewTab(
                                                                    url, true);
                                                }
                                                return true;
                                            }
                                        });
                        menu.add(
                                0,
                                1,
                                0,
                                getContext().getString(
                                        R.string.WebPageSelectText))
                                .setOnMenuItemClickListener(
                                        new MenuItem.OnMenuItemClickListener() {
                                            public boolean onMenuItemClick(
                                                    MenuItem item) {
                                                try {
                                                    WebView.class.getMethod(
                                                            "selectText")
                                                            .invoke(NavWebPage.this);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    KeyEvent shiftPressEvent = new KeyEvent(
                                                            0,
                                                            0,
                                                            KeyEvent.ACTION_DOWN,
                                                            KeyEvent.KEYCODE_SHIFT_LEFT,
                                                            0, 0);
                                                    shiftPressEvent
                                                            .dispatch(NavWebPage.this);
                                                } catch (Exception e) {
                                                    throw new AssertionError(e);
                                                }
                                                return true;
                                            }
                                        });
                        break;
                    // Editable fields, phone numbers, map addresses and email links add no items.
                    // Hit types not listed also fall through without items.
                    case HitTestResult.EDIT_TEXT_TYPE:
                    case HitTestResult.PHONE_TYPE:
                    case HitTestResult.GEO_TYPE:
                    case HitTestResult.EMAIL_TYPE:
                        break;
                    }
                }
            }
        });

    }

    /**
     * range is the largest scroll offset: scroll range minus visible extent. For example, range
     * 1000 and extent 400 give 600. Offset 0 with a negative direction gives false. With a
     * positive direction, offset 598 gives true and 599 gives false (599 < 599 fails). A range of
     * 0 always gives false.
     */
    public boolean canScrollHor(final int direction) {
        final int offset = computeHorizontalScrollOffset();
        final int range = computeHorizontalScrollRange()
                - computeHorizontalScrollExtent();
        if (range == 0)
            return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    /**
     * Unregisters before destroying, so config callbacks stop reaching this view before it is torn
     * down.
     */
    @Override
    public void destroy() {
        ConfigManager.unregisterConfigChangeListener(this);
        super.destroy();
    }

    /**
     * Below API 11 onPause is called through reflection, and any reflection failure is printed and
     * ignored. From 11 on it is called directly.
     */
    @SuppressLint("NewApi")
    public void doOnPause() {
        if (Build.VERSION.SDK_INT < 11) {
            try {
                WebView.class.getMethod("onPause").invoke(this);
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

    /**
     * Mirror of doOnPause for onResume, with the same API split and error handling.
     */
    @SuppressLint("NewApi")
    public void doOnResume() {
        if (Build.VERSION.SDK_INT < 11) {
            try {
                WebView.class.getMethod("onResume").invoke(this);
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

    /**
     * A non-empty URL goes through replaceUrl, then replaceCID, then replaceTIE with the context,
     * in that order. Null or empty URLs reach super unchanged. The home-URL loads in this class
     * also pass through here.
     */
    @Override
    public void loadUrl(String url) {
        if (url != null && !url.equals("")) {
            url = UrlReplaceUtil.replaceCID(UrlReplaceUtil.replaceUrl(url));
            url = UrlReplaceUtil.replaceTIE(url, getContext());
        }
        super.loadUrl(url);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is cleared even when no home URL is set, so this check runs only once per view.
        if (mFirstLayout) {
            String homeUrl = ConfigManager.getAppInfoHomeWebUrl(Constants.URL_NO_HOMEWEB);
            if (!homeUrl.equals(Constants.URL_NO_HOMEWEB)) {
                loadUrl(homeUrl);
            }
            mFirstLayout = false;
        }
    }

    /**
     * The listener is replaced whether focus is gained or lost. Only a gain also requests focus
     * for this view.
     */
    @Override
    public void onFocusChanged(boolean hasFocus, NavigationListener navListener) {
        if (hasFocus) {
            this.requestFocus();
        }
        mNavListener = navListener;
    }

    /**
     * Keys are matched by exact string. Each branch re-reads one preference with the same default
     * performSettings used, and unmatched keys change nothing.
     */
    @Override
    public void onConfigChange(String changeConfigType) {

        if (changeConfigType.equals("BrowserEnableJavascript")) {
            mSettings.setJavaScriptEnabled(ConfigManager
                    .getBrowserEnableJavascript(true));
        } else if (changeConfigType.equals("BrowserEnablePluginsEclair")) {
            // Each plugin key applies only on its own API range, matching the split in
            // performSettings.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
                mSettings.setPluginsEnabled(ConfigManager
                        .getBrowserEnablePluginsEclair(true));
            }
        } else if (changeConfigType.equals("BrowserEnablePlugins")) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                mSettings.setPluginState(WebSettings.PluginState
                        .valueOf(ConfigManager
                                .getBrowserEnablePlugins(WebSettings.PluginState.ON_DEMAND
                                        .toString())));
            }
        } else if (changeConfigType.equals("BrowserLoadWithOverview")) {
            mSettings.setLoadWithOverviewMode(ConfigManager
                    .getBrowserLoadWithOverview(true));
        } else if (changeConfigType.equals("BrowserEnableImages")) {
            mSettings.setLoadsImagesAutomatically(ConfigManager
                    .getBrowserEnableImages(true));
        } else if (changeConfigType.equals("BrowserUseWideViewPort")) {
            mSettings.setUseWideViewPort(ConfigManager
                    .getBrowserUseWideViewport(true));
        } else if (changeConfigType.equals("BrowserEnableFormData")) {
            mSettings.setSaveFormData(ConfigManager
                    .getBrowserEnableFormData(true));
        } else if (changeConfigType.equals("BrowserEnableCookies")) {
            CookieManager.getInstance().setAcceptCookie(
                    ConfigManager.getBrowserEnableCookies(true));
        } else if (changeConfigType.equals(Constants.APPINFO_HOMEWEBURL)) {
            // A home-URL change reloads only while the view is visible. A marker value leaves the
            // current page in place.
            if (getVisibility() == View.VISIBLE) {
                String homeUrl = ConfigManager.getAppInfoHomeWebUrl(Constants.URL_NO_HOMEWEB);
                if (!homeUrl.equals(Constants.URL_NO_HOMEWEB)) {
                    loadUrl(homeUrl);
                }
            }
        }

    }

}
