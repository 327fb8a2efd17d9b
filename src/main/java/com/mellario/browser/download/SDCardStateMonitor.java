package com.mellario.browser.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by DownloadMgr for the media broadcasts of the SD card, where downloads are written.
 * When the card goes away (removed, unmounted, ejected or shared over USB) every unfinished
 * download is stopped and the card state is shown to the user.
 */
public class SDCardStateMonitor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_REMOVED.equals(action)
                || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                || Intent.ACTION_MEDIA_EJECT.equals(action)
                || Intent.ACTION_MEDIA_SHARED.equals(action)) {
            DownloadMgr downloadMgr = DownloadMgr.getInstance();
            if (downloadMgr != null) {
                downloadMgr.stopAllDownloadItem();
                downloadMgr.toastSDcardState();
            }
        }
    }

}
