package com.mellario.browser.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mellario.browser.download.DownloadConnectionReceiver;
import com.mellario.browser.utils.ApplicationUtils;

/**
 * [Tracks the wifi and mobile network state and forwards connectivity changes]
 */

public class NetworkManager extends BroadcastReceiver {

	/** [Singleton instance] */
	private static NetworkManager mInstance = null;

	/** [The receiver of download connection] */
	private DownloadConnectionReceiver mDownloadConnectionReceiver = null;

	/** [Global context] */
	private Context mContext = null;

	/** [Record the wifi connect statement] */
	private boolean mIsWifiAvailable = false;

	/** [Record the mobile connect statement] */
	private boolean mIsMobileAvailable = false;

	/** [Record the network is connected or not] */
	private boolean mIsConnected = false;

	/**
	 * [private modifier's constructor]
	 *
	 * @param context
	 *            [global context]
	 */
	private NetworkManager(Context context) {
		// mContext must be set first, because updateNetworkState and registerNetworkBroadcast both
		// read it.
		mContext = context;
		// The state is read once before registering, so the getters have values before the first
		// broadcast arrives.
		updateNetworkState();
		registerNetworkBroadcast();
		mDownloadConnectionReceiver = new DownloadConnectionReceiver();
	}

	/**
	 * [create a instance]
	 *
	 * @param context
	 *            [global context]
	 * @return [the instance of NetworkManager]
	 */
	public static NetworkManager createInstance(Context context) {
		// Only the first call builds the instance; the context passed to later calls is ignored.
		if (mInstance == null) {
			mInstance = new NetworkManager(context);
		}
		return mInstance;
	}

	/**
	 * [obtain NetWorkManager instance]
	 *
	 * @return [the class instance]
	 */
	public static NetworkManager getInstance() {
		if (mInstance == null) {
			// Falls back to ApplicationUtils.Context when createInstance has not run yet.
			mInstance = new NetworkManager(
					ApplicationUtils.Context);
		}
		return mInstance;
	}

	/**
	 * [destroy the network manager]
	 */
	public static void destroy() {
		// After this, the next getInstance builds a new instance and registers the receiver again.
		if (mInstance != null) {
			mInstance.destroyLocal();
			mInstance = null;
		}
	}

	/**
	 * [To destroy all the wifi connect state class attributes]
	 */
	public void destroyLocal() {
		mIsWifiAvailable = false;
		mIsMobileAvailable = false;
		// Call at most once per instance: unregistering a receiver that is no longer registered
		// throws IllegalArgumentException.
		unregisterNetworkBroadcast();
		mDownloadConnectionReceiver.destroy();
	}

	/**
	 * [update the network connecting status]
	 */
	private void updateNetworkState() {
		// Mobile is checked after wifi, so if both report CONNECTED, mobile wins and the wifi flag
		// ends false. States other than CONNECTED or DISCONNECTED (for example CONNECTING) leave
		// the wifi and mobile flags unchanged. mIsConnected is then set from those two flags.
		ConnectivityManager connManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State state = wifiInfo != null ? wifiInfo.getState() : NetworkInfo.State.DISCONNECTED;
		if (NetworkInfo.State.DISCONNECTED == state) {
			mIsWifiAvailable = false;
		}
		if (NetworkInfo.State.CONNECTED == state) {
			mIsWifiAvailable = true;
			mIsConnected = true;
			mIsMobileAvailable = false;
		}
		NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		state = mobileInfo != null ? mobileInfo.getState() : NetworkInfo.State.DISCONNECTED;
		if (NetworkInfo.State.DISCONNECTED == state) {
			mIsMobileAvailable = false;
		}
		if (NetworkInfo.State.CONNECTED == state) {
			mIsMobileAvailable = true;
			mIsConnected = true;
			mIsWifiAvailable = false;
		}
		mIsConnected = mIsWifiAvailable || mIsMobileAvailable;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Flags are refreshed before forwarding, so the download receiver always gets the
		// post-change state.
		updateNetworkState();
		mDownloadConnectionReceiver.connectionChange(
				context, intent, mIsWifiAvailable, mIsMobileAvailable);
	}

	/**
	 * [whether the wifi is available]
	 *
	 * @return [true if the wifi is connected else false]
	 */
	public static boolean isWifiAvailable() {
		// The static accessors create the instance on demand through getInstance.
		return getInstance().isWifiAvailableLocal();
	}

	/**
	 * [whether the wifi is available]
	 *
	 * @return [true if the wifi is connected else false]
	 */
	public boolean isWifiAvailableLocal() {
		return mIsWifiAvailable;
	}

	/**
	 * [whether the mobile is available]
	 *
	 * @return [true if the mobile is connected else false]
	 */
	public static boolean isMobileAvailable() {
		return getInstance().isMobileAvailableLocal();
	}
	
	/**
	 * [whether the mobile is available]
	 *
	 * @return [true if the mobile is connected else false]
	 */
	public boolean isMobileAvailableLocal() {
		return mIsMobileAvailable;
	}

	/**
	 * [whether the network is connected]
	 *
	 * @return [true if one kind of network is connected else false]
	 */
	public static boolean isConnected() {
		return getInstance().isConnectedLocal();
	}

	/**
	 * [whether the network is connected]
	 *
	 * @return [true if one kind of network is connected else false]
	 */
	public boolean isConnectedLocal() {
		// Only updateNetworkState writes this, and it follows the current wifi and mobile flags.
		return mIsConnected;
	}

	/**
	 * [obtain the download dispatch manager]
	 * @return [the instance of DownloadConnectionReceiver]
	 */
	public DownloadConnectionReceiver getDownloadConnectionReceiver() {
		return mDownloadConnectionReceiver;
	}

	/**
	 * [set the receiver of downloading task]
	 * @param view [receiver of downloading task]
	 */
	public void setDownloadConnectionReceiver(
			DownloadConnectionReceiver view) {
		// Must not be null, since onReceive and destroyLocal call it unguarded. The replaced
		// receiver is not destroyed here.
		mDownloadConnectionReceiver = view;
	}

	/**
	 * [register the network connect listener]
	 */
	private void registerNetworkBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The same mContext is used to unregister, so it must not change after this call.
		mContext.registerReceiver(this, intentFilter);
	}

	/**
	 * [unregister the network connect listener]
	 */
	private void unregisterNetworkBroadcast() {
		mContext.unregisterReceiver(this);
	}

}
