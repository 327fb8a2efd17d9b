package com.mellario.browser.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.ViewGroup;

import java.io.InputStream;

/**
 * Bitmap helpers for logos, wallpapers, navigation images and tab thumbnails.
 */
public class ImageUtils {

	/**
	 * Returns null when the stream is null, holds no decodable image or the image does not fit in
	 * memory. The stream is left open.
	 */
	public static Bitmap decodeStream(InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(is);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** Scales the bitmap to exactly width x height; null stays null. */
	public static Bitmap resizedBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Draws the visible area of the view (its size, at its current scroll position) into a new
	 * bitmap. Returns null before the view has been laid out.
	 */
	public static Bitmap view2Bitmap(ViewGroup view) {
		int width = view.getWidth();
		int height = view.getHeight();
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		} catch (OutOfMemoryError e) {
			return null;
		}
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(-view.getScrollX(), -view.getScrollY());
		view.draw(canvas);
		return bitmap;
	}
}
