/*
 * Maps URLs to local files in two layers: preset entries read from an asset properties file, and
 * downloaded entries kept in a properties index in the home folder. A preset entry is kept only
 * when its image exists under the assets images folder. The single instance loads both maps once
 * when it is built. Lookups check the download cache first, then presets, then fall back to the
 * URL itself for asset URLs. Writers create a randomly named file with createCacheFile, fill it,
 * then register it with addCacheItem, which rewrites the whole index.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.content.res.AssetManager;

import com.mellario.browser.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Random;

public class NavCacheMgr {	
	

	/**
	 * 缓存列表
	 */
	private static Map<String, String> mCacheMap = new HashMap<String, String>();
	
	/**
	 * 缓存列表
	 */
	private static Map<String, String> mPresetedMap = new HashMap<String, String>();
	
	/**
	 * 图片映射文件，缓存小图标
	 */
	private static final String IMAGE_MAPPING_FILE = "conf/imagemapping.properties";
	
	/**
	 * 缓存记录文件的名称
	 */
	private static final String INDEX_FILE_NAME = "index.dat";
	
	/**
	 * Used only to reach the AssetManager while the index is loaded.
	 */
	private Context mContext;
	
	/**
	 * 静态实例
	 */
	private static NavCacheMgr mNavCacheMgr = null; 
	
	/**
	 * 静态工厂方法获取NavCacheManager实例
	 * @param context	应用的Context
	 * @return	实例
	 */
	public static NavCacheMgr getInstance(Context context) {
		// Created on the first call; later calls return the same instance and ignore their context
		// argument.
		if(mNavCacheMgr == null) {
			mNavCacheMgr = new NavCacheMgr(context);
		}
		
		return mNavCacheMgr;
	}
	
	private NavCacheMgr(Context context) {
		mContext = context;
		// Both maps are filled here, so every lookup after construction sees the loaded index.
		loadCacheIndex();
	}
	
	/**
	 * 读取缓存索引
	 */
	private void loadCacheIndex() {
		InputStream is = null;
		InputStream finds = null;
		try {
			// The lock is held through both clear-and-fill steps, so an add or delete holding the
			// same lock cannot run between them.
			synchronized(mCacheMap) {	
				mPresetedMap.clear();
				AssetManager am = mContext.getResources().getAssets();
				String[] fileNames = am.list("images");//files under images dir
				List<String> assetNames = Arrays.asList(fileNames);
				
				is = am.open(IMAGE_MAPPING_FILE);
				Properties props = new Properties();
				props.load(is);
				String assetFileName;
				for (Entry<Object, Object> entry : props.entrySet()) {
					assetFileName = (String)entry.getValue();
					// Only the name after the last slash is matched, e.g. images/a.png checks for
					// a.png; a value with no slash is checked whole because lastIndexOf gives -1
					// and substring starts at 0.
					assetFileName = assetFileName.substring(assetFileName.lastIndexOf("/") +1);
					if (assetNames.contains(assetFileName)) { //asset has this file
						mPresetedMap.put((String)entry.getKey(), (String)entry.getValue());
					}
				}
				is.close();
				
				//load cache file
				mCacheMap.clear();
				// getConfigFile creates an empty index on first run, so a fresh install loads zero
				// entries; with no home folder the open fails and the catch below empties both
				// maps.
				finds = new FileInputStream(getConfigFile());
				Properties p = new Properties();
				p.load(finds);
				
				for (Entry<Object, Object> entry : p.entrySet()) {
					File f = new File((String) entry.getValue());
					// Missing files are dropped from memory only; the index on disk keeps them
					// until the next save rewrites it from mCacheMap.
					if (f.exists()) { //file may be removed by clear cache
						mCacheMap.put((String)entry.getKey(), (String)entry.getValue());
					}
				}
				finds.close();
			}
		} catch (Exception e) {
			// Any failure, including a missing mapping asset, leaves both maps empty rather than
			// half filled, so lookups then fall back to asset URLs only.
			mPresetedMap.clear();
			mCacheMap.clear();
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(finds);
		}
	}
	
	/**
	 * 为特定的URL创建缓存文件
	 * @param url 网络路径
	 * @param extName  扩展名
	 * @return	创建的文件名
	 */
	public String createCacheFile(String url, String extName) {
		// The name is a random non-negative int followed by extName, e.g. 12345.xml, drawn again
		// while that name already exists; returns null when there is no home folder or the file
		// cannot be created.
		String fileName = null;
		File dir = IOUtils.getHomeFolder();
		if (dir != null) {
			File cacheFile;
			Random r = new Random();
			do {
				cacheFile = new File(dir, r.nextInt(Integer.MAX_VALUE) + extName);	
			} while (cacheFile.exists());
			
			try {
				cacheFile.createNewFile();
			} catch (IOException e) {
				return fileName;
			}
			
			fileName = cacheFile.getAbsolutePath();
		}
		
		return fileName;
	}
	
	/**
	 * 添加缓存条目
	 * @param url		网络路径
	 * @param filename	文件名
	 */
	public void addCacheItem(String url, String filename) {
		// A null filename is ignored; a repeated URL replaces its old path, and that old file is
		// then unindexed, so clearInvalidCacheItems deletes it if it ends in .xml or .png.
		synchronized(mCacheMap) {
			if (filename != null) {
				mCacheMap.put(url, filename);
				
				//write to file system
				saveCacheIndex();
			}
		}
		
	}
	
	/**
	 * 删除缓存条目
	 * @param url
	 */
	public void deleteCacheItem(String url) {
		// Removal goes through the iterator so the map is not changed under the loop; the index is
		// saved even when the URL was not present.
		synchronized(mCacheMap) {
			Iterator<String> iterator = mCacheMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (url.equals(key)) {
					iterator.remove();
				}
			}
			saveCacheIndex();
		}
	}
	
	/**
	 * 根据URL从缓存中得到文件名，用于后续读取
	 * @param url	网络路径
	 * @return	相应的缓存文件名
	 */
	public String getCacheFileName(String url) {
		String cacehFileName = null;
		if (url != null && !url.equals("")) {
			cacehFileName = mCacheMap.get(url);
			
			if (cacehFileName == null) {//from preset resources
				cacehFileName = mPresetedMap.get(url);
				
				if (cacehFileName == null 
						&& url.startsWith("file:///android_asset")) {//just preset resource dir
					cacehFileName = url;
				}
			}
		} 
		return cacehFileName;
	}
	
	/**
	 * Returns index.dat in the home folder, creating it empty if absent; returns null when there
	 * is no home folder or it cannot be created.
	 */
	private static File getConfigFile() {
		File cacheFile = null;
		File dir = IOUtils.getHomeFolder();
		if (dir != null) {
			cacheFile = new File(dir, INDEX_FILE_NAME);
			if (!cacheFile.exists()) {
				try {
					cacheFile.createNewFile();
				} catch (Exception e) {
					cacheFile = null;
				}
			}
		}
		return cacheFile;
	}
	
	/**
	 * Both callers hold the cache-map lock; opening the stream truncates the index, which is then
	 * rewritten in full from mCacheMap, and failures are only printed.
	 */
	private void saveCacheIndex() {
		try {
			Properties p = new Properties();
			FileOutputStream fos = new FileOutputStream(getConfigFile());
			
			for (Entry<String, String> entry : mCacheMap.entrySet()) {
				p.setProperty(entry.getKey(), entry.getValue());
			}
			
			//cache in memory now to the files
			p.store(fos, "index file");
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works from the index on disk, not mCacheMap, and leaves mCacheMap unchanged.
	 */
	public void clearInvalidCacheItems() {
		synchronized(mCacheMap) {
		try {
			FileInputStream finds = new FileInputStream(getConfigFile());
			Properties p = new Properties();
			p.load(finds);
			
			try {
				finds.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			
			File dir = IOUtils.getHomeFolder();
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				// First pass: deletes each .xml or .png file in the home folder whose absolute
				// path is not a value in the index.
				for (File f : files) {
					//only delete the files that are caches by navigation 
					if (!p.containsValue(f.getAbsolutePath()) 
							&& f.exists()
							&& f.isFile()
							&& (f.getName().endsWith(".xml") || f.getName().endsWith(".png"))) {
						f.delete();
					}
				}
				
				// Second pass: drops index entries whose file is missing, is not a regular file,
				// or lacks those extensions, then writes the pruned index back.
				for (Iterator<Object> iterator = p.values().iterator(); iterator.hasNext();) {
					String cacheFileName = (String)iterator.next();
					File cacheFile = new File(cacheFileName);
					if (!cacheFile.exists() 
							|| !cacheFile.isFile()
							|| !(cacheFileName.endsWith(".xml") || cacheFileName.endsWith(".png"))) {
						iterator.remove();
					}
				}
				
				FileOutputStream fos = new FileOutputStream(getConfigFile());
				p.store(fos, "index file");
				
				try {
					fos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}
}
