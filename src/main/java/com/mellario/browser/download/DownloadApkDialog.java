/*
 * Shows a confirmation dialog for a downloaded APK and, on OK, opens the system package installer
 * for it. onCreate reads the title, message, file name and a storage-location flag from a Bundle
 * nested under the BUNDLE_DOWNLOAD extra, the form DownloadApkInstaller.normalInstall builds.
 * install picks which folder holds the file and starts an ACTION_VIEW intent with the APK MIME
 * type. Both buttons finish the activity, so the dialog closes whether or not install ran.
 */
package com.mellario.browser.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.main.SystemManager;
import com.mellario.browser.utils.IOUtils;

import java.io.File;

public class DownloadApkDialog extends Activity {

    private Button mOkButton;

    private Button mCancelButton;

    private TextView mMessage;

    private Intent mIntent;

    /**
     * Key of the nested Bundle; the other BUNDLE_ keys are read from inside that Bundle, not from
     * the intent extras directly.
     */
    private final String BUNDLE_DOWNLOAD = "BUNDLE_DOWNLOAD";

    private final String BUNDLE_DOWNLOAD_TITLE = "BUNDLE_DOWNLOAD_TITLE";
    private final String BUNDLE_DOWNLOAD_MESSAGE = "BUNDLE_DOWNLOAD_MESSAGE";
    private final String BUNDLE_DOWNLOAD_FILENAME = "BUNDLE_DOWNLOAD_FILENAME";
    private final String BUNDLE_DOWNLOAD_PATH = "BUNDLE_DOWNLOAD_PATH";

    private String mTitleString;

    private String mMessageString;

    private String fileName;

    private TextView mTitle;

    /**
     * Location flag: the value "memory" selects the package update folder, and any other value,
     * null included, makes install search the download folders.
     */
    private String mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemManager.createInstance(this);
        SystemManager.getInstance().initStep0();
        SystemManager.getInstance().initStep1();

        Window w = getWindow();
        mIntent = getIntent();
        Bundle bundle = mIntent.getBundleExtra(BUNDLE_DOWNLOAD);

        if (bundle != null) {
            mTitleString = bundle.getString(BUNDLE_DOWNLOAD_TITLE);
            mMessageString = bundle.getString(BUNDLE_DOWNLOAD_MESSAGE);
            fileName = bundle.getString(BUNDLE_DOWNLOAD_FILENAME);
            mPath = bundle.getString(BUNDLE_DOWNLOAD_PATH);
        }

        w.requestFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.common_alert_dialog);

        mTitle = (TextView) findViewById(R.id.common_dialog_title);

        mMessage = (TextView) findViewById(R.id.common_dialog_message);
        // A null or empty title or message leaves the layout's own text in place.
        if (mTitleString != null && !mTitleString.equals("")) {
            mTitle.setText(mTitleString);
        }
        if (mMessageString != null && !mMessageString.equals("")) {
            mMessage.setText(mMessageString);
        }

        mOkButton = (Button) findViewById(R.id.common_dialog_ok);
        mOkButton.setFocusable(false);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no file name the OK button only closes the dialog.
                if (fileName != null && !fileName.equals("")) {
                    install(fileName);
                }

                finish();
            }
        });

        mCancelButton = (Button) findViewById(R.id.common_dialog_cancel);
        mCancelButton.setFocusable(false);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void install(String fileName) {
        File file = null;

        // The "memory" case uses the update folder without checking that the file exists there.
        if (mPath != null && mPath.equals("memory")) {
            file = IOUtils.getPackageUpdateFolder();
        } else {
            File destfile = new File(IOUtils.getDownloadFolder(), fileName);
            if (destfile.exists())
                file = IOUtils.getDownloadFolder();
            // The package download folder is checked after the general download folder, so when
            // the file exists in both, the package download folder is used.
            destfile = new File(IOUtils.getPackageDownloadFolder(), fileName);
            if (destfile.exists())
                file = IOUtils.getPackageDownloadFolder();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package-archive MIME type on the file URI makes the system route the intent to its
        // package installer.
        intent.setDataAndType(Uri.fromFile(new File(file, fileName)),
                "application/vnd.android.package-archive");

        if (this != null) {
            startActivity(intent);
        }
    }

}
