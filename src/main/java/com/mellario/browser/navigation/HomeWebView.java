/*
 * Wraps a CustomWebView used as the home page and wires up its clients, download handling and
 * long-press menu. HomeWebViewCreate builds the view, and mActivity must already be set through
 * SetMainActivity, because the view client, the menus and the location prompt use it. Both clients
 * report into one HomWebViewListener, which records loading state and progress for isloading and
 * getProgress and forwards most events to NavSite's home listener. destroy releases the web view
 * and clears the reference.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.mellario.browser.R;
import com.mellario.browser.download.DownloadMgr;
import com.mellario.browser.main.CustomWebChromeClient;
import com.mellario.browser.main.CustomWebView;
import com.mellario.browser.main.CustomWebViewClient;
import com.mellario.browser.main.GeolocationPermissionsPrompt;
import com.mellario.browser.main.MainActivity;
import com.mellario.browser.main.NavSite;
import com.mellario.browser.main.TabListener;
import com.mellario.browser.main.TabManager;

/**
 * @description :webview类
 * 
 */
public class HomeWebView extends LinearLayout {
	/**
	 * Both are updated by HomWebViewListener on page start and finish, mProgress also on progress.
	 */
	private boolean isloading = false;
	private int mProgress =0;
	private MainActivity mActivity;
	private CustomWebView mHomewebview;
	/**
	 * One listener instance is shared by the view client and the chrome client, so both update the
	 * same loading state.
	 */
	private HomWebViewListener listener = new HomWebViewListener();
	private TabManager mTabManager;

	public HomeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeWebView(Context context) {
		super(context, null);
	}

	public void SetMainActivity(MainActivity mainActivity) {
		this.mActivity = mainActivity;
	}

