/*
 * Shows a custom confirm/cancel dialog through an AlertDialog. The caller creates it, sets a
 * RecoveryDialogListener and calls show(). The window attributes and content layout are applied
 * after show(). Each button cancels the dialog and then notifies the listener.
 */
package com.mellario.browser.uiframe;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.mellario.browser.R;
import com.mellario.browser.utils.DensityUtil;

public class RecoveryDialog {
    private AlertDialog mAlert = null;
    private Context mContext;

    private RecoveryDialogListener mListener;
    
    public RecoveryDialog(Context context) {
        mContext = context;
        mAlert = new AlertDialog.Builder(context).create();
        // Touches outside the dialog do not close it, so the user has to answer through its
        // buttons.
        mAlert.setCanceledOnTouchOutside(false);
    }

    public void setListener(RecoveryDialogListener listener) {
        mListener = listener;
    }

    public void show() {
        mAlert.show();
        Window window = mAlert.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 设置背景透明度
        lp.dimAmount = 0.0f;
        // Shifts the window vertically by half the screen height minus 102dp. For example, on a
        // 1920 px screen where 102dp converts to 306 px, y = 960 − 306 = 654.
        lp.y = DensityUtil.getScreenHeight(mContext) / 2
                - DensityUtil.dip2px(mContext, 102.0f);

        // 应用设置
        window.setAttributes(lp);
        // Replaces the default alert contents, so the buttons below are looked up in this layout.
        window.setContentView(R.layout.recovery_state_dialog);
        Button confirm = (Button) window.findViewById(R.id.dialog_recovery_button);
        confirm.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is closed before the listener runs, in both the confirm and cancel
                // handlers.
                mAlert.cancel();
                mListener.onRecoveryConfirmButtonPressed();
            }
        });

        ImageView cancel = (ImageView) window.findViewById(R.id.dialog_cancel_button);
        cancel.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlert.cancel();
                mListener.onRecoveryCancelButtonPressed();
            }
        });
    }

    public interface RecoveryDialogListener {
        public void onRecoveryConfirmButtonPressed();

        public void onRecoveryCancelButtonPressed();
    }

}
