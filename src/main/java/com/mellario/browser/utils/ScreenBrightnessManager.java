/*
 * Sets a window's screen brightness from the shared preferences held by the Controller singleton,
 * and creates those preferences from the defaults on first use. The level chosen on a 0–255 scale
 * is divided by 255 for WindowManager.LayoutParams. A level of -1 gives a negative value, which
 * the platform takes to mean the preferred system brightness.
 */
package com.mellario.browser.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import com.mellario.browser.controller.Controller;
import com.mellario.browser.main.MainActivity;

public class ScreenBrightnessManager {

    public static void screenBrightnessAdjust(Window window, Context context){
        if (Controller.getInstance().getPreferences() == null) {
            Controller.getInstance().setPreferences(
                    PreferenceManager.getDefaultSharedPreferences(context));
        }

        // Any exception while reading, including one from a null MainActivity.INSTANCE, is
        // swallowed, and tmpInt then keeps whatever it last held, -1 if nothing was assigned.
        int tmpInt = -1;
        try {
            // 使用夜间模式
            if (Controller.getInstance().getPreferences()
                    .getBoolean("BrowserModeNight", false)) {
                // 跟随系统亮度
                if (Controller.getInstance().getPreferences()
                        .getBoolean("BrightnessCheckbox", false)) {
                    // In night mode a checked box forces a fixed 35 (35/255 ≈ 0.137); otherwise
                    // the saved night level is used, with 35 as its default.
                    tmpInt = 35;
                } else {
                    tmpInt = Controller.getInstance().getPreferences()
                            .getInt("BrowserScreenBrightNight", 35);
                }
                // 使用日间模式
            } else {
                if (Controller.getInstance().getPreferences()
                        .getBoolean("BrightnessCheckbox", false)) {
                    // In day mode a checked box keeps -1; otherwise the level stored on
                    // MainActivity.INSTANCE is used.
                    tmpInt = -1;
                } else {
                    tmpInt = MainActivity.INSTANCE.mDayBrightness;
                }
            }
        } catch (Exception ex) {
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = tmpInt / 255.0f;
        window.setAttributes(lp);
    }
}
