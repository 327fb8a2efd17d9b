/*
 * Bottom toolbar with back, forward/stop, settings, pages and home buttons that forwards taps to a
 * BottomMenuBarListener. It keeps the back-enabled, forward-enabled and stop states in fields.
 * Each icon is picked from those states and the skin id: 0 means the default drawables and any
 * other value means the skin drawables. onDisplayInfoChanged is how page state arrives from a
 * DisplayInfo, refresh redraws everything when the skin changes, and onClick drops taps on
 * disabled buttons. A listener must be set before any button is tapped.
 */
package com.mellario.browser.uiframe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.utils.DensityUtil;

public class BottomMenuBar extends LinearLayout implements View.OnClickListener {

    public interface BottomMenuBarListener {

        public void menuBarOnBackButtonClick(BottomMenuBar bottomMenuBar);

        public void menuBarOnForwardButtonClick(BottomMenuBar bottomMenuBar, boolean stopButton);

        public void menuBarOnSettingButtonClick(BottomMenuBar bottomMenuBar);

        public void menuBarOnPagesButtonClick(BottomMenuBar bottomMenuBar);

        public void menuBarOnHomeButtonClick(BottomMenuBar bottomMenuBar);

    }

    private BottomMenuBarListener mListener;

    // 0 is the default skin
    private int mSkinId = 0;

    private Context mContext;

    /**
     * These start true so that the constructor's setBackButtonEnabled(false) and
     * setForwardButtonEnabled(false) see a change and draw the disabled icons; the setters do
     * nothing when the state is unchanged.
     */
    private boolean mBackButtonEnabled = true;
    private boolean mForwardButtonEnabled = true;
    /**
     * While true, the forward button shows the stop icon and setForwardButtonEnabled is ignored.
     */
    private boolean mForwardButtonStateStop = false;

    private LinearLayout mBarLayout;
    private ImageButton mBackButton;
    private ImageButton mForwardButton;
    private ImageButton mPagesButton;
    private ImageButton mSettingButton;
    private ImageButton mHomeButton;

    private TextView mPageNumberView;

