/*
 * Lets a page ask for a URL to be loaded in the given WebView after CMCCUrlAlert has prompted
 * about going online. onLoadSpecificURL builds two callbacks that each post the URL to mHandler
 * and log a statistic, then hands both to the alert. The handler then calls loadUrl. The two
 * support queries give fixed answers.
 */
package com.mellario.browser.js;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.mellario.browser.apnurl.CMCCUrlAlert;
import com.mellario.browser.statistics.StatisticsManager;

public class MopoNtvJSObject
{
	private Context mContext;
    private WebView mWebView;
    /**
     * This is never changed in this class, so isAPNSelectionSupport always returns true.
     */
    private boolean supportAPNSelection = true;
    private final int HANDLER_LOAD_URL = 1;
    private final String HANDLER_BUNDLE_LOAD_URL = "load_url";
    
    private DialogInterface.OnClickListener onCancelClickListener = null;
    private CMCCUrlAlert.APNCheckListener mCheckListener = null;
    
    public MopoNtvJSObject(Context context, WebView webView)
    {
    	mContext = context;
    	mWebView = webView;
    }
    
    /**
     * 
     * 获取是否支持实时pv功能
     *
     * @return
     */
    public boolean isRealTimePVSupport()
    {
    	Log.e("MOPONTV", "isRealTimePVSupport");
    	return true;
    }
    

    /**
     * 
     * 获取是否支持apn选择功能
     *
     * @return
     */
    public boolean isAPNSelectionSupport()
    {
    	Log.e("MOPONTV", "isAPNSelectionSupport");
    	return supportAPNSelection;
    }
    
    /**
     * 
     * 打开指定的url
     *
     */
    public boolean onLoadSpecificURL(final String url)
    {
    	Log.e("MOPONTV", "onLoadSpecificURL URL is " + url);
    	// Returns true once the alert has been asked to handle the URL, not once the page has
    	// loaded.
    	if (mContext == null || mWebView == null || TextUtils.isEmpty(url))
    	{
    		return false;
    	}
    	
    	// Both callbacks are rebuilt on each call and capture that call's url; the statistic's
    	// second argument is 2 for this dialog button and 3 for a passed APN check.
    	onCancelClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Message msg = new Message();
				msg.what = HANDLER_LOAD_URL;
				Bundle bundle = new Bundle();
				bundle.putString(HANDLER_BUNDLE_LOAD_URL, url);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				StatisticsManager.getInstance().addStatistic(17, 2, url,
						1);
			}
		};
		
		mCheckListener = new CMCCUrlAlert.APNCheckListener()
		{
			@Override
			public void onAPNCheckCorrect()
			{
				Message msg = new Message();
				msg.what = HANDLER_LOAD_URL;
				Bundle bundle = new Bundle();
				bundle.putString(HANDLER_BUNDLE_LOAD_URL, url);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				StatisticsManager.getInstance().addStatistic(17, 3, url, 1);
			}
		};
		 // 弹框提醒是否上网
		CMCCUrlAlert.getInstance(mContext).onReceiveSepcificURL(url, mContext, onCancelClickListener, mCheckListener);
        return true;
    }
    
    /**
     * A Handler built without a Looper binds to the thread that creates this object, so posting a
     * message makes loadUrl run there, whichever thread the callbacks fire on.
     */
    private Handler mHandler = new Handler()
    {
    	public void handleMessage(Message msg)
    	{
    		switch (msg.what)
    		{
    			case HANDLER_LOAD_URL:
    			{
    				String url = msg.getData().getString(HANDLER_BUNDLE_LOAD_URL);
    				// An empty URL or a missing WebView makes the message do nothing.
    				if (!TextUtils.isEmpty(url) && mWebView != null)
    				{
    					mWebView.loadUrl(url);
    				}
    			}
    		}
    		super.handleMessage(msg);
    	}
    };
}
