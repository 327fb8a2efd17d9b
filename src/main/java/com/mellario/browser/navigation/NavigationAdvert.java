/*
 * Builds a list of advert blocks from an asset URL, preferring a cached file. If the cache has no
 * file for the URL, the asset is first copied into a new cache file. If reading that file fails,
 * the asset is parsed straight from the AssetManager. A non-null file name is then recorded in
 * NavigationCache, and load reports success only when at least one block passes validation.
 */
package com.mellario.browser.navigation;

import android.content.res.AssetManager;

import com.mellario.browser.main.MainActivity;
import com.mellario.browser.utils.Config;
import com.mellario.browser.utils.IOUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * 从缓存或assets中获取广告数据
 */

public class NavigationAdvert {

    /**
     * Replaced by each parse; validate removes failing entries from this same list in place.
     */
    private List<AdvertBlock> blocks;

    /**
     * Cache file the last load read from or created; it stays unchanged when no file name is
     * available.
     */
    String mFileName;

    String mUrl;

    // 检查更新的时间间隔
    public static final int ADVERT_UPDATE_INTERVAL = Config.getMetaInt(MainActivity.INSTANCE,
        "advert_update_interval");
    // 广告更新的服务器
    public final static String ADVERT_UPDATE_SERVER = Config.getMetaString(MainActivity.INSTANCE,
        "advert_update_server");

    public static final String DTD_FILE_PATH = "file:///android_asset/page/page.dtd";

    public static final int PAGE_UPDATEED = 0;

    public static final int PAGE_NOUPDATE = 1;

    public NavigationAdvert(String sourceurl) {

        this.mUrl = sourceurl;
    }

    public NavigationAdvert() {
    }

    /**
     * mUrl must contain "android_asset" for the asset fallback to find a path.
     */
    public boolean load() {
        String sourceurl = mUrl;

        boolean ret = false;
        // 如果缓存中没有的
        String webFileName = NavigationCache.getCacheFileName(sourceurl);
        if (webFileName == null) {
            webFileName = NavigationCache.genCacheFile(sourceurl, ".xml");
            // A failed copy clears the name, so the parse below fails and the asset is read
            // directly.
            boolean result = IOUtils.copyAssetFile(sourceurl, webFileName);
            if (!result) {
                webFileName = null;
            }
        }

        if (!(loadDataFromFile(webFileName))) {
            // Without the activity there is no AssetManager, so load reports failure.
            if (MainActivity.INSTANCE == null) {
                return ret;
            }
            AssetManager am = MainActivity.INSTANCE.getResources().getAssets();
            InputStream fs = null;
            try {
                fs = am.open(sourceurl.substring(sourceurl.indexOf("android_asset")
                        + "android_asset".length() + 1));
                AdvertisementParser cardParser = new AdvertisementParser();
                blocks = cardParser.getAllAdvertisement(fs);
                fs.close();

            } catch (Exception e) {
                // Any open or parse failure returns false before the URL is recorded in the cache.
                IOUtils.closeQuietly(fs);
                return ret;
            }

        }

        if (webFileName != null) {
            this.mFileName = webFileName;
            NavigationCache.add(sourceurl, webFileName);
        }

        if (validate()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Drops each block whose own validate fails. Returns false for a null or empty list, or when
     * every block was dropped; otherwise returns true.
     */
    public boolean validate() {
        boolean validate = false;
        if ((blocks == null) || (blocks.size() == 0)) {
            return validate;
        }

        Iterator<AdvertBlock> it = blocks.iterator();
        while (it.hasNext()) {
            AdvertBlock block = it.next();
            if (!block.validate()) {
                it.remove();
            }
        }

        if (blocks.size() == 0) {
            return validate;
        }
        return !validate;
    }

    /**
     * Reports success for any non-null parse result, even an empty list; validate decides whether
     * it is usable.
     */
    private boolean loadDataFromFile(String fileName) {
        boolean ret = false;
        if (fileName == null) {
            return ret;
        }

        InputStream fs = null;
        try {
            fs = new FileInputStream(fileName);
            AdvertisementParser parser = new AdvertisementParser();
            blocks = parser.getAllAdvertisement(fs);
            fs.close();
            if (blocks != null) {
                ret = true;
            }
        } catch (Exception e) {
            IOUtils.closeQuietly(fs);
        }

        return ret;
    }

    public List<AdvertBlock> getBlocks() {
        return blocks;
    }

    /**
     * Linear search that returns the first block with a matching id. Returns null when nothing
     * matches or no blocks are loaded.
     */
    public AdvertBlock getBlock(String blockid) {
        if (blocks != null) {

            for (AdvertBlock advertBlock : blocks) {
                if (((AdvertBlock) advertBlock).getId().equals(blockid)) {
                    return advertBlock;
                }
            }
        }
        return null;
    }

    /**
     * @param blocks
     *            the blocks to set
     */
    public void setBlocks(List<AdvertBlock> blocks) {
        this.blocks = blocks;
    }

    /**
     * @return the mUrl
     */
    public String getUrl() {
        return mUrl;
    }

}
