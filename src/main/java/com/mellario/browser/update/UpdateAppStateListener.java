/*
 * UpdateAppRequest calls the failure, checking start/end and alert dialog callbacks; the dialog
 * callback receives the click listener that decides whether a download starts.
 */
package com.mellario.browser.update;

import android.content.DialogInterface;

public interface UpdateAppStateListener {
    void updateAppProgressChanged(int progress);

    void updateAppFailed();

    void updateAppStart();

    void updateAppEnd();

    void updateAppStartChecking();

    void updateAppEndChecking();

    void updateAlertDialog(String message, DialogInterface.OnClickListener listener);
}
