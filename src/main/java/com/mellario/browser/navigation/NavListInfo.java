/*
 * Reads the opening text of a list page, either from the app's assets or from a file path, and
 * takes the pageid, pageversion and pagecontent values from its first matching meta tag. The
 * constructor stores the path and parses at once, so a constructed instance already holds its
 * values. Failing to open the source, or a matched tag without an id or version, surfaces as an
 * exception from the constructor. A page with no matching tag still constructs, with null id and
 * version and no content.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

// Reads the <meta ... pageid="" pageversion="" pagecontent=""> tag at the start of listpage.html
public class NavListInfo {
	/**
	 * Attribute names searched for inside the matched tag, each as name="value" with double
	 * quotes. Single-quoted or unquoted values are not found.
	 */
	private static final String PAGE_CONTENT = "pagecontent";
	private static final String PAGE_VERSION = "pageversion";
	private static final String PAGE_ID = "pageid";
	
	/**
	 * Only a pagecontent value of exactly "1" marks the page as having content. Any other value,
	 * or a missing attribute, reads as no content.
	 */
	private static final String PAGE_HAS_CONTENT = "1";
    /**
     * Paths with this prefix are opened from the APK assets. Any other path is treated as a
     * filesystem path.
     */
    private static final String ASSETS_PATH_PREFIX = "file:///android_asset/";
	
    /**
     * Kept exactly as passed in, prefix included, so callers can turn it back into a URL.
     */
    private String mCachePath = null;
    private String mId = null;
    private String mVersion = null;
    private boolean mHasContent = false;
    
    public NavListInfo(Context context, String cachePath) throws Exception {
        mCachePath = cachePath;
        getListInfo(context, cachePath);
    }

    /**
     * 获得listpage.html的信息
     */
    private void getListInfo(Context context, String cachePath) throws Exception {
        // A null or empty path fails at once with FileNotFoundException, which the constructor
        // passes on.
        if (cachePath == null || "".equals(cachePath)) throw new FileNotFoundException();
        
        InputStream is = null;
        File configFile = null;
        AssetManager am = null;
        Resources res = null;
        
        if(cachePath.startsWith(ASSETS_PATH_PREFIX)){
            res = context.getResources();
            am = res.getAssets();
            is = am.open(cachePath.substring(cachePath.indexOf("android_asset") + "android_asset".length() + 1));
        }else{
            // A file that does not exist also fails with FileNotFoundException.
            configFile = new File(cachePath);
            if (configFile == null || configFile.exists() == false) {
                throw new FileNotFoundException();
            }else{
                is = new FileInputStream(configFile);
            }
            
        }
        getListInfo(is);
    }
    
    private void getListInfo(InputStream stream) throws Exception{
        if(stream != null){
            // 只读取文件开头部分
            final int maxLen = 200;
            // Matches a tag whose text after "<" reaches "meta", one whitespace character and then
            // "page", and runs up to the next ">".
            String metaRegExpress = "<(S*meta\\s\\bpage)[^>]*>";
            Pattern p = Pattern.compile(metaRegExpress, Pattern.DOTALL);
            
            StringBuffer temp = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            String line = null;
            // Lines are joined without separators, and reading stops once at least 200 characters
            // are gathered. With 150-character lines, two lines are kept (300 chars) and the third
            // is read but dropped. The tag must therefore sit in that opening text.
            while ((line = br.readLine()) != null && temp.length() < maxLen) {
                temp.append(line);
            }
            br.close();
            
            String input = temp.toString();
            temp = null;
            String metaStr = "";
            Matcher match = p.matcher(input);
            // If several tags match, the last one wins. With no match, metaStr stays empty and the
            // fields keep null and false without any exception.
            while(match.find()){
                metaStr = match.group();
            }
            
            if(!isStringEmpty(metaStr)){
                p = null;
                match = null;
                input = null;
                
                String pageIdStr = "";
                // The lazy group takes the shortest quoted value, and again the last occurrence
                // inside the tag wins.
                String idRegExpress = PAGE_ID + "=\\\"(.*?)\\\"";
                p = Pattern.compile(idRegExpress, Pattern.DOTALL); 
    
                match = p.matcher(metaStr);
                while(match.find()){
                    pageIdStr = match.group(1);
                }
                
                if(isStringEmpty(pageIdStr)){
                    p = null;
                    match = null;
                    throw new DataFormatException();
                }
                mId = pageIdStr;
                
                String pageVerStr = "";
                String versionRegExpress = PAGE_VERSION + "=\\\"(.*?)\\\"";
                p = Pattern.compile(versionRegExpress, Pattern.DOTALL); 
    
                match = p.matcher(metaStr);
                while(match.find()){
                    pageVerStr = match.group(1);
                }
                
                // mId is already set here, but the exception leaves the constructor, so no
                // instance reaches the caller.
                if(isStringEmpty(pageVerStr)){
                    p = null;
                    match = null;
                    throw new DataFormatException();
                }
                mVersion = pageVerStr;
                
                String pageContentFlag = "";
                String contentRegExpress = PAGE_CONTENT + "=\\\"(.*?)\\\"";
                p = Pattern.compile(contentRegExpress, Pattern.DOTALL); 
    
                match = p.matcher(metaStr);
                while(match.find()){
                    pageContentFlag = match.group(1);
                }
                
                if(PAGE_HAS_CONTENT.equals(pageContentFlag)){
                    mHasContent = true;
                }else{
                    mHasContent = false;
                }
                
            }
        }
        
    }
    
    private boolean isStringEmpty(String str){
        return (str == null || str.equals(""));
    }
    
    public String getPageId(){
        return mId;
    }
    
    public String getVersion(){
        return mVersion;
    }
    
    public String getCachePath(){
        return mCachePath;
    }
    
    public boolean hasContent(){
        return mHasContent;
    }
}
