/*
 * Shows native dialogs for page JavaScript alert, confirm and prompt calls, and answers WebView's
 * pending JsResult or JsPromptResult. The static factory builds and shows the dialog right away.
 * The object is kept alive only as the dialog's click and cancel listener, and it answers the
 * stored result based on the type and the button pressed. For these three types, every way of
 * closing the dialog ends in confirm or cancel, so the page script waiting on it can continue.
 */
package com.mellario.browser.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.TextView;

import com.mellario.browser.R;

public class TabJSAlert implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * The type fixes the buttons that are shown and how onClick answers. A value outside these
     * three builds a dialog with only a title and no buttons.
     */
    public static final int JS_ALERT_TYPE_ALERT = 0;
    public static final int JS_ALERT_TYPE_CONFIRM = 1;
    public static final int JS_ALERT_TYPE_PROMPT = 2;

    /**
     * Used for alert and confirm. Prompt uses mPromptResult instead, so the other one may be null
     * depending on the type.
     */
    private JsResult mResult;
    private JsPromptResult mPromptResult;
    private View mPromptView;
    private int mType;

    /**
     * Returns nothing: the dialog keeps the new instance alive through its listeners, so callers
     * cannot dismiss the dialog themselves.
     */
    public static void createAlertAndShow(int type, Context context, String message,
            JsResult result, String defaultValue, JsPromptResult promptResult) {
        new TabJSAlert(type, context, message, 
                result, defaultValue, promptResult);
    }

    private TabJSAlert(int type, Context context, String message,
            JsResult result, String defaultValue, JsPromptResult promptResult) {
        mType = type;
        mResult = result;
        mPromptResult = promptResult;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Commons_JavaScriptDialog);
        switch (mType) {
        case JS_ALERT_TYPE_ALERT:
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, this);
            // An alert cannot be cancelled with Back, so its only way out is OK, which confirms.
            builder.setCancelable(false);
            break;

        case JS_ALERT_TYPE_CONFIRM:
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            // Back on a confirm dialog goes to onCancel, which cancels the result, the same as
            // pressing Cancel.
            builder.setOnCancelListener(this);
            break;

        case JS_ALERT_TYPE_PROMPT:
            // The prompt's message and default text go into the inflated layout's own views, not
            // the dialog message. onClick reads the edited text back from the same view.
            mPromptView = LayoutInflater.from(context).inflate(R.layout.javascript_prompt_dialog,
                    null);
            ((TextView)mPromptView.findViewById(R.id.JavaScriptPromptMessage)).setText(message);
            ((EditText)mPromptView.findViewById(R.id.JavaScriptPromptInput)).setText(defaultValue);
            builder.setView(mPromptView);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            builder.setOnCancelListener(this);
            break;
        }
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mType) {
        case JS_ALERT_TYPE_ALERT:
            mResult.confirm();
            break;

        case JS_ALERT_TYPE_CONFIRM:
            if (which == DialogInterface.BUTTON_POSITIVE)
                mResult.confirm();
            if (which == DialogInterface.BUTTON_NEGATIVE)
                mResult.cancel();
            break;

        case JS_ALERT_TYPE_PROMPT:
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The text is read when OK is clicked and passed to the page as the prompt's
                // return value. Cancel and Back return no value.
                String str = ((EditText)mPromptView.findViewById(R.id.JavaScriptPromptInput)).getText().toString();
                mPromptResult.confirm(str);
            }
            if (which == DialogInterface.BUTTON_NEGATIVE)
            	mPromptResult.cancel();
            break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Alerts never get here because they cannot be cancelled, so only prompt and confirm are
        // handled.
        if (mType == JS_ALERT_TYPE_PROMPT) {
            mPromptResult.cancel();
        } else if (mType == JS_ALERT_TYPE_CONFIRM) {
            mResult.cancel();
        }
    }

}