	/**
	 * The web view is built from MainActivity.INSTANCE, not from this view's context, then added
	 * as this layout's only child, filling it.
	 */
	public void HomeWebViewCreate(TabManager tabManaget) {
		mTabManager = tabManaget;
		mHomewebview = new CustomWebView(MainActivity.INSTANCE);
		
		mHomewebview.setWebViewClient(new CustomWebViewClient(mActivity,
				listener,false,null));
        mHomewebview.setWebChromeClient(new CustomWebChromeClient(
				MainActivity.INSTANCE, mTabManager, listener));
		mHomewebview.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// Downloads started by the page open DownloadMgr's dialog with the server's headers passed
		// through.
		mHomewebview.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				DownloadMgr.getInstance().newDownloadDiag(url, userAgent,
						contentDisposition, mimetype, contentLength);
			}
		});
		// Builds the long-press menu from the hit-test type: unknown content gets Select Text,
		// links get Open in Tab plus Select Text, and images get Download Image; other types get
		// no items.
		mHomewebview.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
		
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				  final CustomWebView webview = (CustomWebView) v;
		          final WebView.HitTestResult result = webview.getHitTestResult();
		          if (result != null) {
					final String extra = result.getExtra();
					int type = result.getType();
					if (type == WebView.HitTestResult.UNKNOWN_TYPE) {
						menu.add(0, 1, 0, mActivity.getString(R.string.WebPageSelectText)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									try {
										// selectText is invoked by reflection, and a failure is
										// only logged, so the key event below is still sent.
										WebView.class.getMethod("selectText").invoke(HomeWebView.this.mHomewebview);
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									try {
										// A left-Shift key-down is dispatched to the web view
										// after the selectText call.
										KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0);
										event.dispatch(HomeWebView.this.mHomewebview);
									} catch (Exception e) {
										// Any failure in building or dispatching the key event is
										// rethrown as an AssertionError.
										throw new AssertionError(e);
									}

									return true;
								}});
					} else if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
						menu.add(0, 0, 0, mActivity.getString(R.string.WebUrlOpenInTab))
								.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
									public boolean onMenuItemClick(MenuItem item) {
										// extra holds the link URL captured when the menu was
										// built.
										mActivity.getTabManager().buildNewTab(extra, true);
										return true;
									}});
						menu.add(0, 1, 0, mActivity.getString(R.string.WebPageSelectText)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									try {
										WebView.class.getMethod("selectText").invoke(HomeWebView.this.mHomewebview);
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									try {
										KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0);
										event.dispatch(HomeWebView.this.mHomewebview);
									} catch (Exception e) {
										throw new AssertionError(e);
									}

									return true;
								}});
					} else if ((type == WebView.HitTestResult.IMAGE_TYPE)
							|| (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
						menu.add(0, 0, 0, mActivity.getString(R.string.Main_MenuDownloadImage)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								// An empty or null image URL adds nothing; otherwise the download
								// dialog is given the web view's user agent, no disposition, the
								// MIME type "image/" and a length of 0.
								if (extra != null && !extra.equals("")) {
									DownloadMgr.getInstance().newDownloadDiag(extra,
											mHomewebview.getSettings().getUserAgentString(),
											null, "image/", 0);
								}
								return true;
								}
							});
					}
				}
			
			}
		});
		addView(mHomewebview);
	}

	public CustomWebView getHomeWebView() {
		return mHomewebview;
	}
	
	public boolean isloading(){
		return isloading;
	}
	
	public int getProgress(){
		return mProgress;
	}
	
	/**
	 * Clearing the field makes a second call do nothing, and getHomeWebView returns null
	 * afterwards.
	 */
	public void destroy() {
		if (mHomewebview != null) {
			mHomewebview.destroy();
			mHomewebview = null;
		}
	}
	
	/**
	 * Progress and page start and finish callbacks null-check NavSite and its listener before
	 * forwarding. The custom-view, external URL, mail-to and window-count callbacks forward
	 * without that check, and HTTP auth and geolocation are handled here.
	 */
	public class HomWebViewListener implements TabListener {

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			NavSite.getInstance().getmHomeWebViewListener()
					.onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView() {
			NavSite.getInstance().getmHomeWebViewListener().onHideCustomView();
		}

		@Override
		public void setLoadWebProgress(int progress) {
			// Progress is stored before forwarding, so getProgress reflects it even when NavSite
			// has no listener.
			mProgress = progress;

			if (NavSite.getInstance() != null)
				if (NavSite.getInstance().getmHomeWebViewListener() != null)
					NavSite.getInstance().getmHomeWebViewListener()
							.setLoadWebProgressForHomeWebView(progress);
		}

		@Override
		public void onPageFinished(String url) {

			if (NavSite.getInstance() != null)
				if (NavSite.getInstance().getmHomeWebViewListener() != null)
					NavSite.getInstance().getmHomeWebViewListener()
							.onNavHomePageFinish(url);
			// Progress goes back to 0 once a page finishes, so an idle view reports 0.
			isloading = false;
			mProgress = 0;
		}

		@Override
		public void onPageStarted(String url) {
			if (NavSite.getInstance() != null)
				if (NavSite.getInstance().getmHomeWebViewListener() != null)
					NavSite.getInstance().getmHomeWebViewListener()
							.onNavHomePageStart(url);
			// Progress is reset at each page start so values from the previous load are not shown.
			isloading = true;
			mProgress = 0;
		}

		@Override
		public void onUrlLoading(String url) {
		}

		@Override
		public boolean onExternalApplicationUrl(String url) {
			return NavSite.getInstance().getmHomeWebViewListener()
					.onExternalApplicationUrl(url);
		}

		@Override
		public boolean onMailTo(String url) {
			return NavSite.getInstance().getmHomeWebViewListener()
					.onMailTo(url);
		}

		@Override
		public void updateWindowCount() {

			NavSite.getInstance().getmHomeWebViewListener()
					.updateWindowCount();
		}

		@Override
		public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
			// Credentials are stored on the home web view itself, not passed on to NavSite.
			mHomewebview.setHttpAuthUsernamePassword(host, realm, username, password);
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				WebChromeClient.CustomViewCallback callback) {
				
			NavSite.getInstance().getmHomeWebViewListener()
					.onShowCustomView(view, requestedOrientation, callback);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// A new prompt bound to mActivity is shown for each request.
			GeolocationPermissionsPrompt prompt = new GeolocationPermissionsPrompt(mActivity);
			prompt.show(origin, callback);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {

		}

	}
}
