/*
 * Asks the user whether a web origin may use geolocation and reports the answer to WebView through
 * its callback. show() builds an empty AlertDialog, shows it, and only then replaces its window
 * content with a custom layout and wires the OK and Cancel buttons. OK grants and remembers the
 * choice, Cancel denies and remembers, and Back denies without remembering.
 */
package com.mellario.browser.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.widget.Button;
import android.widget.TextView;

import com.mellario.browser.R;

public class TabGeolocationPermissionsAlert implements View.OnClickListener, DialogInterface.OnCancelListener{

    private Context mContext;
    private String mOrigin;
    private GeolocationPermissions.Callback mCallback;
    private AlertDialog mAlert;
    private Button mOKButton;
    private Button mCancelButton;
    
    public TabGeolocationPermissionsAlert(Context context, String origin, GeolocationPermissions.Callback callback) {
        mContext = context;
        mOrigin = origin;
        mCallback = callback;
    }
    
    /**
     * The dialog is recreated on each call, so mOKButton and mCancelButton refer to the latest
     * one. The window can be customised only once show() has created it.
     */
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        mAlert = builder.create();
        mAlert.setCanceledOnTouchOutside(false);
        mAlert.setOnCancelListener(this);
        mAlert.show();

        Window window = mAlert.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();        
        // A dim amount of 0 keeps the page behind the dialog fully visible.
        lp.dimAmount = 0.0f;
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION); 
        window.setAttributes(lp); 
        window.setContentView(R.layout.geo_alert_dialog);  
        
        TextView title = (TextView) window.findViewById(R.id.common_dialog_title);
        String tit = mContext.getResources().getString(R.string.ApplicationName);
        if (tit != null && !tit.equals("")) {
            title.setText(tit); 
        }
        
        String origin;
        // For a plain http origin, the first 7 characters are cut off: the scheme, the colon and
        // the two slashes. Other schemes are shown whole, so their prefix stays visible.
        if ("http".equals(Uri.parse(mOrigin).getScheme())) {
            origin = mOrigin.substring(7);
        } else {
            origin = mOrigin;
        }

        String strMess = String.format(
                mContext.getResources().getString(R.string.geolocation_permissions_prompt_message),
                origin);
        TextView message = (TextView) window.findViewById(R.id.common_dialog_message);
        if (strMess != null) {
            message.setText(strMess);
        }
        
        mOKButton = (Button) window.findViewById(R.id.common_dialog_ok);
        mOKButton.setOnClickListener(this);
        mCancelButton = (Button) window.findViewById(R.id.common_dialog_cancel);
        mCancelButton.setOnClickListener(this);
    }
    
    /**
     * Calls dismiss rather than cancel, so onCancel does not run and the callback is not invoked.
     * The origin's request is left unanswered. mAlert is null if show() was never called.
     */
    public void cancel() {
        mAlert.dismiss();
    }
    
    @Override
    public void onClick(View v) {
        if (v == mOKButton) {
            // The second argument grants or denies access. The third tells WebView to remember the
            // decision for this origin.
            mCallback.invoke(mOrigin, true, true);
            mAlert.dismiss();
        } else if (v == mCancelButton) {
            mCallback.invoke(mOrigin, false, false);
            mAlert.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached on Back, because outside touches are disabled. It denies access and does not
        // remember the choice, so the origin can ask again.
        mCallback.invoke(mOrigin, false, false);
    }
}
