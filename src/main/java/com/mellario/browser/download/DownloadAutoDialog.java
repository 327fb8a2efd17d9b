/*
 * Asks the user whether to start queued automatic downloads. OK marks the connection receiver as
 * past its first prompt, accepted and connected, then starts auto downloads through DownloadMgr.
 * Cancel marks the receiver cancelled, so later Wi-Fi changes skip the prompt check. Both buttons
 * finish the activity, and both skip the receiver updates when NetworkManager or its receiver is
 * null.
 */
package com.mellario.browser.download;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.mellario.browser.R;
import com.mellario.browser.main.SystemManager;
import com.mellario.browser.network.NetworkManager;

public class DownloadAutoDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemManager.createInstance(this);
        SystemManager.getInstance().initStep0();
        SystemManager.getInstance().initStep1();

        Window w = getWindow();
        w.requestFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.autodownload_dialog);

        Button autoDownloadOK = (Button) findViewById(R.id.autodl_diglog_ok);
        autoDownloadOK.setFocusable(false);
        autoDownloadOK.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (NetworkManager.getInstance() != null
                        && NetworkManager.getInstance()
                        .getDownloadConnectionReceiver() != null) {
                    NetworkManager.getInstance()
                            .getDownloadConnectionReceiver().setmFrist(false);
                    // setClickOK is static on the receiver, so this sets a flag shared by every
                    // receiver instance.
                    NetworkManager.getInstance()
                            .getDownloadConnectionReceiver()
                            .setClickOK(true);
                    NetworkManager.getInstance()
                            .getDownloadConnectionReceiver()
                            .setConnected(true);

                    // autoDownloadStart runs only when a receiver exists; otherwise OK just closes
                    // the dialog.
                    DownloadMgr.getInstance().autoDownloadStart();
                }
                finish();
            }
        });

        Button autoDownloadCancel = (Button) findViewById(R.id.autodl_diglog_cancel);
        autoDownloadCancel.setFocusable(false);
        autoDownloadCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (NetworkManager.getInstance() != null
                        && NetworkManager.getInstance()
                        .getDownloadConnectionReceiver() != null)
                    NetworkManager.getInstance()
                            .getDownloadConnectionReceiver().setCanncel(true);
                finish();
            }
        });
    }
}
