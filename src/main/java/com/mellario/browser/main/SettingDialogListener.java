/*
 * Callbacks for applying preferences and for opening the preferences screen.
 */
package com.mellario.browser.main;

public interface SettingDialogListener {

    /**
     * 应用设置
     */
    void applyPreferences();
    
    /**
     * 打开设置页面
     */
    void openPreferences();
}
