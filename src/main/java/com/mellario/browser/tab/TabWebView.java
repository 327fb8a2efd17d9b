/*
 * A browser tab's WebView that applies stored settings at construction, keeps them in step through
 * config-change callbacks, sends URL loads through an APN check and URL rewriting, routes download
 * requests to dialogs, and can pin an advertisement view above the page as a title bar. advBlock
 * fetches page ad data, rolls the stored probability and hands an inflated frame to setTitle; a
 * data-update listener clears the ad state and posts a handler message so refreshAdvertView
 * rebuilds the block. setTitle uses a reflected platform method when one is found at load time.
 * Otherwise it adds a wrapper child view, and the drawing, scroll-metric and touch overrides shift
 * everything by the visible title height. onPause and onResume are guarded by mPause so each takes
 * effect once, and destroy must run to unregister from ConfigManager.
 */
package com.mellario.browser.tab;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.mellario.browser.R;
import com.mellario.browser.advertisement.AdvertisementBlock;
import com.mellario.browser.advertisement.AdvertisementLoadurlListener;
import com.mellario.browser.advertisement.AdvertisementManager;
import com.mellario.browser.apnurl.ApnUrlManager;
import com.mellario.browser.config.ConfigChangeListener;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.download.DownloadApkDialog;
import com.mellario.browser.download.DownloadItem;
import com.mellario.browser.download.DownloadMgr;
import com.mellario.browser.history.HistoryManager;
import com.mellario.browser.navigation.NavGridDao;
import com.mellario.browser.navigation.NavPageData;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.utils.DensityUtil;
import com.mellario.browser.utils.DeviceInfoUtil;
import com.mellario.browser.utils.UrlReplaceUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;

/**
 * Acts as its own config-change listener, download listener and ad-block callback target.
 */
