/*
 * Resolves the browser's working folders, creating each one when absent, and copies bundled assets
 * into files. Folders come from one of two bases. getApplicationFolder sits on external storage
 * and serves the log, download, bookmarks-export and flash folders. getApplicationPackageFolder
 * sits under the app's private files directory and serves the flash-engine, home, html, nav and
 * skin folders. The update and download package folders sit directly in the private files
 * directory and are made world-readable with chmod. Each getter returns null when its base is
 * unavailable, so callers must check for null. The private-folder getters and copyAssetFile read
 * ApplicationUtils.Context, which must already be set.
 */
package com.mellario.browser.utils;

import android.content.res.AssetManager;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Utility class provides file IO related functionality.
 */
public class IOUtils
{	
	private static final String APPLICATION_FOLDER = "maopaobrw";
	
	private static final String LOG_FOLDER = "log";
	
	private static final String DOWNLOAD_FOLDER = "downloads";

	private static final String BOOKMARKS_EXPORT_FOLDER = "bookmarks-exports";
	
	private static final String FLASH_ENGINE_FOLDER = "flash-engine";
	
	private static final String UPDATE_FOLDER = "update";
	
	private static final String FLASH_FOLDER = "flash";
	
    private static final String HOME_FOLDER = "home";
    
    private static final String HTML_FOLDER = "html";
    
    private static final String NAV_FOLDER = "nav";
    
    private static final String SKIN_FOLDER = "skin";
    
