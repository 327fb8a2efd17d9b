/*
 * Keeps the browser's current skin wallpaper and the list of available skins. Rows come from a
 * SkinItemDbAdapter and become SkinContentItem objects. The chosen id is saved through
 * ConfigManager, and the decoded wallpaper is cached in mSkinBitmap. Images come from bundled
 * drawables for a few fixed path keys, or are decoded from files; a missing thumbnail or wallpaper
 * is fetched by a SkinImage download tracked in mSkinImageLists, which reports back through
 * updatePathAndImg, onUpdateError or onUpdateStop. getSkinContents must load the list before
 * changeWallpaper, setSkinPosition, refreshSkinImage or refreshSkinContents, which all index into
 * mSkinContents.
 */
package com.mellario.browser.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.ImageUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SkinManager {

    /**
     * Lazily created shared instance; destroy sets it back to null, so the next getInstance builds
     * a new manager and reopens the database.
     */
    private static SkinManager mInstance = null;

    /**
     * Decoded wallpaper for mSkinId; null until getSkin or a wallpaper change loads it, and
     * cleared when position 0 is chosen.
     */
    private Bitmap              mSkinBitmap      = null;

    /**
     * Id (the wapaid column) of the current skin, restored from ConfigManager with 0 as the
     * fallback.
     */
    private int                 mSkinId          = 0;

    private SkinItemDbAdapter   mDbAdapter;

    /**
     * Open only while getData runs; its finally block closes it and sets it back to null.
     */
    private Cursor              mCursor          = null;

    private Context             mContext;

    /**
     * Skins in cursor order; grid positions index straight into this list. Null until
     * getSkinContents and again after stop on a non-empty list.
     */
    private List<SkinContentItem> mSkinContents    = null;

    /**
     * Downloads in progress; entries leave on completion, decode failure, error or stop, and
     * refreshSkinImage consults it by id before starting another.
     */
    private List<SkinImage>     mSkinImageLists  = null;

    private List<SkinSettingListener> mListeners = null;

    private SkinListDownloadServer mServer;

    private SkinListRefreshListener mListRefreshListener = null;

    /**
     * True until refreshSkinLists first starts the list download thread, so that thread is started
     * at most once per instance.
     */
    private boolean             isFirst;

    /**
     * Index in mSkinContents of the current skin; getData updates it only when a row's wapaid
     * matches mSkinId.
     */
    private int mSkinPosition = 0;

    private final String THUMBNAIL   = "thumbnail";
    private final String WALLPAPER   = "wallpaper";
    /**
     * Message code that makes mHandler show the download-failed toast.
     */
    private final int UPDATE_ERROR   = 2;

    public SkinManager(Context context) {
        mContext = context;
        isFirst = true;
        mSkinId = ConfigManager.getSkinCurrentId(0);
        mDbAdapter = new SkinItemDbAdapter(mContext);
        // The adapter stays open for the life of the manager and is closed only in destroy.
        mDbAdapter.open();
        mSkinImageLists = new ArrayList<SkinImage>();
        mListeners = new ArrayList<SkinSettingListener>();
    }

    public static SkinManager getInstance() {
        if (mInstance == null) {
            mInstance = new SkinManager(ApplicationUtils.Context);
        }
        return mInstance;
    }

    public void registListener(SkinSettingListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<SkinSettingListener>();
        }
        // A listener already present is skipped, so each one gets a single onSkinChange per
        // change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(SkinSettingListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    public Bitmap getSkin() {
        // Loads lazily: a lookup error is printed and treated as no path, so null is returned and
        // the next call tries again.
        if (mSkinBitmap == null) {
            String wallpath = null;
            try {
                wallpath = mDbAdapter.getWapaPathById(mSkinId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (wallpath != null) {
                this.mSkinBitmap = getBitmap(wallpath);
            }
        }
        return mSkinBitmap;
    }

    public void setSkinListRefreshListener(SkinListRefreshListener listener) {
        this.mListRefreshListener = listener;
    }

    /**
     * 获取SkinImage 对应的图片
     * @param path 图片路径
     */
    private Bitmap getBitmap(String path) {
        Bitmap bitmap = null;
        BitmapDrawable bitmapDrawable = null;

        try {
            // Five fixed keys map to bundled drawables, and any other string is treated as a file
            // path; for example "wallpaper_default1" returns the skin_wallpaper_default1 bitmap
            // without touching disk. The path must be non-null.
            if (path.equals("default")) {
                bitmapDrawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.skin_listitem_default);
                bitmap = bitmapDrawable.getBitmap();
                return bitmap;
            } else if (path.equals("thumbnail_default1")) {
                bitmapDrawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.skin_listitem_default1);
                bitmap = bitmapDrawable.getBitmap();
                return bitmap;
            } else if (path.equals("thumbnail_default2")) {
                bitmapDrawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.skin_listitem_default2);
                bitmap = bitmapDrawable.getBitmap();
                return bitmap;
            } else if (path.equals("wallpaper_default1")) {
                bitmapDrawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.skin_wallpaper_default1);
                bitmap = bitmapDrawable.getBitmap();
                return bitmap;
            } else if (path.equals("wallpaper_default2")) {
                bitmapDrawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.skin_wallpaper_default2);
                bitmap = bitmapDrawable.getBitmap();
                return bitmap;
            }
            // The stream is closed in the finally block even when decoding throws.
            FileInputStream fis = new FileInputStream(path);
            try {
                bitmap = ImageUtils.decodeStream(fis);
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // 计算好的Bitmap大小在内存中超出剩余内存，把Bitmap对象指向空，并尝试释放内存
            if (bitmap != null) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * 获取皮肤集合
     */
    private List<SkinContentItem> getData() {
        // Thumbnails are decoded eagerly for every row with a thnapath, so load time grows with
        // the number of skins. An exception stops the loop and the rows read so far are returned.
        List<SkinContentItem> list = new ArrayList<SkinContentItem>();
        mCursor = mDbAdapter.getAllSkinItem();
        try {
            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {
                    int wapaid = mCursor.getInt(mCursor
                            .getColumnIndex("wapaid"));
                    String name = mCursor.getString(mCursor
                            .getColumnIndex("name"));
                    String thnaurl = mCursor.getString(mCursor
                            .getColumnIndex("thnaurl"));
                    String wapaurl  = mCursor.getString(mCursor
                            .getColumnIndex("wapaurl"));
                    String thnapath = mCursor.getString(mCursor
                            .getColumnIndex("thnapath"));
                    String wapapath = mCursor.getString(mCursor
                            .getColumnIndex("wapapath"));
                    int toolbartype = mCursor.getInt(mCursor.
                            getColumnIndex("toolbartype"));
                    long createdate = mCursor.getLong(mCursor.
                            getColumnIndex("createdate"));
                    int is = mCursor.getInt(mCursor.
                            getColumnIndex("isdownload"));
                    // Stored 0 means not downloaded; any other value, such as 1, means downloaded.
                    boolean isdowmload = (is == 0) ? false : true ;
                    
                    BitmapDrawable bitmapDrawable = null;
                    if (thnapath != null) {
                        Bitmap bitmap = getBitmap(thnapath);
                        if (bitmap != null) {
                            bitmapDrawable = new BitmapDrawable(bitmap);
                        }
                    }
                    SkinContentItem skin_item = new SkinContentItem(wapaid,
                                                                name, thnaurl,
                                                                wapaurl,
                                                                thnapath,
                                                                wapapath,
                                                                isdowmload,
                                                                toolbartype,
                                                                createdate,
                                                                bitmapDrawable);
                    list.add(skin_item);
                    // For example, if mSkinId is 5 and that skin is the fourth row, mSkinPosition
                    // becomes 3; if no row matches, the old position is kept.
                    if (wapaid == mSkinId) {
                        mSkinPosition = list.size()-1;
                    }
                    mCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
        }
        return list;

    }

    /**
     * 刷新缩略图
     * @param position 需要更新的缩略图对应在gridview里的位置
     */
    public synchronized void refreshSkinImage(int position) {

        int id = mSkinContents.get(position).getId();
        String thumbnail = mSkinContents.get(position).getThumbnailUrl();

        // Runs under the same instance lock as the download callbacks, so the check and the add
        // cannot interleave with a removal.
        if (!checkIsContains(id)) {

            SkinImage update = new SkinImage(mContext, mDbAdapter, position, id,
                    thumbnail, THUMBNAIL);

            mSkinImageLists.add(update);
            // The download is listed before update() starts, so a callback that removes it will
            // find it.
            update.update();
        }
    }

    /**
     * 检查当前下载对象是否存在于集合中
     * @param id 下载对象id
     */
    public synchronized boolean checkIsContains(int id) {

        // Linear scan on id only, so a pending wallpaper download for the same skin also blocks a
        // thumbnail download.
        if (mSkinImageLists != null && mSkinImageLists.size() > 0) {
            Iterator<SkinImage> iterator = mSkinImageLists.iterator();
            while (iterator.hasNext()) {
                SkinImage update = iterator.next();
                if (update.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取数据库里皮肤集合
     */
    public List<SkinContentItem> getSkinContents() {
        // Built from the database on the first call; later calls return the same list object until
        // refreshSkinContents or stop replaces it.
        if (mSkinContents == null) {
            mSkinContents = this.getData();
        }
        return mSkinContents;
    }

    public void changeWallpaper(int position) {

        // Captured before setSkinPosition overwrites mSkinId, because the recycle test below
        // applies to the skin being left.
        final int oldSkinId = mSkinId;

        // Position 0 switches at once without loading any image; other in-range positions load or
        // download the wallpaper, and positions at or past the list size are ignored.
        if (position == 0) {
            this.setSkinPosition(position);

            if (mListRefreshListener != null) {
                mListRefreshListener.onSetWallpaper();
            }
            for (SkinSettingListener listener : mListeners) {
                listener.onSkinChange(mSkinId);
            }

            // 原来使用的是非默认皮肤时，释放其壁纸占用的内存
            if ( (oldSkinId > 2) && mSkinBitmap != null && !mSkinBitmap.isRecycled()) {
                mSkinBitmap.recycle();
            }
            mSkinBitmap = null;
        } else if (position < mSkinContents.size()) {
            this.getwallpaperDrawable(position);
        }
    }

    /**
     * 更换壁纸，壁纸图片不可用时启动下载
     * @param position 需要更换的壁纸在mSkinContents里的位置
     */
    private void getwallpaperDrawable(int position) {
        // If the stored file decodes, the switch happens at once; if there is no path or decoding
        // fails, a wallpaper download starts and finishes in updatePathAndImg.
        String wall_paper_path = mSkinContents.get(position).getWallpaperPath();
        if (wall_paper_path != null) {
            mSkinBitmap = getBitmap(wall_paper_path);

            if (mSkinBitmap != null) {
                this.setSkinPosition(position);
                if (mListRefreshListener != null) {
                    mListRefreshListener.onSetWallpaper();
                }
                for (SkinSettingListener listener : mListeners) {
                    listener.onSkinChange(mSkinId);
                }
                return;
            }
        }

        // The download uses SkinListActivity.INSTANT as its context, so nothing happens when it is
        // null.
        if (SkinListActivity.INSTANT != null) {
            SkinImage skin = new SkinImage(SkinListActivity.INSTANT,
                    mDbAdapter, position, mSkinContents.get(position).getId(),
                    mSkinContents.get(position).getWallpaperUrl(),
                    WALLPAPER);
            mSkinImageLists.add(skin);
            skin.update();
        }
    }

    /**
     * 设置壁纸
     * @param bitmap 需要设置的壁纸所对应的Bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        // Replaces the cache without recycling the previous bitmap.
        this.mSkinBitmap = bitmap;
    }

    /**
     * 初始化数据
     */
    public void refreshSkinLists() {
        // The server receives whatever mListRefreshListener holds now, so
        // setSkinListRefreshListener has to be called before this.
        if (isFirst) {
            mServer = new SkinListDownloadServer(
                    mContext, mDbAdapter, mListRefreshListener);
            new Thread(mServer).start();
            isFirst = false;
        }
    }

    /** 
     * 数据刷新
     */
    public void refreshSkinContents() {
        // The previous list object is emptied, so any caller still holding it sees no items.
        List<SkinContentItem> list  = getData();
        mSkinContents.clear();
        mSkinContents = list;
    }

    public int getSkinId() {
        return mSkinId;
    }

    public int getSkinPosition() {
        return this.mSkinPosition;
    }

    public void setSkinPosition(int position) {
        // Converts the position to an id and saves it, so after a restart getSkin loads the same
        // skin.
        this.mSkinPosition = position;
        this.mSkinId = mSkinContents.get(position).getId();
        ConfigManager.setSkinCurrentId(mSkinId);
    }

    /**
     * 从服务器上下载到图片后，更新缩略图或壁纸
     * @param object 需要更新的缩略图或壁纸对应的下载对象
     * @param id     需要更新的缩略图或壁纸的id
     * @param index  需要更新的缩略图或壁纸对应的在gridview里的位置
     * @param path   下载对象存储路径
     * @param type   壁纸或缩略图
     */
    public synchronized void updatePathAndImg(SkinImage object, int id,
            int index, String path, String type) {
        // 判断下载的图片能不能正常解析出来
        Bitmap bitmap = getBitmap(path);
        // A downloaded file that cannot be decoded is dropped and a toast is shown through
        // mHandler.
        if (bitmap != null) {
            if (type.equals(THUMBNAIL)) {
                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                // The index and id are checked because the list may have been cleared or reloaded
                // while the download ran.
                if (mSkinContents != null && index < mSkinContents.size()
                        && mSkinContents.get(index).getId() == id) {
                    mSkinContents.get(index).setThumbnailPath(path);
                    mSkinContents.get(index).setThumbnailImg(drawable);
                }

                mSkinImageLists.remove(object);
                if (mListRefreshListener != null) {
                    mListRefreshListener.onRefreshGridView();
                }

            } else if (type.equals(WALLPAPER)) {
                // The same index-and-id check as for thumbnails; when it fails, the wallpaper is
                // still applied using the id and index the download carried.
                if (mSkinContents != null && index < mSkinContents.size()
                        && mSkinContents.get(index).getId() == id) {
                    mSkinContents.get(index).setWallpaperPath(path);
                    mSkinContents.get(index).setIsdowmload(true);
                    setSkinPosition(index);
                } else {
                    mSkinPosition = index;
                    mSkinId = id;
                    ConfigManager.setSkinCurrentId(mSkinId);
                }
                // The bitmap is applied even when the list no longer holds this skin.
                this.setBitmap(bitmap);
                mSkinImageLists.remove(object);
                if (mListRefreshListener != null) {
                    mListRefreshListener.onSetWallpaper();
                }
                for (SkinSettingListener listener : mListeners) {
                    listener.onSkinChange(mSkinId);
                }
            }
        } else {
            mSkinImageLists.remove(object);
            // A Handler built with no Looper argument is bound to the thread that created the
            // manager, so the toast is shown on that thread.
            mHandler.sendEmptyMessage(UPDATE_ERROR);
        }
    }

    /**
     * Handles only UPDATE_ERROR; other message codes are ignored.
     */
    @SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {

        @Override
        @SuppressLint("ShowToast")
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case UPDATE_ERROR:
                Toast.makeText(mContext, R.string.skin_add_error, Toast.LENGTH_SHORT)
                    .show();
                break;
            default:
                break;
            }
        }
    };

    /**
     * 下载出错取走出当前对象
     * @param object SkinImage
     */
    public synchronized void onUpdateError(SkinImage object) {
        // Unlike a decode failure, this shows no toast.
        this.mSkinImageLists.remove(object);
    }

    /**
     * 停止下载
     * @param object SkinImage
     */
    public synchronized void onUpdateStop(SkinImage object) {
        this.mSkinImageLists.remove(object);
    }

    /**
     * Stops downloads and drops the list and the refresh listener, but keeps the database, the
     * list server thread and the cached wallpaper; the next getSkinContents reloads. An empty list
     * is not set to null.
     */
    public void stop() {
        if (mSkinImageLists != null && mSkinImageLists.size() > 0) {
            for (SkinImage update : mSkinImageLists) {
                update.stop();
            }
            mSkinImageLists.clear();
        }

        if (mSkinContents != null && mSkinContents.size() > 0) {
            mSkinContents.clear();
            mSkinContents = null;
        }
        mListRefreshListener = null;
    }

    /**
     * Releases everything; the wallpaper is recycled only for ids above 2, the same rule
     * changeWallpaper uses.
     */
    public void destroy() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }

        if (mSkinImageLists != null && mSkinImageLists.size() > 0) {
            for (SkinImage update : mSkinImageLists) {
                update.stop();
            }
            mSkinImageLists.clear();
        }
        if (mDbAdapter != null) {
            mDbAdapter.close();
        }
        if ( (mSkinId > 2) && mSkinBitmap != null && !mSkinBitmap.isRecycled()) {
            mSkinBitmap.recycle();
        }
        mInstance = null;
    }
}
