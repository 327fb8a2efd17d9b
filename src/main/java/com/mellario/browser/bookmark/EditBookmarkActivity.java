/*
 * Lets the user add or edit one bookmark in a dialog-style screen. onCreate fills the title and
 * URL fields from intent extras and chooses the dialog heading from the bookmark id. onClick
 * checks the trimmed input, rejects a title/URL pair that already exists, then saves through
 * BookmarkManager and returns RESULT_OK; Cancel returns RESULT_CANCELED. The id read in onCreate
 * is kept in mId and passed to the save call, so onCreate must run before any click is handled.
 */
package com.mellario.browser.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.main.SystemManager;
import com.mellario.browser.statistics.StatisticsManager;

public class EditBookmarkActivity extends Activity implements
		View.OnClickListener {

	private TextView mDalogTittle;
	private EditText mTitleEditText;
	private EditText mUrlEditText;

	private Button mOkButton;

	private Button mCancelButton;

	/**
	 * -1 means no id was supplied; it stays -1 when the intent carries no extras, which selects
	 * the "add" heading.
	 */
	private long mId = -1L;
	private boolean mFlag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SystemManager is created and its two init steps run in this order before any layout
		// work, as in the other dialog activities here.
		SystemManager.createInstance(this);
		SystemManager.getInstance().initStep0();
		SystemManager.getInstance().initStep1();
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 1.0f;
		window.setAttributes(lp);
		// The window feature is requested before setContentView, since Android rejects
		// requestFeature once content is set.
		window.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.edit_bookmark_activity);

		mTitleEditText = (EditText) findViewById(R.id.EditBookmarkActivity_TitleValue);

		mUrlEditText = (EditText) findViewById(R.id.EditBookmarkActivity_UrlValue);

		mDalogTittle = (TextView) findViewById(R.id.diglog_title);
		mOkButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnOk);
		mCancelButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnCancel);
		mOkButton.setOnClickListener(this);

		mCancelButton.setOnClickListener(this);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		if (extras != null) {
			String title = extras.getString("EXTRA_ID_BOOKMARK_TITLE");
			if (title != null && title.length() > 0) {
				mTitleEditText.setText(title);

			}

			String url = extras.getString("EXTRA_ID_BOOKMARK_URL");
			if (url != null && url.length() > 0) {

				mUrlEditText.setText(url);
			} else {
				mUrlEditText.setHint("http://");
			}
			// Bundle.getLong returns 0 when the key is absent, so a bundle without an id gives mId
			// 0 rather than -1, and the edit heading is shown.
			mId = extras.getLong("EXTRA_ID_BOOKMARK_ID");

		}

		if (mId == -1) {
			mDalogTittle.setText(R.string.EditBookmarkActivity_TitleAdd);
		} else {
			mDalogTittle.setText(R.string.EditBookmarkActivity_Title);
		}

	};

	public void onClick(View v) {

		if (v == mOkButton) {
			String titleString = mTitleEditText.getText().toString().trim();
			String urlString = mUrlEditText.getText().toString().trim();
			// The duplicate lookup runs before the empty check, so it is queried even for blank
			// input; its result only matters when both fields are non-empty.
			boolean hasBookmark = BookmarkManager.judgeSameBookmarksSync(
					titleString, urlString);
			if (!titleString.equals("") && !urlString.equals("")) {
				if (hasBookmark) {
					Toast.makeText(this, R.string.bookmark_add_exist, Toast.LENGTH_SHORT).show();
				} else {
					setAsBookmark();
					// The statistic uses the untrimmed URL text and is recorded only after the
					// save call.
					StatisticsManager.getInstance().addStatistic(
							8, 0,
							mUrlEditText.getText().toString(), 0);

					setResult(RESULT_OK);
					finish();

					Toast.makeText(this,
							R.string.EditBookmarkActivity_EditSuccess,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, R.string.EditBookmarkActivity_Null,
						Toast.LENGTH_SHORT).show();
			}
		}
		if (v == mCancelButton) {
			setResult(RESULT_CANCELED);

			finish();
		}

	}

	private void setAsBookmark() {
	BookmarkManager.setAsBookmarkSync(mId,
				mTitleEditText.getText().toString().trim(),
				mUrlEditText.getText().toString().trim(), true);

	}

}
