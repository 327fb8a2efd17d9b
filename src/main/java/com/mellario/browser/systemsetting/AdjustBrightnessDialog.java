/*
 * Shows a brightness dialog with a seek bar and a "follow system" toggle, and applies every change
 * live to this window's screenBrightness. The starting value comes from ConfigManager in night
 * mode, otherwise from the in-memory BrightnessManager, and falls back to the system
 * SCREEN_BRIGHTNESS setting when that value is negative. The toggle flag mCheck decides which
 * thumb drawable is shown and whether a fixed or system brightness is applied. Only the OK button
 * writes the value and the toggle back; cancel and back just finish.
 */
package com.mellario.browser.systemsetting;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.main.SystemManager;

public class AdjustBrightnessDialog extends Activity
{
	private SeekBar mSeekBar;
	
	private ImageView mCheckBox;
	
	private RelativeLayout mRelativeLayout;
	
	private Button mOkButton;
	
	private Button mCancleButton;
	
	/**
	 * Starting value, and also the lowest value the seek bar listener will apply.
	 */
	private int mBrightness = 35;
	      
	private Drawable mThumb;
	
	private Drawable mThumbPress;
	
	/**
	 * True while "follow system" is on; it pairs with mThumb, while false pairs with mThumbPress.
	 */
	private boolean mCheck = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
      
        SystemManager.createInstance(this);
    	SystemManager.getInstance().initStep0();
    	SystemManager.getInstance().initStep1();
        
        Window window = getWindow(); 
        // Window features must be requested before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.seekbar_modenight);
        
        mSeekBar = (SeekBar)window.findViewById(R.id.modenight_seekbar);
        mCheckBox = (ImageView)window.findViewById(R.id.modenight_checkbox);
        mRelativeLayout = (RelativeLayout)window.findViewById(R.id.modenight_follow_system);
        mOkButton = (Button)window.findViewById(R.id.modenight_ok);
        mCancleButton = (Button)window.findViewById(R.id.modenight_cancle);
        
        if(ConfigManager.getBrowserModeNight(false)) 
        {
        	mBrightness = ConfigManager.getBrowserScreenBrightNight(35);
        } 
        else 
        {
        	mBrightness = BrightnessManager.getInstance().getmBrightness();
        }
        
        // A negative value, such as BrightnessManager's initial -1, means nothing is stored. The
        // system setting (0–255) is used instead, or 240 if it is missing.
        if (mBrightness < 0) 
        {
            try 
            {
                mBrightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            } 
            catch (Settings.SettingNotFoundException e) 
            {
                mBrightness = 240;
            }
        }
        
        mSeekBar.setProgress(mBrightness);
        mThumb = getResources().getDrawable(R.drawable.progress_thumb);
        mThumbPress = getResources().getDrawable(R.drawable.progress_thumb_press);
        
     	mCheck =  ConfigManager.getBrowserBightnessCheckBox(false);
    	if (mCheck)
		{
			mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_open);	
			mThumb.setBounds(mThumb.getBounds());
			mSeekBar.setThumb(mThumb);
			
			if(ConfigManager.getBrowserModeNight(false))
			{
				// In night mode, following the system still pins the window to 35/255, about
				// 0.137.
				Float tmpFloat = 35/255f;
				WindowManager.LayoutParams lp1 = getWindow().getAttributes();
				lp1.screenBrightness = tmpFloat;
				getWindow().setAttributes(lp1);
			}
			else
			{
				// A negative screenBrightness removes the window override, so the system
				// brightness applies.
				Float tmpFloat = -1/255f;
			    WindowManager.LayoutParams lp1 = getWindow().getAttributes();
				lp1.screenBrightness = tmpFloat;
				getWindow().setAttributes(lp1);
			}
		}
    	else
    	{
    		mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_close);
    	    mThumbPress.setBounds(mThumbPress.getBounds());
    		mSeekBar.setThumb(mThumbPress);
    		
    		// The manual value is scaled to 0–1; for example, 128 gives 128/255 ≈ 0.502.
    		Float tmpFloat = mBrightness/255f;
	        WindowManager.LayoutParams lp1 = getWindow().getAttributes();
			lp1.screenBrightness = tmpFloat;
			getWindow().setAttributes(lp1);
    	}
        
     	mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				if(fromUser)
				{
			        mBrightness = seekBar.getProgress();
			        // User drags below 35 are raised to 35, so progress 10 applies 35/255 ≈ 0.137.
			        // The bar itself still shows 10.
			        if(mBrightness < 35)
					{
						mBrightness = 35;
					}
			        WindowManager.LayoutParams lp = getWindow().getAttributes();
			        Float tmpFloat = mBrightness/255f;
					lp.screenBrightness = tmpFloat;
				    getWindow().setAttributes(lp);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// Any touch on the bar turns "follow system" off. The new brightness is applied by
				// onProgressChanged, not here.
				if (mCheck)
				{
					mCheck = false;
					mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_close);
				    mThumbPress.setBounds(mThumb.getBounds());
					mSeekBar.setThumb(mThumbPress);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
		});
     	
     	mRelativeLayout.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Turning the toggle off reapplies the last manual value kept in mBrightness.
				if (mCheck)
				{
					mCheck = false;
					mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_close);
					mThumbPress.setBounds(mThumb.getBounds());
					mSeekBar.setThumb(mThumbPress);
					
					Float tmpFloat = mBrightness/255f;
					WindowManager.LayoutParams lp1 = getWindow().getAttributes();
					lp1.screenBrightness = tmpFloat;
					getWindow().setAttributes(lp1);
					
				}
				else
				{
					mCheck = true;
					mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_open);
				    mThumb.setBounds(mThumbPress.getBounds());
					mSeekBar.setThumb(mThumb);
					
					// -1 (no override) normally, or a fixed 35 in night mode; listeners receive
					// the same value.
					int tmpInt = -1;
					if(ConfigManager.getBrowserModeNight(false))
					{
						tmpInt = 35;
					}
					WindowManager.LayoutParams lp1 = getWindow().getAttributes();
					lp1.screenBrightness = tmpInt/255f;
					getWindow().setAttributes(lp1);
					BrightnessManager.getInstance().onBrightnessChange(tmpInt);
				}
			}
        });
     	
     	mOkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Night mode persists through ConfigManager. Otherwise the value only goes into
				// the BrightnessManager singleton, which is lost when it is reset.
				if(ConfigManager.getBrowserModeNight(false))
				{
					ConfigManager.setBrowserScreenBrightNight(mBrightness);
				}
				else
				{
					BrightnessManager.getInstance().setmBrightness(mBrightness);
				}
				ConfigManager.setBrowserBightnessCheckBox(mCheck);
				AdjustBrightnessDialog.this.setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

     	mCancleButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				AdjustBrightnessDialog.this.setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes without saving. Every key, not only back, is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			AdjustBrightnessDialog.this.setResult(Activity.RESULT_CANCELED);
			finish();
		}
		 return true;
	}
}
