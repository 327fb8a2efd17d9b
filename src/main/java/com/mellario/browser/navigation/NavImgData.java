/*
 * Supplies a bitmap for one image URL. It reads the file NavCacheMgr has cached for the URL, or
 * else the bundled default image while it starts a one-time background download. The download
 * thread saves a PNG response to a new cache file, registers it with NavCacheMgr, decodes it and
 * hands the bitmap to every listener that passed through getBitmap. Listeners sit in a
 * copy-on-write list, so iterating on the download thread does not clash with getBitmap adding to
 * it.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.graphics.Bitmap;

import com.mellario.browser.utils.APNManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.ImageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NavImgData {
	/**
	 * "android_asset" has 13 characters, so substring(index + 14) also skips the slash, which
	 * leaves "images/navgrid.png" for AssetManager.open.
	 */
	public final static String DEFAULT_IMAGE_URL = "file:///android_asset/images/navgrid.png";
	private String mUrl;
	private Context mContext;
	private NavImgDataLoader mNavImgDataLoader;
	private List<NavImgDataLoaderListener> mNavImgDataLoaderListeners;
	public interface NavImgDataLoaderListener {
		void onImgDataLoaded(Bitmap bitmap);
	}
	
	private String mCacheFilePath;
	private Boolean mRequested = false;
	private NavImgData(Context context,String url) {
		mContext = context;
		mUrl = url;
		mNavImgDataLoaderListeners = new CopyOnWriteArrayList<NavImgDataLoaderListener>();
	}
	
	/**
	 * Returns null for a null context or a null or empty URL.
	 */
	public static NavImgData createInstance(Context context,String url) {
		if (context == null || url == null|| "".equals(url))
			return null;
		else 
			return new NavImgData(context,url);
	}
	
	/**
	 * Each listener is added only once. It is notified only after a successful download.
	 */
	public Bitmap getBitmap(NavImgDataLoaderListener navImgUpdateListener) {
		Bitmap bitmap = null;
		if (navImgUpdateListener != null && !mNavImgDataLoaderListeners.contains(navImgUpdateListener)) {
			mNavImgDataLoaderListeners.add(navImgUpdateListener);
		}
		
		// The path is kept only when found, so a cache miss is looked up again on the next call.
		if (mCacheFilePath == null) {
			mCacheFilePath = NavCacheMgr.getInstance(mContext).getCacheFileName(mUrl);
		}
		
		InputStream is = null;
		// The download starts only if the default asset opened, because an IOException returns
		// null before load() is reached.
		if (mCacheFilePath == null) {
			try {
				is = mContext.getAssets().open(DEFAULT_IMAGE_URL.substring(DEFAULT_IMAGE_URL.indexOf("android_asset")+14));
				load();
			} catch (IOException e1) {
				return bitmap;
			}
		} else {
			// A cache entry may itself name an asset, which is opened from the APK instead of the
			// file system.
			if (mCacheFilePath.startsWith("file:///android_asset")) {
				try {
					is = mContext.getResources().getAssets().open(mCacheFilePath.substring(mCacheFilePath.indexOf("android_asset")+14));
				} catch (IOException e1) {
					return bitmap;
				}
			} else {
				try {
					is = new FileInputStream(mCacheFilePath);
				} catch (FileNotFoundException e) {
					// A cached file that has gone missing falls back to the default image, without
					// starting a new download.
					try {
						is = mContext.getAssets().open(DEFAULT_IMAGE_URL.substring(DEFAULT_IMAGE_URL.indexOf("android_asset")+14));
					} catch (IOException e1) {
						return bitmap;
					}
					
				}
			}
		}
		
        bitmap = ImageUtils.decodeStream(is);
        try {
        	is.close();
        } catch (IOException e) {
        	
        }		
        return bitmap;		
	}
	
	/**
	 * Starts at most one loader per instance. The field is never cleared, so a failed download is
	 * not retried.
	 */
	private void load() {
		if (mNavImgDataLoader == null) {
			mNavImgDataLoader = new NavImgDataLoader(this);
			new Thread(mNavImgDataLoader).start();
		}
	}
	
	/**
	 * Only sets a flag. The transfer still runs to its end, but the result is neither registered
	 * nor announced.
	 */
	public void stopLoading() {
		if (mNavImgDataLoader != null) {
			mNavImgDataLoader.stop();
		}
	}
	
	/**
	 * Runs on the download thread, so listeners are called there. No listener hears about a file
	 * that fails to open or decode.
	 */
	private void onUpdateFinished(String fileName) {
		mCacheFilePath = fileName;
		InputStream is;
		try {
			is = new FileInputStream(mCacheFilePath);
		} catch (FileNotFoundException e) {
			return;
		}
		
		Bitmap bitmap = ImageUtils.decodeStream(is);
		if (bitmap != null) {
			for (NavImgDataLoaderListener navImgUpdateListener : mNavImgDataLoaderListeners){
				navImgUpdateListener.onImgDataLoaded(bitmap);
			}
		}
        try {
			is.close();
		} catch (IOException e) {
		}		
	}

	private void onUpdateError(String url) {
		
	}	
		
	private class NavImgDataLoader implements Runnable {
		private static final int BUFFER_SIZE = 8192;
		private NavImgData mLoadingObj;
		private boolean mAborted;
		/**
		 * Volatile because stop() writes it from another thread and run() reads it at the end.
		 */
		private volatile boolean mToStop = false;
		public NavImgDataLoader(NavImgData updateObj) {
			mLoadingObj = updateObj;
		}
		
		public void stop() {
			mToStop = true;
		}
		
		public void run() {
			if (mLoadingObj != null) {
				String cacheFileName = null;
				BufferedInputStream bis = null;
				BufferedOutputStream bos = null;

				boolean connected = false;
				HttpURLConnection conn = null;
				try {
					URL url = new URL(mLoadingObj.mUrl);
					// When checkApnType returns 1, the connection goes through the system's
					// default proxy host and port.
					if (APNManager.checkApnType(ApplicationUtils.Context) == 1) {
						Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
						conn = (HttpURLConnection) url.openConnection(proxy);
					} else {
						conn = (HttpURLConnection) url.openConnection();
					}

					conn.setRequestMethod("GET");
					conn.connect();
					connected = true;

					String type = conn.getContentType();
					// Only a content type of exactly "image/png" (any letter case) is accepted.
					// For example, "image/jpeg" or "image/png; charset=x" throws, so no cache file
					// is created.
					if (type == null || !type.equalsIgnoreCase("image/png")) {
						throw new Exception("Response Type Error");
					}

					InputStream is = conn.getInputStream();
					bis = new BufferedInputStream(is);
					// 保存到本地文件
					cacheFileName = NavCacheMgr.getInstance(mContext).createCacheFile(mLoadingObj.mUrl,".png");
					if (cacheFileName == null) {
						throw new Exception("Failed to create cache file");
					}

					File file = new File(cacheFileName);
					bos = new BufferedOutputStream(new FileOutputStream(file));
					byte[] buffer = new byte[BUFFER_SIZE];
					int readSize = 0;
					boolean downLoading = true;
					// 写入到文件
					while (downLoading && !mAborted) {
						readSize = bis.read(buffer);
						if (readSize > 0) {
							bos.write(buffer, 0, readSize);
						} else {
							break;
						}
					}
				} catch (Exception e) {
					// Any failure clears the file name, so the step after the finally block
					// neither registers nor announces anything.
					cacheFileName = null;
					if (mLoadingObj != null) {
						mLoadingObj.onUpdateError(mLoadingObj.mUrl);
					}
				} finally {
					try {
						if (bis != null) {
							bis.close();
						}
						if (bos != null) {
							bos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// disconnect is called only if connect() returned.
					if (conn != null && connected)
						conn.disconnect();
				}

				// The file is registered with the cache before listeners are told, so later
				// getBitmap calls find it.
				if (cacheFileName != null && mLoadingObj != null && !mToStop) {
					NavCacheMgr.getInstance(mContext).addCacheItem(mLoadingObj.mUrl, cacheFileName);
					mLoadingObj.onUpdateFinished(cacheFileName);
				}
			}
		}		
		
		public void abort() {
			mAborted = true;
		}		
	}	
}