    /**
     * Chunk size, in bytes, for each read and write in copyAssetFile.
     */
    private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Gets the application folder.
	 *
	 * @return the application folder
	 */
	public static File getApplicationFolder()
	{
		File sdcard = Environment.getExternalStorageDirectory();
		File appFolder = null;

		// Returns null when external storage cannot be written to. Every getter built on this
		// folder then returns null as well.
		if (sdcard.canWrite())
		{
		    appFolder = new File(sdcard, APPLICATION_FOLDER);

		    if (!appFolder.exists())
			{
		    	appFolder.mkdirs();
			}
		}
		
		return appFolder;
	}
	
	
	public static File getPackageUpdateFolder() {
		File appFolder = null;
		File pkgPath = ApplicationUtils.Context.getFilesDir();
		if (pkgPath.canWrite()) {
			appFolder = new File(pkgPath, UPDATE_FOLDER);
			if (!appFolder.exists()) {
				appFolder.mkdir();
				// chmod 755 makes the folder readable and traversable by other users. exec starts
				// the process without waiting, so the mode may change only after this method
				// returns.
				String cmd = "chmod 755 " + appFolder.getPath();
				try {
					Runtime.getRuntime().exec(cmd);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return appFolder;
	}
	
	public static File getApplicationPackageFolder() {		
		File appFolder = null;
		File pkgPath = ApplicationUtils.Context.getFilesDir();
		if (pkgPath.canWrite() ) {
			appFolder = new File(pkgPath, APPLICATION_FOLDER);
			if (!appFolder.exists()) {
				appFolder.mkdirs();
			}
		}
		return appFolder;
	}
	
	public static File getPackageDownloadFolder() {
		File download = null;
		File pkgPath = ApplicationUtils.Context.getFilesDir();
		// Unlike the update folder, this checks only that the files directory exists, not that it
		// is writable. It applies the same chmod 755 the first time.
		if (pkgPath != null) {
			download = new File(pkgPath, DOWNLOAD_FOLDER);
			if (!download.exists()) {
				download.mkdir();
				String cmd = "chmod 755 " + download.getPath();
				try {
					Runtime.getRuntime().exec(cmd);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return download;
	}
	
	/**
	 * Gets the log folder.
	 *
	 * @return the log folder
	 */
	public static File getLogFolder()
	{
		File applicationFolder = getApplicationFolder();
		File downloadFolder = null;

		if (applicationFolder != null)
		{
			downloadFolder = new File(applicationFolder, LOG_FOLDER);

			if (!downloadFolder.exists())
			{
				downloadFolder.mkdir();
			}
		}
		
		return downloadFolder;
	}
	
	
	/**
	 * Gets the download folder.
	 *
	 * @return the download folder
	 */
	public static File getDownloadFolder()
	{
		File applicationFolder = getApplicationFolder();
		File downloadFolder = null;

		if (applicationFolder != null)
		{
			downloadFolder = new File(applicationFolder, DOWNLOAD_FOLDER);
			
			boolean success = true;

			if (!downloadFolder.exists())
			{
				success = downloadFolder.mkdir();
			}
			
			// This is the only external-storage getter that returns null when mkdir fails, rather
			// than returning the uncreated path.
			if(!success){
				downloadFolder = null;
			}
		}
		
		return downloadFolder;
	}
	
	
	/**
	 * Gets the bookmarks export folder.
	 *
	 * @return the bookmarks export folder
	 */
	public static File getBookmarksExportFolder()
    {

		File applicationFolder = getApplicationFolder();
		File bookmarksFolder = null;
		if (applicationFolder != null)
		{
			bookmarksFolder = new File(applicationFolder, BOOKMARKS_EXPORT_FOLDER);
	
			if (!bookmarksFolder.exists())
			{
				bookmarksFolder.mkdir();
			}
		}
		return bookmarksFolder;
    }
	
	
	/**
	 * Gets the flash engine folder.
	 *
	 * @return the flash engine folder
	 */
	public static File getFlashEngineFolder()
    {

		// Flash-engine files live in the private package folder, while getFlashFolder uses
		// external storage.
		File applicationFolder =getApplicationPackageFolder();
		
		File flashEngineFolder = null;
		if (applicationFolder != null)
		{
			flashEngineFolder = new File(applicationFolder, FLASH_ENGINE_FOLDER);
	
			if (!flashEngineFolder.exists())
			{
				flashEngineFolder.mkdir();
			}
		}
		return flashEngineFolder;
    }
	
	/**
	 * Gets the flash folder.
	 *
	 * @return the flash folder
	 */
	public static File getFlashFolder()
    {

		File applicationFolder = getApplicationFolder();
		
		File flashFolderfile = null;
		
		if (applicationFolder != null)
		{
			flashFolderfile = new File(applicationFolder, FLASH_FOLDER);
	
			if (!flashFolderfile.exists())
			{
				flashFolderfile.mkdir();
			}
		}
		return flashFolderfile;
    }
	
	/**
	 * Gets the exported bookmarks file list.
	 *
	 * @return the exported bookmarks file list
	 */
	public static List<String> getExportedBookmarksFileList()
	{
		List<String> bookmarkFiles = new ArrayList<String>();
		File bookmarksExportFolder = IOUtils.getBookmarksExportFolder();

		if (bookmarksExportFolder != null)
		{
			FileFilter filter = new FileFilter()
			{
				@Override
				public boolean accept(File pathname)
				{
					// Only the names of regular files ending in ".xml" are kept; the folder path
					// is dropped.
					return pathname.isFile() && pathname.getPath().endsWith(".xml");
				}
			};
			
			File[] xmlFiles = bookmarksExportFolder.listFiles(filter);

			for (File xmlFile : xmlFiles)
			{
				bookmarkFiles.add(xmlFile.getName());
			}
		}

		Collections.sort(bookmarkFiles, new Comparator<String>()
		{
			@Override
			public int compare(String lhs, String rhs)
			{
				// Sorts in descending string order, which is lexical, not numeric.
				// "bookmarks-2.xml" comes before "bookmarks-10.xml" because '2' sorts above '1'.
				return rhs.compareTo(lhs);
			}
		});

		return bookmarkFiles;
	}
	
	/**
	 * Gets the home page folder.
	 *
	 * @return the home page folder
	 */
	public static File getHomeFolder(){
		// Uses mkdirs, so missing parent folders are created too.
		File applicationFolder =getApplicationPackageFolder();
		
		File homeFolder = null;
		if (applicationFolder != null)
		{
			homeFolder = new File(applicationFolder, HOME_FOLDER);
	
			if (!homeFolder.exists())
			{
				homeFolder.mkdirs();
			}
		}
		return homeFolder;
	}
	
	/**
	 * Gets the html folder.
	 *
	 * @return the html folder
	 */
	public static File getHtmlFolder(){
		File applicationFolder =getApplicationPackageFolder();
		
		File homeFolder = null;
		if (applicationFolder != null)
		{
			homeFolder = new File(applicationFolder, HTML_FOLDER);
	
			if (!homeFolder.exists())
			{
				homeFolder.mkdirs();
			}
		}
		return homeFolder;
	}
	
	/**
	 * Gets the custom navigation folder.
	 * 
	 * @return the custom navigation folder.
	 */
	public static File getCustomNavFolder() {
		File applicationFolder = getApplicationPackageFolder();

		File navFolder = null;
		if (applicationFolder != null) {
			navFolder = new File(applicationFolder, NAV_FOLDER);

			if (!navFolder.exists()) {
				navFolder.mkdirs();
			}
		}
		return navFolder;
	}

	public static boolean copyAssetFile(String assetFileUrl, String toFileName) {
		if(toFileName == null){
			return false;
		}
		InputStream inputStream = null;
		FileOutputStream fo = null;
		try {
			AssetManager am = ApplicationUtils.Context.getResources().getAssets();
			String filename = assetFileUrl.substring(assetFileUrl
					.indexOf("android_asset") + "android_asset".length() + 1);
			inputStream = am.open(filename);
			byte[] bufferArray = new byte[BUFFER_SIZE];
			fo = new FileOutputStream(new File(toFileName));
			int size = 0;
			while ((size = inputStream.read(bufferArray)) != -1) {
				fo.write(bufferArray, 0, size);
			}
			fo.flush();
			inputStream.close();
			fo.close();
		} catch (Exception e) {
			return false;
		} finally {
			// The streams are closed again here in case the try block failed partway. Closing an
			// already-closed stream has no effect.
			closeQuietly(inputStream);
			closeQuietly(fo);
		}
		return true;
	}

	/**
	 * Accepts null and swallows any exception thrown by close.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// ignored
			}
		}
	}
	
    /**
     * Gets the skin folder.
     *
     * @return the skin folder
     */
    public static File getSkinFolder(){
        // Skin files sit under the private package folder. This returns null when that folder's
        // base is not writable.
        File applicationFolder = getApplicationPackageFolder();
        File homeFolder = null;
        if (applicationFolder != null) {
            homeFolder = new File(applicationFolder, SKIN_FOLDER);
 
            if (!homeFolder.exists()) {
                homeFolder.mkdirs();
            }
        }
        return homeFolder;
    }
}
