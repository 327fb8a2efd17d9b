/*
 * Runs browser downloads as one shared instance: it keeps an in-memory list of DownloadItem
 * objects loaded from DownloadDbAdapter, writes every status change back to the database, shows
 * status-bar notifications, and posts events to registered listeners through a Handler.
 * createInstance must run first to set the static context and handler, because getInstance returns
 * null until a context exists. Items move through integer statuses set here: 0 queued, 1 running,
 * 2 stopped, 3 failed, 4 finished, 5 marked for automatic start. At most three items run at once.
 * When an item stops, finishes or fails, the manager starts the next queued item; if there is
 * none, and DownloadConnectionReceiver.isWIFI and clickOK are both set, it starts an item marked
 * for automatic start. DownloadDestroy clears all static state, so a later createInstance builds
 * everything again.
 */
package com.mellario.browser.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * Built only by getInstance or createInstance through the private constructor; most of its state
 * is static, so it is shared by the whole process until DownloadDestroy clears it.
 */
public final class DownloadMgr {

    private static DownloadMgr mInstance = null;

    /**
     * Set by createInstance and read by the constructor for system services, so it must be
     * non-null before any instance is built; getInstance returns null while it is null.
     */
    private static Context mContext = null;

    /**
     * Created once in createInstance on the calling thread; fireDownloadEvent and toastSDcardState
     * post their work to it.
     */
    private static Handler mHandler = null;

    /**
     * One-count latch created just before each database load and released by the load callback;
     * waitForLoad blocks on it.
     */
    private static CountDownLatch mLoaded = null;

    private static DownLoadDataInitCallBack mDownLoadDataInitCallBack = null;

    /**
     * Starts as an empty list from the constructor and is replaced by the list the database load
     * delivers; the manager also uses it as the lock object whenever it walks or changes the list.
     */
    private static  List<DownloadItem> mDownloadList = null;

    /**
     * Guarded by this instance's monitor in the add, remove and fire methods; listeners are called
     * in the order they were added.
     */
    private List<IDownloadEventsListener> mDownloadListeners = null;

    /**
     * Created by DataBaseInit and set to null by DownloadDestroy.
     */
    public static DownloadDbAdapter mDbAdapter = null;

    private NotificationManager mNotificationManager = null;

    /**
     * Holds the notification last built by createNotification or updateNotificationOnEnd; all
     * items share this one field.
     */
    private Notification mNotification;

    private static final String TAG = DownloadItem.class.getName();

    /**
     * Extra key under which newDownloadDiag passes the warning code (3 or 5) to
     * DownloadWarningDialog.
     */
    private final String warningTypeString = "DOWNLOAD_WARNING_TYPE";

    /**
     * Registered as a download listener in the constructor and removed again in DownloadDestroy.
     */
    private DownloadApkInstaller mDownloadApkInstaller = null;

    /**
     * Registered by registerSDCardReceiver in the constructor and unregistered in DownloadDestroy.
     */
    private SDCardStateMonitor mSDCardStateMonitor = null;

    /**
     * Set only by DownloadDestroy; once true, stopDownloadItem and deleteDownloadItem no longer
     * start automatic downloads.
     */
    private boolean mIsExit = false;

    private boolean mIsShowDownloadDialog = false;

    public DownloadApkInstaller getmDownloadApkInstaller() {
        return mDownloadApkInstaller;
    }

    /**
     * Needs mContext to be set already. It registers the APK installer listener and the storage
     * receiver, so both are active from the moment the instance exists.
     */
    private DownloadMgr() {
        mDownloadListeners = new ArrayList<IDownloadEventsListener>();
        mDownloadList = new ArrayList<DownloadItem>();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mDownloadApkInstaller = new DownloadApkInstaller(mContext);
        addDownloadListener(mDownloadApkInstaller);
        registerSDCardReceiver();
    }

    /**
     * Builds the instance lazily on first call; this is the path taken when createInstance was
     * called with startInThread true.
     */
    public static DownloadMgr getInstance() {

        if (mContext == null) {
            return null;
        }

        if (mInstance == null) {
            mInstance = new DownloadMgr();
            // The latch must exist before DataBaseInit starts the load. The callback counts down
            // only a non-null latch, so a load that finished before the latch existed would leave
            // waitForLoad blocked forever.
            mLoaded = new CountDownLatch(1);
            DataBaseInit(mInstance);
        }
        return mInstance;
    }

    /**
     * force replaces a context already set; without it the first context stays. With startInThread
     * false, the instance and database load are created here at once; with true, they wait for the
     * first getInstance call.
     */
    public static void createInstance(Context context, boolean force, boolean startInThread) {

        if (mContext == null || force) {
            mContext = context;
        }

        if (mHandler == null) {
            // A Handler created with no arguments binds to the current thread's Looper, so the
            // first createInstance call has to come from a thread that has one.
            mHandler = new Handler();
        }

        if (!startInThread && mInstance == null) {
            mInstance = new DownloadMgr();
            mLoaded = new CountDownLatch(1);
            DataBaseInit(mInstance);
        }
    }

