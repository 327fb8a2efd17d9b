/*
 * Starts or cancels PushService when connectivity changes. The static flagConnected makes repeated
 * "available" broadcasts start the service only once per transition, until a broadcast without a
 * network resets it.
 */
package com.mellario.browser.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellario.browser.main.SystemManager;

public class PushReceiver extends BroadcastReceiver {
	
	private static final String CONNECTION_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	public static volatile boolean flagConnected = false;
	@Override
	public void onReceive(Context context, Intent intent) {		
		if (CONNECTION_CHANGE.equals(intent.getAction())) {
		    	SystemManager.createInstance(context);
		    	SystemManager.getInstance().initStep0();
		    	
			// For example, two connected broadcasts in a row start the service once; a disconnect
			// in between would start it again.
			if(PushUtils.isNetworkAvailable(context)) {
				if (!flagConnected) {
			        	flagConnected = true;
			        	PushService.startPushService(context);
				}
			} else {
				flagConnected = false;
				PushService.cancel(context);
			}
			
		}
	}

	
	
}
