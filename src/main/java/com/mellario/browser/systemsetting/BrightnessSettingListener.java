/*
 * Callback for brightness values pushed by BrightnessManager.onBrightnessChange.
 */
package com.mellario.browser.systemsetting;

public interface BrightnessSettingListener
{
	public void onBrightnessChange(int value);
}
