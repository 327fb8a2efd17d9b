package com.mellario.browser.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells how the active network reaches the internet, so that connections opened by hand can use
 * the operator's proxy on a WAP APN.
 */
public class APNManager {

	/** No usable network. */
	private static final int APN_TYPE_NONE = 0;
	/** Mobile data through a WAP APN: connect through android.net.Proxy's default host and port. */
	private static final int APN_TYPE_WAP = 1;
	/** Wi-Fi or a mobile APN without proxy: connect directly. */
	private static final int APN_TYPE_NET = 2;

	public static int checkApnType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (info == null || !info.isAvailable()) {
			return APN_TYPE_NONE;
		}
		// A WAP APN publishes its gateway as the default proxy; without one the callers could not
		// build the proxy address.
		if (info.getType() == ConnectivityManager.TYPE_MOBILE
				&& android.net.Proxy.getDefaultHost() != null) {
			return APN_TYPE_WAP;
		}
		return APN_TYPE_NET;
	}
}