    public DownloadDbAdapter getDbAdapter() {
        return mDbAdapter;
    }

    /**
     * Stops every item that has not finished (status 4) and cancels each item's notification by
     * its ID.
     */
    public void stopAllDownloadItem() {
        if (mInstance != null) {
            synchronized (mDownloadList) {
                Iterator<DownloadItem> iter = mDownloadList.iterator();
                while (iter.hasNext()) {
                    DownloadItem item = iter.next();
                    if (item != null)  {
                        if (item.getStatus() != 4) {
                            // isExit true keeps stopDownloadItem from starting a queued or
                            // automatic item while everything is being stopped.
                            stopDownloadItem(item, false,true, true);
                        }
                    }
                    mNotificationManager.cancel(item.getID());

                }
            }
        }
    }

    /**
     * Stops items in the same way as stopAllDownloadItem, then closes the database and sets every
     * static field to null, so the next createInstance and getInstance start from scratch. A
     * second call on the same object does nothing because mInstance is already null.
     */
    public void DownloadDestroy() {

        if(mInstance != null) {

            // Set first so that stop or delete calls reaching this instance later do not start
            // automatic downloads.
            mIsExit = true;
            removeDownloadListener(mDownloadApkInstaller);
            mDownloadApkInstaller = null;
            mContext.unregisterReceiver(mSDCardStateMonitor);

            synchronized (mDownloadList) {
                Iterator<DownloadItem> iter = mDownloadList.iterator();
                while (iter.hasNext()) {
                    DownloadItem item = iter.next();
                    if (item != null) {
                        if (item.getStatus() != 4) {                           
                                stopDownloadItem(item, false,true, true); 
                        }        
                    }
                    mNotificationManager.cancel(item.getID());
                }
                // The database is closed only after the loop, because stopDownloadItem writes each
                // item's new status through the same data handler.
                mDbAdapter.getDataHandler().doClose();
                mDbAdapter.getDataHandler().doDestroy();
                mHandler = null;
                mContext = null;
                mDownloadList = null;
                mLoaded = null;
                mDownLoadDataInitCallBack = null;
                mDbAdapter = null;
                mInstance = null;
            }
        }
    }

    /**
     * Returns at once when no latch exists, for example after DownloadDestroy. On interruption it
     * returns with whatever list is in place, which may still be the empty one from the
     * constructor.
     */
    public void waitForLoad() {
        try {
            if (mLoaded != null) {
                mLoaded.await();
            }
        } catch (InterruptedException ie) {
            // Ignore, leave mDownloadList as empty.
        }
    }

    private void registerSDCardReceiver() {

        IntentFilter sdcardfilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        // Priority 1000 puts this receiver early in the order for ordered broadcasts of these
        // actions.
        sdcardfilter.setPriority(1000);
        sdcardfilter.addAction(Intent.ACTION_MEDIA_SHARED);
        sdcardfilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        sdcardfilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        sdcardfilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        sdcardfilter.addAction(Intent.ACTION_MEDIA_EJECT);
        sdcardfilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        sdcardfilter.addDataScheme("file");
        mSDCardStateMonitor = new SDCardStateMonitor();
        mContext.registerReceiver(mSDCardStateMonitor, sdcardfilter);

    }

   /**
    * Opens the adapter and asks its data handler to load every stored item, passing a callback
    * that receives the result.
    */
   public static void DataBaseInit(DownloadMgr download) {
        mDbAdapter = new DownloadDbAdapter(mContext, download);
        mDbAdapter.open();

        mDownLoadDataInitCallBack = new DownLoadDataInitCallBack() {
            // A null result keeps the current list. The latch is released either way, so
            // waitForLoad callers are not left blocked when nothing loads.
            public void DownListItemInit(List<DownloadItem> listitem) {
                if (listitem != null) {
                    mDownloadList = listitem;
                }

                if (mLoaded != null) {
                    mLoaded.countDown();
                }
            }
        };

        mDbAdapter.getDataHandler().doQueryAllByData(mDownLoadDataInitCallBack);
    }

    interface DownLoadDataInitCallBack {

        void DownListItemInit(List<DownloadItem> listitem);
    }

    /**
     * A listener that is already registered is not added again.
     */
    public synchronized void addDownloadListener(IDownloadEventsListener listener) {
        if (!mDownloadListeners.contains(listener)) {
            mDownloadListeners.add(listener);
        }
    }

    public synchronized void removeDownloadListener(IDownloadEventsListener listener) {
        if (mDownloadListeners.contains(listener)) {
            mDownloadListeners.remove(listener);
        }
    }

