package com.mellario.browser.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.main.MainController;

/**
 * Process-wide contexts and the browser's common dialogs.
 */
public class ApplicationUtils {

	/** Application context for singletons and helpers that have none of their own. */
	public static Context Context;

	/** The running MainController, for dialogs raised from non-UI objects. */
	public static Context MainActivity;

	/** Titles the WebView gives its own "page could not be loaded" page. */
	private static final String[] WEBVIEW_ERROR_TITLES = { "Webpage not available",
			"Web page not available" };

	/** Asks the launcher for a home screen shortcut that starts MainController. */
	public static void createShortCut(Activity activity) {
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				activity.getString(R.string.ApplicationName));
		shortcutIntent.putExtra("duplicate", false);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity, R.drawable.ic_launcher));
		Intent launcherIntent = new Intent(activity, MainController.class);
		launcherIntent.setAction(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
		activity.sendBroadcast(shortcutIntent);
	}

	/**
	 * The WebView's own error page title (in the system's words) is shown as the browser's text
	 * for it; any other title is returned as it is.
	 */
	public static String filterWebViewTitle(String title) {
		for (String errorTitle : WEBVIEW_ERROR_TITLES) {
			if (errorTitle.equalsIgnoreCase(title.trim())) {
				return Context.getString(R.string.ApplicationUtils_filterWebViewTitle);
			}
		}
		return title;
	}

	/** Continue / Cancel question; each button dismisses the dialog before its listener runs. */
	public static void showContinueCancelDialog(Context context, int icon, String title,
			String message, DialogInterface.OnClickListener onContinue,
			DialogInterface.OnClickListener onCancel) {
		new AlertDialog.Builder(context)
				.setIcon(icon)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.Commons_Continue, onContinue)
				.setNegativeButton(R.string.Commons_Cancel, onCancel)
				.show();
	}

	/** The CMCC APN alert with its own button texts. */
	public static void showApnDialogs(Context context, String title, String message,
			String yesText, String noText, DialogInterface.OnClickListener onYes,
			DialogInterface.OnClickListener onNo) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(yesText, onYes)
				.setNegativeButton(noText, onNo)
				.show();
	}

	/** OK / Cancel confirmation on the browser's common_alert_dialog layout. */
	public static void showDialogs(Context context, String title, String message,
			View.OnClickListener onYes, View.OnClickListener onNo) {
		showLayoutDialog(context, R.layout.common_alert_dialog, title, message, onYes, onNo);
	}

	/**
	 * Delete confirmation with the "also delete the file" check box, which starts as checked and
	 * reports its changes to onCheck.
	 */
	public static void showDownloadDeleteDialogs(Context context, String title, String message,
			View.OnClickListener onYes, View.OnClickListener onNo,
			CompoundButton.OnCheckedChangeListener onCheck, boolean checked) {
		Window window = showLayoutDialog(context, R.layout.download_delete_alert_dialog, title,
				message, onYes, onNo);
		CheckBox check = (CheckBox) window.findViewById(R.id.delete_file_check);
		check.setChecked(checked);
		check.setOnCheckedChangeListener(onCheck);
	}

	/** Message with a single OK button. */
	public static void showOkOnlyDialogs(Context context, String title, String message,
			View.OnClickListener onOk) {
		showLayoutDialog(context, R.layout.common_alert_ok_dialog, title, message, onOk, null);
	}

	/**
	 * Shows an AlertDialog whose window holds the given layout (common_dialog_title,
	 * common_dialog_message, common_dialog_ok and, where present, common_dialog_cancel). A button
	 * dismisses the dialog, then calls its listener if there is one.
	 */
	private static Window showLayoutDialog(Context context, int layout, String title,
			String message, final View.OnClickListener onOk, final View.OnClickListener onCancel) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(layout);
		((TextView) window.findViewById(R.id.common_dialog_title)).setText(title);
		((TextView) window.findViewById(R.id.common_dialog_message)).setText(message);
		((Button) window.findViewById(R.id.common_dialog_ok)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						if (onOk != null) {
							onOk.onClick(v);
						}
					}
				});
		Button cancel = (Button) window.findViewById(R.id.common_dialog_cancel);
		if (cancel != null) {
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					if (onCancel != null) {
						onCancel.onClick(v);
					}
				}
			});
		}
		return window;
	}
}
