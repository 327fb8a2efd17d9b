/*
 * Lazily created singleton that keeps an in-memory brightness value (-1 until set) and a list of
 * BrightnessSettingListener objects. onBrightnessChange passes a value to each registered listener
 * in registration order. onDestory drops the singleton, so the next getInstance starts over with
 * -1 and no listeners.
 */
package com.mellario.browser.systemsetting;

import java.util.ArrayList;
import java.util.List;

public class BrightnessManager
{
	private static BrightnessManager mInstance = null;
	
	private List<BrightnessSettingListener> mListeners = null;
	
	private int mBrightness = -1;

	public static BrightnessManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new BrightnessManager();
		}

		return mInstance;
	}
	
	public BrightnessManager()
	{
		mListeners = new ArrayList<BrightnessSettingListener>();
	}

	public void registListener(BrightnessSettingListener listener)
	{
		if (mListeners == null) 
		{
			mListeners = new ArrayList<BrightnessSettingListener>();
		}
		// A listener that is already registered is not added twice, so it receives each change
		// only once.
		if (!mListeners.contains(listener)) 
		{
			mListeners.add(listener);
		}
	}

	public void removeListener(BrightnessSettingListener listener)
	{
		if (mListeners != null) 
		{
			mListeners.remove(listener);
		}
	}
	
	public void onBrightnessChange(int brightness)
	{
		for (BrightnessSettingListener listener : mListeners)
		{
			listener.onBrightnessChange(brightness);
		}
	}

	public int getmBrightness()
	{
		return mBrightness;
	}

	public void setmBrightness(int mBrightness)
	{
		this.mBrightness = mBrightness;
	}
	public void onDestory()
	{
		mInstance = null;
	}
}
