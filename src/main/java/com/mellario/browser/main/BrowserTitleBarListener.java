/*
 * Callbacks a title bar forwards to its owner: go and add taps, URL field clicks, text changes,
 * key presses and focus changes.
 */
package com.mellario.browser.main;

import android.view.KeyEvent;
import android.view.View;

public interface BrowserTitleBarListener {

    public void goButtonOnClick(int listViewVisibility);

    public void addButtonOnClick();

    public void urlInputOnClickListener();

    public void urlInputOnTextChanged();

    public boolean urlInputOnKeyListener(View v, int keyCode, KeyEvent event);
    
    public void urlEditFocusChange(boolean hasFocus);
}
