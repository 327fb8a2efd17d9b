package com.mellario.browser.download;

import com.mellario.browser.utils.IOUtils;

import java.io.File;

/**
 * DownloadItem class
 * 
 */
public class DownloadItem {
    private static final String TAG = DownloadItem.class.getName();

    /**
     * Status values. The list adapter puts only FINISHED into its downloaded group. PAUSE, FAILED
     * and AUTOSTART are all shown as resumable.
     */
    public static final int DOWNLOAD_STATUS_WAITING = 0;

    public static final int DOWNLOAD_STATUS_DOWNLOADING = 1;

    public static final int DOWNLOAD_STATUS_PAUSE = 2;

    public static final int DOWNLOAD_STATUS_FAILED = 3;

    public static final int DOWNLOAD_STATUS_FINISHED = 4;

    public static final int DOWNLOAD_STATUS_AUTOSTART = 5;

    private DownloadMgr mMgr;
    
    // item id, used as the database key
    private int mID;

    // file name
    private String mFileName;

    // file url
    private String mUrl;

    private String muserAgent;

    private String mEtag;

    private String mLastModify;

    // file folder path (absolute path).only save the folder, not file name.
    private File mFolder;

    // file total length in bytes.
    private int mTotalLen;

    // received file data.
    private int mReceivedLen;

    // download status.
    private int mStatus;

    // is auto download
    private boolean mAutoDown;

    // is download finished or not
    private boolean mIsFinished;

    // is download aborted or not
    private boolean mIsAborted;

    // is download stopped or not
    private boolean mIsStopped;

    // is download failed or not
    private boolean mIsFailed;

    // invisibility
    private int mInvisibility;

    // autostart
    private int mAutostart;

    private String mReferer;

    // download progress
    private int mProgress;

    private DownloadRunnable mRunnable;

    private DownloadRunnable mPreRunnable = null;

    private Thread mThread = null;

    /**
     * DownloadItem Constructor.
     * 
     * @param url
     *            : file url
     * @param id
     *            : id
     * @param fileName
     *            : file name written locally.
     * @param contentLength
     *            : file total length in bytes.
     */
    public DownloadItem(DownloadMgr mgr, String url, int id, String fileName,
            String userAgent, String eTag, String lastModify,
            int contentLength, int invisibility, int autostart, File Folder, String referer) {
        mMgr = mgr;
        
        mUrl = url;
        mID = id;
        mFileName = fileName;
        muserAgent = userAgent;
        mEtag = eTag;
        mTotalLen = contentLength;
        mLastModify = lastModify;
        mInvisibility = invisibility;
        mAutostart = autostart;
        mReferer = referer;

        // The passed folder takes precedence, then the main download folder. If all folders are
        // null, mFolder stays null and the received length stays 0.
        if (Folder != null) {
            mFolder = Folder;
        } else if (IOUtils.getDownloadFolder() != null) {
            mFolder = IOUtils.getDownloadFolder();
        } else if (IOUtils.getPackageDownloadFolder() != null) {
            mFolder = IOUtils.getPackageDownloadFolder();
        }

        // resume from the partially downloaded temp file
        if (mFolder != null) {
            // A partial download lives beside the target as name + ".dt". Its length is taken as
            // the bytes already received, narrowed to int.
            File downloadTempFile = new File(mFolder, mFileName + ".dt");
            if (downloadTempFile.exists())
                mReceivedLen = (int) downloadTempFile.length();
        }

        if (mTotalLen > 0) {
            // Computed in long so received * 100 does not overflow int. For example, 512000 of
            // 2048000 bytes gives 25. With a total of 0 or less, progress stays 0.
            mProgress = (int) ((long) mReceivedLen * 100 / (long) mTotalLen);
        }
        mRunnable = null;
        mIsFinished = false;
        mIsAborted = false;
    }
    
	public String getUserAgent() {
		return muserAgent;
	}

	public int getID() {
		return mID;
	}

	public void setID(int id) {
		mID = id;
	}

	public String getEtag() {
		return mEtag;
	}

	public String getlastModify() {
		return mLastModify;
	}

	public void setEtag(String eTag) {
		mEtag = eTag;
		// Unlike the plain setters, this one also writes through to the database row keyed by mID.
		DownloadMgr.getInstance().getDbAdapter().updatEtag(mID, eTag);
	}

