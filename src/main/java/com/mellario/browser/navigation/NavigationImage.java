/*
 * Represents one navigation image by URL and resolves it to a local file. The file is either an
 * existing cache entry, a copy of a mapped asset, or a default image shown while a background
 * download runs. NavigationRunnable waits two seconds, fetches the URL with GET and writes the
 * body only when the content type is image/png. On success, onUpdateFinish records the file in
 * NavigationCache, updates the custom navigation record and has NavSite refresh on the UI thread.
 * On failure, the image is removed from NavigationMgr's map.
 */
package com.mellario.browser.navigation;

import com.mellario.browser.main.MainActivity;
import com.mellario.browser.main.NavSite;
import com.mellario.browser.main.TabManager;
import com.mellario.browser.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片。
 * 
 * <p>
 * 根据配置文件生成的图片。
 * </p>
 */
public class NavigationImage {
	/** 图片URL。 */
	String mUrl;
	/**
	 * Local path set by load or onUpdateFinish; null until one of them succeeds.
	 */
	String mFileName;
	List<NavigationPage> mPages = new ArrayList<NavigationPage>();
	/**
	 * Selects the download folder in NavigationRunnable and whether onUpdateFinish updates the
	 * custom navigation record.
	 */
	int mType = IMAGE_LINK_DEFAULT;
    public static final int IMAGE_LINK_DEFAULT = 0;
    public static final int IMAGE_LINK_CUSTOM_NAV = 1;
    
    /**
     * Set only by the four-argument constructor; a customNavId of 0 means no record is updated.
     */
    private CustomNavigationDao mCustomNavigationDao;
    private long customNavId;
    

	/**
	 * Only suppresses onUpdateFinish once the download ends; the transfer itself keeps running.
	 */
	public void stopUpdate() {
		if (mRunnable != null) {
			mRunnable.stop();
		}
	}

