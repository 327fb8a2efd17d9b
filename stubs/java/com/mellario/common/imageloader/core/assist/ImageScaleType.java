/*
 * Small working replacement for the maker's image loader (com.mellario.common.imageloader), written
 * from its callers: advertisement/AdvertisementImageView and AdvertisementTextView load ad images
 * and icons into ImageViews with it.
 */
package com.mellario.common.imageloader.core.assist;

public enum ImageScaleType {
	/**
	 * Decode at the smallest power-of-two reduction that still covers the view's size.
	 */
	EXACTLY
}