    /**
     * Listeners run on the handler's thread, not the caller's. Event names passed by this class
     * include EVT_DOWNLOAD_ON_PROGRESS, ON_PAUSE, ON_RESTART, ON_FINISHED, ON_ERROR and ON_ABORT.
     */
    public synchronized void fireDownloadEvent(final String event, final Object data) {
        mHandler.post(new Runnable() {
            public void run() {
                Iterator<IDownloadEventsListener> iter = mDownloadListeners.iterator();
                while (iter.hasNext()) {
                    iter.next().onDownloadEvent(event, data);
                }
            }
        });
    }


    /**
     * Calls StatisticsManager.addStatistic directly on the current thread; no Runnable is created
     * here.
     */
    private void startStaticsUpdaterRunnable(int optionType, int toDownloadPageType, String toDownloadDate, int toDownloadCounts){

        StatisticsManager.getInstance().addStatistic(optionType, toDownloadPageType, toDownloadDate, toDownloadCounts);
    }

    /**
     * Returns the live shared list; a caller that iterates it should synchronize on it, as the
     * manager does.
     */
    public List<DownloadItem> getDownloadList() {
        return mDownloadList;
    }

    public void addToDownload(DownloadItem item) {
        synchronized (mDownloadList) {
            mDownloadList.add(item);
        }
    }

