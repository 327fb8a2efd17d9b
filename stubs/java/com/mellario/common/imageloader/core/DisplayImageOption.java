/*
 * Small working replacement for the maker's image loader (com.mellario.common.imageloader), written
 * from its callers: advertisement/AdvertisementImageView and AdvertisementTextView load ad images
 * and icons into ImageViews with it.
 */
package com.mellario.common.imageloader.core;

import android.graphics.Bitmap;

import com.mellario.common.imageloader.core.assist.ImageScaleType;
import com.mellario.common.imageloader.core.display.SimpleBitmapDisplayer;

/**
 * How one displayImage call shows its image. A resource id of 0 means no placeholder.
 */
public class DisplayImageOption {

	private final int mImageForEmptyUri;
	private final int mImageOnFail;
	private final boolean mCacheOnDisc;
	private final Bitmap.Config mBitmapConfig;
	private final ImageScaleType mImageScaleType;
	private final SimpleBitmapDisplayer mDisplayer;

	private DisplayImageOption(Builder builder) {
		mImageForEmptyUri = builder.mImageForEmptyUri;
		mImageOnFail = builder.mImageOnFail;
		mCacheOnDisc = builder.mCacheOnDisc;
		mBitmapConfig = builder.mBitmapConfig;
		mImageScaleType = builder.mImageScaleType;
		mDisplayer = builder.mDisplayer;
	}

	int getImageForEmptyUri() {
		return mImageForEmptyUri;
	}

	int getImageOnFail() {
		return mImageOnFail;
	}

	boolean isCacheOnDisc() {
		return mCacheOnDisc;
	}

	Bitmap.Config getBitmapConfig() {
		return mBitmapConfig;
	}

	ImageScaleType getImageScaleType() {
		return mImageScaleType;
	}

	SimpleBitmapDisplayer getDisplayer() {
		return mDisplayer;
	}

	public static class Builder {

		private int mImageForEmptyUri = 0;
		private int mImageOnFail = 0;
		private boolean mCacheOnDisc = false;
		private Bitmap.Config mBitmapConfig = Bitmap.Config.ARGB_8888;
		private ImageScaleType mImageScaleType = null;
		private SimpleBitmapDisplayer mDisplayer = new SimpleBitmapDisplayer();

		public Builder showImageForEmptyUri(int resId) {
			mImageForEmptyUri = resId;
			return this;
		}

		public Builder showImageOnFail(int resId) {
			mImageOnFail = resId;
			return this;
		}

		public Builder cacheOnDisc() {
			mCacheOnDisc = true;
			return this;
		}

		public Builder bitmapConfig(Bitmap.Config config) {
			mBitmapConfig = config;
			return this;
		}

		public Builder imageScaleType(ImageScaleType type) {
			mImageScaleType = type;
			return this;
		}

		public Builder displayer(SimpleBitmapDisplayer displayer) {
			mDisplayer = displayer;
			return this;
		}

		public DisplayImageOption build() {
			return new DisplayImageOption(this);
		}
	}
}
