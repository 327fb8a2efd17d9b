/*
 * Asks a remote update server whether a newer build of the app exists and, when one does,
 * downloads the APK with resume and retry, shows progress notifications and then opens an install
 * dialog. updateCheck stores the context and starts run on a background thread. run sends an
 * UpdateRequest, copies the JSON reply into instance fields and, by the reply's code, records
 * dates, shows a toast, prompts the user or starts an UpdateRunnable thread. That thread picks
 * between installing a finished file, resuming a partial one or starting fresh, and drives
 * download, checkRetran and recvData. Both threads share the parsed fields and the download
 * counters, and the volatile flags set by stop and uncheck are polled along the way. UI work is
 * posted through a Handler created with the instance, so the object must be built on a thread that
 * has a Looper, and updateCheck must run before run because it sets mctx.
 */
package com.mellario.browser.main;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.controller.Controller;
import com.mellario.browser.download.DownloadApkDialog;
import com.mellario.browser.statistics.SessionIdUtils;
import com.mellario.browser.utils.Config;
import com.mellario.browser.utils.IOUtils;
import com.mellario.browser.utils.RemoteService;
import com.mellario.browser.utils.RemoteServiceException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Update implements Runnable{
	/**
	 * Static, so all instances share it; updateCheck overwrites it on every call with the manifest
	 * meta-data value "apk_update_server".
	 */
	private static String UPDATE_SERVER = "http://update.example/custbrwupdate";
	/**
	 * Codes returned by CheckNetworkState; anything that is not Wi-Fi counts as MOBILE_STATE.
	 */
	private final static int MOBILE_STATE = 0;
	private final static int WIFI_STATE = 1;
    private final static String TAG = Update.class.getName();
    /**
     * Sent in every request, and the reply's "tag" must equal it before any response code is acted
     * on.
     */
    private final static String UPDATE_TAG = "TDFM34SFL";//update tag
    private Context mctx;
	
	private ProgressDialog  progressRegister;

    /**
     * 1 marks a check the user started (always runs, dismisses the progress dialog, shows toasts);
     * 0 marks an automatic check limited to once per UPDATE_INTERVAL.
     */
    private int checkType = 0;
    private Handler handler = new Handler();
    
    private final static int CONNECT_TIMEOUT = 30000;  // unit milliseconds
    private final static int WAIT_TIMEOUT = 30000; 
         
    /**
     * Overwritten by the server reply and by the dialog's positive button; the notification
     * methods do nothing unless it is 0.
     */
    private int updateType = 0;   //0 user choose update 1 auto update
    private int appver = 0;
    private String tag = "";
    private String appname = "";
    private String updatemsg = "";
    private String updateurl = "";
    private int code = 0;
    private long servertime = 0;
    private int invisibility = 0;
    /**
     * Set by stop(); read from both background threads, hence volatile.
     */
    private volatile boolean mToStop = false;
    /**
     * Set by uncheck(); makes run ignore a reply that arrives afterwards, while a download already
     * running goes on.
     */
    private volatile boolean mUnCheck = false;
    
    //notification
    private final static int RESTART_COUNT = 4;
    /**
     * Random notification id picked in createNotification and reused for the progress and end
     * notifications; -1 until then.
     */
    private int mId = -1;
	//do update
	private final static int BUFFER_SIZE = 4*1024; //buffer size
    /**
     * Byte offset parsed from the Content-Range header in checkRetran, compared against range.
     */
    private int  start = 0;
    /**
     * Bytes already in the temp file, sent as the Range header; reset to 0 when the server does
     * not resume at that offset.
     */
    private int  range = 0;
	/**
	 * range plus the response's content length, i.e. the expected full size; non-positive when the
	 * server gives no length.
	 */
	private int  mTotalLen = 0;   /*total  file len*/
	/**
	 * Retry counter for the current UpdateRunnable, compared with RESTART_COUNT.
	 */
	private int mCount = 0;
	/**
	 * Network type recorded when the update decision was made, used later by updateApkInstall.
	 */
	private int mFristNetstate = -1;
    /**
     * Progress percentage shown in the notification.
     */
    private int completed = 0;
    /**
     * Bytes of the file held so far, counting the resumed part.
     */
    private int downloaded = 0;
    private NotificationManager mNotificationManager = null;
    private Notification mNotification = null;
    private UpdateRunnable mUpdateRunnable = null;
    private Thread mUpThread=null;
    

    /**
     * Default UPDATE_INTERVAL
     */
    private final static long UPDATE_INTERVAL = 60*60*24;
    
    public Update () {

    }

	/**
	 * Update check
	 * @param activity
	 */
    public void updateCheck(Context activity, int upateType, ProgressDialog progressbar) {
    	mctx = activity;
    	checkType = upateType;
    	mUnCheck = false;
    	progressRegister=progressbar;
    	// Re-read from the manifest on every call, replacing the static value for all instances.
    	UPDATE_SERVER = Config.getMetaString(mctx,"apk_update_server");
    	mNotificationManager = (NotificationManager)mctx.getSystemService(Context.NOTIFICATION_SERVICE);
    	if(checkType == 1) {
    		new Thread(this).start();
    	} else {
        	Date now = new Date();
            Long lastUpdateDate = Controller.getInstance().getPreferences().getLong("apkUpdateDate", -1);
            if(lastUpdateDate == -1 || (now.getTime()/1000 - lastUpdateDate/1000) >= UPDATE_INTERVAL)  {
            	new Thread(this).start();
            }
    	}
    }

    /**
     * Halts the whole flow: no dialogs or toasts, the download loop exits and no retries follow.
     */
    public void stop() {
    	mToStop = true;
    }
    /**
     * Only stops run from acting on the reply still in flight.
     */
    public void uncheck(){
    	mUnCheck = true;
    }
    /**
     * Check update inernal
     */
    public void run() {
    	// SESSION ID
		String sessionIdString = SessionIdUtils.getInstance(mctx).getSessionId();
		if(null!=sessionIdString && sessionIdString.equals("#"))
			return;
		UpdateRequest updateRequest = 
     		    new UpdateRequest(UPDATE_TAG, getMetaData("appid"), getVerCode(), Integer
						.parseInt(Controller.getInstance().getBrowserId()), Integer
						.parseInt(Controller.getInstance().getVersion()), Controller.getInstance().getPreferences().getLong("firstrequesttime", 0),sessionIdString);
	
        RemoteService remoteService = RemoteService.getInstant(UPDATE_SERVER);
        try {
            // The reply comes back as a raw JSON string, parsed just below.
            String jason = remoteService.invoke(updateRequest, String.class, MainActivity.INSTANCE);           
            try{
            	// Every key read here is required; a missing or mistyped key throws and lands in
            	// the catch below, which shows a data error toast for manual checks.
            	JSONObject json = new JSONObject(jason);
            	tag = json.getString("tag");
            	code = Integer.parseInt(json.getString("code"));
            	updateType= json.getInt("updatetype");
            	appver = json.getInt("browserver");
            	appname = json.getString("browsername");
            	appname += ".apk";
            	updatemsg = json.getString("updatemsg");
            	updateurl = json.getString("updateurl");
            	servertime = json.getLong("servertime");
            	// Checked only after the reply arrives, so a stop or uncheck during the network
            	// call drops the whole response.
            	if(mToStop == false && mUnCheck == false){
            		if(checkType==1) progressRegister.dismiss();
            		// Code handling: 500 does nothing, 491 destroys the session id, 300 and 201
            		// record the check date (300 also stores servertime as the first request
            		// time), and 200 starts an update only if the server's version is newer.
            		if (null != tag && tag.equals(UPDATE_TAG)) {  
            		   if (code == 500) {
            			   //do nothing
            		   }else if(code == 491){
            			   SessionIdUtils.getInstance(mctx).destorySessionId();
            		   }else if (code == 300) {
            			   Controller.getInstance().PreferencesPutLong("firstrequesttime", servertime);
            			   Controller.getInstance().PreferencesPutLong("apkUpdateDate", System.currentTimeMillis());
            			   if (checkType == 0) {
           		                return;
           		           } else if (checkType == 1) {
           		        	   toastlatestVersion();
           		               return;
           		           }
            		   }else if(code == 201) {
            			   Controller.getInstance().PreferencesPutLong("apkUpdateDate", System.currentTimeMillis());
            			   if (checkType == 0) {
          		                return;
          		           } else if (checkType == 1) {
          		        	   toastlatestVersion();
          		               return;
          		           }
            		   }else if((appver > Integer.parseInt(Controller.getInstance().getVersion()))&& code == 200) {
	            		    // A user-choice update (0) asks first when on mobile data or when the
	            		    // user started the check. Otherwise a forced update (1), or any update
	            		    // on Wi-Fi during an automatic check, downloads at once with
	            		    // updateType set to 1, which hides notifications. Example: updateType
	            		    // 0, automatic check, Wi-Fi skips the prompt and downloads silently.
	            		    if(updateType == 0 && (CheckNetworkState() == MOBILE_STATE || checkType==1)){
		          		            mFristNetstate = CheckNetworkState();
		          		            prompt();
		          		        }else if(updateType == 1 || CheckNetworkState() == WIFI_STATE){
		          		            mFristNetstate = CheckNetworkState();
		          		            updateType = 1;
		          		            // Keeps to a single download thread; a new one starts only
		          		            // when none exists or the previous one has finished.
		          		            if(mUpThread==null || (mUpThread !=null && !mUpThread.isAlive())){
		          		            	mUpdateRunnable = new UpdateRunnable();
		          		            	mUpThread = new Thread(mUpdateRunnable);
		          		            	mUpThread.start();   
		          		            }	            			
		            		    }   	
            		   }else{
            			   if(checkType == 1) toastlatestVersion();
            		   }
            		}         		
            	}

            }catch(Exception e){
            	// Covers any exception from parsing or handling the reply, not only JSON errors.
            	if(checkType == 1)
            	{
            		// After stop() no UI is touched; the progress dialog and toast are skipped.
            		if(mToStop){
            			return;
            		}
            		progressRegister.dismiss();
            		handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mctx,mctx.getResources().getString(R.string.update_data_err), Toast.LENGTH_SHORT).show();
						}
					});
            	}
            	Log.e(TAG, "JASON exception");
            }
        } catch (RemoteServiceException e) {
        	// Network failure of the request itself; manual checks get a connection error toast
        	// unless stopped.
        	if(checkType == 1){
        		if(mToStop) return;
        		progressRegister.dismiss();
        		handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mctx,mctx.getResources().getString(R.string.update_netconnect_err), Toast.LENGTH_SHORT).show();	
					}
				});
        	}
        	Log.e(TAG, "RemoteServiceException");
        }
    }
    /**
     * Posted through handler because it is called from the background thread and toasts need the
     * UI thread.
     */
    public void toastlatestVersion(){
  	  handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mctx,mctx.getResources().getString(R.string.update_latestVersion), Toast.LENGTH_SHORT).show();
				
			}
		});
    }

    /**
     * Update hint
     */
    private void prompt(){
    	// Runs on the UI thread and rechecks mToStop there, since stop() may come between posting
    	// and running. "Update now" sets updateType to 0 so the download shows notifications, then
    	// starts the download thread if none is alive. "Next time" stores the current time so
    	// automatic checks wait another day. The server message is URL-decoded as UTF-8.
    	handler.post(new Runnable() {
    	    public void run() {
	    		if (!mToStop) {
	    		    try {
	    		    	AlertDialog dialog = new AlertDialog.Builder(mctx)
	       	    		.setIcon(android.R.drawable.ic_dialog_info)
	       	    		.setTitle(mctx.getResources().getString(R.string.update_newVersionDetect))
	       	    		.setMessage(URLDecoder.decode(updatemsg, "utf-8"))
	       	    		.setPositiveButton(mctx.getResources().getString(R.string.update_updateImm), new DialogInterface.OnClickListener() {
	       					public void onClick(DialogInterface dialog, int which) {
		       	    				updateType = 0;
		       	    				if(mUpThread==null || (mUpThread !=null && !mUpThread.isAlive())){
		       	    	            	mUpdateRunnable = new UpdateRunnable();
		       	    	            	mUpThread = new Thread(mUpdateRunnable);
		       	    	            	mUpThread.start();   
		       	    	            }	   		       	    				
	       	    			}
	       	    		}).setNegativeButton(mctx.getResources().getString(R.string.update_notenext), new DialogInterface.OnClickListener() {
	       					public void onClick(DialogInterface dialog, int whichButton) {		       								
	       						Controller.getInstance().PreferencesPutLong("apkUpdateDate", System.currentTimeMillis());
	       					}
	       				}).create();
	    		    	dialog.setCanceledOnTouchOutside(false);
	    				dialog.show();
	    		    }catch(UnsupportedEncodingException exception){
	 					Log.e("TAG", "");
	 				}
	    		}
    	    }
    	});	
    }
    /**
     * check newwork state
     * @return
     */
    public int CheckNetworkState() {        
        // Wi-Fi that is connected or connecting gives WIFI_STATE; a missing Wi-Fi interface, no
        // network at all or cellular gives MOBILE_STATE.
        ConnectivityManager manager = (ConnectivityManager)mctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;
        if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
        	return WIFI_STATE;
        } else {
        	return MOBILE_STATE;
        }
    }
    /**
     * install 
     * @param filename
     */
    private void install(String filename){
  	   // Opens the package installer on the named file in the update folder;
  	   // FLAG_ACTIVITY_NEW_TASK is needed because mctx may not be an Activity.
  	   File tmpustorageDir = IOUtils.getPackageUpdateFolder();
   	   Intent intent = new Intent(Intent.ACTION_VIEW);
       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       intent.setDataAndType(Uri.fromFile(new File(tmpustorageDir , filename)), "application/vnd.android.package-archive");
       mctx.startActivity(intent);		
    }
    /**
     * Get app version code
     * @return
     */
    private int getVerCode() {
		// Stays -1 when the package lookup fails.
		int verCode = -1;
		try {
			verCode = getPackageInfo().versionCode;
		} catch (NameNotFoundException e) {
				e.printStackTrace();
		}
		return verCode;
	}
	private PackageInfo getPackageInfo() throws NameNotFoundException {
		String strPackageName = null;	
		strPackageName =getPackageName(mctx);
		return mctx.getPackageManager().getPackageInfo(strPackageName, 0);
	}
	private String getPackageName(Context context) {	
		String packageName = context.getPackageName();
		return packageName;
	}
	/**
	 * Reads an int from the application's manifest meta-data; a missing key gives Bundle's default
	 * of 0.
	 */
	private int getMetaData(String strName){
		ApplicationInfo appInfo = null;
		try {
			appInfo = mctx.getPackageManager().getApplicationInfo(mctx.getPackageName(),PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}								
		return appInfo.metaData.getInt(strName);			
	}
	private class UpdateRunnable implements Runnable {
		/**
		 * The "apkUpdateUrl" preference holds the URL of the last fully downloaded file (written
		 * by updateApkInstall). For that same URL a finished file goes straight to the install
		 * prompt, and otherwise download resumes from the temp file's length. For a new URL both
		 * files are deleted first, so a partial file from an older build is never appended to.
		 */
		public void run() {
            // Reset so each run gets its own RESTART_COUNT retries and download creates a
            // notification on its first attempt.
            mCount = 0;
            File file = getFile();
            File fileTemp = getTempFile();  
            if(file != null && fileTemp != null){
            	if(Controller.getInstance().getPreferences().getString("apkUpdateUrl", null) != null && Controller.getInstance().getPreferences().getString("apkUpdateUrl", null).equals(updateurl)){        		
            		if(file.exists()){
            			// prompt install
                        updateApkInstall();
            		}else if(fileTemp.exists()){
            			//retran
            			download();
            		}else{
            			//new download
            			download();
            		}
            	}else{	
            		if(file.exists())
            		{
            			file.delete();
            		}
            		if(fileTemp.exists())
            		{
            			fileTemp.delete();
            		}
            		download();		
            	}
            }	
		}

    	/**
    	 * Target APK path in the update folder. The name comes from the server, so a name like
    	 * "../x" that escapes the folder after canonicalising gives null, as does a missing
    	 * folder.
    	 */
    	private File getFile(){
    		File tmpustorageDir = IOUtils.getPackageUpdateFolder();
    		File newfile = null;
    		if(tmpustorageDir != null){
    			newfile  =new File(tmpustorageDir,appname);
    			if(!isInsideFolder(tmpustorageDir, newfile)){
    				Log.e(TAG, "getFile file name is not inside downloadfolder");
    				newfile = null;
    			}
    		}else{
            	Log.e(TAG, "getFile downloadfolder is null");
    		}
    		return newfile;
    	}

    	/**
    	 * The trailing separator keeps a sibling folder from passing: with base "/a/upd/", the
    	 * file "/a/update2/x.apk" is rejected although it starts with "/a/upd". Any I/O error
    	 * while resolving paths counts as outside.
    	 */
    	private boolean isInsideFolder(File dir, File f){
    		try {
    			String base = dir.getCanonicalPath();
    			if(!base.endsWith(File.separator)){
    				base += File.separator;
    			}
    			return f.getCanonicalPath().startsWith(base);
    		} catch (IOException e) {
    			return false;
    		}
    	}
    	
    	/**
    	 * Partial download path, the APK name plus ".dt", with the same folder check as getFile.
    	 */
    	private File getTempFile(){
    		File tmpustorageDir = IOUtils.getPackageUpdateFolder();
    		File newfile = null;
    		if(tmpustorageDir != null){
    			newfile  =new File(tmpustorageDir,appname + ".dt");
    			if(!isInsideFolder(tmpustorageDir, newfile)){
    				Log.e(TAG, "getTempFile file name is not inside downloadfolder");
    				newfile = null;
    			}
    		}else{
            	Log.e(TAG, "getTempFile downloadfolder is null");
    		}
    		return newfile;
    	}
    	
    	//do realy download
    	/**
    	 * the situitions needed to retry:
    	 * 1 at the begining, the netstate is not connected
    	 * 2 Connect timeout
    	 * 3 Output or Input stream error 
    	 * 4 the file downloaded is not complete 
    	 */
    	public void download(){
    		// One attempt of the download. The temp file's length becomes range and is requested
    		// through a Range header. checkRetran checks where the server resumed, recvData
    		// appends the body, and any failure leads to downloadRetry. With RESTART_COUNT 4 this
    		// makes at most five attempts: after failures at mCount 0 to 3 it retries, and a
    		// failure at mCount 4 posts the failure notification.
    		boolean error = false;
            File file = getFile();
            File fileTemp = getTempFile();
            
            if(file == null || fileTemp == null)
            {
            	return;
            }
            if(fileTemp.exists()){
        		// Only an existing temp file sets range; after a fresh create it keeps its
        		// previous value, which checkRetran resets to 0 on mismatch.
        		range = (int) fileTemp.length();
        		Log.d(TAG,"UpdateTempFile length is" + range);
        	}else{
        		try {
					fileTemp.createNewFile();
				} catch (IOException e) {
					Log.d(TAG,"create UpdateTempFile failed");
				}
        	}
        	if(mToStop)
        		return;
        	// Only the first attempt creates the notification; retries keep updating the same one.
        	if(mCount == 0)        	
        	{   
                createNotification();
        	}

            HttpURLConnection conn = null;
            InputStream is = null;
            try{
            	URL url= new URL(updateurl);
            	conn = (HttpURLConnection)url.openConnection();
            	conn.setConnectTimeout(CONNECT_TIMEOUT);
            	conn.setReadTimeout(WAIT_TIMEOUT);
            	conn.addRequestProperty("User-Agent",  "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.66");
				// Asks for an uncompressed body, so the byte counts and Range offsets refer to the
				// file's own bytes.
				conn.setRequestProperty("Accept-Encoding", "");
            	if(range > 0)
            	{
        			conn.addRequestProperty("Range", "bytes=" + range + "-");
        		}
            	HttpParams httpParameters = new BasicHttpParams();
    			HttpConnectionParams.setConnectionTimeout(httpParameters,CONNECT_TIMEOUT);
    			HttpConnectionParams.setSoTimeout(httpParameters,WAIT_TIMEOUT);
    			is = conn.getInputStream();
         
    			// getContentLength returns -1 when unknown; then mTotalLen is range minus 1, and
    			// recvData neither computes a percentage nor checks for a short file (when range
    			// is 0).
    			int length = conn.getContentLength();
            	// checkRetran returns true when the server did not resume at range; the attempt
            	// then counts as failed and the next one starts from zero.
            	if(!checkRetran(conn,fileTemp)){
            		mTotalLen = range + length;
            		error = recvData(conn, is, file, fileTemp);
            	}else{
        			Log.e(TAG,"checkReran failed");
        			error = true; 
            	}
            } catch(Exception ioexception){
            	Log.e(TAG,"IOException for connect");
            	error = true;
            } finally {
            	if(is != null){
            		try{
            			is.close();
            		}catch(IOException e){
            		}
            	}
            	if(conn != null){
            		conn.disconnect();
            	}
            }
            // A stopped download ends without retry and without a failure notification.
            if(error && mToStop == false){
            	if (mCount < RESTART_COUNT) {
            		mCount++;
                    downloadRetry();    				
				}else{
                    updateNotificationOnEnd(true);
				}
            }
    	}  	
        /**
         * Returns true when the response does not continue the temp file. The start offset is
         * taken from Content-Range, e.g. "bytes 500-999/1000": the scan skips to the first digit
         * before '-' and parses "500". With no header, start stays 0.
         */
        boolean checkRetran(HttpURLConnection conn,File fileTemp){
        	boolean bRetran = true;
        	boolean bTranError = false;
        	if(conn.getHeaderField("Etag") != null)
        	{

        	}
        	if(conn.getHeaderField("Last-Modified") != null)
        	{

        	}
        	String Content_Range = conn.getHeaderField("Content-Range");
        	if(Content_Range == null)
        		Content_Range = "";
        	Log.d(TAG,"Content_Range is" + Content_Range);
        	start = 0;
            int index2 = Content_Range.indexOf('-');
            if(index2 >= 0)
            {
            	int index1 = 0;
            	while(index1 < index2)
            	{
            		if(Content_Range.charAt(index1) >= '0' && Content_Range.charAt(index1) <= '9')
            			break;
            		index1++;
            	}
            	start = Integer.parseInt(Content_Range.substring(index1, index2));	
            	Log.d(TAG,"file start"+start);
            }

			if(bRetran)
			{
				// Example: range 500 but the server sends the whole file without Content-Range, so
				// start is 0. The temp file is deleted and range reset, so the retry downloads
				// from byte 0 instead of appending a full copy after 500 bytes.
				if(start != range)
				{
					fileTemp.delete();
					range = 0;
					bTranError = true;
					Log.e(TAG, "Retran but file start not equal range");
				}
			}else
			{
				if(start > 0) 
				{
					fileTemp.delete();
					bTranError = true;
					Log.e(TAG, "Retran is false but file start not equal 0");
				}
			}
    	    return bTranError;
        }
        /**
         * Appends the body to the temp file and returns true on error. downloaded starts at range
         * so percentages cover the whole file. On success the old APK is removed, the temp file is
         * renamed to the APK name and made world-readable with chmod 644, the completion
         * notification is posted and the install dialog opened.
         */
        private boolean recvData(URLConnection conn,InputStream is,File file,File filetemp){
    	    boolean bError = false;
    	    BufferedInputStream bis = null;
            FileOutputStream fos = null;
            int lasttime = 0;
            int curtime = 0;
            try{
            	bis = new BufferedInputStream(is);
    			fos = new FileOutputStream(filetemp,true);
    			boolean downLoading = true;
    			byte[] buffer = new byte[BUFFER_SIZE]; 		
        		int len = 0;
        		downloaded = range;
    			while(downLoading && mToStop == false){
    				len = bis.read(buffer);
    				if(len>0){

    					fos.write(buffer, 0, len);
    					downloaded += len;

    				}else{
    					downLoading = false;
    				}
    				curtime = (int) (new Date()).getTime();
    				// Limits notification updates to about one per second; the first pass always
    				// updates because lasttime starts at 0.
    				if(lasttime == 0 || (curtime - lasttime) > 1000 )
    				{ 
    					if(mToStop == false){
    						// The 100L keeps the product in long: 30,000,000 bytes times 100 is
    						// 3,000,000,000, beyond int range.
    						if(mTotalLen > 0) completed = (int) (downloaded*100L / mTotalLen);
    						updateNotification();
    					}
    					lasttime = curtime;
    				}
    			}
    			// Example: mTotalLen 1000 but the stream ends after 800 bytes. This is an error,
    			// the 800 bytes stay in the temp file, and the next attempt sends Range
    			// "bytes=800-".
    			if(mToStop || (mTotalLen > 0 && downloaded < mTotalLen)){
    				bError = true;
    			}
    		}catch(Exception e){
    			Log.e(TAG,"Exception for download");
    			bError = true;
    		}
    	    try{
    	    	if(fos != null) fos.close();
    	    	if(bis != null) bis.close();	
    	    }catch(Exception e){
    	    	Log.e(TAG,"IOException for bis close");
    			bError = true;
    			//retry
    	    }
    	    if(!bError){
            	if(file.exists()){
            		file.delete();
            	}
            	filetemp.renameTo(file);
				// Opens the file to other apps so the system installer can read it.
				String cmd = "chmod 644 "+file.getPath();
				try {
					Runtime.getRuntime().exec(cmd);
				} catch (Exception ioException) {
					ioException.printStackTrace();
				}
				updateNotificationOnEnd(false);
    	    	updateApkInstall();
    	    }
    	    return bError;
        }
        /**
         * Waits 15 seconds on the download thread and then calls download again, so retries nest
         * on the same stack. An interrupt during the wait ends the retries without a failure
         * notification.
         */
        private void downloadRetry(){
              try {
  				Thread.sleep(15000);
  				if(!mToStop){
  					download();  
  				}   
  				} catch (InterruptedException e) {
  					e.printStackTrace();
  				}
        }
    	private void createNotification(){
    		// Only for user-chosen updates; forced silent downloads post nothing. It is shown only
    		// when setLatestEventInfo has produced a content view.
    		if(updateType == 0){
            	Random r = new Random();
            	mId = r.nextInt(Integer.MAX_VALUE);
            	mNotification = new Notification(R.drawable.download_anim,
            			mctx.getString(R.string.DownloadNotification_DownloadStart),
            			System.currentTimeMillis());
    			Intent notificationIntent = new Intent(mctx.getApplicationContext(),MainActivity.class);
    			PendingIntent contentIntent = PendingIntent.getActivity(mctx.getApplicationContext(), 0, notificationIntent,0);
    	        
            	mNotification.setLatestEventInfo(mctx.getApplicationContext(),
            			mctx.getString(R.string.DownloadNotification_DownloadInProgress),
            			appname,contentIntent);
            	if (mNotification.contentView != null) {
                    mNotificationManager.notify(mId, mNotification);
                }
    		}
    	}
    	/**
    	 * Rebuilds the notification if it is missing, then reposts it under the same id with the
    	 * percentage appended to the title, e.g. "...45%".
    	 */
    	private void updateNotification(){
    		if(updateType == 0){
                if (null == mNotification) {
                    createNotification();
                }
    			Intent notificationIntent = new Intent(mctx.getApplicationContext(),MainActivity.class);
    			PendingIntent contentIntent = PendingIntent.getActivity(mctx.getApplicationContext(), 0, notificationIntent,0);
    	        
            	mNotification.setLatestEventInfo(mctx.getApplicationContext(),
            			mctx.getString(R.string.DownloadNotification_DownloadInProgress)+completed+"%",appname,
            			contentIntent);
            	mNotificationManager.notify(mId, mNotification);
    		}
    	}
    	/**
    	 * Cancels the progress notification and posts a dismissable one under the same id. On
    	 * success, tapping it opens the installer on the finished APK; on failure it opens
    	 * MainActivity.
    	 */
    	private void updateNotificationOnEnd(boolean error){
    		if(updateType == 0){
                
                if (null != mNotification) {
                    mNotificationManager.cancel(mId);    
                }
                
                String message;
                Intent notificationIntent;
                if(error)
    			{
    				message = mctx.getString(R.string.DownloadNotification_DownloadFailed);
                    notificationIntent = new Intent(mctx.getApplicationContext(),MainActivity.class);
    			}else
    			{
    				message = mctx.getString(R.string.DownloadNotification_DownloadComplete);
    				File tmpustorageDir = IOUtils.getPackageUpdateFolder();
     			   notificationIntent = new Intent("android.intent.action.VIEW"); 
     			   notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
     			   notificationIntent.setDataAndType(Uri.fromFile(new File(tmpustorageDir , appname)), "application/vnd.android.package-archive");
    			}
                mNotification = new Notification(R.drawable.stat_sys_download,
                			message,System.currentTimeMillis());
        		mNotification.flags |=Notification.FLAG_AUTO_CANCEL;
        		PendingIntent contentIntent = PendingIntent.getActivity(mctx.getApplicationContext(), 0, notificationIntent,0);
            	mNotification.setLatestEventInfo(mctx.getApplicationContext(),appname,message,contentIntent);
        		mNotificationManager.notify(mId, mNotification);
    		}
    	}
	    /**
	     * Stores the URL, which marks the file complete so the next run prompts instead of
	     * downloading, and the date, which delays automatic checks. The dialog opens unless
	     * stopped; it is also skipped when the decision was made on Wi-Fi, the device is now on
	     * mobile data and the check was automatic. On mobile data it shows the server's decoded
	     * message, and on Wi-Fi a fixed string.
	     */
	    public void updateApkInstall() {
	        Controller.getInstance().PreferencesPutString("apkUpdateUrl", updateurl);
	        Controller.getInstance().PreferencesPutLong("apkUpdateDate", System.currentTimeMillis());
	        if(mToStop == false){
	        	int netstate = CheckNetworkState();
	        	if(mFristNetstate != WIFI_STATE || (netstate != MOBILE_STATE) || checkType != 0){
		        	String message = "";
		        	if(netstate == MOBILE_STATE){
		        		try {
							message = URLDecoder.decode(updatemsg, "utf-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
								}
		        	}else{
		        		message = mctx.getResources().getString(R.string.update_wifi_messge);
		        	}	        	
		        	Bundle bundle = new Bundle();
		        	bundle.putString("BUNDLE_DOWNLOAD_FILENAME",appname);
		        	bundle.putString("BUNDLE_DOWNLOAD_TITLE",mctx.getResources().getString(R.string.update_newVersionDetect));
		        	bundle.putString("BUNDLE_DOWNLOAD_MESSAGE","" + message);
		        	bundle.putString("BUNDLE_DOWNLOAD_PATH","memory");
		            
		            Intent intent = new Intent();
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            intent.putExtra("BUNDLE_DOWNLOAD", bundle);
		            intent.setClass(mctx.getApplicationContext(), DownloadApkDialog.class);
		            mctx.getApplicationContext().startActivity(intent);
	        	}	         	
	        }
	    }
	}

    /**
     * http update request
     * JSON format
     */
    private class UpdateRequest {
        private String optype = "apkupdate";
        private String tag;
        private int appid;
        private int appversion;
        private int browserid;
        private int browserver;
        private long firsttime;
        private String language;
        private String sessionid;
        public UpdateRequest(String tag, int appid, int appversion, int browserid, int browserver,long firsttime,String sessionid) {
        	this.tag = tag;
            this.appid = appid;
            this.appversion = appversion;
            this.browserid = browserid;
            this.browserver = browserver;
            this.firsttime = firsttime;
            // The default locale's language code, e.g. "en".
            this.language = Locale.getDefault().getLanguage();
            this.sessionid = sessionid;
        }
    }


}
