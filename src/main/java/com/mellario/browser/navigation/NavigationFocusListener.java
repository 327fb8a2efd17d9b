/*
 * Gives a page focus changes and the listener it forwards events to.
 */
package com.mellario.browser.navigation;

public interface NavigationFocusListener {
    public void onFocusChanged(boolean hasFocus, NavigationListener navListener);
}
