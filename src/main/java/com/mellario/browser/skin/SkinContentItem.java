package com.mellario.browser.skin;

import android.graphics.drawable.BitmapDrawable;

/**
 * One row of the skin table as SkinManager keeps it in memory, plus the decoded thumbnail.
 * A path of null means that picture has not been downloaded yet.
 */
public class SkinContentItem {

    private int mId;
    private String mName;
    private String mThumbnailUrl;
    private String mWallpaperUrl;
    private String mThumbnailPath;
    private String mWallpaperPath;
    private boolean mIsdowmload;
    private int mToolbarType;
    private long mCreateDate;
    private BitmapDrawable mThumbnailImg;

    public SkinContentItem(int id, String name, String thumbnailUrl, String wallpaperUrl,
            String thumbnailPath, String wallpaperPath, boolean isdowmload, int toolbarType,
            long createDate, BitmapDrawable thumbnailImg) {
        mId = id;
        mName = name;
        mThumbnailUrl = thumbnailUrl;
        mWallpaperUrl = wallpaperUrl;
        mThumbnailPath = thumbnailPath;
        mWallpaperPath = wallpaperPath;
        mIsdowmload = isdowmload;
        mToolbarType = toolbarType;
        mCreateDate = createDate;
        mThumbnailImg = thumbnailImg;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public String getWallpaperUrl() {
        return mWallpaperUrl;
    }

    public String getWallpaperPath() {
        return mWallpaperPath;
    }

    public void setThumbnailPath(String path) {
        mThumbnailPath = path;
    }

    public void setWallpaperPath(String path) {
        mWallpaperPath = path;
    }

    /**
     * True once the wallpaper is on the device (the built-in skins always are).
     */
    public boolean isIsdowmload() {
        return mIsdowmload;
    }

    public void setIsdowmload(boolean isdowmload) {
        mIsdowmload = isdowmload;
    }

    /**
     * Null until the thumbnail has been downloaded and decoded.
     */
    public BitmapDrawable getThumbnailImg() {
        return mThumbnailImg;
    }

    public void setThumbnailImg(BitmapDrawable thumbnailImg) {
        mThumbnailImg = thumbnailImg;
    }
}
