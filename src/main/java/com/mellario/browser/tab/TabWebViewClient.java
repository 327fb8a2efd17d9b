/*
 * Handles page-level WebView events for tabs. Page start and finish are passed to TabManager; the
 * finished URL is saved and video checks are started. URL loads are routed to external apps,
 * mailto handling or rewritten URLs. SSL, HTTP auth and form resubmission prompts open dialogs.
 * When Wi-Fi is not available, JPEG and PNG requests can be served from CustomCacheManager or
 * fetched through a remote image proxy at a reduced quality. Each proxied image is also sent to
 * TabWebViewWorker to be cached.
 */
package com.mellario.browser.tab;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.main.CustomCacheManager;
import com.mellario.browser.main.Headers;
import com.mellario.browser.network.NetworkManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.UrlReplaceUtil;
import com.mellario.browser.videourl.VideoUrlManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TabWebViewClient extends WebViewClient
{
	private TabManager	mTabManager = null;

	public TabWebViewClient(Context context, TabManager tabManager)
	{
		super();
		mTabManager = tabManager;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		Log.e("test", "onPageFinished url=" + url);
		TabWebView webView = (TabWebView) view;
		Tab tab = webView.getTab();
		// The URL is saved in ConfigManager under the tab id, except when the tab's display state
		// is 1.
		if (tab.getTabDisplayState() != 1)
		{
			ConfigManager.setTabUrl(webView.getTab().getId(), view.getUrl());
		}
		// The video-check script is added before the one-off check starts. A continuous check is
		// added only for URLs that VideoUrlManager accepts.
		webView.addVideoCheckJavascript();
		webView.startVideoCheckOnlyone();
		mTabManager.onTabMainFrameFinished(webView.getTab());
		if (VideoUrlManager.getInstance().checkUrl(url))
		{
			webView.startVideoCheckAlway();
		}
		
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		Log.e("test", "onPageStarted url=" + url);
		TabWebView tabView = (TabWebView) view;
		mTabManager.onTabMainFrameStarted(tabView.getTab());
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
	{
		StringBuilder message = new StringBuilder();
		message.append(view.getResources().getString(R.string.Commons_SslWarningsHeader));
		message.append("\n\n");
		// Each SSL flag that is set adds one bullet line under the header. Flags not tested here
		// add nothing, which leaves only the header text.
		if (error.hasError(SslError.SSL_UNTRUSTED))
		{
			message.append(" - ").append(
					view.getResources().getString(R.string.Commons_SslUntrusted)).append("\n");
		}

		if (error.hasError(SslError.SSL_IDMISMATCH))
		{
			message.append(" - ").append(
					view.getResources().getString(R.string.Commons_SslIDMismatch)).append("\n");
		}

		if (error.hasError(SslError.SSL_EXPIRED))
		{
			message.append(" - ").append(
					view.getResources().getString(R.string.Commons_SslExpired)).append("\n");
		}

		if (error.hasError(SslError.SSL_NOTYETVALID))
		{
			message.append(" - ").append(
					view.getResources().getString(R.string.Commons_SslNotYetValid)).append("\n");
		}

		ApplicationUtils.showContinueCancelDialog(
				view.getContext(),
				android.R.drawable.ic_dialog_info,
				view.getResources().getString(R.string.Commons_SslWarning),
				message.toString(),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int arg1)
					{
						dialog.dismiss();
						// Proceed loads the page despite the error. Cancel, below, stops the load.
						handler.proceed();
					}
				},
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int arg1)
					{
						dialog.dismiss();
						handler.cancel();
					}
				});
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean result = false;
		
		Log.e("test", "shouldOverrideUrlLoading url=" + url);
		TabWebView tabView = (TabWebView) view;
		// Returning true tells the WebView the URL was handled here; false lets it load normally.
		// The prefix check must not get a null url, because startsWith would throw.
		if (isExternalApplicationUrl(url))
		{
			result = mTabManager.shouldTabOverrideUrlLoading(tabView.getTab(), url);
		}
		else
		{
			WebView.HitTestResult hitTest = tabView.getHitTestResult();
			// A null hit test leaves the result false, so the WebView loads the URL itself.
			if (hitTest != null)
			{
				if (hitTest.getType() == WebView.HitTestResult.EMAIL_TYPE)
				{
					result = mTabManager.shouldTabMailTo(tabView.getTab(), url);
				}
				else
				{
					// A null or empty URL falls through with false.
					if ((url == null)
							|| (url.equals("")))
					{}
					else
					{
						if ((UrlReplaceUtil.needReplaceCID(url))
								|| (UrlReplaceUtil.needReplaceTIE(url)))
						{
							// Both replacements run whenever either one is needed. The rewritten
							// URL is loaded on this view, and true stops the original from
							// loading.
							url = UrlReplaceUtil.replaceCID(url);
							url = UrlReplaceUtil.replaceTIE(url, tabView.getContext());
							tabView.loadUrl(url);
							result = true;
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onFormResubmission(WebView view, final Message dontResend, final Message resend)
	{
		TabWebView tabView = (TabWebView) view;
		// A background tab resends nothing and shows no dialog. Only the current tab asks the
		// user.
		if (mTabManager.getCurrentTab() != tabView.getTab())
		{
			dontResend.sendToTarget();
		}
		else
		{
			TabWebViewResubmissionAlert alert = new TabWebViewResubmissionAlert(
					view.getContext(),
					dontResend,
					resend);
			alert.show();
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
	{
		TabWebView tabView = (TabWebView) view;
		String username = null;
		String password = null;

		boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

		// Stored credentials are used only when the handler allows reuse and the lookup returns
		// exactly two entries.
		if (reuseHttpAuthUsernamePassword && tabView != null)
		{
			String[] credentials = tabView.getHttpAuthUsernamePassword(host, realm);
			if (credentials != null && credentials.length == 2)
			{
				username = credentials[0];
				password = credentials[1];
			}
		}

		// Both parts must be non-null to proceed without asking. A stored pair with one null entry
		// still pre-fills the other field in the dialog.
		if (username != null && password != null)
		{
			handler.proceed(username, password);
		}
		else
		{
			TabWebViewHttpAuthAlert alert = new TabWebViewHttpAuthAlert(
					tabView,
					handler,
					host,
					realm,
					username,
					password);
			alert.show();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		WebResourceResponse response = null;
		// On Wi-Fi, and for non-image URLs, the default result is returned and the WebView loads
		// the resource normally.
		if (NetworkManager.isWifiAvailable())
		{
			response = super.shouldInterceptRequest(view, url);
		}
		else
		{
			if (isImageUrl(url))
			{
				String quality = ConfigManager.getDefaultImageSetting("100");
				// The stored quality text is turned into an int, with "100" as the default. At 100
				// images are not proxied.
				int intQuality = new Integer(quality);
				if (intQuality == 100)
				{
					response = super.shouldInterceptRequest(view, url);
				}
				else
				{
					WebSettings setting = view.getSettings();
					int cacheMode = setting.getCacheMode();
					InputStream is = null;
					CustomCacheManager.CacheResult cache = null;
					switch (cacheMode)
					{
					// A cached entry is used only if it is non-empty and has an image MIME type.
					// Its break leaves the whole switch, which skips both the close and the proxy
					// fetch.
					case WebSettings.LOAD_CACHE_ELSE_NETWORK:
						cache = CustomCacheManager.getCacheFile(url, null);
						if (cache != null
								&& (is = cache.getInputStream()) != null
								&& cache.getContentLength() != 0l)
						{
							String mimeType = cache.getMimeType();
							if (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).startsWith("image"))
							{
								response = new WebResourceResponse(
										mimeType,
										cache.getEncoding(),
										cache.getInputStream());
								break;
							}
						}
						if (is != null)
						{
							try
							{
								is.close();
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
							}
						}
						response = getImageFromProxy(view, url, null, null, intQuality, null, null, null);
						break;

					// With caching off, every image goes through the proxy.
					case WebSettings.LOAD_NO_CACHE:
						response = getImageFromProxy(view, url, null, null, intQuality, null, null, null);
						break;

					// In cache-only mode a miss falls back to the default result and never reaches
					// the proxy.
					case WebSettings.LOAD_CACHE_ONLY:
						cache = CustomCacheManager.getCacheFile(url, null);
						if (cache != null
								&& (is = cache.getInputStream()) != null
								&& cache.getContentLength() != 0l)
						{
							String mimeType = cache.getMimeType();
							if (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).startsWith("image"))
							{
								response = new WebResourceResponse(
										mimeType,
										cache.getEncoding(),
										cache.getInputStream());
								break;
							}
						}
						if (is != null)
						{
							try
							{
								is.close();
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
							}
						}
						response = super.shouldInterceptRequest(view, url);
						break;

					default:
						// The lookup fills cacheHeaders with validators. If any validator exists,
						// the cached stream goes to getImageFromProxy, which reuses it on a 304
						// reply.
						Map<String, String> cacheHeaders = new HashMap<String, String>();
						cache = CustomCacheManager.getCacheFile(url, cacheHeaders);
						if (cache != null
								&& (is = cache.getInputStream()) != null
								&& cache.getContentLength() != 0l)
						{
							String mimeType = cache.getMimeType();
							if (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).startsWith("image"))
							{
								String eTag = cacheHeaders.get("if-none-match");
								String modifiedSince = cacheHeaders.get("if-modified-since");
								if (eTag != null || modifiedSince != null)
								{
									response = getImageFromProxy(view, url, eTag, modifiedSince, intQuality, mimeType, cache.getEncoding(), is);
								}
								else
								{
									response = new WebResourceResponse(
											mimeType,
											cache.getEncoding(),
											is);
								}
								break;
							}
						}
						if (is != null)
						{
							try
							{
								is.close();
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
							}
						}
						response = getImageFromProxy(view, url, null, null, intQuality, null, null, null);
						break;
					}
				}
			}
			else
			{
				response = super.shouldInterceptRequest(view, url);
			}
		}
		return response;
	}

	/**
	 * The prefixes are matched case-sensitively, so "TEL:" is not treated as an external app URL.
	 */
	private boolean isExternalApplicationUrl(String url)
	{
		return url.startsWith("vnd.")
				|| url.startsWith("rtsp://")
				|| url.startsWith("itms://")
				|| url.startsWith("itpc://")
				|| url.startsWith("wtai://wp/")
				|| url.startsWith("tel:")
				|| url.startsWith("sms:")
				|| url.startsWith("market://");
	}

	private boolean isImageUrl(String url){
		// Only the end of the full URL is checked. For example, "a.png" matches, but "a.png?w=1"
		// does not.
		return (url != null && (url.toLowerCase(Locale.ENGLISH).endsWith(".jpg")||
		        	url.toLowerCase(Locale.ENGLISH).endsWith(".jpeg")|| 
		        	url.toLowerCase(Locale.ENGLISH).endsWith(".png")));
	}
	
	/**
	 * Fetches one image through the proxy at the given quality. On 304 it returns the caller's
	 * cached stream. It falls back to the default result when the status is neither 200 nor 304,
	 * when the body is not a non-empty image, or when an IO error occurs.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private WebResourceResponse getImageFromProxy(
			WebView view, 
			String url, 
			String eTag, 
			String modifiedSince, 
			int quality, 
			String mimeType, 
			String encoding, 
			InputStream is)
	{
		WebResourceResponse response = null;
		int statusCode = 0;
		HttpURLConnection conn = null;
		ByteArrayOutputStream os = null;
	    ByteArrayOutputStream cache = null;
	    ByteArrayInputStream cacheNew = null;
	    InputStream conStream = null;
	    InputStream rspStream = null;
		
		try
		{
			URL urlInfo = new URL("https://proxy.example/imageproxy?source="
					+ URLEncoder.encode(url, "UTF-8")
					+ "&quality="
					+ quality);
			conn = (HttpURLConnection) urlInfo.openConnection();
			conn.setRequestMethod("GET");
			if (url.toLowerCase(Locale.ENGLISH).startsWith("http://"))
			{
				String cookie = CookieManager.getInstance().getCookie(url);
				if(cookie != null && cookie.length()>0)
				{
					conn.addRequestProperty("Cookie", cookie);
				}
			}
			if(view.getUrl() != null && view.getUrl().length() > 0)
			{
				conn.addRequestProperty("Referer", view.getUrl());
			}
			if (eTag != null)
			{
				conn.addRequestProperty("If-None-Match", eTag);
			}
			if (modifiedSince != null)
			{
				conn.addRequestProperty("If-Modified-Since", modifiedSince);
			}
			
			conn.connect();

			// Build our headers
			Headers headers = new Headers();
			headers.parseHeader(conn);
			statusCode = conn.getResponseCode();
			switch (statusCode)
			{
			case 200:
				mimeType = conn.getContentType();
				encoding = conn.getContentEncoding();
				conStream = conn.getInputStream();
				// A missing content length (-1) fails this check, so a chunked reply falls back to
				// the default result.
				if(conStream != null && conn.getContentLength()>0 &&
						mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).startsWith("image"))
				{
					// One copy is returned to the WebView, the other goes to the cache worker
					byte[] b = new byte[4096];
					int readByte = 0;
					os = new ByteArrayOutputStream();
					cache = new ByteArrayOutputStream();
					// The whole body is read into memory, so disconnecting in the finally block
					// does not cut off the stream handed to the WebView.
					while((readByte=conStream.read(b)) != -1)
					{
						os.write(b, 0, readByte);
						cache.write(b, 0, readByte);
					}
					rspStream = new ByteArrayInputStream(os.toByteArray());
					cacheNew = new ByteArrayInputStream(cache.toByteArray());
					
					TabWebViewWorker.CacheAddData cacheData = new TabWebViewWorker.CacheAddData();
			    	cacheData.is = cacheNew;
			    	cacheData.mUrl = url;
			    	cacheData.mMimeType = mimeType;
			    	cacheData.mStatusCode = statusCode;
			    	cacheData.mPostId = 0l;
			    	cacheData.mHeaders = headers;
			    	TabWebViewWorker.getHandler().obtainMessage(100, cacheData).sendToTarget();
				}
				break;
			case 304:
				// Not modified: serve the cached copy
				rspStream = is;
				break;
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The cached stream is closed unless a 304 made it the response stream.
			if(is != null && is != rspStream)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(conStream != null)
			{
				try {
					conStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(conn != null)
			{
				conn.disconnect();
			}
		}

		if(rspStream == null)
		{
			response = super.shouldInterceptRequest(view, url);
		}
		else
		{
			// mimeType and encoding are the reply's values on 200, or the cached values passed in
			// on 304.
			response = new WebResourceResponse(mimeType, encoding, rspStream);
		}
		return response;
	}
}
