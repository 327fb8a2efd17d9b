/*
 * Dialog-style activity that lets the user pick a screen brightness on a seek bar or tick a box to
 * follow the default, previewing every change on its own window only. In night mode the level is
 * read from and saved to the BrowserScreenBrightNight preference; in day mode it is read from and
 * written to MainActivity.INSTANCE.mDayBrightness. Ticking the box also pushes a level straight to
 * MainActivity or SystemSettingActivity, chosen by the WhereToSetAdjustBright extra. OK stores the
 * level and checkbox state; Cancel and Back only close.
 */
package com.mellario.browser.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.mellario.browser.R;
import com.mellario.browser.controller.Controller;
import com.mellario.browser.preferences.SystemSettingActivity;

public class AdjustBrightnessDialog extends Activity {
    private SeekBar mSeekBar;
    private ImageView mCheckBox;
    private RelativeLayout mRelativeLayout;
    private Button mOkButton;
    private Button mCancleButton;
    /**
     * Level on a 0-255 scale; every preview divides it by 255 to get
     * WindowManager.LayoutParams.screenBrightness.
     */
    private int mBrightness = 35;
    private boolean mCheck = false;
    /**
     * Stays -1 when there are no extras and becomes 1 when the extras lack the key; only 1 targets
     * MainActivity, any other value targets SystemSettingActivity.
     */
    private int mWhereToSet = -1;
    /**
     * mThumb marks the follow-default state and mThumbPress the manual state; the two are swapped
     * as the checkbox changes.
     */
    private Drawable mThumb;
    private Drawable mThumbPress;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        // requestFeature must run before setContentView, otherwise the window rejects it.
        window.requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.seekbar_modenight);
        mSeekBar = (SeekBar) window.findViewById(R.id.modenight_seekbar);
        mCheckBox = (ImageView) window.findViewById(R.id.modenight_checkbox);
        mRelativeLayout = (RelativeLayout) window.findViewById(R.id.modenight_follow_system);
        mOkButton = (Button) window.findViewById(R.id.modenight_ok);
        mCancleButton = (Button) window.findViewById(R.id.modenight_cancle);

        // Preferences may not be set yet when this activity is started directly
        if (Controller.getInstance().getPreferences() == null) {
            Controller.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        }

        Intent tmpIntent = getIntent();
        if(tmpIntent != null) {
            Bundle tmpBundle = tmpIntent.getExtras();
            if(tmpBundle != null) {
                mWhereToSet = tmpBundle.getInt("WhereToSetAdjustBright", 1);
            }
        }
        if (Controller.getInstance().getPreferences().getBoolean("BrowserModeNight", false)) {
            mBrightness = Controller.getInstance().getPreferences().getInt("BrowserScreenBrightNight", 35);
        } else {
        	// Without a MainActivity instance there is no day level to read, so the dialog is
        	// closed.
        	if (MainActivity.INSTANCE == null){
            	this.finish();
            } else {
            	mBrightness = MainActivity.INSTANCE.mDayBrightness;
            }
        }
        // A negative level is replaced by the system SCREEN_BRIGHTNESS setting, or by 240 when
        // that setting cannot be read.
        if (mBrightness < 0) {
            try {
                mBrightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                mBrightness = 240;
            }
        }
        // The seek bar starts at the loaded level even when the box is ticked.
        mSeekBar.setProgress(mBrightness);

        mThumb = getResources().getDrawable(R.drawable.progress_thumb);

        mThumbPress = getResources().getDrawable(R.drawable.progress_thumb_press);

        mCheck = Controller.getInstance().getPreferences().getBoolean("BrightnessCheckbox", false);
        if(mCheck){
            mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_open);

            mThumb.setBounds(mThumb.getBounds());
            mSeekBar.setThumb(mThumb);
            if (Controller.getInstance().getPreferences().getBoolean("BrowserModeNight", false)) {
                // Night mode with the box ticked previews the fixed level 35, that is 35/255 ≈
                // 0.137.
                Float tmpFloat = 35f / 255;
                WindowManager.LayoutParams lp1 = getWindow().getAttributes();
                lp1.screenBrightness = tmpFloat;
                getWindow().setAttributes(lp1);
            } else {
                // -1/255 is about -0.004; a negative screenBrightness lets the window use the
                // default brightness.
                Float tmpFloat = -1f / 255;
                WindowManager.LayoutParams lp1 = getWindow().getAttributes();
                lp1.screenBrightness = tmpFloat;
                getWindow().setAttributes(lp1);
            }
        }else {
            mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_close);
            mThumbPress.setBounds(mThumbPress.getBounds());
            mSeekBar.setThumb(mThumbPress);
            // Manual state previews the loaded level, e.g. 128 gives 128/255 ≈ 0.50.
            Float tmpFloat = (float) mBrightness / 255;
            WindowManager.LayoutParams lp1 = getWindow().getAttributes();
            lp1.screenBrightness = tmpFloat;
            getWindow().setAttributes(lp1);
        }
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the level; programmatic progress changes are ignored.
                if (fromUser) {
                    mBrightness = seekBar.getProgress();
                    // Levels below 35 are raised to 35, so dragging to 0 previews 35/255 while the
                    // bar itself still shows the lower position.
                    if( mBrightness < 35 ) {
                        mBrightness = 35;
                    }
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    Float tmpFloat = (float) mBrightness / 255;
                    lp.screenBrightness = tmpFloat;
                    getWindow().setAttributes(lp);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting a drag leaves follow-default mode, switching to the manual thumb with
                // the same bounds so it stays in place.
                if(mCheck) {
                    mCheck = false;
                    mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_close);
                    mThumbPress.setBounds(mThumb.getBounds());
                    mSeekBar.setThumb(mThumbPress);
                 }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tmpInt = -1;
                if(mCheck) {
                    mCheck = false;
                    mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_close);
                    mThumbPress.setBounds(mThumb.getBounds());
                    mSeekBar.setThumb(mThumbPress);
                    // Unticking restores the preview of the current manual level.
                    Float tmpFloat = (float) mBrightness / 255;
                    WindowManager.LayoutParams lp1 = getWindow().getAttributes();
                    lp1.screenBrightness = tmpFloat;
                    getWindow().setAttributes(lp1);

                } else {
                    mCheck = true;
                    mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_open);
                    mThumb.setBounds(mThumbPress.getBounds());
                    mSeekBar.setThumb(mThumb);

                    // Ticking uses 35 in night mode and -1 (default) otherwise; the same value is
                    // previewed here and passed at once to the target screen's setBrightness,
                    // before OK is pressed.
                    if (Controller.getInstance().getPreferences().getBoolean("BrowserModeNight", false)) {
                        tmpInt = 35;
                    } else {
                        tmpInt = -1;
                    }
                    WindowManager.LayoutParams lp1 = getWindow().getAttributes();
                    lp1.screenBrightness = tmpInt/ (float)255;
                    getWindow().setAttributes(lp1);
                    if (mWhereToSet == 1) {
                    	if (MainActivity.INSTANCE == null){
                    		AdjustBrightnessDialog.this.finish();
                        } else {
                        	MainActivity.INSTANCE.setBrightness(tmpInt);
                        }
                    } else{
                    	if (SystemSettingActivity.INSTANCE == null){
                    		AdjustBrightnessDialog.this.finish();
                        } else {
                        	SystemSettingActivity.INSTANCE.setBrightness(tmpInt);
                        }
                    }
                }
            }
        });
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The night level goes to preferences, while the day level is kept only in
                // MainActivity's field.
                SharedPreferences.Editor edior = Controller.getInstance().getPreferences().edit();
                if (Controller.getInstance().getPreferences().getBoolean("BrowserModeNight", false)) {
                    edior.putInt("BrowserScreenBrightNight", mBrightness);
                } else {
                	if (MainActivity.INSTANCE == null){
                    	AdjustBrightnessDialog.this.finish();
                    } else {
                    	MainActivity.INSTANCE.mDayBrightness = mBrightness;
                    }
                }
                // The checkbox state is saved in both modes; commit writes synchronously before
                // the activity closes.
                edior.putBoolean("BrightnessCheckbox", mCheck);
                edior.commit();
                // Result code 0 is returned for OK, Cancel and Back alike.
                setResult(0);
				AdjustBrightnessDialog.this.finish();
            }
        });
        mCancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(0);
                AdjustBrightnessDialog.this.finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(0);
            AdjustBrightnessDialog.this.finish();
        }
        // Every key is consumed; Back closes the dialog and all other keys do nothing.
        return true;
    }
}
