package com.mellario.browser.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Installs a downloaded APK silently with "pm install -r" in a root shell. The work runs on its
 * own thread, started by the constructor; the listener hears the outcome from that thread.
 */
public class RootApkInstaller implements Runnable {

	private final String mFileName;
	private final RootApkInstallerListener mListener;

	public RootApkInstaller(String fileName, RootApkInstallerListener listener) {
		mFileName = fileName;
		mListener = listener;
		new Thread(this, "RootApkInstaller").start();
	}

	@Override
	public void run() {
		if (install(findApk())) {
			mListener.onInstallSuccess(mFileName);
		} else {
			mListener.onInstallFailed(mFileName);
		}
	}

	/** Same search as DownloadApkDialog: the package download folder wins over the SD card one. */
	private File findApk() {
		File file = new File(IOUtils.getPackageDownloadFolder(), mFileName);
		if (file.exists()) {
			return file;
		}
		File sdFolder = IOUtils.getDownloadFolder();
		if (sdFolder != null) {
			file = new File(sdFolder, mFileName);
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}

	/** pm prints "Success" on a completed install; anything else, or no su, is a failure. */
	private boolean install(File apk) {
		if (apk == null) {
			return false;
		}
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("pm install -r \"" + apk.getAbsolutePath() + "\"\n");
			os.writeBytes("exit\n");
			os.flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			boolean success = false;
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().startsWith("Success")) {
					success = true;
				}
			}
			return process.waitFor() == 0 && success;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}
