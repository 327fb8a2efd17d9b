/*
 * Small working replacement for the maker's image loader (com.mellario.common.imageloader), written
 * from its callers: advertisement/AdvertisementImageView and AdvertisementTextView load ad images
 * and icons into ImageViews with it.
 */
package com.mellario.common.imageloader.core.assist;

/**
 * Why an image could not be shown: the error met while fetching or decoding it.
 */
public class FailMessage {

	private final Throwable mCause;

	public FailMessage(Throwable cause) {
		mCause = cause;
	}

	public Throwable getCause() {
		return mCause;
	}
}
