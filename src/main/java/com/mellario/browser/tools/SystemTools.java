/*
 * Wraps app-wide system actions that read or write ConfigManager settings: a one-time home-screen
 * shortcut request, window brightness taken from a stored or given value, and a flag that records
 * whether the browser last ended through browserExited.
 */
package com.mellario.browser.tools;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.main.MainController;
import com.mellario.browser.utils.ApplicationUtils;

public class SystemTools {

    public static void createShortCut() {
        // Runs only when the current version differs from the version last stored, then stores the
        // current one, so later calls skip this block until the version changes again.
        if (!ConfigManager.getVersion().equals(ConfigManager.getAppInfoVersion(""))) {
            ConfigManager.setAppInfoHomeWebUrl(ConfigManager.getHomeWebUrl());
            ConfigManager.setAppInfoVersion(ConfigManager.getVersion());
            // The created flag is set before the broadcast, so the shortcut is requested at most
            // once, even across later version changes.
            if (!ConfigManager.getCreateShortcutAlready(false) && !ConfigManager.isFeatureEnable(1)) {
                ConfigManager.setCreateShortcutAlready(true);
                String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
                String EXTRA_SHORTCUT_DUPLICATE = "duplicate";
                Intent shortcutIntent = new Intent(ACTION_INSTALL_SHORTCUT);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                        ApplicationUtils.Context.getResources().getString(R.string.ApplicationName));
                // Asks the launcher not to add a second icon when one with the same name already
                // exists.
                shortcutIntent.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(ApplicationUtils.Context, R.drawable.ic_launcher));
                // The shortcut opens MainController with the same action and category that a
                // launcher icon uses.
                Intent launcherIntent = new Intent(ApplicationUtils.Context, MainController.class);
                launcherIntent.setAction(Intent.ACTION_MAIN);
                launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
                ApplicationUtils.Context.sendBroadcast(shortcutIntent);
            }
        }
    }

    public static void setActivityBrightness(Activity activity) {
        int brightness = ConfigManager.getActivityBrightnessValue();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Divides by 255 to reach the 0–1 scale that screenBrightness uses; e.g. 128 gives about
        // 0.502.
        lp.screenBrightness = brightness / 255.0f;
        activity.getWindow().setAttributes(lp);
    }

    public static void setActivityBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness / 255.0f;
        activity.getWindow().setAttributes(lp);
    }

    public static void browserStarted() {
        // Cleared on start and set in browserExited, so it reads true only if browserExited ran
        // after the latest start.
        ConfigManager.setCompleteExit(false);
    }

    public static void browserExited() {
        ConfigManager.setCompleteExit(true);
    }

}
