package com.mellario.browser.navigation;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;

/**
 * Receives events from the navigation pages and re-raises WebView client and chrome events under a
 * "navigation" prefix. Handler, result and Message arguments keep their platform contracts: a
 * JsResult, SslErrorHandler or HttpAuthHandler must be answered (confirm/proceed or cancel) or the
 * page stays waiting. Boolean returns follow WebChromeClient and WebViewClient, where true means
 * the implementation has taken over the event.
 */
public interface NavigationListener {
	/**
	 * 
	 * 通知打开一个新窗口，该窗口是一个exract或html
	 * 
	 * @param url
	 *            exract或html网页的Url
	 */
	public void navigationLoadUrl(String url);

	/**
	 * 
	 * 通知打开一个新窗口，该窗口由NavigationViewPage来使用
	 * 
	 * @param params
	 *            参照WebView的URL
	 * @param isBg
	 *            标识是否在后台打开
	 */
	public void navigationBuildNewTab(String params, boolean isBg);

	// WebView事件
	
	/**
	 * 通知打开一个新窗口，由底层WebView或其子类通知
	 *
	 * @param view
	 *            发起请求的WebView
	 * @param dialog
	 *            判断是否使用webview打开
	 * @param userGesture
	 *            true：url来自网络。false：url可能是不可信任的来源
	 * @param resultMsg
	 *            A message to send to if user wants to open the window
	 *            webview会把回应的message发回给目标通过目标的url
	 * @return 如果新的窗口被创建，则返回true
	 */
	public boolean navigationOnCreateWindow(WebView view, boolean dialog,
			boolean userGesture, Message resultMsg);

