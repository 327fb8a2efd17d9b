package com.mellario.browser.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.tools.SystemTools;

/**
 * "Add to home screen" for the current page. Started with the page's title and URL in the extras
 * EXTRA_ID_BOOKMARK_TITLE and EXTRA_ID_BOOKMARK_URL; shows them in the bookmark editor layout, the
 * title editable and the URL fixed. OK asks the launcher for a shortcut named by the title that
 * opens the URL in MainController (action mellario.intent.action.OPENSHORTCUT).
 */
public class AddWebPageToShortcut extends Activity implements View.OnClickListener {

    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private static final String ACTION_OPEN_SHORTCUT = "mellario.intent.action.OPENSHORTCUT";

    private EditText mTitleEditText;

    private Button mOkButton;

    private Button mCancelButton;

    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_bookmark_activity);

        TextView dialogTitle = (TextView) findViewById(R.id.diglog_title);
        dialogTitle.setText(R.string.addto_shortcut_text);
        mTitleEditText = (EditText) findViewById(R.id.EditBookmarkActivity_TitleValue);
        EditText urlEditText = (EditText) findViewById(R.id.EditBookmarkActivity_UrlValue);
        mOkButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnOk);
        mCancelButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnCancel);
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        Intent intent = getIntent();
        String title = intent.getStringExtra("EXTRA_ID_BOOKMARK_TITLE");
        mUrl = intent.getStringExtra("EXTRA_ID_BOOKMARK_URL");
        // A page without a title offers its URL as the shortcut name.
        if (title == null || title.trim().length() == 0) {
            title = mUrl;
        }
        mTitleEditText.setText(title);
        urlEditText.setText(mUrl);
        urlEditText.setEnabled(false);
        urlEditText.setTextColor(getResources().getColor(R.color.addto_shortcut_url_text));

        SystemTools.setActivityBrightness(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mOkButton) {
            String title = mTitleEditText.getText().toString().trim();
            if (title.length() == 0) {
                Toast.makeText(this, R.string.EditBookmarkActivity_Null, Toast.LENGTH_SHORT).show();
                return;
            }
            installShortcut(title, mUrl);
            finish();
        }
        if (v == mCancelButton) {
            finish();
        }
    }

    private void installShortcut(String title, String url) {
        Intent openIntent = new Intent(this, MainController.class);
        openIntent.setAction(ACTION_OPEN_SHORTCUT);
        openIntent.setData(Uri.parse(url));

        Intent shortcutIntent = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // As for the browser's own shortcut: no second icon of the same name.
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.drawable.addto_screen_icon));
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, openIntent);
        sendBroadcast(shortcutIntent);
    }

}
