/*
 * Answers page queries about installed apps and downloaded packages, and acts on them. It reads an
 * app's version code, reports a URL's download state from DownloadMgr, opens the package installer
 * on a downloaded file and launches an app. Every method works through the Context given at
 * construction.
 */
package com.mellario.browser.js;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.mellario.browser.download.DownloadMgr;
import com.mellario.browser.utils.IOUtils;
import com.mellario.browser.utils.MopoWapUtils;

import java.io.File;
import java.util.List;

/**
 * 魔铺程序与mopo网页交互
 *
 */
public class mptObject
{   
	
    private Context mContext;
    
    public mptObject(Context context)
    {
    	mContext = context;
    }
    /**
     * 判断魔铺应用商店是否存在
     * @return
     */
    public boolean isMoPoAppStoreExist(){  
    	return MopoWapUtils.isMopoAppstoreExistWithCache(mContext);
    }
     
    /**
     * 获取手机中指定app的版本号
     * @param sapname
     * @return
     */
    public int getAppVersion(String sapname) {
    	// Scans all installed packages, comparing trimmed names, and returns 0 when none matches.
    	int appVersion = 0;
 		PackageManager pm = mContext.getPackageManager();
 		List<PackageInfo> list = pm.getInstalledPackages(0);
 		for (int i = 0; i < list.size(); ++i) {
 			PackageInfo packageInfo = list.get(i);
 			if(packageInfo.packageName.trim().equals(sapname.trim())) {
 				appVersion=packageInfo.versionCode;
 				break;
 			}
 		}
 		return appVersion;
 	}
    //定义返回值
    //1不存在 //2正在下载 //3已下载  
    public int getResDownloadStatus(String url) {
    	int result=1;
        // A match in the first lookup counts as downloading (2); otherwise a match in the second
        // counts as downloaded (3), and neither gives 1. Ids of 0 or less count as no match.
        int id= DownloadMgr.getInstance().getIdfromUrl(url,false);
        if(id>0){
        	result=2;
        }else{
            int id1= DownloadMgr.getInstance().getIdfromUrl(url,true);
            if(id1>0){
            	result=3;
            }
        }
        
    	return result;
    }
    
    public int installApp(String url) 
    { 
     int result=-1;
     String path=DownloadMgr.getInstance().getFileNamefromUrl(url);
     // When no file name is known for the URL, the call returns -1.
     if(path.equals("")){
    		return result;
     }
     File iofile = IOUtils.getDownloadFolder();
	 File file = new File(iofile,path); 
	 // A record whose file is gone from the download folder is deleted, and the call returns -1.
	 if(!file.exists()) { 
		 DownloadMgr.getInstance().deleteByFileName(path);
	 }else{ 
	   	Intent intent = new Intent(Intent.ACTION_VIEW); 
	   	// Needed because the Context may not be an Activity, and starting an activity from outside
	   	// one requires a new task.
	   	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	   	intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive"); 
	   	if (this != null) { 
	   		this.mContext.startActivity(intent);
	   		}
	   	// 0 means the installer was launched, not that installation finished.
	   	result= 0;
   	}
	return result;
    }
    
    //打开指定app
    public void openApp(String sapname) {
    	 // getLaunchIntentForPackage returns null when the package is absent or has no launcher
    	 // entry, and then nothing opens.
    	 Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(sapname.trim());
    	 if (intent != null) {
    		 mContext.startActivity(intent);
    	 }
 	}
    
    
}
