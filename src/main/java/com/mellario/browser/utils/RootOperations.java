package com.mellario.browser.utils;

import com.mellario.browser.config.ConfigManager;

import java.io.File;

/**
 * Root checks for silent APK installs.
 */
public class RootOperations {

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su" };

	/**
	 * True when the "get root" menu setting is on and the device has an su binary, i.e. when a
	 * downloaded APK should be installed through RootApkInstaller instead of the system installer.
	 */
	public static boolean getMenuRootCheck() {
		return ConfigManager.getBrowserGetRoot(false) && hasSu();
	}

	private static boolean hasSu() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
