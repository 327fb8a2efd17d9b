/*
 * Lazily created singleton that caches page, image and advert objects by URL in static maps.
 * Creating the instance first loads NavigationCache's index and image mapping, so later loads see
 * files cached in earlier runs. getPage tracks PAGE_1_FILE and PAGE_2_FILE, and once both are
 * loaded it prunes unused image entries. destroy stops pending updates and deletes files missing
 * from the index.
 */
package com.mellario.browser.navigation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 导航站管理器。
 * 
 * <p>
 * 管理导航站页面。
 * </p>
 */
public class NavigationMgr {
	public static NavigationMgr getInstance() {
		if (mInstance == null) {
			mInstance = new NavigationMgr();
		}
		return mInstance;
	}

	private NavigationMgr() {
		NavigationCache.load();
		NavigationCache.loadImageMappingFile();
		mPageMap = new HashMap<String, NavigationPage>();
		mImageMap = new HashMap<String, NavigationImage>();
		mAdvertMap = new HashMap<String, NavigationAdvert>();
	}

	/**
	 * Each new instance assigns fresh maps, so after destroy the next getInstance starts empty.
	 */
	private static Map<String, NavigationPage> mPageMap;
	private static Map<String, NavigationImage> mImageMap;
	private static Map<String, NavigationAdvert> mAdvertMap;
	private static NavigationMgr mInstance = null;

	/**
	 * 获取导航站页面。
	 * 
	 * @param url
	 *            导航站页面URL。
	 * @return 返回对应的导航站页面对象。
	 */
	public NavigationPage getPage(String url) {
		// A page whose load fails is not stored; the call returns null and the next call tries
		// again.
		NavigationPage ret = mPageMap.get(url);
		if (ret == null) {
			ret = new NavigationPage(url);
			if (ret.load(true)) {
				mPageMap.put(url, ret);
				if (url.equals(NavigationCache.PAGE_1_FILE)) {
					page1 = ret;
				} else if (url.equals(NavigationCache.PAGE_2_FILE)) {
					page2 = ret;
				}
				// Once both pages are loaded, clearImages runs and the fields are reset. Both
				// pages then sit in mPageMap and are not loaded again, so this happens once per
				// instance.
				if (page1 != null && page2 != null) {
					NavigationCache.clearImages(page1, page2);
					page1 = null;
					page2 = null;
				}
			} else {
				ret = null;
			}
		}
		return ret;
	}

	private NavigationPage page1 = null;
	private NavigationPage page2 = null;

	/**
	 * mInstance is cleared first, but the static maps keep their objects until the next
	 * getInstance.
	 */
	public static void destroy() {
		if (mInstance != null) {
			mInstance = null;
			Collection<NavigationImage> images = mImageMap.values();
			Iterator iter = images.iterator();
			while (iter.hasNext()) {
				NavigationImage image = (NavigationImage) iter.next();
				if (image != null) {
					image.stopUpdate();
				}
			}
			Collection<NavigationPage> pages = mPageMap.values();
			iter = pages.iterator();
			while (iter.hasNext()) {
				NavigationPage page = (NavigationPage) iter.next();
				if (page != null) {
					page.stopUpdate();
				}
			}
			// Deletes home-folder files whose paths are missing from the saved index.
			NavigationCache.clear();
		}
	}

	public NavigationImage getImage(String url, int imagetype) {
		// An empty URL is replaced by the default image for its type.
		if ("".equals(url) && imagetype == NavigationCache.GRID_IMAMGE) {			
			url = NavigationCache.DEFAULT_IMAGE_URL;
		}
		if ("".equals(url) && imagetype == NavigationCache.AD_IMAMGE) {			
			url = NavigationCache.DEFAULT_ADIMAGE_URL;
		}
		synchronized (mImageMap) {
			NavigationImage ret = mImageMap.get(url);
			if (ret == null) {
				ret = new NavigationImage(url);
				// The result of load is not checked, so the image is stored even when it has no
				// file.
				ret.load(imagetype);
				mImageMap.put(url, ret);
			}
			return ret;
		}
	}
	
	public NavigationImage getImage(String url, int iconType, CustomNavigationDao customNavigationDao, long customNavId, int imagetype) {
         if ("".equals(url) && imagetype == NavigationCache.GRID_IMAMGE) {            
             url = NavigationCache.DEFAULT_IMAGE_URL;
         }
         if ("".equals(url) && imagetype == NavigationCache.AD_IMAMGE) {            
             url = NavigationCache.DEFAULT_ADIMAGE_URL;
         }
         synchronized (mImageMap) {
             NavigationImage ret = mImageMap.get(url);
             if (ret == null) {
                 ret = new NavigationImage(url, iconType, customNavigationDao, customNavId);
                 // This variant does not store the new image, so each call with an uncached URL
                 // builds and loads a fresh one.
                 ret.load(imagetype);
             }
             return ret;
         }
     }

	public NavigationAdvert getAdvert(String url) {
		try {
			NavigationAdvert ret = mAdvertMap.get(url);
			// Reloads when the cached path has changed: an mFileName of "/h/1.xml" against a cache
			// path of "/h/2.xml" builds a new advert. A null or empty cache path keeps the
			// existing advert.
			String cacheFileName = NavigationCache.getCacheFileName(url);
			if (ret == null) {

				ret = new NavigationAdvert(url);
				ret.load();				
				mAdvertMap.put(url, ret);
			} else {
				if (ret.mFileName.equals(cacheFileName) || cacheFileName == null
						|| cacheFileName.equals("")) {
				} else {
					ret = new NavigationAdvert(url);
					ret.load();
					mAdvertMap.put(url, ret);
				}
			}	
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void add(String url, NavigationImage image) {
		mImageMap.put(url, image);
	}

	/**
	 * Also called from NavigationImage.onUpdateError on a download thread, which is why it takes
	 * the lock.
	 */
	public static void delete(String url) {
		synchronized (mImageMap) {
			Iterator<String> it = mImageMap.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (url.equals(key)) {
					it.remove();
				}
			}
		}
	}
}
