/*
 * Callback receiving the new skin id after a wallpaper switch.
 */
package com.mellario.browser.skin;

public interface SkinSettingListener {
    void onSkinChange(int skinId);
}
