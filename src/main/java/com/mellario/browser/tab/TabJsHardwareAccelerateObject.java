/*
 * Switches the tab that owns the given web view between hardware and software rendering, depending
 * on whether the page reports video. The two report methods check the tab's current flag on the
 * calling thread and post a message only when a switch is needed. The switch itself runs in a
 * handler on the main thread.
 */
package com.mellario.browser.tab;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * 打开、关闭当前tab的硬件加速状态
 * 
 *
 */
public class TabJsHardwareAccelerateObject implements Runnable {
	private Context mContext = null;
	private TabWebView mView = null;
	private Handler mHandler = null;
	
	public TabJsHardwareAccelerateObject(Context context, TabWebView view) {
		super();
		mContext = context;
		mView = view;
		// The handler is bound to the main looper, so handleMessage runs on the main thread
		// whichever thread calls the report methods.
		mHandler = new MainThreadHandler(Looper.getMainLooper());
	}
	
	public void pringLog(int test) {
		Log.e("liu test", "TabJsHardwareAccelerateObject " + test);
	}
	
	/**
	 * 当前页面没有video时调用
	 */
	public void webPageDontHaveVideo() {
		Tab tab = mView.getTab();
		// The check skips redundant messages, but it reads the flag before the message runs, so
		// two quick calls can still post two messages.
		if (tab.isTabHardwareAccelerate()) {
			mHandler.sendEmptyMessage(MainThreadHandler.CLOSE_HARDWARE_ACCELERATE);
		}
	}
	
	/**
	 * 当前页面有video时调用
	 */
	public void webPageHasVideo() {
		Tab tab = mView.getTab();
		if (!tab.isTabHardwareAccelerate()) {
			mHandler.sendEmptyMessage(MainThreadHandler.OPEN_HARDWARE_ACCELERATE);
		}
	}
	
	/**
	 * 主线程消息处理，切换tab的硬件加速状态
	 * 
	 *
	 */
	private class MainThreadHandler extends Handler {
		public static final int OPEN_HARDWARE_ACCELERATE = 0;
		public static final int CLOSE_HARDWARE_ACCELERATE = 1;
		
		public MainThreadHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			// The tab is looked up again when the message is handled, so the switch applies to
			// whatever tab the view holds at that moment.
			switch (msg.what) {
				case OPEN_HARDWARE_ACCELERATE: {
					Tab tab = mView.getTab();
					tab.changeToHardwareAccelerateState();
					break;
				}
				
				case CLOSE_HARDWARE_ACCELERATE: {
					Tab tab = mView.getTab();
					tab.changeToSoftwareAccelerateState();
					break;
				}
				
				default:
					break;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void run() {
	}
}
