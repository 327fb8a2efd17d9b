/*
 * Installs APKs when a download finishes. onDownloadEvent keeps only finished, visible .apk
 * downloads, and installApk either tries a root install through RootApkInstaller or opens
 * DownloadApkDialog. Root install results are posted as messages to mHandler, which shows toasts;
 * a failed root install shows a failure toast and then falls back to the dialog. The class listens
 * both for download events and for root install results.
 */
package com.mellario.browser.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.utils.RootApkInstaller;
import com.mellario.browser.utils.RootApkInstallerListener;
import com.mellario.browser.utils.RootOperations;

public class DownloadApkInstaller implements IDownloadEventsListener,
		RootApkInstallerListener {

	private Context mContext;

	private final String BUNDLE_DOWNLOAD = "BUNDLE_DOWNLOAD";

	private final String BUNDLE_DOWNLOAD_TITLE = "BUNDLE_DOWNLOAD_TITLE";
	private final String BUNDLE_DOWNLOAD_MESSAGE = "BUNDLE_DOWNLOAD_MESSAGE";
	private final String BUNDLE_DOWNLOAD_FILENAME = "BUNDLE_DOWNLOAD_FILENAME";

	private final int MSG_PUSHAPK_FAIL = 0;
	private final int MSG_PUSHAPK_SUCCESS = 1;
	private final int MSG_PUSHAPK_START = 2;

	/**
	 * Built in the constructor with the no-argument Handler constructor, so it binds to the Looper
	 * of the thread that creates this object; that thread must have a Looper.
	 */
	private Handler mHandler;

	public DownloadApkInstaller(Context context) {
		this.mContext = context;
		initHandler();
	}

	private void initHandler() {
		mHandler = new Handler() {

			public void handleMessage(Message msg) {
				String strType = null;
				switch (msg.what) {
				// Each case appends a localized suffix to the string in msg.obj, so the toast
				// reads "<name><suffix>".
				case MSG_PUSHAPK_START:
					String strstart = (String) msg.obj;
					strType = mContext.getResources().getString(R.string.RootUser_HitUsertoCheck_Install_Toast_Start);
					strstart = strstart + strType;
					Toast.makeText(mContext, strstart, Toast.LENGTH_SHORT)
					.show();
					break;
				case MSG_PUSHAPK_SUCCESS:
					String strSucc = (String) msg.obj;
					strType = mContext.getResources().getString(R.string.RootUser_HitUsertoCheck_Install_Toast_Success);
					strSucc = strSucc + strType;
					Toast.makeText(mContext, strSucc, Toast.LENGTH_SHORT)
							.show();
					break;

				case MSG_PUSHAPK_FAIL:
					String strFail = (String) msg.obj;
					strType = mContext.getResources().getString(R.string.RootUser_HitUsertoCheck_Install_Toast_Fail);
					strFail = strFail + strType;
					Toast.makeText(mContext, strFail, Toast.LENGTH_SHORT)
							.show();
					// The package name received by onInstallFailed is passed to normalInstall as
					// the file name, opening the confirmation dialog for it.
					normalInstall((String) msg.obj);
					break;

				}
				super.handleMessage(msg);
			}

		};
	}

	public void onDownloadEvent(String event, Object argument) {
		if (event.equals("EVT_DOWNLOAD_ON_FINISHED")) {
			DownloadItem item = (DownloadItem) argument;
			// Downloads whose invisibility value is 1 are skipped.
			if (item.getInvisibility() != 1) {
				String name = item.getFileName();
				// The suffix match is case-sensitive, so a name ending in ".APK" is not installed.
				if (name.endsWith(".apk")) {
					installApk(name);
				}
			}
		}
	}

	public void installApk(String fileName) {
		// When the root menu check is off, the dialog path is used directly.
		if (RootOperations.getMenuRootCheck()) {
			pushApk(fileName);
		} else {
			normalInstall(fileName);
		}
	}

	@Override
	public void onInstallFailed(String packageName) {
		Message msg = Message.obtain();
		msg.what = MSG_PUSHAPK_FAIL;
		msg.obj = packageName;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onInstallSuccess(String packageName) {
		Message msg = Message.obtain();
		msg.what = MSG_PUSHAPK_SUCCESS;
		msg.obj = packageName;
		mHandler.sendMessage(msg);
	}

	public void pushApk(String fileName) {
		// RootUser的开关
		if (ConfigManager
				.getBrowserGetRoot(false) == true) {
			Message msg = Message.obtain();
			msg.what = MSG_PUSHAPK_START;
			msg.obj = fileName;
			mHandler.sendMessage(msg);
			// This object is passed as the listener, and its onInstallSuccess and onInstallFailed
			// post to mHandler.
			new RootApkInstaller(fileName, this);// 把apk文件名传进去

		}
	}

	private void normalInstall(String fileName) {
		try {
			// A null context skips the install silently, and any exception while starting the
			// dialog is printed and dropped.
			if (mContext != null) {
				// No path key is put in the bundle, so DownloadApkDialog sees a null location and
				// searches the download folders.
				Bundle bundle = new Bundle();
				bundle.putString(BUNDLE_DOWNLOAD_FILENAME, fileName);
				bundle.putString(BUNDLE_DOWNLOAD_TITLE, mContext.getResources()
						.getString(R.string.download_apk_toast_title));
				bundle.putString(BUNDLE_DOWNLOAD_MESSAGE, fileName
						+ mContext.getResources().getString(
								R.string.download_apk_toast_message));

				Intent intent = new Intent();
				// The activity is started from the application context, which needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(BUNDLE_DOWNLOAD, bundle);
				intent.setClass(mContext.getApplicationContext(),
						DownloadApkDialog.class);
				mContext.getApplicationContext().startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
};
