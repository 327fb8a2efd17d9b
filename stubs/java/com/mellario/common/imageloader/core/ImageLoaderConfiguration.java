/*
 * Small working replacement for the maker's image loader (com.mellario.common.imageloader), written
 * from its callers: advertisement/AdvertisementImageView and AdvertisementTextView load ad images
 * and icons into ImageViews with it.
 */
package com.mellario.common.imageloader.core;

import android.content.Context;

import java.io.File;

/**
 * Where the loader keeps the images it caches on disc: a folder in the application's cache.
 */
public class ImageLoaderConfiguration {

	private final File mDiscCacheDir;

	private ImageLoaderConfiguration(Builder builder) {
		mDiscCacheDir = new File(builder.mContext.getCacheDir(), "imageloader");
	}

	File getDiscCacheFile(String uri) {
		return new File(mDiscCacheDir, String.valueOf(uri.hashCode()));
	}

	public static class Builder {

		private final Context mContext;

		public Builder(Context context) {
			mContext = context.getApplicationContext();
		}

		public ImageLoaderConfiguration build() {
			return new ImageLoaderConfiguration(this);
		}
	}
}
