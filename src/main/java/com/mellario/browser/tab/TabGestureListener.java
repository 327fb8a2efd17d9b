package com.mellario.browser.tab;

import android.view.GestureDetector;

/**
 * Gesture listener of a Tab's GestureDetector, which sees every touch on the tab's web view
 * through Tab.onTouch. Tab returns the detector's result from onTouch, so every gesture is
 * reported as not handled: a true here would keep the touch from the web view and stop the page
 * from scrolling and taking clicks.
 */
public class TabGestureListener extends GestureDetector.SimpleOnGestureListener {

    public TabGestureListener() {
        super();
    }
}