    /**
     * Picks storage by checkSDcardState. When external storage is mounted (0), it checks free
     * space there; in any other state, including read-only (2), it checks the internal data
     * partition. With enough space it opens DownloadDialog and passes the request details as
     * extras. Otherwise it opens DownloadWarningDialog with code 3 (external storage full) or 5
     * (phone storage full).
     */
    public void newDownloadDiag(final String url, final String userAgent, final String contentDisposition,
            final String mimetype, final long contentLength, final String referer) {

        int SDcardState = checkSDcardState();
        if (SDcardState == 0) {            
            
            if (checkSDcardSpaceAvailable(contentLength)) {

                Intent intent = new Intent(mContext, DownloadDialog.class);
                intent.putExtra("url", url);
                intent.putExtra("userAgent", userAgent);
                intent.putExtra("contentDisposition", contentDisposition);
                intent.putExtra("mimetype", mimetype);
                intent.putExtra("contentLength", contentLength);
                intent.putExtra("referer", referer);
                // Starting an activity from a Context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                
            } else {
                
                // SD card is full
                SDcardState = 3;
                Intent intent = new Intent(mContext, DownloadWarningDialog.class);
                intent.putExtra(warningTypeString, SDcardState); 
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        
        } else {
            
            if (checkPhoneSpaceAvailable(contentLength)) {

                Intent intent = new Intent(mContext, DownloadDialog.class);
                intent.putExtra("url", url);
                intent.putExtra("userAgent", userAgent);
                intent.putExtra("contentDisposition", contentDisposition);
                intent.putExtra("mimetype", mimetype);
                intent.putExtra("contentLength", contentLength);
                intent.putExtra("referer", referer);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                // phone storage is full
                SDcardState = 5;
                Intent intent = new Intent(mContext, DownloadWarningDialog.class);
                intent.putExtra(warningTypeString, SDcardState); 
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }

    }

    /**
     * Free space is free blocks times block size, and the file must be strictly smaller. For
     * example, 1000 blocks of 4096 bytes give 4,096,000 bytes, so a 4,096,000-byte file is
     * refused. Any exception from StatFs returns false.
     */
    public boolean checkSDcardSpaceAvailable(long fileSize) {
        boolean result = false;
        try {
            long blockSize;
            long blocks;
            long availableSpace;
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(sdcardDir.getPath());
            blockSize = statFs.getBlockSize();
            blocks = statFs.getAvailableBlocks();
            availableSpace = blocks * blockSize;
            if (fileSize >= availableSpace) {
                result = false;
            } else {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
     
    /**
     * Same calculation as the external check but on the data directory, and with no try block, so
     * StatFs exceptions reach the caller.
     */
    public boolean checkPhoneSpaceAvailable(long filesize) {
        long blockSize;
        long blocks;
        long availableSpace;
        String sdcard = Environment.getDataDirectory().getAbsolutePath();
        StatFs statFs = new StatFs(sdcard);
        blockSize = statFs.getBlockSize();
        blocks = statFs.getAvailableBlocks();
        availableSpace = blocks * blockSize;
        if (availableSpace > filesize) {
            return true;
        }
        return false;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only and every other state give false.
     */
    public boolean checkSDMounted() {
        String state = Environment.getExternalStorageState();
        boolean result = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            result = false;
        } else {
            result = false;
        }
        return result;
    }

    // 0: mounted, 1: not available, 2: read only
    public int checkSDcardState() {
        String state = Environment.getExternalStorageState();
        int result = 0;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = 0;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            result = 2;
        } else {
            // Any state other than the two mounted ones, for example removed or shared, maps to 1.
            result = 1;
        }
        return result;
    }

    /**
     * The check and the Toast run on the handler's thread; state 0 (mounted) shows nothing.
     */
    public void toastSDcardState() {
        mHandler.post(new Runnable() {
            public void run() {
                int state = checkSDcardState();
                switch (state) {
                case 1:
                    Toast.makeText(
                            mContext,
                            mContext.getText(R.string.download_warning_sdcard_not_available),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(
                            mContext,
                            mContext.getText(R.string.download_warning_sdcard_not_writeable),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        });
    }

    /**
     * Compares the name with every item in the list, ignoring case. On the first match it shows a
     * replace dialog and returns true at once, without waiting for the answer; returning false
     * tells the caller that no clash exists. The list is read without holding its lock.
     */
    public boolean checkFileExsit(final String filename, final String url, final String userAgent,
            final String contentDisposition, final String mimetype, final long contentLength,
            final String referer) {

        Iterator<DownloadItem> iter = mDownloadList.iterator();
        while (iter.hasNext()) {
            final DownloadItem item = iter.next();
            if (iter != null && filename.equalsIgnoreCase(item.getFileName())) {

                View.OnClickListener onYes = new View.OnClickListener() {

                    public void onClick(View v) {

                        // On confirm, the old item and its temporary file are removed, but the
                        // finished file is kept because isDeleteFile is false. A fresh visible
                        // download then starts with autostart 0 and the default folder.
                        deleteDownloadItem(item, item.getFileName(), true,
                                false, true);
                        newDownloadItem(url, userAgent,
                                contentDisposition, mimetype, filename,
                                contentLength, 0, 
                                0, referer);

                    }
                };

                // The dialog is hosted by ApplicationUtils.MainActivity; the negative action is
                // null, so declining leaves everything as it was.
                ApplicationUtils.showDialogs(ApplicationUtils.MainActivity,
                        mContext.getString(R.string.replace_hint),
                        mContext.getString(R.string.replace_recover), onYes,
                        null);
                return true;
            }
        }
        return false;
    }
    // get the number of downloading tasks
    public int getDownloadingSize() {
        int count = 0;
        synchronized (mDownloadList) {
            Iterator<DownloadItem> iter = mDownloadList.iterator();
            while (iter.hasNext()) {
                DownloadItem item = iter.next();
                if (item != null) {
                    // Only status 1 counts, so queued (0) and automatic-start (5) items do not
                    // take one of the three slots.
                    if (item.getStatus() == 1)
                        count++;
                }
            }
            return count;
        }
    }

    // start a new download task
    public void newDownloadItem(String url, String userAgent, String contentDisposition,
            String mimetype, String fileName, long contentLength, int invisibility,
            int autostart, File filefolder, String referer) {

        // Does nothing if the database already has a record for this URL.
        if (mDbAdapter.downloadExist(url) == false) {

            // Invisibility 0 shows this toast; 1 also suppresses every status-bar notification, as
            // the notification methods check for it.
            if (invisibility == 0) {
                Toast.makeText(mContext, mContext.getString(R.string.download_tasks_added),
                        Toast.LENGTH_SHORT).show();
            }

            // An in-memory item with the same file name (case-sensitive) cancels the request here,
            // after the toast above has already been shown.
            synchronized (mDownloadList) {

                Iterator<DownloadItem> iter = mDownloadList.iterator();
                DownloadItem dlitem;
                while (iter.hasNext()) {
                    dlitem = iter.next();
                    if (dlitem != null && dlitem.getFileName() != null
                            && dlitem.getFileName().equals(fileName)) { 
                        return; 
                        
                    }
                }
            }

            Random r = new Random();
            // The ID is a random non-negative int below Integer.MAX_VALUE. It serves as both the
            // notification ID and the key for the database calls made by ID.
            int downloadId = r.nextInt(Integer.MAX_VALUE);

            DownloadItem item = new DownloadItem(this, url, downloadId, fileName, userAgent, "", "",
                    (int) contentLength, invisibility, autostart, filefolder, referer);

            // at most 3 tasks download at the same time, the rest wait
            if (getDownloadingSize() < 3) {
                // Status 1 is set and the row inserted before startDownload, so the stored record
                // already shows the item as running. onStart fires EVT_DOWNLOAD_ON_RESTART when it
                // sees status 1.
                item.setStatus(1);               
                mDbAdapter.getDataHandler().doInsertRow(item);
                item.startDownload(null);
                
            } else {
                // Queued items wait at status 0 until waitDownloadListToStart finds a free slot.
                item.setStatus(0);
                mDbAdapter.getDataHandler().doInsertRow(item);
            }


            // The extension is the text after the last dot; with no dot, lastIndexOf gives -1 and
            // the whole name is used. For example, "song.mp3" gives "mp3" and "README" gives
            // "README". The statistic records url + "!,!" + extension as type 7/6.
            int start = fileName.lastIndexOf(".");
            String fileExtension = fileName.substring(start + 1, fileName.length());
            startStaticsUpdaterRunnable(7,
                    6,
                    url + "!,!" + fileExtension, 0);

            // Added to the list only at the end, so the slot count above did not include this
            // item.
            addToDownload(item);
        }
    }

    public void newDownloadItem(String url, String userAgent, String contentDisposition,
            String mimetype, String fileName, long contentLength, int invisibility,
            int autostart, String referer) {

        // Waits for the database load so the duplicate checks see stored items. The folder falls
        // back from the download folder to the package folder, and then to null.
        waitForLoad();
        File filefolder = null;
        
        if (IOUtils.getDownloadFolder() != null) {
            filefolder = IOUtils.getDownloadFolder();
        } else if (IOUtils.getPackageDownloadFolder() != null) {
                filefolder = IOUtils.getPackageDownloadFolder();
        }
    
        newDownloadItem(url, userAgent, contentDisposition, mimetype, fileName, contentLength,
                    invisibility, autostart, filefolder, referer);
    }

    //start download thread
    public void restartDownloadItem(DownloadItem item, int downloadId, final boolean isFromButton) {

        // Same three-slot rule as a new download: it either starts the item at status 1 or
        // requeues it at 0, updating the existing row rather than inserting one.
        if (item != null ) {
             if (getDownloadingSize() < 3) {
                    
                    item.setStatus(1);
	                mDbAdapter.getDataHandler().doUpdateStauts(item);
	                item.startDownload(null);
	                
	            } else {
	                item.setStatus(0);
	                mDbAdapter.getDataHandler().doUpdateStauts(item);               
	            }          
        }
    }

    
    
    /**
     * Marks the item stopped (2), clears its automatic flag and saves it before stopping it;
     * toUpdate is passed on to DownloadItem.stopDownload. A pause event is then posted to
     * listeners.
     */
    public void stopDownloadItem(DownloadItem item, boolean toUpdate, final boolean isFromButton, boolean isExit) {
    	
        if (item != null) {
        	item.setStatus(2);
        	item.setAutoDown(false);
            mDbAdapter.getDataHandler().doUpdateStauts(item);
            item.stopDownload(toUpdate);
            fireDownloadEvent(
            		   "EVT_DOWNLOAD_ON_PAUSE", item);
        }
        
        // Unless the stop is part of shutting down, the freed slot goes first to a queued item.
        // waitDownloadListToStart starts that item itself, and only when none was started is an
        // automatic start tried.
        if(!isExit && !waitDownloadListToStart()){
            if (DownloadConnectionReceiver.isWIFI && DownloadConnectionReceiver.clickOK 
                && !mIsExit) {
                autoDownloadStart();
            }           
        }
    }

    /**
     * The folder comes from the item's stored record, or the default download folder when none is
     * stored. Temporary files are named fileName + ".dt" and may be in either that folder or the
     * package folder, so both are checked.
     */
    public void deleteDownloadItem(DownloadItem item, String fileName, boolean isFromButton, boolean isDeleteFile,
            boolean isFileExist) {

    	String folderString = mDbAdapter.getFolder(item.getID());
    	File folder;
    	if(folderString == null) {
    		folder =  IOUtils.getDownloadFolder();
    	}else {
    		folder = new File (folderString);
    	}
        
		File packageFolder = IOUtils.getPackageDownloadFolder();
        File downloadTempFile = new File(folder, fileName + ".dt");
        File packageDownloadTempFile = new File(packageFolder, fileName + ".dt");
        
        synchronized (mDownloadList) {

            // Matches are collected first and removed in a second loop, because removing from
            // mDownloadList while its own iterator is walking it would throw
            // ConcurrentModificationException.
            List<DownloadItem> listitem = new ArrayList<DownloadItem>();
            if (isFileExist) {
                Iterator<DownloadItem> iter = mDownloadList.iterator();
                while (iter.hasNext()) {
                    DownloadItem dlitem = iter.next();
                    if (dlitem != null && dlitem.getFileName() != null
                            && dlitem.getFileName().equals(fileName)) {
                        listitem.add(dlitem);
                       if (dlitem.getStatus() == 1) {
                            // Running matches are stopped before they are removed. isExit false
                            // here means stopDownloadItem may already start a queued item.
                            stopDownloadItem(dlitem, true,true, false);
                        }
                    }
                }

                iter = listitem.iterator();
                while (iter.hasNext()) {
                    DownloadItem dlitem = iter.next();
                    if (dlitem != null) {
                        mNotificationManager.cancel(dlitem.getID());
                        mDownloadList.remove(dlitem);
                    }

                }

                if (downloadTempFile.exists()) {
                    downloadTempFile.delete();
                }
                
                if (packageDownloadTempFile.exists()) {
                    packageDownloadTempFile.delete();
                }
            } else {
                mDownloadList.remove(item);
                
                // A running item is aborted, which leads to onAbort, instead of having its
                // temporary files deleted here; items that are not running have their temporary
                // files removed directly.
                if (item.getStatus() == 1) {
                    
                    item.abortDownload();
                    
                } else {
                    if (downloadTempFile.exists()) {
                        downloadTempFile.delete();
                    }
                    if (packageDownloadTempFile.exists()) {
                        packageDownloadTempFile.delete();
                    }
                }
            }
            
            // Only with isDeleteFile is the finished file removed too, from both folders.
            if (isDeleteFile) {

                File downloadFile = new File(folder, item.getFileName());
                if (downloadFile.exists()) {
                    downloadFile.delete();
                }
                
                File packageFile = new File(packageFolder, item.getFileName());
                if (packageFile.exists()) {
                    packageFile.delete();
                }
            }

            // Rows are removed both by ID and by file name, so every stored row sharing the name
            // goes as well.
            mDbAdapter.getDataHandler().doDeleteById(item);
            mDbAdapter.getDataHandler().doDeleteByFileName(item);
            mNotificationManager.cancel(item.getID());
        }
        
        // Only deletes started by the user try to refill a freed slot.
        if(isFromButton && !waitDownloadListToStart()){            
            if (DownloadConnectionReceiver.isWIFI && DownloadConnectionReceiver.clickOK
                 && !mIsExit) {
                autoDownloadStart();
            }
        }
    }

    // call this method when download starts
    public void onStart(DownloadItem item) {
        // The status is read before the notification is built; 1 means the manager marked the item
        // running before starting it, so listeners get a restart event.
        int oldStatus = item.getStatus();
        createNotification(item);
        if (oldStatus == 1) {
            fireDownloadEvent("EVT_DOWNLOAD_ON_RESTART", item);
        }
    }

    // call this method when download finishes
    public void onFinished(DownloadItem item, int contentlength) {

        synchronized (mDownloadList) {
        	// Status 4 is saved before any slot refill, so getDownloadingSize no longer counts
        	// this item and a waiting item can take its place. Unlike stop and delete, mIsExit is
        	// not checked here.
        	item.setStatus(4);
        	item.setFileSize(contentlength);
        	item.setAutoDown(false);
            mDbAdapter.getDataHandler().doUpdateFileSize(item);
            mDbAdapter.getDataHandler().doUpdateStauts(item);
	        
            if(!waitDownloadListToStart()){
                if (DownloadConnectionReceiver.isWIFI && DownloadConnectionReceiver.clickOK) {
                    autoDownloadStart();
                }
            }
            updateNotificationOnEnd(item);
            fireDownloadEvent("EVT_DOWNLOAD_ON_FINISHED", item);
            // The media scan path is the item's folder + "/" + file name.
            addPicToMEDIA_MOUNTED(mContext, new File(item.getFolder().getAbsolutePath()
                    + "/" + item.getFileName()));
            
            // A statistic (type 7/1, url!,!extension) is recorded only when the item has a
            // non-empty URL; the extension rule is the same as in newDownloadItem.
            if(item.getUrl() != null && !item.getUrl().equals("")){
                int start = item.getFileName().lastIndexOf(".");
                String fileExtension = item.getFileName()
                        .substring(start + 1, item.getFileName().length());
                String toDownloadData = item.getUrl() + "!,!" + fileExtension;
                startStaticsUpdaterRunnable(7,
                        1,
                        toDownloadData, 0);

           }
        }
    }

    // send broadcast
    public static void addPicToMEDIA_MOUNTED(Context context, File f) {
        // Asks the media scanner to index the file only while external storage is mounted; any
        // exception is dropped.
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                        .fromFile(f)));
            }
        } catch (Exception e) {
        }
    }

    // call this method when download progresses
    public void onProgress(DownloadItem item) {
        // A new progress notification is built on every call, replacing the previous one by item
        // ID.
        updateNotification(item);
        fireDownloadEvent("EVT_DOWNLOAD_ON_PROGRESS", item);
    }

    // call this method when download fails
    public void onError(DownloadItem item) {
        synchronized (mDownloadList) {
        	// The failed status is saved before a slot refill is tried. setFailed makes
        	// updateNotificationOnEnd choose the failed text.
        	item.setStatus(3);
            mDbAdapter.getDataHandler().doUpdateStauts(item);
            item.setFailed();
            updateNotificationOnEnd(item);
            
            if(!waitDownloadListToStart()){
                if (DownloadConnectionReceiver.isWIFI && DownloadConnectionReceiver.clickOK) {
                    autoDownloadStart();
                }
            }           
            fireDownloadEvent("EVT_DOWNLOAD_ON_ERROR", item);
        }
    }

    // call this method when download pauses
    public void onPause(DownloadItem item, int receivedsize, boolean toUpdate) {
        // The end notification replaces the progress one only when toUpdate is true.
        if (toUpdate) {
            updateNotificationOnEnd(item);
        }

    }

    // call this method when download aborts
    public void onAbort(DownloadItem item, int receivedsize) {
        // The item's own received byte count is saved to its stored record before the canceled
        // notification and the abort event.
        mDbAdapter.updatedledSize(item.getID(), item.getRecSize());
        updateNotificationOnEnd(item);
        fireDownloadEvent("EVT_DOWNLOAD_ON_ABORT", item);
    }

    // start notification
    private synchronized void createNotification(DownloadItem item) {
        // Skipped for invisibility 1. The notification ID is the item ID, so later updates replace
        // it, and it is posted only when setLatestEventInfo has filled contentView.
        if (item.getInvisibility() != 1) {
            mNotification = new Notification(R.drawable.download_anim,
                    mContext.getString(R.string.DownloadNotification_DownloadStart),
                    System.currentTimeMillis());
            Intent notificationIntent = new Intent(mContext.getApplicationContext(),
                    DownloadsListActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0,
                    notificationIntent, 0);
            mNotification.setLatestEventInfo(mContext.getApplicationContext(),
                    mContext.getString(R.string.DownloadNotification_DownloadInProgress),
                    item.getFileName(), contentIntent);
            if (mNotification.contentView != null) {
                mNotificationManager.notify(item.getID(), mNotification);
            }
        }
    }

    // update notification on the status bar
    private void updateNotification(DownloadItem item) {
        if (item.getInvisibility() != 1) {
            Intent notificationIntent = new Intent(mContext.getApplicationContext(),
                    DownloadsListActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0,
                    notificationIntent, 0);
            // A null ticker means progress updates do not show scrolling text. The title gets the
            // percentage, for example progress 42 gives "...42%".
            Notification notification = new Notification(R.drawable.download_anim, null,
                    System.currentTimeMillis());
            notification.setLatestEventInfo(mContext.getApplicationContext(),
                    mContext.getString(R.string.DownloadNotification_DownloadInProgress)
                            + item.getProgress() + "%", item.getFileName(), contentIntent);
            mNotificationManager.notify(item.getID(), notification);
        }
    }

    // update notification after the download finishes, fails, pauses, stops or is canceled
    private synchronized void updateNotificationOnEnd(DownloadItem item) {
        // Cancels the running notification and posts a final one. The text is chosen in the order
        // failed, aborted, stopped, else complete, so an item that is both failed and stopped
        // shows failed.
        if (item.getInvisibility() != 1) {
            String statusString;

            if (mNotification != null) {
                mNotificationManager.cancel(item.getID());
            }

            if (item.isFailed()) {
                statusString = mContext.getString(R.string.DownloadNotification_DownloadFailed);
            } else if (item.isAborted()) {
                statusString = mContext.getString(R.string.DownloadNotification_DownloadCanceled);
            } else if (item.isStopped()) {
                statusString = mContext.getString(R.string.DownloadNotification_DownloadPaused);
            } else {
                statusString = mContext.getString(R.string.DownloadNotification_DownloadComplete);
            }
            mNotification = new Notification(R.drawable.stat_sys_download, statusString,
                    System.currentTimeMillis());
            // FLAG_AUTO_CANCEL removes the notification when the user taps it.
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            Intent notificationIntent = new Intent(mContext.getApplicationContext(),
            		DownloadsListActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0,
                    notificationIntent, 0);
            mNotification.setLatestEventInfo(mContext.getApplicationContext(), item.getFileName(),
                    statusString, contentIntent);
            mNotificationManager.notify(item.getID(), mNotification);
        }
    }

    /**
     * Scans every stored row and compares URLs ignoring case. There is no break, so the last
     * matching row's _id wins. It returns -1 for null input, no match or any exception, and the
     * cursor is always closed.
     */
    public int getIdfromUrl(String inputurl) {
        int id = -1;

        if (inputurl != null) {
            String url;

            Cursor cursor = null;

            try {
                cursor = mDbAdapter.queryAll();

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        url = cursor.getString(cursor
                                .getColumnIndex("url"));
                        if (inputurl.equalsIgnoreCase(url)) {
                            id = cursor.getInt(cursor
                                    .getColumnIndex("_id"));

                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return id;
    }

    public int getIdfromUrl(String inputurl, boolean isdone) {
        int id = -1;

        if (inputurl != null) {
            String url;

            Cursor cursor = null;

            try {
                // Same scan as the one-argument form, but over rows the adapter returns for status
                // 4 and the isdone flag.
                cursor = mDbAdapter.queryAllByStatus(4,
                        isdone);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        url = cursor.getString(cursor.getColumnIndex("url"));
                        if (inputurl.equalsIgnoreCase(url)) {
                            id = cursor.getInt(cursor
                                    .getColumnIndex("_id"));

                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return id;
    }

    public void deleteByFileName(String filename) {
        // Removes only database rows; the in-memory list and files on disk are left as they are.
        mDbAdapter.deleteByFileName(filename);
    }

    /**
     * Unlike getIdfromUrl, this stops at the first row whose URL matches (ignoring case) and
     * returns that row's filename, or null.
     */
    public String getFileNamefromUrl(String inputurl) {
        String filename = null;

        if (inputurl != null) {
            String url;

            Cursor cursor = null;

            try {
                cursor = mDbAdapter.queryAll();

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        url = cursor.getString(cursor.getColumnIndex("url"));
                        if (inputurl.equalsIgnoreCase(url)) {
                            filename = cursor
                                    .getString(cursor
                                            .getColumnIndex("filename"));
                            break;

                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return filename;
    }
    
    /**
     * After the load, every stopped item (status 2) becomes status 5 with its automatic flag set
     * and is saved, which makes it a candidate for autoDownloadStart.
     */
    public void initPrepareDownloadList(){

    	waitForLoad();
		if (mDownloadList != null) {
			synchronized (mDownloadList) {
				Iterator<DownloadItem> iter = mDownloadList.iterator();				
				while (iter.hasNext()) {
					 DownloadItem item = iter.next();
					 if (item != null) {
						 if(item.getStatus() == 2){
							 	item.setStatus(5);
	                           	item.setAutoDown(true);
	                            mDbAdapter.getDataHandler().doUpdateStauts(item);
	                        }
					 }					
				 }
			 }
		}
    }
    
    /**
     * Counts items at status 5 or with the automatic flag set; a running automatic item (status 1
     * with the flag) is counted too.
     */
    public int getAutoDownloadSize() {
        int count = 0;
        synchronized (mDownloadList) {
            Iterator<DownloadItem> iter = mDownloadList.iterator();
            while (iter.hasNext()) {
                DownloadItem item = iter.next();
                if (item != null) {
                    if(item.getStatus() == 5
                            || item.getAutoDown()) {
                        count++;
                    }
                }
            }
            return count;
        }
    }

      /**
       * Acts only when nothing is running, and then starts just the first eligible item in list
       * order. isStartAuto is set true even when no candidate was found.
       */
      public void autoDownloadStart() {
    	     
    	if (getDownloadingSize() <= 0) {
             synchronized (mDownloadList) {
                 Iterator<DownloadItem> iter = mDownloadList.iterator();
                 while (iter.hasNext()) {
                     DownloadItem item = iter.next();
                     if (item != null) {
                         if (item.getStatus() == 5
                                 || item.getAutoDown()) {
                             // The event is posted, so listeners run on the handler after this
                             // block. The automatic flag is set again after startDownload so
                             // stopAutoDownloadItem can later find this item.
                             fireDownloadEvent("EVT_DOWNLOAD_ON_PROGRESS", item);
	                         item.setStatus(1);
	                         mDbAdapter.getDataHandler().doUpdateStauts(item);
	                         item.startDownload(null);
	                         item.setAutoDown(true);
                             break;
                         }
                     }
                 }
            }         
            DownloadConnectionReceiver.isStartAuto = true; 
        }
    }
    
    /**
     * Pauses every running automatic item. isExit true stops stopDownloadItem from refilling the
     * slot. The automatic flag that stopDownloadItem cleared is then restored, so the item, now at
     * status 2, stays eligible for autoDownloadStart.
     */
    public void stopAutoDownloadItem() {

		DownloadItem item;
		synchronized (mDownloadList) {
		Iterator<DownloadItem> iter = mDownloadList.iterator();				
		while (iter.hasNext()) {
			item = iter.next();
			if (item != null && item.getStatus() == 1
					&& item.getAutoDown()) {
			    fireDownloadEvent("EVT_DOWNLOAD_ON_PAUSE", item);
			    stopDownloadItem(item, true, false, true);
				item.setAutoDown(true);
	
			}
		 }
		}
	    
    }

    /**
     * Starts at most one queued (status 0) item per call, and only while fewer than three run,
     * returning true when it did. getDownloadingSize takes the same list lock, which is reentrant,
     * so nesting it here does not block.
     */
    public boolean waitDownloadListToStart() {
        DownloadItem item;
        synchronized (mDownloadList) {
            Iterator<DownloadItem> iter = mDownloadList.iterator();
            while (iter.hasNext()) {
                item = iter.next();
                if (item != null && item.getStatus() == 0
                        && getDownloadingSize() < 3) {
                    fireDownloadEvent("EVT_DOWNLOAD_ON_PROGRESS", item);
                    item.setStatus(1);
                    mDbAdapter.getDataHandler().doUpdateStauts(item);
                    item.startDownload(null);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the first item whose URL equals the given one exactly (case-sensitive), or null.
     */
    public DownloadItem getItemWithUrl(String url){

	    DownloadItem item = null;
	    synchronized (mDownloadList) {
              Iterator<DownloadItem> iter = mDownloadList.iterator();
              while (iter.hasNext()) {
                  item = iter.next();
                  if (item != null) {
                      if(item.getUrl() != null && item.getUrl().equals(url)) {
                          return item;
                      }
                  }
              }
            }
        return null;	    
	}

    /**
     * The flag is only stored; within this class it is read and written solely through these two
     * accessors.
     */
    public boolean isShowDownloadDialog() {
        return mIsShowDownloadDialog;
    }

    public void setmIsShowDownloadDialog(boolean mIsShowDownloadDialog) {
        this.mIsShowDownloadDialog = mIsShowDownloadDialog;
    }   
    
}