	/**
	 * Runs on the download thread. The cache and record updates happen here; only the refresh is
	 * posted to the UI thread.
	 */
	public void onUpdateFinish(final String file) {
		mFileName = file;		
		NavigationCache.add(mUrl, file);
        if (mType == IMAGE_LINK_CUSTOM_NAV && customNavId != 0) {
        	mCustomNavigationDao.updateIconPath(customNavId, mFileName, mUrl);
        }
		MainActivity.INSTANCE.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TabManager.getInstant();
				if (NavSite.getInstance() != null) {
					NavSite.getInstance().refreshImage(mType);
				}
			}
		});
	}

	/**
	 * Dropping the image from NavigationMgr's map makes the next getImage build and load a new
	 * one. The empty file reserved for the download is not in the index, so NavigationCache.clear
	 * deletes it later.
	 */
	public void onUpdateError(String url) {
		NavigationMgr.delete(url);
	}

	public void addOwnerPage(NavigationPage page) {
		mPages.add(page);
	}

	/**
	 * 构造。
	 * 
	 * @param url
	 *            图片URL。
	 */
	public NavigationImage(String url) {
		mUrl = url;
	}
	
	public NavigationImage(String url, int iconType, CustomNavigationDao customNavigationDao, long customNavId) {
        mUrl = url;
        mType = iconType;
        this.mCustomNavigationDao = customNavigationDao;
        this.customNavId = customNavId;
    }

	/**
	 * 加载图片。
	 */
	public boolean load(int imagetype) {
		String cacheFileName = NavigationCache.getCacheFileName(mUrl);
		if (cacheFileName == null) {
			// An unmapped URL comes back unchanged, so the else branch below handles remote URLs.
			String assetFileName = NavigationCache.getAssetFileName(mUrl);
			if (assetFileName == null) {
				return false;
			} else if (assetFileName.startsWith("file:///android_asset")) {
				cacheFileName = NavigationCache.genCacheFile(mUrl, ".png");
				if (IOUtils.copyAssetFile(assetFileName, cacheFileName)) {
					NavigationCache.add(mUrl, cacheFileName);
				} else {
					return false;
				}
			} else {
				if (cacheFileName == null) {
					// The default image is copied to a new file and registered under the default
					// URL. This image shows it until the download finishes. Other imagetype values
					// copy nothing, so mFileName stays null.
					if (imagetype == NavigationCache.GRID_IMAMGE) {					
						cacheFileName = NavigationCache.genCacheFile(NavigationCache.DEFAULT_IMAGE_URL, ".png");
						if (IOUtils.copyAssetFile(
								NavigationCache.DEFAULT_IMAGE_URL, cacheFileName)) {
							NavigationCache.add(NavigationCache.DEFAULT_IMAGE_URL,
									cacheFileName);
						} else {
							return false;
						}
					}
					if (imagetype == NavigationCache.AD_IMAMGE) {					
						cacheFileName = NavigationCache.genCacheFile(NavigationCache.DEFAULT_ADIMAGE_URL, ".png");
						if (IOUtils.copyAssetFile(
								NavigationCache.DEFAULT_ADIMAGE_URL, cacheFileName)) {
							NavigationCache.add(NavigationCache.DEFAULT_ADIMAGE_URL,
									cacheFileName);
						} else {
							return false;
						}
					}
				}
				// Starts a download for every remote URL, whichever default was used.
				update();
			}
		}
		mFileName = cacheFileName;
		return true;
	}

	/**
	 * 更新图片。
	 */
	
	private void update() {
		// Aborting the earlier runnable ends its read loop with downloading still true, so it
		// never calls onUpdateFinish.
		if (mRunnable != null) {
			mRunnable.abort();
		}
		mRunnable = new NavigationRunnable(this);
		new Thread(mRunnable).start();
	}

	public String getUrl() {
		return mUrl;
	}

	private NavigationRunnable mRunnable;

	private class NavigationRunnable implements Runnable {
		private static final int BUFFER_SIZE = 8192;

		private NavigationImage mUpdateObj;

		/**
		 * Both flags are volatile because the UI thread sets them while the download thread reads
		 * them.
		 */
		private volatile boolean mAborted;

		private volatile boolean mToStop = false;

		public NavigationRunnable(NavigationImage updateObj) {
			mUpdateObj = updateObj;
		}

		public void stop() {
			mToStop = true;
		}

		@Override
		public void run() {
			if (mUpdateObj != null) {
				try {
					// An interrupted sleep is only printed, and the download goes ahead.
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (MainActivity.INSTANCE != null) {
					String cacheFileName = null;
					if (mUpdateObj.mType == IMAGE_LINK_CUSTOM_NAV) {
						// Custom icons go to the custom navigation folder (1 is GRID_IMAMGE); all
						// other images go to the home folder.
						cacheFileName = NavigationCache.genCacheFile(mUpdateObj.mUrl, ".png", 1);
					}else {
						cacheFileName = NavigationCache.genCacheFile(mUpdateObj.mUrl, ".png");
					}
					if (cacheFileName != null) {
						File file = new File(cacheFileName);
						HttpURLConnection httpConnection = null;
						BufferedInputStream bIStream = null;
						BufferedOutputStream bOStream = null;
						try {
							URL url = new URL(mUpdateObj.mUrl);
							httpConnection = (HttpURLConnection) url
									.openConnection();
							httpConnection.setRequestMethod("GET");
							httpConnection.connect();
							String type = httpConnection.getContentType();
							// Any other or missing content type is handled as an error and calls
							// onUpdateError.
							if (type != null
									&& type.toLowerCase().equals("image/png")) {
								InputStream iStream = httpConnection
										.getInputStream();
								bIStream = new BufferedInputStream(
										iStream);
								bOStream = new BufferedOutputStream(
										new FileOutputStream(file));
								boolean downloading = true;
								byte temp[] = new byte[BUFFER_SIZE];
								while (downloading) {
									if (mAborted) {
										break;
									}
									int count = bIStream.read(temp);
									// read returns -1 at end of stream, which ends the loop with
									// downloading false.
									if (count > 0) {
										bOStream.write(temp, 0, count);
									} else {
										downloading = false;
										break;
									}
								}
								bIStream.close();
								bOStream.close();
								httpConnection.disconnect();
								// downloading is false only when the stream was read to the end,
								// so an aborted or stopped download reports nothing.
								if (!downloading && mUpdateObj != null && !mToStop) {
									mUpdateObj.onUpdateFinish(cacheFileName);
								}
							} else {
								if (mUpdateObj != null) {
									mUpdateObj.onUpdateError(mUpdateObj.mUrl);
								}
							}
						} catch (Exception e) {
							if (mUpdateObj != null) {
								mUpdateObj.onUpdateError(mUpdateObj.mUrl);
							}
						} finally {
							IOUtils.closeQuietly(bIStream);
							IOUtils.closeQuietly(bOStream);
							if (httpConnection != null) {
								httpConnection.disconnect();
							}
						}
					}
				}
			}
		}

		public void abort() {
			mAborted = true;
		}
	}
}
