/*
 * Callbacks for toolbar taps: home, next, previous, windows and settings.
 */
package com.mellario.browser.main;

public interface BrowserToolBarListener {

    public void homeButtonOnClick();

    public void nextButtonOnClick(boolean isEnable);

    public void previousButtonOnClick();

    public void windowsButtonOnClick();

    public void settingButtonOnClick();

}
