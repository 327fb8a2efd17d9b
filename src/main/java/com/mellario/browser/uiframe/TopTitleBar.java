/*
 * Builds a browser address bar from an inflated layout that holds a bookmark button, a
 * Go/Reload/Stop button and an auto-complete text field, and forwards each click, key, focus and
 * text change on them to one TopTitleBarListener. The host drives it: onDisplayInfoChanged sets
 * the text and picks the button state from the page's loading flag and type, while changeSkin
 * swaps between default and skinned drawables. mGoButtonState and mSkinId together decide which
 * image the Go button shows, so changeGoButtonState and both skin methods must pick images the
 * same way. The listener must be set before any event arrives, since each callback uses it without
 * a null check.
 */
package com.mellario.browser.uiframe;

import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.statistics.StatisticsManager;

public class TopTitleBar extends LinearLayout implements View.OnClickListener,
		View.OnFocusChangeListener, android.view.View.OnKeyListener {
	/**
	 * The current state is handed to the listener with each Go-button click.
	 */
	public static final int GO_BUTTON_STATE_GO = 0;
	public static final int GO_BUTTON_STATE_RELOAD = 1;
	public static final int GO_BUTTON_STATE_STOP = 2;
	private int mGoButtonState;
	private ImageView mBookmarkButton;
	private ImageView mGoButton;
	private AutoCompleteTextView mTextView;
	private TopTitleBarListener mListener;
	private RelativeLayout mBarLayout;
	/**
	 * 0 selects the default drawables; every other id selects the one set of skinned drawables.
	 */
	private int mSkinId;
	private Context mContext;

	public interface TopTitleBarListener {
		public void titleBarOnBookMarkButtonClick(TopTitleBar titleBar);

		public void titleBarOnGoButtonClick(TopTitleBar topTitleBar, int state);

		public void titleBarOnTextViewFocusChange(TopTitleBar topTitleBar,
				boolean focus);

		public boolean titleBarOnTextViewKey(TopTitleBar titleBar, View view,
				int keyCode, KeyEvent event);

		public void titleBarOnTextViewClick(TopTitleBar topTitleBar);

		public void titleBarAfterTextViewTextChanged(TopTitleBar topTitleBar,
				Editable text);
	}

	public TopTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGoButtonState = GO_BUTTON_STATE_GO;

		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent, so the root's layout_ attributes are ignored and the addView
		// call at the end gives it this LinearLayout's default params.
		mBarLayout = (RelativeLayout) inflater.inflate(R.layout.top_title_bar,
				null);
		mBookmarkButton = (ImageView) mBarLayout
				.findViewById(R.id.top_title_bar_bookmark_button);
		mBookmarkButton.setOnClickListener(this);

		mGoButton = (ImageView) mBarLayout
				.findViewById(R.id.top_title_bar_go_button);
		mGoButton.setOnClickListener(this);
		// mGoButtonState is already GO here, so this call returns without touching the image; the
		// skin method below sets the first Go image.
		changeGoButtonState(mGoButtonState);

		mTextView = (AutoCompleteTextView) mBarLayout
				.findViewById(R.id.top_title_bar_text_view);
		// Suggestions drop down after a single typed character.
		mTextView.setThreshold(1);
		mTextView.setCompoundDrawablePadding(5);
		mTextView.setOnFocusChangeListener(this);
		mTextView.setOnKeyListener(this);
		mTextView.setOnClickListener(this);
		// The field starts unfocusable, so a tap is reported through onClick; the focus listener
		// fires only once the field is made focusable.
		mTextView.setFocusable(false);
		// mTextWatcher is declared further down, but field initializers run before the constructor
		// body, so it is already set here.
		mTextView.addTextChangedListener(mTextWatcher);

		mSkinId = ConfigManager.getSkinCurrentId(0);
		if (mSkinId == 0) {
			changeToDefaultSkin();
		} else {
			changeToNewSkin();
		}

		addView(mBarLayout);
	}

	public void setTopTitleBarListener(TopTitleBarListener listener) {
		mListener = listener;
	}

	/**
	 * Does nothing when the state is unchanged. Example: from STOP with skin id 3, moving to
	 * RELOAD shows the skinned reload image, re-enables the field and strips its compound
	 * drawables.
	 */
	public void changeGoButtonState(int state) {
		if (mGoButtonState != state) {
			mGoButtonState = state;
			if (mGoButtonState == GO_BUTTON_STATE_GO) {
				if (mSkinId != 0)
					mGoButton.setImageResource(R.drawable.title_bar_go_btn_bg_skin);
				else
					mGoButton.setImageResource(R.drawable.title_bar_go_btn_bg);
				mTextView.setEnabled(true);
			} else if (mGoButtonState == GO_BUTTON_STATE_STOP) {
				if (mSkinId != 0)
					mGoButton.setImageResource(R.drawable.title_bar_stop_btn_bg_skin);
				else
					mGoButton.setImageResource(R.drawable.title_bar_stop_btn_bg);
				// Editing is blocked while the button is in STOP.
				mTextView.setEnabled(false);
			} else if (mGoButtonState == GO_BUTTON_STATE_RELOAD) {
				if (mSkinId != 0)
					mGoButton.setImageResource(R.drawable.title_bar_reload_btn_bg_skin);
				else
					mGoButton.setImageResource(R.drawable.title_bar_reload_btn_bg);
				mTextView.setEnabled(true);
				mTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
			}
		}
	}

	public String getTitle() {
		return mTextView.getText().toString();
	}

	public void setTitle(String title) {
		// Text equal to the input hint, ignoring surrounding spaces, is drawn gray (0xFFBBBBBB);
		// anything else, null included, is black.
		if (title != null
				&& title.trim().equals(
						mContext.getResources().getString(
								R.string.urlInputTextTip))) {
			mTextView.setTextColor(0xFFBBBBBB);
		} else {
			mTextView.setTextColor(Color.BLACK);
		}
		// setText fires mTextWatcher, so the listener also hears about titles set here unless
		// removeTitleChangedListener was called first.
		mTextView.setText(title);
	}

	public IBinder getTitleWindowToken() {
		return mTextView.getWindowToken();
	}

	public void clearTitleFocus() {
		mTextView.clearFocus();
	}

	/**
	 * Only afterTextChanged is forwarded; the other two callbacks are empty.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			mListener.titleBarAfterTextViewTextChanged(TopTitleBar.this, s);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Pair with addTitleChangedListener; adding while already registered attaches the watcher a
	 * second time, which doubles each callback.
	 */
	public void removeTitleChangedListener() {
		mTextView.removeTextChangedListener(mTextWatcher);
	}

	public void addTitleChangedListener() {
		mTextView.addTextChangedListener(mTextWatcher);
	}

	/**
	 * Resets the background and bookmark icon, and redraws the Go button for its current state
	 * with unskinned images; the state itself is unchanged.
	 */
	public void changeToDefaultSkin() {
		mBarLayout.setBackgroundResource(R.color.home_page_backgroup);
		mBookmarkButton
				.setImageResource(R.drawable.title_bar_bookmark_btn_bg);
		if (mGoButtonState == GO_BUTTON_STATE_GO) {
			mGoButton.setImageResource(R.drawable.title_bar_go_btn_bg);
		}
		if (mGoButtonState == GO_BUTTON_STATE_STOP) {
			mGoButton.setImageResource(R.drawable.title_bar_stop_btn_bg);
		}
		if (mGoButtonState == GO_BUTTON_STATE_RELOAD) {
			mGoButton.setImageResource(R.drawable.title_bar_reload_btn_bg);
		}

	}

	public void changeToNewSkin() {
		mBarLayout.setBackgroundResource(R.drawable.skin_title_bg);
		mBookmarkButton
				.setImageResource(R.drawable.title_bar_bookmark_btn_bg_skin);
		if (mGoButtonState == GO_BUTTON_STATE_GO) {
			mGoButton.setImageResource(R.drawable.title_bar_go_btn_bg_skin);
		}
		if (mGoButtonState == GO_BUTTON_STATE_STOP) {
			mGoButton.setImageResource(R.drawable.title_bar_stop_btn_bg_skin);
		}
		if (mGoButtonState == GO_BUTTON_STATE_RELOAD) {
			mGoButton.setImageResource(R.drawable.title_bar_reload_btn_bg_skin);
		}
	}

	/**
	 * Skips the redraw when the id is unchanged, and moving between two nonzero ids shows no
	 * visible change, because all nonzero ids share the same drawables.
	 */
	public void changeSkin(int skinId) {
		if (skinId != mSkinId) {
			mSkinId = skinId;
			if (mSkinId != 0) {
				changeToNewSkin();
			} else {
				changeToDefaultSkin();
			}
		}
	}

	/**
	 * The title is set first, then the state: loading gives STOP; otherwise type 1 gives GO and
	 * any other type gives RELOAD. Example: loading false, type 2 gives RELOAD.
	 */
	public void onDisplayInfoChanged(DisplayInfo displayInfo) {
		boolean loading = displayInfo.getLoading();

		setTitle(displayInfo.getTitle());

		if (loading) {
			changeGoButtonState(GO_BUTTON_STATE_STOP);
		}

		if (loading == false) {
			if (displayInfo.getType() == 1) {
				changeGoButtonState(GO_BUTTON_STATE_GO);
			} else {
				changeGoButtonState(GO_BUTTON_STATE_RELOAD);
			}
		}
	}

	/**
	 * Bookmark and text-field clicks are also counted in StatisticsManager after the listener
	 * returns; Go clicks are not counted.
	 */
	public void onClick(View v) {
		if (v == mBookmarkButton) {
			mListener.titleBarOnBookMarkButtonClick(this);
			StatisticsManager.getInstance().addStatistic(10, 1, null, 1);
		}
		if (v == mGoButton) {
			mListener.titleBarOnGoButtonClick(this, mGoButtonState);
		}
		if (v == mTextView) {
			mListener.titleBarOnTextViewClick(this);
			StatisticsManager.getInstance().addStatistic(10, 2, null, 1);
		}
	}

	public void onFocusChange(View v, boolean focus) {
		if (v == mTextView) {
			mListener.titleBarOnTextViewFocusChange(this, focus);
		}
	}

	/**
	 * The listener's return value decides whether a key on the field is consumed; keys on any
	 * other view are left unhandled.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (v == mTextView) {
			return mListener.titleBarOnTextViewKey(this, v, keyCode, event);
		}
		return false;
	}
}
