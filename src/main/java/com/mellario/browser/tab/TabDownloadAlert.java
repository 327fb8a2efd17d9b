/*
 * Shows a two-button dialog when a download could instead be handled by another app. The positive
 * button starts the Intent given to the constructor, and the negative button sends the download
 * details stored by setParams to DownloadMgr. The dialog is built once in the constructor, so
 * show() can be called again on the same object.
 */
package com.mellario.browser.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.mellario.browser.R;
import com.mellario.browser.download.DownloadMgr;

/**
 * Holds the download details between setParams and the click. If setParams is never called, the
 * negative button passes nulls and a length of 0.
 */
public class TabDownloadAlert implements DialogInterface.OnClickListener {

    private AlertDialog      mAlert;
    private AlertDialog.Builder mAlertBuilder;
    private Context mContext;

    private Intent mIntent;
    private String mUrl;
    private String mUserAgent;
    private String mContentDisposition;
    private String mMimeType;
    private long mContentLength;
    private String mReferer;

    public TabDownloadAlert(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        mAlertBuilder = new AlertDialog.Builder(mContext);
        mAlertBuilder.setMessage(R.string.replace_hint);
        mAlertBuilder.setTitle(context.getString(R.string.ApplicationName));
        mAlertBuilder.setPositiveButton(R.string.replace_playonline, this);
        mAlertBuilder.setNegativeButton(R.string.Main_MenuShowDownloads, this);
        mAlert = mAlertBuilder.create();
        // Touches outside the dialog do not close it, so the user has to choose one of the buttons
        // or press Back.
        mAlert.setCanceledOnTouchOutside(false);
    }

    public void setParams(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength, String referer) {
        mUrl = url;
        mUserAgent = userAgent;
        mContentDisposition = contentDisposition;
        mMimeType = mimetype;
        mContentLength = contentLength;
        mReferer = referer;
    }

    public void show() {
        mAlert.show();
        // Buttons exist only after show(), so the null checks matter if this method is changed to
        // run earlier. Making them unfocusable stops either one from starting out highlighted.
        if (mAlert.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
            mAlert.getButton(DialogInterface.BUTTON_NEGATIVE).setFocusable(false);
        }
        if (mAlert.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            mAlert.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                // Any failure to start the intent, such as no matching app, is caught and only
                // logged, and the dialog still closes.
                mContext.startActivity(mIntent);
            } catch (Exception e) { 
                e.printStackTrace();
            }
        }
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            DownloadMgr.getInstance().newDownloadDiag(
                    mUrl, mUserAgent, mContentDisposition, mMimeType, mContentLength, mReferer);
        }
    }
}
