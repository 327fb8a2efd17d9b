/*
 * Small working replacement for the maker's image loader (com.mellario.common.imageloader), written
 * from its callers: advertisement/AdvertisementImageView and AdvertisementTextView load ad images
 * and icons into ImageViews with it.
 */
package com.mellario.common.imageloader.core.display;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Puts the loaded bitmap into the ImageView as it is.
 */
public class SimpleBitmapDisplayer {

	public void display(Bitmap bitmap, ImageView imageView) {
		imageView.setImageBitmap(bitmap);
	}
}