	/**
	 * 请打开此处关于下载的监听通知
	 * 
	 * @param url
	 *            要下载内容的完整的url
	 * @param userAgent
	 *            下载使用的UserAgent
	 * @param contentDisposition
	 *            相应的MIME所说的http内容
	 * @param mimetype
	 *            resolved MIME type, based on the contentDisposition header and
	 *            the URL itself，在content disposition和URL自己的基础上完整的mime type
	 * @param contentLength
	 *            文件的大小，如果存在，否则有-1（在元数据中的content.length）
	 * @param fileName
	 *            文件名
	 */
	public void navigationOnDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength,
			String fileName);

	/**
	 * 
	 * 询问是否重新提交表单。
	 * dontResend中的消息，是告诉主机不再在发送，resend中的消息是重发之前的那个。
	 * 
	 * @param view
	 *            The WebView that is initiating the callback
	 * @param dontResend
	 *            A message to send if the client does not want to resubmit
	 *            information
	 * @param resend
	 *            A message to send if the client wants to resubmit information
	 */
	public void navigationOnFormResubmission(WebView view, Message dontResend,
			Message resend);

	/**
	 * 
	 * 请跟据具体的数据库设计，在这里通知升级缓存申请的容量
	 * 
	 * @param requiredStorage
	 *            当前申请的升级容量
	 * @param quota
	 *            当前得到的升级容量
	 * @param quotaUpdater
	 *            通知升级的容容量监听器
	 */
	public void navigationOnReachedMaxAppCacheSize(long requiredStorage,
			long quota, WebStorage.QuotaUpdater quotaUpdater);

	/**
	 * 
	 * 要求在这里通知更新地理位置的权益请求
	 * 
	 * @param origin
	 *            网页方案
	 * @param callback
	 *            GeolocationPermissions.Callback
	 */
	public void navigationOnGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback);

	/**
	 * 隐藏地理更新权限的要求
	 */
	public void navigationOnGeolocationPermissionsHidePrompt();

	/**
	 * 
	 * 请通如提供的空间响应
	 *
	 * @param view
	 *            空间的数据view
	 * @param requestedOrientation
	 *            屏幕要求的方向
	 * @param callback
	 *            自显view的监听
	 */
	public void navigationOnShowCustomView(View view,
			int requestedOrientation, WebChromeClient.CustomViewCallback callback);

	/**
	 * 
	 * 通如自显View
	 *
	 * @param view
	 *            需要自显的view
	 * @param callback
	 *            自显view的监听
	 */

	public void navigationOnShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

	/**
	 * 
	 * 通如收回自显的view
	 */
	public void navigationOnHideCustomView();

	/**
	 * 当视频在WebView加载的时候通如获取图标的图片
	 *
	 * @return 这幅图是默认值的图片,or null.
	 */
	public Bitmap navigationGetDefaultVideoPoster();

	/**
	 * 当视频在WebView加载的时候通如获取加载进度的View
	 * @return View是layout的默认值,or null.
	 */
	public View navigationGetVideoLoadingProgressView();

	/**
	 * 
	 * 通知加载的进度
	 * @param view
	 *            加载页的view
	 * @param newProgress
	 *            0~100的进度
	 */
	public void navigationOnProgressChanged(WebView view, int newProgress);

	/**
	 * 通知设置网页的图标
	 * @param view
	 *            收到网页图标的WebView
	 * @param icon
	 *            网页图标的Bitmap
	 */
	public void navigationOnReceivedIcon(WebView view, Bitmap icon);

	/**
	 * 
	 * 通知网页的标题
	 * @param view
	 *            对应标题的WebView
	 * @param title
	 *            接收到的标题
	 */
	public void navigationOnReceivedTitle(WebView view, String title);

	/**
	 * 
	 * 通知网络连接的请求（需完成http认证）
	 * 
	 * @param view
	 *            连接友受的WebView 
	 * @param handler
	 *            一个AuthHandler的http认证处理器
	 * @param host
	 *            远程服务器的主机名
	 * @param realm
	 *            认证的域
	 */
	public void navigationOnReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm);

	/**
	 * 
	 * 提示alert对象
	 * @param view
	 *            WebView的发起者
	 * @param url
	 *            Url页面启动的alert
	 * @param message
	 *            提示的信息
	 * @param result
	 *            JsResult j是调用确认或取消的alert提示窗口
	 */
	public boolean navigationOnJsAlert(WebView view, String url,
			String message, JsResult result);

	/**
	 * 
	 * 提示confirm对象
	 * @param view
	 *            WebView 的发起者
	 * @param url
	 *            Url页面启动的confirm提示
	 * @param message
	 *            需要的提示信息
	 * @param result
	 *            JsResult j是调用确认或取消的confirm提示窗口
	 */
	public boolean navigationOnJsConfirm(WebView view, String url,
			String message, JsResult result);

	/**
	 * 
	 * 提示Promptt对
	 * 
	 * @param view
	 *            WebView的发起者
	 * @param url
	 *            Url页面启动的对话框
	 * @param message
	 *            需要的信息
	 * @param defaultValue
	 *            默认
	 * @param result
	 *            JsResult j是调用确认或取消的prompt提示窗口
	 */
	public boolean navigationOnJsPrompt(WebView view, String url,
			String message, String defaultValue, JsPromptResult result);

	/**
	 * 
	 * 通知网页加载完成
	 * 
	 * @param view
	 *            呈现网页的WebView
	 * @param url
	 *            启动网页的原型
	 */
	public void navigationOnPageFinished(WebView view, String url,
			String formUrl);

	/**
	 * 
	 * 在网络loading连接上
	 * 
	 * @param view
	 *            The WebView that is initiating the callback
	 * @param url
	 *            正连接的网页URL
	 * @param formUrl
	 *            从哪个页面请求连接
	 */
	public void navigationOnPageStarted(WebView view, String url,String formUrl,Bitmap bitmap);

	/**
	 * 
	 * 向主机报告错误信息,一般在下载过程中报网络错误
	 * 注意：报告的网络错误比处理的要多
	 * 
	 * @param view
	 *            执行的WebView树界面
	 * @param errorCode
	 *            从WebViewClient中判断错误代码
	 * @param description
	 *            对应应用程序描述错误代码
	 * @param failingUrl
	 *            惹的故障的URL门
	 */
	public void navigationOnReceivedError(WebView view, int errorCode,
			String description, String failingUrl);

	/**
	 * 
	 * 通知SSL警告处理器
	 * 
	 * @param view
	 *            连接平等的WebView
	 * @param handler
	 *            一个带有SslErrorHandler的信息
	 * @param error
	 *            报的SSL错误
	 */
	public void navigationOnReceivedSslError(WebView view,
			SslErrorHandler handler, SslError error);

	/**
	 * 
	 * 通知重载URL
	 * 
	 * @param view
	 *            呈现的网页
	 * @param url
	 *            重载的URL
	 */
	public boolean navigationShouldOverrideUrlLoading(WebView view, String url);

	/**
	 * Same shape as WebViewClient.shouldInterceptRequest, where a null response lets the WebView
	 * load the resource itself. When forwarded from that callback it runs off the UI thread, so
	 * implementations must not touch views directly.
	 */
	public WebResourceResponse navigationShouldInterceptRequest(WebView view,
			String url);

	/**
	 * 
	 * 注册中的菜单
	 * 
	 * @param view
	 *            需要真对的view
	 */
	public void navigationRegisterForContextMenu(View view);

	/**
	 * 
	 * 去除注册的view
	 * 
	 * @param view
	 *            看要解除的view
	 */
	public void navigationUnregisterForContextMenu(View view);
	
	/**
	 * Called by NavigationView with the page View just selected, after focus has moved to that
	 * page. It is not called for the page chosen while the view is built, because no listener is
	 * set yet then, and setNavigationListener does not call it either.
	 */
	public void navigationOnPageSelected(View view);
}
