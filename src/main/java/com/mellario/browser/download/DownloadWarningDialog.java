/*
 * Activity that shows one download warning, picked by the integer extra "DOWNLOAD_WARNING_TYPE",
 * with an OK button that closes it. Values 1 to 5 select SD card unavailable, not writeable, SD
 * card full, no program, and phone storage full. It initializes SystemManager before loading its
 * layout and clears the manager's dialog-shown flag.
 */
package com.mellario.browser.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.main.SystemManager;

public class DownloadWarningDialog extends Activity {

    private TextView mWarningTextView;
    private Button mWarningOkButton;

    private Context mContext;

    /**
     * Stays 1 when the intent has no extras. Bundle.getInt returns 0 for a missing key, and no
     * branch handles 0.
     */
    private int warningType = 1;
    private final String warningTypeString = "DOWNLOAD_WARNING_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SystemManager must exist and finish both init steps, in order, before the UI is built.
        SystemManager.createInstance(this);
        SystemManager.getInstance().initStep0();
        SystemManager.getInstance().initStep1();

        mContext = this;

        setContentView(R.layout.download_warning_dialog);

        Intent data = getIntent();
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                warningType = extras.getInt(warningTypeString);
            }
        }

        initUI();
        initData();

        // Clears the download manager's flag for a shown dialog once this dialog has been created.
        DownloadMgr.getInstance().setmIsShowDownloadDialog(false);
    }

    private void initUI() {
        mWarningTextView = (TextView) findViewById(R.id.download_warning_diglog_textcontent);
        mWarningOkButton = (Button) findViewById(R.id.download_warning_diglog_ok);
    }

    private void initData() {

        mWarningOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Any value outside 1 to 5 leaves the layout's own text in place.
        if (warningType == 1) {
            mWarningTextView.setText(mContext.getText(R.string.download_warning_sdcard_not_available));
        } else if (warningType == 2) {
            mWarningTextView.setText(mContext.getText(R.string.download_warning_sdcard_not_writeable));
        } else if (warningType == 3) {
            mWarningTextView.setText(mContext.getText(R.string.download_warning_sdcard_no_space));
        } else if (warningType == 4) {
            mWarningTextView.setText(mContext.getText(R.string.download_warning_no_program));
        }else if(warningType == 5){
            mWarningTextView.setText(mContext.getText(R.string.download_warning_phone_no_space));
        }
    }

}
