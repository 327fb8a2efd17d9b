/*
 * A Button subclass with no added behaviour; its three constructors only forward to the matching
 * Button constructors.
 */
package com.mellario.browser.advertisement;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AdvertisementButton extends Button {

	public AdvertisementButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdvertisementButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdvertisementButton(Context context) {
		super(context);
	}

}
