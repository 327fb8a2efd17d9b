/*
 * Keeps the current list page and refreshes it from a remote server on a background thread; the
 * page is parsed from an HTML file whose path is stored in preferences under "listpage_url",
 * defaulting to the bundled assets page. loadListPage reads the stored file, updateCheck compares
 * the time since the last recorded update with UPDATE_INTERVAL, and startUpdate runs
 * ListPageUpdateRunnable. That runnable sends a ListPageRequest, writes the returned HTML to a new
 * random file through writeHTMLStrToFile and genCacheFile, and passes the file to onUpdateFinish.
 * When both pages have content, onUpdateFinish updates mCurrentListPage in place (the same object
 * handed to ListPageContent) before NavSite reloads the view. getListPageContent builds that view;
 * one shared instance lives until destroy.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.view.LayoutInflater;

import com.mellario.browser.R;
import com.mellario.browser.controller.Controller;
import com.mellario.browser.main.MainActivity;
import com.mellario.browser.main.NavSite;
import com.mellario.browser.main.TabManager;
import com.mellario.browser.statistics.SessionIdUtils;
import com.mellario.browser.utils.Config;
import com.mellario.browser.utils.HtmlParseUtils;
import com.mellario.browser.utils.IOUtils;
import com.mellario.browser.utils.RemoteService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ListPageController {

	public static final String  LISTPAGE_LAST_UPDATE_TIME = "listpage_last_update_time";
	public static final String LISTPAGE_URL = "listpage_url";
	public static final String LISTPAGE_ASSETS_URL="file:///android_asset/html/listpage.html";//assets listpage.html url
	private Context mContext;
	private boolean listPageUpdated=false;
	private ListPage mCurrentListPage;
	private String currentListPageLocalUrl="";                    //current listpage html file 

	private ListPageUpdateRunnable mPageUpdateRunnable;
	public static final String LIST_PAGE_OPTYPE = "listpageinfo";
	public static final String LIST_PAGE_TAG = "YOUR_LIST_PAGE_TAG";
	/**
	 * Both values are read once, when the class is initialised, from MainActivity.INSTANCE, so
	 * that instance must exist before the class is first used.
	 */
	public static final String LIST_PAGE_UPDATE_SERVER = Config.getMetaString(MainActivity.INSTANCE, "listpage_update_server");
	public static final int UPDATE_INTERVAL = Config.getMetaInt(MainActivity.INSTANCE, "update_interval");
	private static ListPageController mListPageController;

	private static int LIST_PAGE_UPDATED = 0;
	private static int LIST_PAGE_NO_UPDATE = 1; 
	private static int LIST_PAGE_NEED_UPDATE = 2;

	/**
	 * Page-content flags parsed from the page: "0" means no content, "1" means content.
	 */
	private static final String ListPageNoContent = "0";
	private static final String ListPageWithContent = "1";

	private static final int BUFFER_SIZE = 8192;

	public ListPage getmCurrentListPage() {
		return mCurrentListPage;
	}

	public void setmCurrentListPage(ListPage mCurrentListPage) {
		this.mCurrentListPage = mCurrentListPage;
	}


	public String getCurrentListPageLocalUrl() {
		return currentListPageLocalUrl;
	}

	public void setCurrentListPageLocalUrl(String currentListPageLocalUrl) {
		this.currentListPageLocalUrl = currentListPageLocalUrl;
	}

	public void stopUpdateRunnable(){

		if(mPageUpdateRunnable!=null){

			mPageUpdateRunnable.stopUpdateRunnable();
			mPageUpdateRunnable =null;
		}

	}

	public static ListPageController getInstance(Context context){
		if(mListPageController == null){
			mListPageController = new ListPageController(context);
		}
		return mListPageController;
	}

	private ListPageController(Context context) {
		this.mContext = context;

	}

	/**
	 * An existing runnable is reused on a new thread and keeps the page it was built with. After
	 * stopUpdateRunnable clears the field, the next start builds a fresh, unstopped runnable from
	 * the current page.
	 */
	private void startUpdate(){

		if(mPageUpdateRunnable == null){
			if(mCurrentListPage!=null){
				mPageUpdateRunnable = new ListPageUpdateRunnable(mCurrentListPage);
				new Thread(mPageUpdateRunnable).start();
			}
			
		}else{
			new Thread(mPageUpdateRunnable).start();
		}
	}

	private void updateCheck(){
		Date now = new Date();
		// -1 means no update was ever recorded, which forces an update. Otherwise the elapsed
		// milliseconds are compared with UPDATE_INTERVAL: with an interval of 3600000, a last
		// update at 1000 and now at 3601000, the gap of 3600000 starts an update.
		Long lastUpdateDate = Controller.getInstance().getPreferences().getLong(ListPageController.LISTPAGE_LAST_UPDATE_TIME, -1);
		if (lastUpdateDate == -1 || (now.getTime() - lastUpdateDate) >= UPDATE_INTERVAL) {
			startUpdate();
		}
	}
	public boolean checkHaveListPage(){

		String cacheFilename = Controller.getInstance().getPreferences().getString(LISTPAGE_URL, LISTPAGE_ASSETS_URL);
		ListPage tempListPage=null;
		boolean result=false;
		// Returns true only when the stored file parses and its content flag is "1"; an empty
		// path, a failed parse or any other flag gives false.
		if(cacheFilename!=null&&!cacheFilename.equals("")){
			tempListPage = HtmlParseUtils.getListPageInfoFromHTML(mContext,cacheFilename);
			if (tempListPage != null) {
				if(tempListPage.getPagecontent().equals(ListPageNoContent)){
					result=false;
				}else if (tempListPage.getPagecontent().equals(ListPageWithContent)){
					result=true;
				}
			}
		}
		return result;

	}

	public boolean loadListPage(boolean firstLoad,boolean needUpdate){
		boolean result=false;

		// Later loads reuse the page in memory. The first load parses the stored file and replaces
		// mCurrentListPage only when parsing succeeds.
		if(!firstLoad){
			if(mCurrentListPage!=null){
				if(needUpdate)
				{
					updateCheck();
				}
				result=true;
			}
		}else{
			String cacheFilename = Controller.getInstance().getPreferences().getString(LISTPAGE_URL, LISTPAGE_ASSETS_URL);
			ListPage tempListPage=null;
			if(cacheFilename!=null&&!cacheFilename.equals("")){
				tempListPage = HtmlParseUtils.getListPageInfoFromHTML(mContext,cacheFilename);
				if (tempListPage != null) {
					mCurrentListPage=tempListPage;
					if(needUpdate)
					{
						updateCheck();
					}
					result=true;
				}
			}
		}	
		
		// Any page in memory makes the result true, so a failed first-load parse still returns
		// true if an earlier page is held.
		if(mCurrentListPage != null){
			result =true;
		}
		return result;
	}






	public String writeHTMLStrToFile(String htmlStr){
		String filePath="";
		// Returns "" for empty input, when no cache file could be reserved, or on any write error.
		// Otherwise it returns the absolute path of the new file holding the UTF-8 bytes of
		// htmlStr.
		if(htmlStr==null||htmlStr.equals("")){
			return filePath;
		}

		String cacheFileName = genCacheFile("listPage", ".html");
		if(cacheFileName != null){
			FileOutputStream fos = null;
			try {
				InputStream in = new ByteArrayInputStream(htmlStr.getBytes("UTF-8"));
				fos = new FileOutputStream(new File(cacheFileName));
				byte[] buffer = new byte[BUFFER_SIZE];
				int len = 0;
				while((len = in.read(buffer)) != -1){
					fos.write(buffer, 0, len);
				}
				fos.flush();
				in.close();
				fos.close();
				filePath= cacheFileName;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return filePath;
	}


	public static String genCacheFile(String url, String suffix){
		String fileName = null;
		File cacheFolder = IOUtils.getHtmlFolder();
		if(cacheFolder != null){
			// Names are a random non-negative int plus the suffix, e.g. "123456.html". The loop
			// retries until the name is unused, and createNewFile reserves it. Returns null when
			// the html folder is null or the file cannot be created.
			Random r = new Random();
			File cacheFile;
			do{
				cacheFile = new File(cacheFolder,r.nextInt(Integer.MAX_VALUE)+suffix);
			} while (cacheFile.exists());
			try {
				cacheFile.createNewFile();
			} catch (IOException e) {
				return fileName;
			}
			fileName = cacheFile.getAbsolutePath();
		}
		return fileName;
	}


	public boolean isListPageUpdated() {
		return listPageUpdated;
	}

	public void setListPageUpdated(boolean listPageUpdated) {
		this.listPageUpdated = listPageUpdated;
	}

	public void destroy(){
		stopUpdateRunnable();
		mContext = null;
		mCurrentListPage = null;
		mListPageController = null;
	}

	private class ListPageUpdateRunnable implements Runnable {

		/**
		 * Volatile, so a stop requested from another thread is seen here. It is checked before the
		 * request, after the response and after writing the file.
		 */
		private volatile boolean mStopUpdate = false;
		private static final int CODE_OK = 200;
		private ListPage mCurrentPage;

		public ListPageUpdateRunnable() {
			mStopUpdate = false;
		}

		public ListPageUpdateRunnable(ListPage currentPage) {
			mStopUpdate = false;
			mCurrentPage=currentPage;
		}

		public void stopUpdateRunnable() {
			mStopUpdate = true;
		}

		public void run() {
			if (mStopUpdate || mCurrentPage==null) {
				return;
			}
			String browserid = Controller.getInstance().getBrowserId();
			String version = Controller.getInstance().getVersion();
			String sessionId = SessionIdUtils.getInstance(mContext).getSessionId();
			// A session id of "#" ends the run without contacting the server.
			if(sessionId != null && sessionId.equals("#")){
				return;
			}
			ListPageRequest request = new ListPageRequest(browserid,version,mCurrentPage,sessionId);

			String response = "";

			RemoteService remoteService = RemoteService.getInstant(LIST_PAGE_UPDATE_SERVER);
			try {
				response = remoteService.invoke(request, String.class, mContext);

				if (mStopUpdate) {
					return;
				}
				try {
					// The response is JSON with "tag", "code" and "data". A tag other than
					// LIST_PAGE_TAG calls onUpdateError. A code other than 200 calls
					// onUpdateLatest, and code 491 also drops the stored session id. A non-numeric
					// code throws NumberFormatException, which the outer handler catches.
					JSONObject obj = new JSONObject(response);
					String tag = obj.getString("tag");
					if (!LIST_PAGE_TAG.equals(tag)) {
						if(mCurrentPage!=null)
						{
							onUpdateError();
						}
						return;
					}
					int code = Integer.parseInt(obj.getString("code"));

					if (code != CODE_OK) {
						if (code == 491){
							SessionIdUtils.getInstance(mContext).destorySessionId();
						}
						if(mCurrentPage!=null)
						{
							onUpdateLatest();
						}
					}else{
						if(mCurrentPage!=null){
							String data = obj.getString("data");
							if (data != null && !data.equals("")) {
								// writeHTMLStrToFile returns "" on failure; new File("") does not
								// exist, so onUpdateFinish then returns false and nothing is
								// reloaded.
								String cacheFileName =writeHTMLStrToFile(data);

								if(mStopUpdate){
									return;
								}
								if(onUpdateFinish(cacheFileName)){
									listPageUpdated=true;
									NavSite.getInstance().reloadListPageContent();
								}
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onUpdateError(){

	}

	public void onUpdateLatest(){

	}

	/**
	 * Parses the new file and, whenever parsing succeeds, records its path and the current time in
	 * preferences. It returns true only when neither the new nor the current page has content flag
	 * "0", after copying the content flag, id, local path, URL and version into mCurrentListPage.
	 * In the other cases only the preferences change, so the new file is picked up on the next
	 * first load. A missing file or failed parse returns false and leaves preferences untouched.
	 */
	public boolean onUpdateFinish(String cacheFileName){
		boolean result =false;
		File cacheFile = new File(cacheFileName);
		if (cacheFile != null && cacheFile.exists()) {


			InputStream fileInputStream = null;
			try {
				fileInputStream =  new FileInputStream(cacheFile);
				ListPage tempListPage=null;
				if(fileInputStream!=null)
				{
					tempListPage = HtmlParseUtils.getListPageInfoFromHTML(fileInputStream);
				}

				if (tempListPage != null) {
					if(!tempListPage.getPagecontent().equals(ListPageNoContent)){
						if(mCurrentListPage.getPagecontent().equals(ListPageNoContent)){
							Controller.getInstance().PreferencesPutString(LISTPAGE_URL, cacheFileName);
							Controller.getInstance().PreferencesPutLong(LISTPAGE_LAST_UPDATE_TIME, System.currentTimeMillis());
							result=false;
						}else{
							mCurrentListPage.setPagecontent(tempListPage.getPagecontent());
							mCurrentListPage.setPageId(tempListPage.getPageId());
							mCurrentListPage.setPageLocalUrl(cacheFileName);
							mCurrentListPage.setPageUrl(tempListPage.getPageUrl());
							mCurrentListPage.setPageVersion(tempListPage.getPageVersion());

							Controller.getInstance().PreferencesPutString(LISTPAGE_URL, cacheFileName);
							Controller.getInstance().PreferencesPutLong(LISTPAGE_LAST_UPDATE_TIME, System.currentTimeMillis());

							result=true;
						}
					}else{
						Controller.getInstance().PreferencesPutString(LISTPAGE_URL, cacheFileName);
						Controller.getInstance().PreferencesPutLong(LISTPAGE_LAST_UPDATE_TIME, System.currentTimeMillis());
						result=false;
					}


				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}



		}
		return result;
	}

	private class ListPageRequest{

		/**
		 * Passed to RemoteService.invoke as the request; id and pageversion stay null when no page
		 * is given.
		 */
		private String tag=LIST_PAGE_TAG;
		private String optype=LIST_PAGE_OPTYPE;
		private String browserid;
		private String version;
		private String id;
		private String pageversion;
		private String sessionid;

		public ListPageRequest(String browserid,String version,ListPage listpage,String sessionid){
			this.browserid=browserid;
			this.version =version;

			if(listpage!=null){
				this.id= listpage.getPageId();
				this.pageversion= listpage.getPageVersion();
			}
			this.sessionid = sessionid;
		}


	}


	public ListPageContent getListPageContent(Context context,boolean firstLoad,boolean haveListPage){

		ListPageContent listPageContent=null;

		// Without a page, only loadListPage runs (which may start an update), and null is
		// returned.
		if(haveListPage){
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ListPage currentListPage = getCurrentListPage(context,firstLoad);
			if(currentListPage!=null){

				listPageContent=(ListPageContent) layoutInflater.inflate(R.layout.list_page_content, null);
				// setmTabManager comes before listPageContentCreate because initListPageContent
				// hands the tab manager to its web view client. The view gets its page but loads
				// nothing until loadCurrentLocalUrl is called.
				listPageContent.setContext(context);
				listPageContent.setmTabManager(TabManager.getInstant());
				listPageContent.listPageContentCreate(layoutInflater);
				listPageContent.setCurrentListPage(currentListPage);

			}
		}else{
			loadListPage(firstLoad,true);
		}

		return listPageContent;
	}

	public ListPage getCurrentListPage(Context context,boolean firstLoad){

		// Loads with needUpdate true only when no page is held; context is not used.
		if(mCurrentListPage==null){
			loadListPage(firstLoad,true);
		}

		return mCurrentListPage;
	}



}
