package com.mellario.browser.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.download.DownloadMgr;

/**
 * The exit confirmation. Besides OK and Cancel it offers two settings: clear history on exit
 * (BrowserExitClear) and "don't ask again" (the inverse of BrowserEnableExit; with it ticked the
 * back key exits by double press without this dialog). One instance is kept and shown again, so
 * the message and the boxes are refreshed on every show.
 */
public class ExitBrowserAlertDialog extends Dialog implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public interface ExitBrowserAlertDialogListener {
        void onExitBrowserAlertDialogOKButtonClicked();
    }

    private ExitBrowserAlertDialogListener mListener = null;

    private TextView mMessage;

    private CheckBox mClearCheck;

    private CheckBox mNoPromptCheck;

    private Button mOkButton;

    private Button mCancelButton;

    public ExitBrowserAlertDialog(Context context) {
        super(context);
    }

    public void setListener(ExitBrowserAlertDialogListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exit_dialog);
        setCanceledOnTouchOutside(false);
        mMessage = (TextView) findViewById(R.id.exit_diglog_title);
        mClearCheck = (CheckBox) findViewById(R.id.exit_clear_check);
        mNoPromptCheck = (CheckBox) findViewById(R.id.exit_check);
        mOkButton = (Button) findViewById(R.id.exit_diglog_ok);
        mCancelButton = (Button) findViewById(R.id.exit_diglog_cancel);
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running downloads are stopped by exiting, so the message says so.
        DownloadMgr downloadMgr = DownloadMgr.getInstance();
        if (downloadMgr != null && downloadMgr.getDownloadingSize() > 0) {
            mMessage.setText(R.string.exitBrowserWhenDownloadingTip);
        } else {
            mMessage.setText(R.string.exitBrowserTip);
        }
        // The listeners are taken off while the boxes are set from the settings.
        mClearCheck.setOnCheckedChangeListener(null);
        mNoPromptCheck.setOnCheckedChangeListener(null);
        mClearCheck.setChecked(ConfigManager.getBrowserExitClear(false));
        mNoPromptCheck.setChecked(!ConfigManager.getBrowserEnableExit(true));
        mClearCheck.setOnCheckedChangeListener(this);
        mNoPromptCheck.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == mClearCheck) {
            ConfigManager.setBrowserExitClear(isChecked);
        } else if (buttonView == mNoPromptCheck) {
            ConfigManager.setBrowserEnableExit(!isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v == mOkButton) {
            mListener.onExitBrowserAlertDialogOKButtonClicked();
        }
    }

}
