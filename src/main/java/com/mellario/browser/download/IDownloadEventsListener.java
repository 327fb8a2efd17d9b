package com.mellario.browser.download;

/**
 * Receives the events DownloadMgr.fireDownloadEvent posts. The event is one of the
 * DownloadsEventConstants names; data is the DownloadItem concerned.
 */
public interface IDownloadEventsListener {

    void onDownloadEvent(String event, Object data);

}