	public void setLastModify(String lastModify) {
		mLastModify = lastModify;
		// Also persisted to the database under mID.
		DownloadMgr.getInstance().getDbAdapter().updatLastModify(mID, lastModify);
	}

    /**
     * get the file url.
     * 
     * @return the file url.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * set the file url.
     * 
     * @param url
     *            : file url.
     */
    public void setUrl(String url) {
        mUrl = url;
    }

	/** Method Description : return the download status */
	public int getStatus() {
		return mStatus;
	}

	/** Method Description : set download status */
	public void setStatus(int status) {
		mStatus = status;
	}

	public int getInvisibility() {
		return mInvisibility;
	}

	public int getAutostart() {
		return mAutostart;
	}

    /**
     * get the file name written locally.
     * 
     * @return the file name written locally.
     */
    public String getFileName() {
        return mFileName;
    }

	/** Method Description : return the download folder */
	public File getFolder() {
		return mFolder;
	}

    /**
     * set the file name written locally.
     * 
     * @param fileName
     *            : file name written locally.
     */
    public void setFileName(String fileName) {
        mFileName = fileName;
    }

	/** Method Description : return the download progress */
	public int getProgress() {
		return mProgress;
	}

    /**
     * set the progress.
     * 
     * @param iProgress
     *            : progress.
     */
    public void setProgress(int iProgress) {
        mProgress = iProgress;
    }

    /**
     * get the file total length in bytes.
     * 
     * @return the file total length in bytes.
     */
    public int getFileSize() {
        return mTotalLen;
    }

	public void setFileSize(int filesize) {
		mTotalLen = filesize;
		// Also persisted to the database under mID. The in-memory progress is not recomputed.
		DownloadMgr.getInstance().getDbAdapter().updateFileSize(mID, filesize);
	}

    /**
     * get the received file data in bytes.
     * 
     * @return the received file data in bytes.
     */
    public int getRecSize() {
        return mReceivedLen;
    }

    /**
     * set the received file data in bytes.
     * 
     * @param iRec
     *            : received file data in bytes.
     */
    public void setRecSize(int iRec) {
        mReceivedLen = iRec;
    }

    /**
     * if this file downloaded by auto download.
     * 
     * @return true if it's downloaded by auto download, or false.
     */
    public boolean getAutoDown() {
        return mAutoDown;
    }

    /**
     * Method Description : set if this file downloaded by auto download.
     */
    public void setAutoDown(boolean mAutoDown) {
        this.mAutoDown = mAutoDown;
    }

    /**
     * Method Description : Start download the file.
     */
    public void startDownload(DownloadItem olditem) {
        // The running runnable is stopped without notification and kept as mPreRunnable.
        if (mRunnable != null) {
        	mPreRunnable = mRunnable;
        	mRunnable.stop(false);
        }
        
        // The new runnable receives the previous runnable and thread before mThread is replaced.
        // Swapping these lines would hand it its own thread.
        mRunnable = new DownloadRunnable(this, mMgr, mRunnable, mThread);
        mThread = new Thread(mRunnable);
        
        if (mPreRunnable != null) {
        	// The previous runnable is linked to its successor before the new thread starts.
        	mPreRunnable.setNextRunnableAndThread(mRunnable, mThread);
        }
        
        mThread.start();
        // Stopped and failed flags reset only after the thread is started. mIsAborted is never
        // reset here.
        mIsStopped = false;
        mIsFailed = false;        
    }

	/** Method Description : abort the download */
	public void abortDownload() {
		if (mRunnable != null) {
			mRunnable.abort();
		}
		// Set even when no runnable exists, so an item that never started still reports aborted.
		mIsAborted = true;
	}

	/** Method Description : stop the download */
	public void stopDownload(boolean updateNotify) {
		// The flag is set before the runnable is told to stop.
		mIsStopped = true;
		if (mRunnable != null) {
			mRunnable.stop(updateNotify);
		}
	}

    public boolean isFinished() {
        return mIsFinished;
    }

    public boolean isAborted() {
        return mIsAborted;
    }

    public boolean isStopped() {
        return mIsStopped;
    }

    public boolean isFailed() {
        return mIsFailed;
    }

    public void setFailed() {
        mIsFailed = true;
    }

    public String getReferer() {
        return mReferer;
    }

    public void setReferer(String mReferer) {
        this.mReferer = mReferer;
    }
}