    public BottomMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LinearLayout menuBar = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.bottom_menu_bar, null);
        // Fixed 47dp bar height, converted to pixels for the screen density.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(mContext, 47f));
        menuBar.setLayoutParams(lp);
        mBarLayout = (LinearLayout) menuBar.findViewById(R.id.bottom_menu_bar_layout);
        mBackButton = (ImageButton) menuBar.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);
        mForwardButton = (ImageButton) menuBar.findViewById(R.id.forward_button);
        mForwardButton.setOnClickListener(this);
        mSettingButton = (ImageButton) menuBar.findViewById(R.id.setting_button);
        mSettingButton.setOnClickListener(this);
        mHomeButton = (ImageButton) menuBar.findViewById(R.id.home_button);
        mHomeButton.setOnClickListener(this);
        mPagesButton = (ImageButton) menuBar.findViewById(R.id.pages_button);
        mPagesButton.setOnClickListener(this);

        mPageNumberView = (TextView) menuBar.findViewById(R.id.page_number);

        addView(menuBar);

        // The id read here is kept in mSkinId and compared in refresh, so a later refresh with the
        // same id redraws nothing.
        mSkinId = ConfigManager.getSkinCurrentId(0);
        if (mSkinId != 0) {
            changeToNewSkin();
        } else {
            changeToDefaultSkin();
        }

        setBackButtonEnabled(false);
        setForwardButtonEnabled(false);
    }

    /**
     * Applies skin drawables to the bar background and to the settings, pages and home buttons;
     * back and forward are drawn by their own setters, which read mSkinId.
     */
    public void changeToNewSkin() {
        mBarLayout.setBackgroundResource(R.drawable.skin_tool_bg);
        mSettingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg_skin);
        mPagesButton.setImageResource(R.drawable.tool_bar_windows_btn_bg_skin);
        mHomeButton.setImageResource(R.drawable.tool_bar_home_btn_bg_skin);
        int color = mContext.getResources().getColor(R.color.toolbar_window_font_style_colors_skin);
        mPageNumberView.setTextColor(color);
    }

    public void changeToDefaultSkin() {
        // Value 0 selects the tool_bar_setting_btn_bg_new icon; onClick stores 1 after the first
        // settings tap, so that icon shows only until then.
        int hasNewFunction = ConfigManager.getToolbarNewFunction(0);
        if (hasNewFunction == 0) {
            mSettingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg_new);
        } else {
            mSettingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg);
        }
        mPagesButton.setImageResource(R.drawable.tool_bar_windows_btn_bg);
        mHomeButton.setImageResource(R.drawable.tool_bar_home_btn_bg);
        int color = mContext.getResources().getColor(R.color.toolbar_window_font_style_colors);
        mPageNumberView.setTextColor(color);
    }

    public void setBottomMenuBarListener(BottomMenuBarListener listener) {
        mListener = listener;
    }

    public boolean isBackButtonEnabled() {
        return mBackButtonEnabled;
    }

    public boolean isForwardButtonEnabled() {
        return mForwardButtonEnabled;
    }

    public void setBackButtonEnabled(boolean enable) {
        // Redraws only on a real change; with mSkinId 0 the default drawable is used, otherwise
        // the _skin one.
        if (mBackButtonEnabled != enable) {
            mBackButtonEnabled = enable;
            if (enable) {
                if (mSkinId != 0) {
                    mBackButton.setImageResource(R.drawable.tool_bar_prev_btn_bg_skin);
                } else {
                    mBackButton.setImageResource(R.drawable.tool_bar_prev_btn_bg);
                }
            } else {
                if (mSkinId != 0) {
                    mBackButton.setImageResource(R.drawable.ic_btn_prev_disable_skin);
                } else {
                    mBackButton.setImageResource(R.drawable.ic_btn_prev_disable);
                }
            }
        }
    }

    public void setForwardButtonEnabled(boolean enable) {
        // Ignored in the stop state, so mForwardButtonEnabled keeps its old value until
        // changeForwardButtonToNormalButton redraws from it and leaves the stop state.
        if (mForwardButtonEnabled != enable && !mForwardButtonStateStop) {
            mForwardButtonEnabled = enable;
            if (enable) {
                if (mSkinId != 0) {
                    mForwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg_skin);
                } else {
                    mForwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg);
                }
            } else {
                if (mSkinId != 0) {
                    mForwardButton.setImageResource(R.drawable.ic_btn_next_disable_skin);
                } else {
                    mForwardButton.setImageResource(R.drawable.ic_btn_next_disable);
                }
            }
        }
    }

    /**
     * Sets the stop icon whatever the enabled state is and leaves mForwardButtonEnabled untouched,
     * so the earlier state survives the stop phase.
     */
    public void changeForwardButtonToStopButton() {
        if (mSkinId != 0) {
            mForwardButton.setImageResource(R.drawable.tool_bar_stop_btn_bg_skin);
        } else {
            mForwardButton.setImageResource(R.drawable.tool_bar_stop_btn_bg);
        }
        mForwardButtonStateStop = true;
    }

    public void changeForwardButtonToNormalButton() {
        // Restores the next icon from the stored enabled state, either active or greyed, before
        // leaving the stop state.
        if (mForwardButtonEnabled) {
            if (mSkinId != 0) {
                mForwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg_skin);
            } else {
                mForwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg);
            }
        } else {
            if (mSkinId != 0) {
                mForwardButton.setImageResource(R.drawable.ic_btn_next_disable_skin);
            } else {
                mForwardButton.setImageResource(R.drawable.ic_btn_next_disable);
            }
        }
        mForwardButtonStateStop = false;
    }

    public void refresh(int skinId) {
        // Runs only when the id changes, then redraws every button from the current state fields;
        // for forward, the stop state takes priority over the enabled state.
        if (mSkinId != skinId) {
            mSkinId = skinId;
            if (mSkinId == 0) {
                // The default skin uses a plain colour background and the regular settings icon
                // rather than the _new variant.
                mBarLayout.setBackgroundResource(R.color.tool_bar_bottom_color);
                mSettingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg);
                mPagesButton.setImageResource(R.drawable.tool_bar_windows_btn_bg);
                mHomeButton.setImageResource(R.drawable.tool_bar_home_btn_bg);
                int color = mContext.getResources().getColor(R.color.toolbar_window_font_style_colors);
                mPageNumberView.setTextColor(color);
                if (mBackButtonEnabled) {
                    mBackButton.setImageResource(R.drawable.tool_bar_prev_btn_bg);
                } else {
                    mBackButton.setImageResource(R.drawable.ic_btn_prev_disable);
                }
                if (mForwardButtonStateStop) {
                    mForwardButton.setImageResource(R.drawable.tool_bar_stop_btn_bg);
                } else if (!mForwardButtonEnabled) {
                    mForwardButton.setImageResource(R.drawable.ic_btn_next_disable);
                } else {
                    mForwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg);
                }
            } else {
                mBarLayout.setBackgroundResource(R.drawable.skin_tool_bg);
                mSettingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg_skin);
                mPagesButton.setImageResource(R.drawable.tool_bar_windows_btn_bg_skin);
                mHomeButton.setImageResource(R.drawable.tool_bar_home_btn_bg_skin);
                int color = mContext.getResources().getColor(R.color.toolbar_window_font_style_colors_skin);
                mPageNumberView.setTextColor(color);
                if (mBackButtonEnabled) {
                    mBackButton.setImageResource(R.drawable.tool_bar_prev_btn_bg_skin);
                } else {
                    mBackButton.setImageResource(R.drawable.ic_btn_prev_disable_skin);
                }
                if (mForwardButtonStateStop) {
                    mForwardButton.setImageResource(R.drawable.tool_bar_stop_btn_bg_skin);
                } else if (!mForwardButtonEnabled) {
                    mForwardButton.setImageResource(R.drawable.ic_btn_next_disable_skin);
                } else {
                    mForwardButton.setImageResource(R.drawable.tool_bar_next_btn_bg_skin);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Back taps while disabled never reach the listener.
        if (v == mBackButton) {
            if (mBackButtonEnabled) {
                mListener.menuBarOnBackButtonClick(this);
            }
        }
        if (v == mForwardButton) {
            // In the stop state the listener gets stopButton true even if forward was disabled;
            // otherwise a tap counts only when forward is enabled.
            if (mForwardButtonStateStop) {
                mListener.menuBarOnForwardButtonClick(this, true);// 点击了stop按钮
            } else if (mForwardButtonEnabled) {
                mListener.menuBarOnForwardButtonClick(this, false);
            }
        }
        if (v == mSettingButton) {
            mListener.menuBarOnSettingButtonClick(this);
            // Stores 1 so that changeToDefaultSkin no longer picks the _new settings icon, and
            // swaps the icon right away.
            ConfigManager.setToolbarNewFunction(1);
            if (mSkinId != 0) {
                mSettingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg_skin);
            } else {
                mSettingButton.setImageResource(R.drawable.tool_bar_setting_btn_bg);
            }
        }
        if (v == mPagesButton) {
            mListener.menuBarOnPagesButtonClick(this);
            // A statistic is recorded on each pages tap, after the listener call.
            StatisticsManager.getInstance().addStatistic(10, 10, null, 1);
        }
        if (v == mHomeButton) {
            mListener.menuBarOnHomeButtonClick(this);
        }
    }

    /**
     * Applies a DisplayInfo snapshot. Loading (progress not yet 100) puts forward into the stop
     * state before setForwardButtonEnabled runs, so that call is ignored while loading. When not
     * loading, the normal icon is drawn first from the old state and then updated if canGoForward
     * changed.
     */
    public void onDisplayInfoChanged(DisplayInfo displayInfo) {
        boolean loading = displayInfo.getLoading();
        
        setBackButtonEnabled(displayInfo.getCanGoBack());

        if (loading) {
            changeForwardButtonToStopButton();
        } else {
            changeForwardButtonToNormalButton();
        }

        setForwardButtonEnabled(displayInfo.getCanGoForward());
        // Tab count shown as plain text, e.g. 3 becomes "3".
        mPageNumberView.setText(displayInfo.getTabCount() + "");
    }

}