public class TabWebView extends WebView implements ConfigChangeListener,
		DownloadListener, AdvertisementLoadurlListener {

	//++ Title advertisement
	public static final int WEB_ADV_POSITION_TOP = 6;

	private TouchBlockView tbv = new TouchBlockView(getContext());

	/**
	 * The `what` code for the ad refresh message; the handler refreshes on any message without
	 * reading it.
	 */
	private final int HANDLER_ADV_TOP_REFRESH = 1;

	private Context mContext;
	private Tab mTab;
	/**
	 * Holds a value from 0 to 100; mIsLoading is true whenever the last progress set was not 100.
	 */
	private int mLoadProgress = 0;
	private boolean mIsLoading = false;
	private boolean mPause = false;

	/**
	 * Static, so the reflection lookup in loadMethods runs once per process and all instances
	 * share its result.
	 */
	private static boolean mBoMethodsLoaded = false;
	/**
	 * Holds the TouchBlockView wrapper added by the fallback title-bar path; when null, the touch,
	 * draw and scroll overrides behave like a plain WebView.
	 */
	private View mTitleBar;
    /**
     * Set on ACTION_DOWN inside the visible title area and cleared by TouchBlockView on up or
     * cancel; while it is true, every event of the gesture goes to the title bar.
     */
    private boolean mTouchInTitleBar;
    /**
     * Snapshot of the visible title height taken while no move is in progress, so the page's y
     * shift stays fixed for the whole drag even as the title scrolls away.
     */
    private int mTitleBarOffs;
    private boolean mTouchMove;
	
    private WebSettings mSettings = null;
    

	private AdvertisementBlock mAdvBlockViewTitle;

	private LayoutInflater mInflater;
	private FrameLayout mFrameLayout;
	private RelativeLayout mAdv_TextOrImage;

	private NavPageData mNavPageData = null;
	private WebViewPageAdvertDao mNavGridDao = null;

	/**
	 * Used as a percentage by displayAd; -2 means it has not been read from page data yet, and 0
	 * makes advBlock return at once.
	 */
	private int mTopAdvProbability = -2;// negative: not loaded yet
	private int mBottomAdvProbability = -2;

	private ZoomButtonsController zoom_controll = null;
	
	private boolean isOnfocus = false;
	
	/**
	 * Lets a URL go to the APN manager only once in a row; an immediate repeat of the same URL
	 * takes the direct load path.
	 */
	private String mCurUrl = "";//last url handed to the APN url manager
	
	private int addDivHeight = 60;

	public TabWebView(Context context, Tab tab) {
		super(context);
		mContext = context;
		mTab = tab;
		mPause = false;

		// Replaces the field default with 40dp converted to pixels for this screen; this is the
		// height of the spacer div that addDivElementOnBottom appends.
		addDivHeight = DensityUtil.dip2px(mContext, 40f);

		mSettings = getSettings();
		
		//Settings
		mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mSettings.setSupportMultipleWindows(true);
		mSettings.setJavaScriptEnabled(ConfigManager.getBrowserEnableJavascript(true));
		mSettings.setLoadsImagesAutomatically(ConfigManager.getBrowserEnableImages(true));
		mSettings.setUseWideViewPort(ConfigManager.getBrowserUseWideViewport(true));
		mSettings.setLoadWithOverviewMode(ConfigManager.getBrowserLoadWithOverview(true));
		mSettings.setSaveFormData(ConfigManager.getBrowserEnableFormData(true));
		mSettings.setSavePassword(ConfigManager.getBrowserEnablePasswords(true));
		// The stored string must match a ZoomDensity constant name exactly, or valueOf throws
		// IllegalArgumentException.
		mSettings.setDefaultZoom(ZoomDensity.valueOf(ConfigManager.getDefaultZoomLevel(ZoomDensity.MEDIUM.toString())));		
		// API 7 and below only have the boolean plugin switch; later levels take a PluginState
		// name.
		if(Build.VERSION.SDK_INT <= 7 ){
			mSettings.setPluginsEnabled(ConfigManager.getBrowserEnablePluginsEclair(true));
		}else{
			mSettings.setPluginState(PluginState.valueOf(ConfigManager.getBrowserEnablePlugins(PluginState.ON_DEMAND.toString())));;
		}
		mSettings.setSupportZoom(true);
		mSettings.setSupportMultipleWindows(true);
		// getDir with mode 0 creates or opens a private app directory; the cache cap is 5 * 1024 *
		// 1024 = 5,242,880 bytes.
		mSettings.setAppCachePath(mContext.getDir("appcache", 0).getPath());
		mSettings.setAppCacheMaxSize(5 * 1024 * 1024);
		mSettings.setAppCacheEnabled(true);
		mSettings.setDatabaseEnabled(true);
		mSettings.setDomStorageEnabled(true);
		mSettings.setNeedInitialFocus(false);
		mSettings.setRenderPriority(RenderPriority.HIGH);
		mSettings.setBuiltInZoomControls(true);
		mSettings.setSupportZoom(true);
		// API 11 and up can hide the on-screen zoom buttons directly; older levels need the
		// reflective controller swap.
		if(Build.VERSION.SDK_INT >= 11) {
			mSettings.setDisplayZoomControls(false);
		} else {
			hideZoomControl();
		}
		try {
			   // setPageCacheCapacity is looked up by reflection on the runtime settings class; if
			   // it is absent the exception is printed and construction goes on.
			   Method method = mSettings.getClass().getDeclaredMethod("setPageCacheCapacity", new Class[]{int.class});
			   method.setAccessible(true);
			   method.invoke(mSettings, new Object[]{new Integer(20)});
			  } catch (Exception e) {
			   e.printStackTrace();
			}
		
		//++Update UA
		String ua = mSettings.getUserAgentString();
		// Appends a token to the default agent built from DeviceInfoUtil values, Build.PRODUCT,
		// Build.MODEL and a width*height pair.
		String mpua =ua+" Mopo/"+DeviceInfoUtil.getInstance().getBi()+"("+DeviceInfoUtil.getInstance().getBv()+";"+DeviceInfoUtil.getInstance().getCi()+";"+Build.PRODUCT+";"+Build.MODEL+";"+DeviceInfoUtil.getInstance().getW()+"*"+DeviceInfoUtil.getInstance().getH()+")";
		mSettings.setUserAgentString(mpua);
		//--Update UA
		
		setLongClickable(true);
		setScrollbarFadingEnabled(true);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		setDrawingCacheEnabled(true);
		CookieManager.getInstance().setAcceptCookie(ConfigManager.getBrowserEnableCookies(true));

		// ConfigManager keeps this view registered until destroy unregisters it.
		ConfigManager.registerConfigChangeListener(this);
		setDownloadListener(this);		

		loadMethods();
	}

	/**
	 * Unregisters first so no config callback reaches settings that are being torn down, then
	 * releases the ad block and DAO before the WebView itself.
	 */
	public void destroy() {
		//Unregister config change listener
		ConfigManager.unregisterConfigChangeListener(TabWebView.this);

		if(mAdvBlockViewTitle != null) {
			mAdvBlockViewTitle.destory();
		}

		mNavPageData = null;
		if(mNavGridDao != null) {
			mNavGridDao.destroy();
		}
		mNavGridDao = null;
		super.destroy();
	}

	public void onPause() {
		// Repeated onPause calls are no-ops, so the ad block and super.onPause run once per pause;
		// onResume mirrors this.
		if (!mPause) {

			if(mAdvBlockViewTitle != null) {
				mAdvBlockViewTitle.pause();
			}

			mPause = true;
			super.onPause();
		}
	}

	public void onResume() {
		if (mPause) {
			
			if(mAdvBlockViewTitle != null) {
				mAdvBlockViewTitle.resume();
			}
			
			mPause = false;
			super.onResume();
		}
	}

	/**
	 * range is content width minus visible width, so 0 means no horizontal scroll; a negative
	 * direction asks about scrolling left. Example: range 500, offset 499 gives left true and
	 * right false, because 499 < 499 fails.
	 */
	public boolean canScrollHor(int direction) {
		final int offset = computeHorizontalScrollOffset();
		final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		if (range == 0) return false;
		if (direction < 0) {
			return offset > 0;
		} else {
			return offset < range - 1;
		}
	}
	
	/**
	 * Uses the same computation and result as canScrollHor.
	 */
	public boolean canScrollHorizontal(int direction) {
		final int offset = computeHorizontalScrollOffset();
		final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		if (range == 0) return false;
		if (direction < 0) {
			return offset > 0;
		} else {
			return offset < range - 1;
		}
	}
	
	//++ Hide Zoom Control
	private ZoomButtonsController mZoomControl;
	
	/**
	 * Writes a controller whose zoom controls are GONE into WebView's private
	 * mZoomButtonsController field; any reflection failure is printed and the default controller
	 * stays.
	 */
	private void hideZoomControl() {
		try {
			Field zoomControl = WebView.class.getDeclaredField("mZoomButtonsController"); 
			zoomControl.setAccessible(true);
			mZoomControl = new ZoomButtonsController(this);
			mZoomControl.getZoomControls().setVisibility(View.GONE);
			zoomControl.set(this, mZoomControl);
			} catch (Exception e) {
			e.printStackTrace();
			}
	}
	
	/* (non-Javadoc)
	 * @see android.webkit.WebView#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Hidden again on every touch, since the controller can make its controls visible again.
		if(mZoomControl != null && mZoomControl.getZoomControls() != null) {
			mZoomControl.getZoomControls().setVisibility(View.GONE);
		}
		mTab.onTouch();
		return super.onTouchEvent(ev);
	};

	//-- Hide Zoom Control

	public void loadUrl(String url) {
		// A URL goes to the APN manager only if the manager exists, accepts it, and differs from
		// mCurUrl; otherwise it is rewritten and loaded directly.
		if(ApnUrlManager.getInstance() != null
				&& ApnUrlManager.getInstance().checkUrl(url) && !url.equals(mCurUrl)) {		
			mCurUrl = url;
			ApnUrlManager.getInstance().onLoadSpecificURL(url, TabWebView.this);
		} else {
            // Null or empty URLs skip the rewriting but are still passed to super.loadUrl.
            if (url != null && !url.equals("")) {
                url = UrlReplaceUtil.replaceCID(UrlReplaceUtil.replaceUrl(url));
                url = UrlReplaceUtil.replaceTIE(url, mContext);
            }
			// Clearing mCurUrl lets the next matching URL reach the APN manager again. Progress is
			// reported as finished until setProgress updates it.
			mCurUrl = "";
			mLoadProgress = 100;
			mIsLoading = false;
			super.loadUrl(url);
		}
	}

	public Tab getTab() {
		return mTab;
	}

	/**
	 * While progress is below 100 and the page has no title yet, history is updated with the URL
	 * in place of the title.
	 */
	public void setProgress(int progress) {
		mLoadProgress = progress;
		if (mLoadProgress != 100) {
			mIsLoading = true;
			String title = getTitle();
			if(title == null || title.equals("")){
				HistoryManager.update(getUrl(), getUrl(),getOriginalUrl());
			}
			
		} else {
			mIsLoading = false;
		}
	}

	public int getLoadProgress() {
		return mLoadProgress;
	}

	public boolean isLoading() {
		return mIsLoading;
	}

	/**
	 * Compares case-insensitively with the current URL; a null argument gives false.
	 */
	public boolean isSameUrl(String url) {
		if (url != null)
			return url.equalsIgnoreCase(getUrl()) ? true : false;
		else
			return false;
	}

	/**
	 * Only the argument is trimmed before the exact compare with the page title; null gives false.
	 */
	public boolean isSameTitle(String title) {
		if (title != null)
			return title.trim().equals(getTitle()) ? true : false;
		else
			return false;
	}

	/**
	 * Each known key re-reads its value from ConfigManager and applies it at once; keys not listed
	 * here are ignored.
	 */
	@Override
	public void onConfigChange(String changeConfigType) {
		if (changeConfigType.equals("DefaultZoomLevel")) {			
			mSettings.setDefaultZoom(ZoomDensity.valueOf(ConfigManager.getDefaultZoomLevel(ZoomDensity.MEDIUM.toString())));
		} else if (changeConfigType
				.equals("BrowserEnableJavascript")) {
			mSettings.setJavaScriptEnabled(ConfigManager.getBrowserEnableJavascript(true));
		} else if (changeConfigType
				.equals("BrowserEnablePluginsEclair")) {
			// Each plugin key takes effect only on the API range that supports its setting; on
			// other levels it is ignored.
			if(Build.VERSION.SDK_INT <= 7) {
				mSettings.setPluginsEnabled(ConfigManager.getBrowserEnablePluginsEclair(true));
			}
		} else if (changeConfigType
				.equals("BrowserEnablePlugins")) {
			if(Build.VERSION.SDK_INT > 7) {
				mSettings.setPluginState(PluginState.valueOf(ConfigManager.getBrowserEnablePlugins(PluginState.ON_DEMAND.toString())));
			}
		} else if (changeConfigType
				.equals("BrowserLoadWithOverview")) {
			mSettings.setLoadWithOverviewMode(ConfigManager.getBrowserLoadWithOverview(true));
		} else if (changeConfigType.equals("BrowserEnableImages")) {
			mSettings.setLoadsImagesAutomatically(ConfigManager.getBrowserEnableImages(true));
		}else if(changeConfigType.equals("BrowserUseWideViewPort")) {
			mSettings.setUseWideViewPort(ConfigManager.getBrowserUseWideViewport(true));
		}else if(changeConfigType.equals("BrowserEnableFormData")){
			mSettings.setSaveFormData(ConfigManager.getBrowserEnableFormData(true));
		}else if (changeConfigType.equals("BrowserEnableCookies")) {
			CookieManager.getInstance().setAcceptCookie(ConfigManager.getBrowserEnableCookies(true));
		}
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		String webUrl = getUrl();
		// The first branch needs a content disposition and a specific host inside either the page
		// URL or the download URL; mDownloadingForMopo stops a nested call from starting a second
		// download while one is being handled.
		if((webUrl != null && webUrl.indexOf("m.mopo.com") != -1 && contentDisposition != null) 
				|| (url.indexOf("m.mopo.com") != -1 && contentDisposition != null)) {
			if(!mDownloadingForMopo) {
				mDownloadingForMopo = true;
				downloadForMoPo(url, userAgent, contentDisposition, mimetype, contentLength);
				mDownloadingForMopo = false;
			}			
		} else if (contentDisposition != null
				&& contentDisposition.regionMatches(true, 0, "attachment", 0, 10)) {

			// The DownloadMgr flag keeps a second download dialog from opening while one is
			// showing.
			if (!DownloadMgr.getInstance().isShowDownloadDialog()) {
				DownloadMgr.getInstance().setmIsShowDownloadDialog(true);
				DownloadMgr.getInstance().newDownloadDiag(url, userAgent, contentDisposition, mimetype, contentLength, getUrl());
			}

		} else {

			// For inline content, looks for an activity able to view the URL with this MIME type;
			// if one exists the user gets an open-or-download alert, otherwise the download
			// dialog.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), mimetype);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ResolveInfo info = mContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

			if(info != null) {
				TabDownloadAlert tabDownloadAlert = new TabDownloadAlert(mContext, intent);
				tabDownloadAlert.setParams(url, userAgent, contentDisposition, mimetype, contentLength, getUrl());
				tabDownloadAlert.show();
			} else {

				if (!DownloadMgr.getInstance().isShowDownloadDialog()) {
					DownloadMgr.getInstance().setmIsShowDownloadDialog(true);
					DownloadMgr.getInstance().newDownloadDiag(url, userAgent, contentDisposition, mimetype, contentLength, getUrl());
				}
			}
		}


	}

	private boolean mDownloadingForMopo = false;

	/**
	 * An existing item with status 4 opens DownloadApkDialog; any other existing item is restarted
	 * unless its status is 1, and a toast confirms it; an unknown URL becomes a new download item.
	 */
	public void downloadForMoPo(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {

		final DownloadItem item =	DownloadMgr.getInstance().getItemWithUrl(url);

		if (item != null && item.getStatus() == 4) {

			String fileName = DownloadMgr.getInstance().getFileNamefromUrl(url);
			Bundle bundle = new Bundle();
			bundle.putString("BUNDLE_DOWNLOAD_FILENAME", fileName);
			bundle.putString("BUNDLE_DOWNLOAD_TITLE", mContext.getResources().getString(R.string.download_apk_toast_title));
			bundle.putString("BUNDLE_DOWNLOAD_MESSAGE", fileName + mContext.getResources().getString(R.string.download_apk_toast_message));

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("BUNDLE_DOWNLOAD", bundle);
			intent.setClass(mContext, DownloadApkDialog.class);
			mContext.startActivity(intent);
		}else if(item != null) {

			if(item.getStatus() != 1) {
				DownloadMgr.getInstance().restartDownloadItem(item, item.getID(), false);
			}		
			
			Toast.makeText(mContext, mContext.getString(R.string.download_tasks_added),Toast.LENGTH_SHORT).show();
		} else {
			String newfileName = null;

			if(contentDisposition != null && contentDisposition.contains("attachment;")) {

				// 11 is the length of "attachment;". Example: `attachment; filename="app.apk"`
				// gives ` filename="app.apk"`, then `"app.apk"`, then `app.apk"` after the leading
				// quote is dropped, and finally `app.apk`. An unquoted name keeps everything after
				// filename=.
				String tmpStr = contentDisposition.substring(contentDisposition.indexOf("attachment;") + 11);
				if(tmpStr.contains("filename=")) {
					newfileName = tmpStr.substring(tmpStr.indexOf("filename=") + 9);
					if(newfileName.startsWith("\"")) {
						newfileName = newfileName.substring(1);
						if(newfileName.contains("\"")) {
							newfileName = newfileName.substring(0, newfileName.indexOf("\""));
						}
					}
				}
			}

			if(newfileName == null) {
				newfileName = url.substring(url.lastIndexOf("/") + 1);
				if (newfileName.contains("?")) {
					newfileName = newfileName.substring(0, newfileName.indexOf("?"));
				}
			}

			try {
				// The one-argument decode uses the platform default charset; a malformed escape
				// throws IllegalArgumentException and the raw name is kept.
				newfileName = URLDecoder.decode(newfileName);
			} catch (IllegalArgumentException e) {
				// keep the undecoded name
			}
			// Runs after decoding, so an encoded separator cannot leave a directory part;
			// `..%2Fx%2Fy.apk` ends up as `y.apk`.
			newfileName = baseFileName(newfileName);
			
			//	Add a new Download Item
			DownloadMgr.getInstance().newDownloadItem(url, userAgent, contentDisposition, mimetype, newfileName, contentLength, 0, 0, getUrl());
		}
	}

	/**
	 * Cuts after whichever of '/' or '\\' comes last; a name with neither comes back unchanged.
	 */
	private static String baseFileName(String name) {
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return idx >= 0 ? name.substring(idx + 1) : name;
	}

	private static Method setEmbeddedTitleBarMethod = null;

	@SuppressWarnings("unchecked")
	private void loadMethods() {
		if (!mBoMethodsLoaded) {
			try {
				final Class cls = WebView.class;
				setEmbeddedTitleBarMethod = cls.getMethod(
						"setEmbeddedTitleBar", new Class[] { View.class });
			} catch (Exception ex) {
				android.util.Log.e("Webview loadMethods",
						"could not find setEmbeddedTitleBar", ex);
			}
			mBoMethodsLoaded = true;
		}
	}

	/**
	 * The first call asks the DAO for page ad data and registers a listener; on update the
	 * listener drops the old block, resets the probability sentinel and posts a handler message.
	 * Every call that has a top block id rolls displayAd, and only a passing roll embeds the ad.
	 */
	public void advBlock() {

		if(ConfigManager.getNeverShowAd()) return;
		if(mTopAdvProbability == 0) return;

		if(mNavPageData == null) {
			mNavGridDao = WebViewPageAdvertDao.getInstance(mContext);

			mNavPageData = mNavGridDao.getNavPageData(new NavGridDao.NavPageDataLoaderListener() {
				@Override
				public void onNavPageDataUpdated(NavPageData oldNavPageData,
						NavPageData newNavPageData) {
					mNavPageData = newNavPageData;
					if(mAdvBlockViewTitle != null) {
						mAdvBlockViewTitle.destory();
					}
					if(AdvertisementManager.getInstance() != null) {
						AdvertisementManager.getInstance().setWebViewUpdateTime(0L);
					}
					mTopAdvProbability = -2;

					mAdvBlockViewTitle = null;

					Message msgAdvBlockUpdate = Message.obtain(mHandler, HANDLER_ADV_TOP_REFRESH);
					msgAdvBlockUpdate.sendToTarget();
				}
			});
		}	

		if(mNavPageData != null && mNavPageData.getTopAdvBlockId() != 0) {

			// Read from page data only while the sentinel is negative, so later calls reuse the
			// same percentage.
			if(mTopAdvProbability < 0) {
				mTopAdvProbability = mNavPageData.getTopAdvProbability();
			}

			if(displayAd(mTopAdvProbability)) {

				// The frame is inflated once and reused; only its inner RelativeLayout is refilled
				// when a new block is built.
				if(mFrameLayout == null) {
					if (mInflater == null) {
						mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					}
					mFrameLayout = (FrameLayout) mInflater.inflate(R.layout.adv_webpage, null);
					mAdv_TextOrImage = (RelativeLayout) mFrameLayout.findViewById(R.id.adv_webpage_adv);
				}

				if(mAdvBlockViewTitle == null) {
					mAdvBlockViewTitle = new AdvertisementBlock(
							mContext,
							TabWebView.this,
							mNavPageData.getTopAdvBlockId(),
							WEB_ADV_POSITION_TOP,
							true,
							true);

					if(mAdvBlockViewTitle != null) {
						mAdv_TextOrImage.removeAllViews();
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
						mAdv_TextOrImage.addView((View) mAdvBlockViewTitle.getView(),params);
					} else {
						return;
					}
				}

				// Embeds the frame on each passing roll; setTitle ignores a view it already holds
				// on the fallback path.
				addAd();// (ad on)
			}
		}	
	}

	/**
	 * Rebuilds the block into the frame the same way advBlock does, but makes no probability roll
	 * and does not call addAd. The handler calls it after the listener has set the block to null.
	 */
	public void refreshAdvertView() {
		if(mNavPageData != null && mNavPageData.getTopAdvBlockId() != 0) {

			if(mTopAdvProbability < 0) {
				mTopAdvProbability = mNavPageData.getTopAdvProbability();
			}

			if(mFrameLayout == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				mFrameLayout = (FrameLayout) mInflater.inflate(R.layout.adv_webpage, null);
				mAdv_TextOrImage = (RelativeLayout) mFrameLayout.findViewById(R.id.adv_webpage_adv);
			}

			if(mAdvBlockViewTitle == null) {
				mAdvBlockViewTitle = new AdvertisementBlock(
						mContext,
						TabWebView.this,
						mNavPageData.getTopAdvBlockId(),
						WEB_ADV_POSITION_TOP,
						true,
						true);

				if(mAdvBlockViewTitle != null) {
					mAdv_TextOrImage.removeAllViews();
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					mAdv_TextOrImage.addView((View) mAdvBlockViewTitle.getView(),params);
				}
			}

		}		
	}

	/**
	 * Math.random returns a value in [0,1), so n*100 is in [0,100). A probability of 30 passes
	 * about 30% of the time, 0 or less never passes, and 100 or more always passes.
	 */
	public Boolean displayAd(int probability)	{

		double n = Math.random();

		boolean makeAd = (n * 100 < probability);

		return makeAd;
	}

	public void addAd() {

		// API 16 and up get a spacer div at the page end, giving room to scroll past the last
		// content while the title bar takes space on top.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {//Android 4.1~
			addDivElementOnBottom();
		} 	

		setTitle(mFrameLayout);
	}

	/**
	 * Passing null removes the embedded title bar on both setTitle paths.
	 */
	public void killAd() {
		setTitle(null);
	}

	//++calback from advertisement block view;
	@Override
	public void LoadUrl(int eventType, int sourceType, String sourceData, int sourceCount) {
		StatisticsManager.createInstance(getContext())
		.addStatistic(eventType, sourceType, sourceData, sourceCount);

		loadUrl(sourceData);
	}

	@Override
	public void NeverShowAd(boolean nevershow) {
		ConfigManager.setNeverShowAd(true);
		mFrameLayout = null;
		killAd();
	}
	//--calback from advertisement block view;

	public void setTitle(View view) {
		if (setEmbeddedTitleBarMethod != null) {
    		try {
    			setEmbeddedTitleBarMethod.invoke(this,new Object[] { view });
    		} catch (Exception ex) {
    			android.util.Log.e("setEmbeddedTitleBarMethod", "failed to call setEmbeddedTitleBar", ex);
    		}			
		} else {
			setEmbeddedTitleBarJellyBean(view);
		}
	}

	/**
	 * Title-bar gestures get y plus scrollY before reaching the wrapper. Page gestures get y minus
	 * the title offset, clamped at 0. Example: 50px of title visible and a touch at y=120 give the
	 * page y=70.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = false;
		if (mTitleBar != null) {
			final int sy = getScrollY();
			final int visTitleHeight = getVisibleTitleHeightCompat();
			final float x = event.getX();
			float y = event.getY();

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (y <= visTitleHeight) {
					mTouchInTitleBar = true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mTouchMove = false;
				break;
			case MotionEvent.ACTION_MOVE:
				mTouchMove = true;
				break;
			}

			// Stays true from the down event until TouchBlockView sees up or cancel, so a drag
			// that leaves the title area still goes to the title bar.
			if (mTouchInTitleBar) {
				y += sy;
				event.setLocation(x, y);
				result = mTitleBar.dispatchTouchEvent(event);

			} else {
				if (!mTouchMove) {
					mTitleBarOffs = getVisibleTitleHeightCompat();
				}
				y = y - mTitleBarOffs;
				if (y < 0) {
					y = 0;
				}
				event.setLocation(x, y);
				result = super.dispatchTouchEvent(event);				
			}

		} else {
			result = super.dispatchTouchEvent(event);
		}

		return result;
	}

	/**
	 * Wraps the embedded view. It passes events on only during a title-bar gesture and clears the
	 * flag when the gesture ends, so the next down event is checked again.
	 */
	private class TouchBlockView extends FrameLayout {
		public TouchBlockView(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			boolean result = false;
			if (mTouchInTitleBar) {
				switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mTouchInTitleBar = false;
					break;
				default:
					break;
				}
				result = super.dispatchTouchEvent(ev);
			}
			return result;
		}
	}

	/**
	 * The page extent leaves out the visible title. Example: an 800px view with 100px of title
	 * showing gives 700.
	 */
	@Override
	protected int computeVerticalScrollExtent() {
		if (mTitleBar == null) {
			return super.computeVerticalScrollExtent();
		} else {
			return getViewHeightWithTitle() - getVisibleTitleHeightCompat();
		}
	}

	/**
	 * Content offset ignores the title rows, clamped at 0. Example: scrollY 30 with a 100px title
	 * gives 0.
	 */
	@Override
	protected int computeVerticalScrollOffset() {
		if (mTitleBar == null) {
			return super.computeVerticalScrollOffset();
		} else {
			return Math.max(getScrollY() - getTitleHeight(), 0);
		}
	}

	/**
	 * Subtracts the horizontal scrollbar only when it takes layout space rather than overlaying
	 * the content.
	 */
	private int getViewHeightWithTitle() {
		int height = getHeight();
		if (isHorizontalScrollBarEnabled() && !overlayHorizontalScrollbar()) {
			height -= getHorizontalScrollbarHeight();
		}
		return height;
	}

	/**
	 * The computed path is the title height minus the clamped scroll. Example: with a 100px title,
	 * scrollY 30 gives 70, scrollY 150 gives 0, and an overscroll of -20 counts as 0 and gives
	 * 100.
	 */
	private int getVisibleTitleHeightCompat() {
		// need to restrict mScrollY due to over scroll
		if (mTitleBar == null && mNativeGetVisibleTitleHeightMethod != null) {
			try {
				return ((Integer) mNativeGetVisibleTitleHeightMethod
						.invoke(this)).intValue();
			} catch (Exception e) {
				// nothing
			}
		}
		return Math.max(getTitleHeight() - Math.max(0, getScrollY()), 0);
	}

	private int getTitleHeight() {
		return mTitleBar != null ? mTitleBar.getHeight() : 0;
	}

	/**
	 * Reused on every draw so onDraw allocates nothing.
	 */
	private Rect mClipBounds = new Rect();

	/**
	 * Clips to the visible rectangle in scrolled coordinates and moves the page down by the
	 * visible title height so it draws below the title. save/restore undoes both changes for the
	 * rest of the drawing.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		if (mTitleBar != null) {
			final int sy = getScrollY();
			final int sx = getScrollX();
			mClipBounds.top = sy;
			mClipBounds.left = sx;
			mClipBounds.right = mClipBounds.left + getWidth();
			mClipBounds.bottom = mClipBounds.top + getHeight();
			canvas.clipRect(mClipBounds);
			mMatrix.set(canvas.getMatrix());
			int titleBarOffs = getVisibleTitleHeightCompat();
			if (titleBarOffs < 0) {
				titleBarOffs = 0;
			}

			mMatrix.postTranslate(0, titleBarOffs);
			canvas.setMatrix(mMatrix);
		}
		super.onDraw(canvas);
		canvas.restore();
	}

	/**
	 * Keeps the title bar pinned horizontally at scrollX and shifts it up by scrollY, so it
	 * scrolls off vertically with the page.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		canvas.save();
		if (child == mTitleBar) {
			mTitleBar.offsetLeftAndRight(getScrollX() - mTitleBar.getLeft());

			mMatrix.set(canvas.getMatrix());
			mMatrix.postTranslate(0, -getScrollY());
			canvas.setMatrix(mMatrix);
		}
		final boolean result = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return result;
	}

	/**
	 * Shared scratch matrix for onDraw and drawChild; each one overwrites it from the canvas
	 * before use.
	 */
	private Matrix mMatrix = new Matrix();

	/**
	 * Starts the scrollbar below the visible title; during overscroll (sy < 0) its top also moves
	 * down by -sy.
	 */
	@Override
	protected void onDrawVerticalScrollBar(Canvas canvas,
			Drawable scrollBar, int l, int t, int r, int b) {
		final int sy = getScrollY();
		if (sy < 0) {
			t -= sy;
		}
		scrollBar.setBounds(l, t + getVisibleTitleHeightCompat(), r, b);
		scrollBar.draw(canvas);
	}

	/**
	 * Does nothing for the view it already holds. Otherwise it removes the old wrapper and wraps
	 * the new view in a TouchBlockView placed at 0,0; null leaves no title bar. mOriView tracks
	 * the caller's view and mTitleBar the wrapper.
	 */
	private void setEmbeddedTitleBarJellyBean(View v) {		
		if (mOriView != v) {

			if (mTitleBar != null) {
				removeView(mTitleBar);
			}

			mOriView = v;
			if (v != null) {
				TouchBlockView tbv = new TouchBlockView(getContext());
				FrameLayout.LayoutParams tbvParams =
						new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT , LayoutParams.WRAP_CONTENT);
				tbv.addView(v, tbvParams);
				mTitleBar = tbv;

				getTitleHeight();

				AbsoluteLayout.LayoutParams vParams =
						new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0);

				addView(tbv, vParams);



			} else {
				mTitleBar = null;
			}
		}
	}

	private View mOriView;

	private Method mNativeGetVisibleTitleHeightMethod;

	/**
	 * Runs checkVideoFunc once if it is defined; it uses super.loadUrl, so no APN check or
	 * rewriting applies.
	 */
	public void startVideoCheckOnlyone(){

		String loadString = "javascript: if ( checkVideoFunc != undefined ) checkVideoFunc(); ";
		super.loadUrl(loadString);

	}

	/**
	 * Runs the check every 1000 ms and stores the id in `interval`, so checkVideoFunc can stop the
	 * timer once it finds video.
	 */
	public void startVideoCheckAlway(){

		String loadString = "javascript: if ( checkVideoFunc != undefined ) { interval = setInterval(\"checkVideoFunc()\",1000);}";
		super.loadUrl(loadString);
	}

	/**
	 * Defines `interval` and checkVideoFunc and must run before either start method. The function
	 * first looks for video elements, then for object and embed elements of the flash MIME type.
	 * It reports to the page object `hardwareAccelerateObject`, clearing the timer on a hit.
	 */
	public void addVideoCheckJavascript(){

		String loadString = "javascript: var interval = -1; " +
				"function checkVideoFunc(){ " +
				"var videoElements = document.getElementsByTagName(\"video\"); " +
				"if ( videoElements.length != 0 ) { hardwareAccelerateObject.webPageHasVideo(); clearInterval(interval); return;} " +
				"var objectElements = document.getElementsByTagName(\"object\"); " +
				"for ( " +
				"var i = 0 ; i < objectElements.length; i++ ) " +
				"{ " +
				"var type = objectElements[i].type;" +
				"if ( type == \"application/x-shockwave-flash\" )" +
				"{ " +
				"hardwareAccelerateObject.webPageHasVideo(); clearInterval(interval); return;" +
				"}" +
				"}" +
				"var embedElements = document.getElementsByTagName(\"embed\"); " +
				"for ( " +
				"var i = 0 ; i < embedElements.length; i++ " +
				") " +
				"{ " +
				"var type = embedElements[i].type; if ( type == \"application/x-shockwave-flash\" )" +
				" " +
				"{ hardwareAccelerateObject.webPageHasVideo(); clearInterval(interval); " +
				"return; " +
				"}" +
				"} " +
				"" +
				" hardwareAccelerateObject.webPageDontHaveVideo();" +
				"}";
		super.loadUrl(loadString);
	}

	/**
	 * Bound to the looper of the thread that builds the view, so the refresh posted by the
	 * data-update listener runs on that thread.
	 */
	private Handler mHandler = new Handler () {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			refreshAdvertView();
		}//handleMessage
	};	

	// Appends a transparent spacer div at the bottom of the page
	public void addDivElementOnBottom() {
		// Appends a transparent div that is addDivHeight pixels tall to the first body element,
		// for example "80px" when addDivHeight is 80; it goes through super.loadUrl to skip URL
		// handling.
		String addJs = "javascript: " +
				"var mbody = document.getElementsByTagName('body')[0]; " +
				"var mdiv = document.createElement(" + "\"" + "div" + "\")" + "; " +
				"mdiv.style.height = " + "\"" + addDivHeight + "px" + "\"" + "; " +
				"mdiv.style.backgroundColor = " + "\"" + "rgba(0,0,0,0)" + "\"" + "; " +
				"mbody.appendChild(mdiv);";

		super.loadUrl(addJs);
	}
}
