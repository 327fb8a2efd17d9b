/*
 * Tracks Wi-Fi state and decides when to prompt for or resume automatic downloads.
 * connectionChange is called with the current network type: on Wi-Fi it prepares the download list
 * once on a background thread and, unless cancelled, calls checkAndPopWind; on mobile data it
 * stops auto downloads. checkAndPopWind either opens DownloadAutoDialog the first time or, after
 * the user accepted, restarts auto downloads when none are running. Flags set by
 * DownloadAutoDialog and reset by destroy steer these branches.
 */
package com.mellario.browser.download;

import android.content.Context;
import android.content.Intent;

public class DownloadConnectionReceiver {
    /**
     * WIFI。
     */
    public static boolean isWIFI = false;

    /**
     * Static, so it is shared across instances; set when the user accepts the dialog.
     */
    public static volatile boolean clickOK = false;

    /**
     * Cleared when an auto restart happens, so the restart runs once until destroy sets it again.
     */
    public static volatile boolean isStartAuto = true;

    private boolean mFrist = true;

    private boolean mStop = false;

    private volatile boolean connected = true;

    private boolean isCanncel = false;

    /**
     * The dialog opens only while this is 0. destroy resets it but not mUpdataCount, so list
     * preparation runs at most once per instance.
     */
    private int mCount = 0;

    private int mUpdataCount = 0;

    public void connectionChange(final Context context, Intent intent,
            boolean iswifi, boolean ismobile) {

        // Any change away from Wi-Fi marks the receiver disconnected, which later lets the restart
        // branch fire when Wi-Fi returns.
        if (!iswifi) {
            isWIFI = false;
            connected = false;
        }

        if (iswifi) {
            isWIFI = true;
            new Thread(new Runnable() {
                public void run() {
                    synchronized (DownloadConnectionReceiver.this) {
                    if (mFrist && mUpdataCount == 0) {
                        mUpdataCount++;
                        DownloadMgr.getInstance().initPrepareDownloadList();
                    }
                    }
                    if (!isCanncel)
                        checkAndPopWind(context);
                }
            }).start();
        } else if (ismobile && DownloadMgr.getInstance().getAutoDownloadSize() > 0) {
            DownloadMgr.getInstance().stopAutoDownloadItem();
        }
    }

    public void checkAndPopWind(final Context context) {
        if (DownloadMgr.getInstance().getAutoDownloadSize() > 0) {

            Runnable pingrunable = new Runnable() {

                public void run() {

                    synchronized (DownloadConnectionReceiver.class) {
                    if (!mStop) {
                        // Prompt case, for example: the first Wi-Fi event with 3 queued auto
                        // downloads and mCount 0 opens the dialog and sets mCount to 1, and later
                        // events do nothing here until destroy.
                        if (mFrist
                                && DownloadMgr.getInstance().getAutoDownloadSize() > 0) {

                            if (!mStop && mCount == 0) {
                                popDialog(context);
                                mCount++;
                            }
                        } else if (clickOK && !connected && isStartAuto
                                && DownloadMgr.getInstance().getDownloadingSize() == 0) {
                            isStartAuto = false;
                            DownloadMgr.getInstance().autoDownloadStart();
                            connected = true;
                        }
                    }
                    }
                }
            };

            new Thread(pingrunable).start();
        }
    }

    public void destroy() {
        mFrist = true;
        connected = true;
        // Nothing sets mStop back to false, so after destroy this instance opens no more dialogs
        // and starts no more restarts.
        mStop = true;
        isWIFI = false;
        clickOK = false;
        isCanncel = false;
        isStartAuto = true;
        mCount = 0;
    }

    public void setmFrist(boolean mFrist) {
        this.mFrist = mFrist;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public static void setClickOK(boolean clickOK) {
        DownloadConnectionReceiver.clickOK = clickOK;
    }

    public void setCanncel(boolean isCanncel) {
        this.isCanncel = isCanncel;

    }

    public void popDialog(Context context) {
        if (!mStop) {
            Intent intent = new Intent(context, DownloadAutoDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
