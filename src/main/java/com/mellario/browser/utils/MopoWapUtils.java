package com.mellario.browser.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.mellario.browser.config.ConfigManager;

/**
 * Helpers for the maker's wap store pages (the mpt JS bridge).
 */
public class MopoWapUtils {

	/** Package name of the maker's app store client. */
	private static final String MOPO_APPSTORE_PACKAGE = "com.mellario.appstore";

	/**
	 * Whether the app store client is installed. A positive answer is kept in the preferences
	 * (ConfigManager.MOPO_APPSTORE_EXIST) and returned from there afterwards; a negative one is
	 * checked again on the next call, so a later install is found.
	 */
	public static boolean isMopoAppstoreExistWithCache(Context context) {
		if (ConfigManager.getMopoAppStoreExit(false)) {
			return true;
		}
		boolean exist;
		try {
			context.getPackageManager().getPackageInfo(MOPO_APPSTORE_PACKAGE, 0);
			exist = true;
		} catch (PackageManager.NameNotFoundException e) {
			exist = false;
		}
		if (exist) {
			ConfigManager.setMopoAppStoreExit(true);
		}
		return exist;
	}
}
