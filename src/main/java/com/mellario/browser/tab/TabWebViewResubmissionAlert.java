/*
 * Asks the user whether to resend form data and answers the caller by sending one of two
 * caller-supplied Messages to their targets. The constructor builds the dialog with this object as
 * both button and cancel listener, and show() displays it. OK sends the resend message, while
 * Cancel or cancelling the dialog sends the don't-resend message. A null message is simply
 * skipped.
 */
package com.mellario.browser.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import com.mellario.browser.R;

/**
 * 重新发送确认提示框
 */
public class TabWebViewResubmissionAlert implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    
    /** 取消发送 */
    private Message mDontResend;
    
    /** 发送 */
    private Message mResend;
    
    /** 对话框 */
    private AlertDialog.Builder mDialog;
    
    /**
     * 构造函数
     * @param context 上下文
     * @param dontResend 取消发送后需要执行的操作
     * @param resend 重新发送后需要执行的操作
     */
    public TabWebViewResubmissionAlert(Context context, Message dontResend, Message resend) {
        mDontResend = dontResend;
        mResend = resend;
        
        mDialog = new AlertDialog.Builder(context);
        mDialog.setTitle(R.string.browserFrameFormResubmitLabel);
        mDialog.setMessage(R.string.browserFrameFormResubmitMessage);
        mDialog.setPositiveButton(R.string.Commons_Ok, this);
        mDialog.setNegativeButton(R.string.Commons_Cancel, this);
        mDialog.setOnCancelListener(this);
    }
    
    public void show() {
        // AlertDialog.Builder.show() creates a new dialog from the stored settings on each call.
        mDialog.show();
    }
    
    /**
     * 点击事件
     * @param dialog 对话框
     * @param which 点击的按钮
     */
    public void onClick(DialogInterface dialog, int which) {
        // Each branch compares which with a different button constant, so a click sends at most
        // one message; any other button code sends nothing.
        if (which == DialogInterface.BUTTON_POSITIVE && mResend != null) {
            mResend.sendToTarget();
        }
        if (which == DialogInterface.BUTTON_NEGATIVE && mDontResend != null) {
            mDontResend.sendToTarget();
        }
    }
    
    /**
     * 取消事件
     * @param dialog 对话框
     */
    public void onCancel(DialogInterface dialog) {
        // Cancelling, for example with the back key, counts as declining, so the caller still gets
        // an answer when no button is pressed.
        if (mDontResend != null) {
            mDontResend.sendToTarget();
        }
    }
    
}
