package com.mellario.browser.utils;

/**
 * Result of a RootApkInstaller run. Both calls come from the installer's worker thread and carry
 * the APK file name the installer was given.
 */
public interface RootApkInstallerListener {

	void onInstallSuccess(String fileName);

	void onInstallFailed(String fileName);
}
