/*
 * Small working replacement for the maker's image loader (com.mellario.common.imageloader), written
 * from its callers: advertisement/AdvertisementImageView and AdvertisementTextView load ad images
 * and icons into ImageViews with it.
 */
package com.mellario.common.imageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mellario.common.imageloader.core.assist.FailMessage;
import com.mellario.common.imageloader.core.assist.ImageLoadingListener;
import com.mellario.common.imageloader.core.assist.ImageScaleType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches images over HTTP on background threads and shows them in ImageViews on the main thread.
 * displayImage must be called on the main thread.
 */
public class ImageLoader {

	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;

	private static ImageLoader mInstance = null;

	private ImageLoaderConfiguration mConfiguration = null;
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The uri each view waits for. A load that finishes for a view that has since been given
	 * another uri is cancelled instead of shown.
	 */
	private final Map<ImageView, String> mWaitingUris = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public static synchronized ImageLoader getInstance() {
		if (mInstance == null) {
			mInstance = new ImageLoader();
		}
		return mInstance;
	}

	/**
	 * A later call replaces the configuration; loads already running keep the one they started with.
	 */
	public synchronized void init(ImageLoaderConfiguration configuration) {
		mConfiguration = configuration;
	}

	public void displayImage(final String uri, final ImageView imageView, final DisplayImageOption option,
			final ImageLoadingListener listener) {
		listener.onLoadingStarted(uri, imageView);
		if (uri == null || uri.length() == 0) {
			mWaitingUris.remove(imageView);
			if (option.getImageForEmptyUri() != 0) {
				imageView.setImageResource(option.getImageForEmptyUri());
			}
			listener.onLoadingComplete(uri, imageView, null);
			return;
		}
		mWaitingUris.put(imageView, uri);
		final int width = targetSize(imageView.getWidth(), imageView.getLayoutParams(), true);
		final int height = targetSize(imageView.getHeight(), imageView.getLayoutParams(), false);
		final ImageLoaderConfiguration configuration;
		synchronized (this) {
			configuration = mConfiguration;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Throwable error = null;
				try {
					bitmap = decode(load(uri, option.isCacheOnDisc() ? configuration : null), option, width, height);
					if (bitmap == null) {
						error = new IOException("not a decodable image: " + uri);
					}
				} catch (IOException e) {
					error = e;
				}
				final Bitmap loaded = bitmap;
				final FailMessage failMessage = error == null ? null : new FailMessage(error);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!uri.equals(mWaitingUris.get(imageView))) {
							listener.onLoadingCancelled(uri, imageView);
							return;
						}
						mWaitingUris.remove(imageView);
						if (loaded != null) {
							option.getDisplayer().display(loaded, imageView);
							listener.onLoadingComplete(uri, imageView, loaded);
						} else {
							if (option.getImageOnFail() != 0) {
								imageView.setImageResource(option.getImageOnFail());
							}
							listener.onLoadingFailed(uri, imageView, failMessage);
						}
					}
				});
			}
		});
	}

	/**
	 * The view's laid-out size, else the fixed size of its layout params, else 0 (unknown).
	 */
	private static int targetSize(int measured, ViewGroup.LayoutParams params, boolean width) {
		if (measured > 0) {
			return measured;
		}
		if (params != null) {
			int size = width ? params.width : params.height;
			if (size > 0) {
				return size;
			}
		}
		return 0;
	}

	/**
	 * The image's bytes, from the disc cache when there is one holding them, else from the network;
	 * with a cache, fetched bytes are stored for the next time.
	 */
	private static byte[] load(String uri, ImageLoaderConfiguration cache) throws IOException {
		File cacheFile = cache == null ? null : cache.getDiscCacheFile(uri);
		if (cacheFile != null && cacheFile.isFile()) {
			return readAll(new FileInputStream(cacheFile));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		byte[] data;
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
			}
			data = readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
		if (cacheFile != null) {
			cacheFile.getParentFile().mkdirs();
			File part = new File(cacheFile.getPath() + ".part");
			OutputStream out = new FileOutputStream(part);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			part.renameTo(cacheFile);
		}
		return data;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static Bitmap decode(byte[] data, DisplayImageOption option, int width, int height) {
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inPreferredConfig = option.getBitmapConfig();
		if (option.getImageScaleType() == ImageScaleType.EXACTLY && width > 0 && height > 0) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
			int sampleSize = 1;
			while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
			decodeOptions.inSampleSize = sampleSize;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
	}
}
