/*
 * Shows a dialog that asks for an HTTP auth user name and password for one host and realm, and
 * uses the answer to settle the HttpAuthHandler. Build it with any known values, then call show().
 * Proceed saves the typed pair on the WebView and proceeds; Cancel or the back key cancels the
 * handler.
 */
package com.mellario.browser.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.mellario.browser.R;

public class TabWebViewHttpAuthAlert implements
		DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener
{
	private WebView				mView		= null;
	private HttpAuthHandler		mHandler	= null;
	private AlertDialog.Builder	mDialogBuilder = null;
	private AlertDialog			mDialog		= null;
	private View				mAlertLayout = null;
	private String				mHost		= null;
	private String				mRealm		= null;
	private String				mUserName	= null;
	private String				mPassword	= null;

	public TabWebViewHttpAuthAlert(
			WebView view,
			HttpAuthHandler handler,
			String host,
			String realm,
			String userName,
			String password)
	{
		mView = view;
		mHandler = handler;
		mHost = host;
		mRealm = realm;
		mUserName = userName;
		mPassword = password;

		// The layout is inflated once. The constructor pre-fills it, and onClick reads the same
		// fields back.
		mAlertLayout = LayoutInflater.from(mView.getContext()).inflate(R.layout.http_authentication_dialog, null);

		if(mUserName != null)
		{
			((EditText) mAlertLayout.findViewById(R.id.username_edit)).setText(mUserName);
		}

		if(mPassword != null)
		{
			((EditText) mAlertLayout.findViewById(R.id.password_edit)).setText(mPassword);
		}

		mDialogBuilder = new AlertDialog.Builder(mView.getContext());
		// The title string's format arguments are filled with the host and then the realm.
		mDialogBuilder.setTitle(String.format(mView.getContext().getString(R.string.HttpAuthenticationDialog_DialogTitle), host, realm));

		mDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		mDialogBuilder.setView(mAlertLayout);

		mDialogBuilder.setPositiveButton(R.string.Commons_Proceed, this);
		mDialogBuilder.setNegativeButton(R.string.Commons_Cancel, this);

		mDialogBuilder.setOnCancelListener(this);
	}

	public void show()
	{
		mDialog = mDialogBuilder.show();
        // The soft keyboard opens with the dialog, and the user name field gets focus.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Touching outside does not close the dialog, so only a button or the back key ends it.
        mDialog.setCanceledOnTouchOutside(false);
        mAlertLayout.findViewById(R.id.username_edit).requestFocus();
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		if(whichButton == DialogInterface.BUTTON_POSITIVE)
		{
			String username = ((EditText) mAlertLayout.findViewById(R.id.username_edit)).getText().toString();
			String password = ((EditText) mAlertLayout.findViewById(R.id.password_edit)).getText().toString();

			// Saving the pair on the view lets TabWebViewClient reuse it without asking on later
			// requests for this host and realm.
			mView.setHttpAuthUsernamePassword(mHost, mRealm, username, password);
			mHandler.proceed(username, password);
		}
		if(whichButton == DialogInterface.BUTTON_NEGATIVE)
		{
			mHandler.cancel();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// A back-key cancel rejects the request, just as the Cancel button does.
		mHandler.cancel();
	}
}
