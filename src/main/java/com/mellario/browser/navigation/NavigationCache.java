/*
 * Maps original page and image URLs to local cache file paths in a static map. The map is saved as
 * a Properties index file in the home folder. A second, read-only map from image URLs to bundled
 * asset paths is loaded from a properties file in assets. Call load() before any lookup so entries
 * from earlier runs are seen; add, delete and clearImages rewrite the index through save() after
 * each change. genCacheFile reserves a new empty file with a random numeric name, and clear()
 * deletes .xml and .png files in the home folder whose path is not a value in the saved index.
 */
package com.mellario.browser.navigation;

import android.content.res.AssetManager;

import com.mellario.browser.main.MainActivity;
import com.mellario.browser.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

/**
 * 导航站缓存。
 */
public class NavigationCache {
	/** 缓存映射字典。 */
	private static Map<String, String> mCacheMap = new HashMap<String, String>();

	/**
	 * Keys of the bundled pages; clearImages never removes these keys from the cache map.
	 */
	public final static String PAGE_1_FILE = "file:///android_asset/page/page1.xml";
	public final static String PAGE_2_FILE = "file:///android_asset/page/page2.xml";
	public final static String PAGE_3_FILE = "file:///android_asset/page/page3.xml";

	/**
	 * Keys of the bundled adverts, which clearImages also keeps.
	 */
	public final static String ADVERT_1_FILE = "file:///android_asset/page/advert1.xml";
	public final static String ADVERT_2_FILE = "file:///android_asset/page/advert2.xml";
	public final static String ADVERT_3_FILE = "file:///android_asset/page/advert3.xml";

	/**
	 * Default images that load copies when no mapped asset exists; clearImages keeps both keys.
	 */
	public final static String DEFAULT_IMAGE_URL = "file:///android_asset/images/navgrid.png";
	public final static String DEFAULT_ADIMAGE_URL = "file:///android_asset/images/navadimg.png";
	public final static String APP_INFO_FILE = "xml/appinfo.xml";

	/**
	 * Values for the imageType argument of genCacheFile: AD_IMAMGE picks the home folder and
	 * GRID_IMAMGE picks the custom navigation folder.
	 */
	public static final int AD_IMAMGE = 0;
	public static final int GRID_IMAMGE = 1;
	/**
	 * Asset path read by loadImageMappingFile.
	 */
	public final static String IMAGE_MAPPING_FILE = "conf/imagemapping.properties";
	/**
	 * Used as a cache-map key that clearImages keeps.
	 */
	public static final String CUSTOM_IMAGE_MAPPING_FILE = "custom_navigation";
	public final static String CUSTOM_DEFAULT_IMAGE_URL = "file:///android_asset/images/custom_navigation_default.png";
	/**
	 * Maps an image URL to an asset path whose file name is present under assets/images; only
	 * loadImageMappingFile fills it.
	 */
	private static Map<String, String> mImageMappingMap = new HashMap<String, String>();

	/**
	 * 添加缓存。
	 * 
	 * @param url
	 *            原始页面。
	 * @param filename
	 *            对应的缓存页面。
	 */
	public static void add(String url, String filename) {
		// Holding the lock keeps the put and the index rewrite together for other users of the
		// lock. A null filename is skipped because Properties.setProperty in save would throw on a
		// null value.
		synchronized (mCacheMap) {
			if (filename != null) {
				mCacheMap.put(url, filename);
				save();
			}
		}
	}

	public static void addToCache(String url, String fileName) {
		// Changes memory only, without the lock and without save; the entry reaches the index file
		// only at the next save or saveAssetFile.
		mCacheMap.put(url, fileName);
	}

	/**
	 * 删除缓存。
	 * 
	 * @param url
	 *            要删除的缓存。
	 */
	public static void delete(String url) {
		// Keys are unique, so at most one entry is removed. The index is rewritten even when
		// nothing matched. url must not be null, because url.equals is called on it.
		Iterator<String> it = mCacheMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (url.equals(key)) {
				it.remove();
			}
		}
		save();
	}

	/**
	 * 根据原始页面地址获取对应的缓存页面地址。
	 * 
	 * @param url
	 *            原始页面地址。
	 * @return 返回缓存页面地址。不存在返回null。
	 */
	public static String getCacheFileName(String url) {
		// Returns null for a URL that was never added, or that load dropped because its file no
		// longer existed.
		return mCacheMap.get(url);
	}
	
	/**
	 * 获取映射到assets中的图片文件地址。
	 */
	public static String getAssetFileName(String url) {
		String assetFileName = url;
		// Falls back to url itself when unmapped, so null comes back only for a null url.
		// NavigationImage.load therefore treats any non-asset result as a remote URL.
		if (mImageMappingMap.get(url) != null) {
			assetFileName = mImageMappingMap.get(url);
		}
		return assetFileName;
	}

	/**
	 * 生成缓存文件。
	 * 
	 * @param url
	 *            对应的原始页面地址。
	 * @param suffix
	 *            文件后缀。
	 * @return 返回缓存文件地址。
	 */
	public static String genCacheFile(String url, String suffix, int imageType) {
		File folder = null;		
		
		// An imageType other than 0 or 1 leaves folder null, so the method returns null.
		if (imageType == AD_IMAMGE) {
			folder = IOUtils.getHomeFolder();			
		}else if (imageType == GRID_IMAMGE) {
			folder = IOUtils.getCustomNavFolder();		
		}
		
		String ret = null;
		if (folder != null) {
			Random rnd = new Random();
			File file = null;
			// Draws random non-negative ints until the name is unused; for example, 123456 with
			// ".png" gives "123456.png".
			do {
				int randInt = rnd.nextInt(Integer.MAX_VALUE);
				file = new File(folder, "" + randInt + suffix);
			} while (file.exists());
			try {
				// Creating the empty file reserves the name against later calls; on IOException
				// the method returns null.
				file.createNewFile();
			} catch (IOException e) {
				return ret;
			}
			ret = file.getAbsolutePath();
		}
		return ret;
	}
	
	/**
	 * 生成缓存文件。
	 * 
	 * @param url
	 *            对应的原始页面地址。
	 * @param suffix
	 *            文件后缀。
	 * @return 返回缓存文件地址。
	 */
	public static String genCacheFile(String url, String suffix) {
		// Same as the three-argument form, but always uses the home folder.
		File folder = IOUtils.getHomeFolder();
		String ret = null;
		if (folder != null) {
			Random rnd = new Random();
			File file = null;
			do {
				int randInt = rnd.nextInt(Integer.MAX_VALUE);
				file = new File(folder, "" + randInt + suffix);
			} while (file.exists());
			try {
				file.createNewFile();
			} catch (IOException e) {
				return ret;
			}
			ret = file.getAbsolutePath();
		}
		return ret;
	}

	/**
	 * 获取配置文件。
	 * 
	 * @return 配置文件。
	 */
	private static File getConfigFile() {
		// Returns the index file and creates it empty when absent. Returns null when there is no
		// home folder or creation fails.
		File ret = null;
		File folder = IOUtils.getHomeFolder();
		if (folder == null) {
			return ret;
		}
		ret = new File(folder, INDEX_FILE_NAME);
		if (!ret.exists()) {
			try {
				ret.createNewFile();
			} catch (Exception ex) {
				ret = null;
			}
		}
		return ret;
	}
	/**
	 * Deletes only the file; mCacheMap keeps its entries until the next load.
	 */
	public static void removeConfigFile(){
		File folder = IOUtils.getHomeFolder();
		if(folder != null){
			File file = new File(folder, INDEX_FILE_NAME);
			if(file.exists()){
				file.delete();
			}
		}
	}

	/**
	 * 加载映射文件。
	 */
	public static void load() {
		FileInputStream fis = null;
		try {
			// A null config file makes FileInputStream throw; the catch then leaves the map empty.
			synchronized (mCacheMap) {
				fis = new FileInputStream(getConfigFile());
				Properties prop = new Properties();
				prop.load(fis);
				mCacheMap.clear();
				Set<Entry<Object, Object>> entries = prop.entrySet();
				for (Entry<Object, Object> entry : entries) {
					// Entries whose cache file is gone are dropped, so getCacheFileName returns
					// null and callers create the file again.
					File file = new File((String) entry.getValue());
					if (file.exists()) {
						mCacheMap.put((String) entry.getKey(),
								(String) entry.getValue());
					}
				}
				fis.close();
			}
		} catch (Exception e) {
			IOUtils.closeQuietly(fis);
			mCacheMap.clear();
		}
	}

	public static void loadImageMappingFile() {
		InputStream fis = null;
		try {
			synchronized (mImageMappingMap) {
				// Needs MainActivity.INSTANCE to be set; otherwise the exception ends in the catch
				// with an empty map.
				AssetManager am = MainActivity.INSTANCE.getResources()
						.getAssets();
				String[] fileList = am.list("images");
				List<String> list = Arrays.asList(fileList);
				fis = am.open(IMAGE_MAPPING_FILE);
				Properties prop = new Properties();
				prop.load(fis);
				mImageMappingMap.clear();
				Set<Entry<Object, Object>> entries = prop.entrySet();
				for (Entry<Object, Object> entry : entries) {
					String tempValue = (String) entry.getValue();
					tempValue = tempValue.substring(tempValue.lastIndexOf("/") + 1); 
					if (list.contains(tempValue)) {
						// Stores the full mapped path, not the bare file name.
						mImageMappingMap.put((String) entry.getKey(),
								(String) entry.getValue());
					}
				}
				fis.close();
			}
		} catch (Exception e) {
			mImageMappingMap.clear();
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * 保存映射文件。
	 */
	public static void save() {
		// Takes no lock of its own; add and clearImages call it while holding mCacheMap.
		FileOutputStream fos = null;
		try {
			// Opening the stream truncates the file, so the whole map is written anew. If
			// getConfigFile returns null, the exception is printed and nothing is written.
			fos = new FileOutputStream(getConfigFile());
			Properties prop = new Properties();
			Set<Entry<String, String>> entries = mCacheMap.entrySet();
			for (Entry<String, String> entry : entries) {
				prop.setProperty(entry.getKey(), entry.getValue());
			}
			prop.store(fos, "index file");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * 只保存默认页面映射放在文件。
	 */
	public static void saveAssetFile() {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(getConfigFile());
			Properties prop = new Properties();
			Set<Entry<String, String>> entries = mCacheMap.entrySet();
			for (Entry<String, String> entry : entries) {
				// Only keys under the asset prefix, such as PAGE_1_FILE, are written. Other
				// entries stay in memory but are gone from the file, so the next load will not see
				// them.
				if (entry.getKey().startsWith("file:///android_asset")) {
					prop.setProperty(entry.getKey(), entry.getValue());
				}

			}
			prop.store(fos, "index file");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * 删除不再使用的图片。
	 */
	public static void clearImages(NavigationPage page1, NavigationPage page2) {
		List<ImageLink> imagelinks = new ArrayList<ImageLink>();
		// If either page is null, nothing is removed.
		if (page1 == null || page2 == null) {
			return;
		}
		// Only page1 contributes card images; page2 contributes only its advert blocks.
		for (Card card : page1.getCards()) {
			for (Table table : card.getTables()) {
				for (TableRow tdGroup : table.getRows()) {
					for (ImageLink imagelink : tdGroup.getImgLinks()) {
						imagelinks.add(imagelink);
					}
				}
			}
		}
		if (page1.getBottomAdvBlock() != null) {
			// Only advert blocks of type "1" add their image links.
			if ("1".equals(page1.getBottomAdvBlock().getType())) {
				List<ImageLink> imagelinkss = page1.getBottomAdvBlock()
						.getImgLinks();
				if (imagelinkss != null) {
					for (ImageLink imagelink : imagelinkss) {
						imagelinks.add(imagelink);
					}
				}
			}
		}
		if (page1.getTopAdvBlock() != null) {
			if ("1".equals(page1.getTopAdvBlock().getType())) {
				List<ImageLink> imagelinkss = page1.getTopAdvBlock()
						.getImgLinks();
				if (imagelinkss != null) {
					for (ImageLink imagelink : imagelinkss) {
						imagelinks.add(imagelink);
					}
				}
			}
		}
		if (page2.getBottomAdvBlock() != null) {
			if ("1".equals(page2.getBottomAdvBlock().getType())) {
				List<ImageLink> imagelinkss = page2.getBottomAdvBlock()
						.getImgLinks();
				if (imagelinkss != null) {
					for (ImageLink imagelink : imagelinkss) {
						imagelinks.add(imagelink);
					}
				}
			}
		}
		if (page2.getTopAdvBlock() != null) {
			if ("1".equals(page2.getTopAdvBlock().getType())) {
				List<ImageLink> imagelinkss = page2.getTopAdvBlock()
						.getImgLinks();
				if (imagelinkss != null) {
					for (ImageLink imagelink : imagelinkss) {
						imagelinks.add(imagelink);
					}
				}
			}
		}
		List<String> imageURLs = new ArrayList<String>();
		for (ImageLink imagelink : imagelinks) {
			imageURLs.add(imagelink.getImage());
		}
		synchronized (mCacheMap) {
			Iterator<String> it = mCacheMap.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				// Any key that is neither a referenced image URL nor one of the fixed keys is
				// removed. Its file stays on disk until clear() runs.
				if (!imageURLs.contains(key)
						&& !key.equals(NavigationCache.PAGE_1_FILE)
						&& !key.equals(NavigationCache.PAGE_2_FILE)
						&& !key.equals(NavigationCache.PAGE_3_FILE)
						&& !key.equals(NavigationCache.ADVERT_1_FILE)
						&& !key.equals(NavigationCache.ADVERT_2_FILE)
						&& !key.equals(NavigationCache.ADVERT_3_FILE)
						&& !key.equals(NavigationCache.DEFAULT_IMAGE_URL)
						&& !key.equals(NavigationCache.DEFAULT_ADIMAGE_URL)
						&& !key.equals(CUSTOM_IMAGE_MAPPING_FILE)) {
					it.remove();
				}
			}
			save();
		}
	}

	/**
	 * 删除不再使用的页面。
	 */
	public static void clear() {
		FileInputStream fis = null;
		try {
			// Reads the saved index, not the memory map, so files recorded only through addToCache
			// are deleted as well.
			fis = new FileInputStream(getConfigFile());
			Properties prop = new Properties();
			prop.load(fis);
			// A null home folder throws here; the exception is printed and nothing is deleted.
			File file = IOUtils.getHomeFolder();

			if (file.isDirectory()) {
				File f = null;
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					f = files[i];
					if (f.exists() && f.isFile()) {
						if ((f.getName().endsWith(".xml") || f.getName()
								.endsWith(".png"))) {
							// Compares exact absolute paths: /h/123.png survives only if some
							// index value is exactly that string. Subfolders are not scanned.
							if (!prop.containsValue(f.getAbsolutePath())) {
								f.delete();
							}
						}					
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	/** 导航站映射文件。 */
	private final static String INDEX_FILE_NAME = "index.dat";
}
