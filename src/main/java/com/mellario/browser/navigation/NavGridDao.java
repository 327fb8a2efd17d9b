/*
 * Supplies the navigation page data and its icon images through a single instance. getNavPageData
 * parses the bundled default page on first use and prefers the cached page when its id differs or
 * its version is higher. It may then start a background loader, which sends the current id and
 * version to the configured update server and checks the JSON reply. The loader parses the
 * returned page XML, caches it through NavCacheMgr and swaps it in while notifying the listener. A
 * time stamp stored through ConfigManager spaces these update runs.
 */
package com.mellario.browser.navigation;

import android.content.Context;

import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.sessionid.SessionIdManager;
import com.mellario.browser.utils.RemoteService;
import com.mellario.browser.utils.RemoteServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NavGridDao {
	
	/**
	 * Compared with a difference of millisecond clock values, so it is read as milliseconds.
	 */
	private static final int UPDATE_INTERVAL;
	
	private static final String UPDATE_SERVER;
	
	static {
		UPDATE_INTERVAL = ConfigManager.getMetaDataInt("update_interval");
		UPDATE_SERVER = ConfigManager.getMetaDataString("grid_update_server");
	}
	
	/**
	 * 数据访问对象实单实例
	 */
	private static NavGridDao mNavGridDao = null;
	
	/**
	 * NavGridDao的应用环境
	 */
	private Context mContext;
	
	/**
	 * NavPageData数据对象实例
	 */
	private volatile NavPageData mNavPageData;
	
	/**
	 * NavGrid更新处理者
	 */
	private NavGridLoader mNavGridLoader;
	
	/**
	 * NavPageData更新监听器
	 */
	private NavPageDataLoaderListener mNavPageDataLoaderListener;
	
	/**
	 * 缓存地址对应的图片数据列表
	 */
	private Map<String, NavImgData> mImgDataMap;
	
	/**
	 * Set by the constructor and used by destroy to prune the cache folder.
	 */
	private static NavCacheMgr mNavCacheMgr;
	
	/**
	 * 导航页面的默认xml文件路径
	 */
	public static final String DEFAULT_PAGE_FILE_PATH = "file:///android_asset/page/page1.xml";
	
	/**
	 * Created on the first call; later calls return the same instance and ignore their context.
	 */
	public static NavGridDao getInstance(Context context) {
		if (mNavGridDao == null) {
			mNavGridDao = new NavGridDao(context);
		}
		return mNavGridDao;
	}
	
	private NavGridDao(Context context) {
		mContext = context;
		mNavPageData = null;
		mNavGridLoader = null;
		mNavPageDataLoaderListener = null;
		
		mNavCacheMgr = NavCacheMgr.getInstance(mContext);
		mImgDataMap = new HashMap<String, NavImgData>();
	}
	
	public interface NavPageDataLoaderListener {
		
		/**
		 * 当NavPageData已经更新到最新版本时的回调方法
		 * @param oldNavPageData 旧的NavPageData对象
		 * @param newNavPageData 新NavPageData对象的实例，将在内存中代替原有的NavPageData对象
		 **/
		void onNavPageDataUpdated(NavPageData oldNavPageData,
				NavPageData newNavPageData);
	}
		
	/**
	 * 获得一个NavPageData对象
	 * @param updateListener 升级监听器
	 * @return 一个NavPageData对象实例，除非发生错误，否则不会返回<code>null</code>
	 **/
	public NavPageData getNavPageData(NavPageDataLoaderListener updateListener) {	
	
		//内存中的NavPageData还未加载，则依次读取配置文件和缓存文件
		if (mNavPageData == null) {

			try {
				// The bundled page is parsed first as a baseline; if it fails, mNavPageData stays
				// null and the cached page is used as it is.
				mNavPageData = NavPageParser.parsePage(mContext, DEFAULT_PAGE_FILE_PATH);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//读取缓存文件
			String cacheFileName = NavCacheMgr.getInstance(mContext).getCacheFileName(DEFAULT_PAGE_FILE_PATH);
			// Keyed by the default page URL, the same key the loader stores downloads under; with
			// no download the lookup falls back to the asset URL itself, so this is non-null
			// unless a preset maps that key.
			if (cacheFileName != null) {
				NavPageData cachePageData = null;
				
				try {
					cachePageData = NavPageParser.parsePage(mContext, cacheFileName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				//Default page has no data
				if (mNavPageData == null) {
					mNavPageData = cachePageData;
				} else if (cachePageData != null
						&& ((!cachePageData.getId().equals(mNavPageData.getId()))//id not equal
								|| (cachePageData.getVersion() > mNavPageData.getVersion()))) { //version is higher
					// Example: bundled id A version 3 against cached id A version 5 picks the
					// cache, and cached id B version 1 also wins because any id change replaces
					// the bundled page.
					mNavPageData = cachePageData;
				} 
			}
		}
		
		// Runs on every call, not only the first, so each call may start an update once the
		// interval has passed; nothing starts while mNavPageData is null.
		updateNavPageData(mNavPageData, DEFAULT_PAGE_FILE_PATH, updateListener);
		
		return mNavPageData;
	}
	
	/**
	 * 启动一条线程来更新NavPageData
	 * @param url  在服务器上指向页面地图的路径
	 **/
	private void updateNavPageData(NavPageData navPageObj, String url, 
			NavPageDataLoaderListener updateListener) {
		if (navPageObj == null || url == null) {
			return;
		}
		
		//设置NavPageData更新监听器
		mNavPageDataLoaderListener = updateListener;
		
		Date cur = new Date();
		// The stamp is keyed by the default page URL, not the url argument; -1 means no stamp has
		// been written yet.
		Long lastupdate = ConfigManager.getLong(DEFAULT_PAGE_FILE_PATH,
				(Long)(-1L));
		// Example with an interval of 3600000: a stamp of 1000 and a current time of 3601000
		// differ by 3600000, which is enough to start a new loader.
		if (lastupdate == -1L
				|| cur.getTime() - lastupdate >= UPDATE_INTERVAL) {
			//启动更新线程
			if (mNavGridLoader != null) {
				// Only one loader is tracked; the old one is flagged so it will not swap in its
				// page, though its thread may still finish the request and caching.
				mNavGridLoader.stop();
			}
			mNavGridLoader = new NavGridLoader(navPageObj, url);
			new Thread(mNavGridLoader).start();
		}
	}
	
	/**
	 * NavGridLoder线程调用此方法更新NavPageData的实例
	 * 如果更新的数据为空则没有任何操作，否则直接更新实例属性的内容
	 * @param newNavPageData 一个新的NavPageData实例
	 **/
	private void onNavPageDataUpdated(NavPageData newNavPageData) {
		// The stamp is written before the null check, so a non-zero server code also delays the
		// next update by the interval.
		ConfigManager.putLong(DEFAULT_PAGE_FILE_PATH, System.currentTimeMillis());
		if (newNavPageData == null) {
			return;
		}
		
		if (mNavPageDataLoaderListener != null) {
			// The listener gets the old and new objects before the field is replaced, and it is
			// called on the loader thread.
			mNavPageDataLoaderListener.onNavPageDataUpdated(mNavPageData, newNavPageData);
		}
		
		mNavPageData = newNavPageData;
	}
	
	private void onNavPageDataUpdateError() {
		
	}
	
	/**
	 * 停止更新NavPageData
	 **/
	public void stopUpdatingNavPageData() {
		if (mNavGridLoader != null) {
			mNavGridLoader.stop();
		}
	}
	
	/**
	 * 获取URL对应的图片数据，URL为空时使用默认图片
	 */
	public NavImgData getImage(String url) {
		// A null or empty URL maps to the bundled grid icon; each URL gets one NavImgData, created
		// under the map lock on first request and reused after that.
		if (url == null || "".equals(url)) {
			url = "file:///android_asset/images/navgrid.png";
		}
		NavImgData navImgData;
		
		synchronized (mImgDataMap) {
			navImgData = mImgDataMap.get(url);
			if (navImgData == null) {
				navImgData = NavImgData.createInstance(mContext, url);
				mImgDataMap.put(url, navImgData);
			}
			
			return navImgData;
		}
	}
	
	/**
	 * 当不再需要NavGridDao实例时必须调用此方法使NavGridDao实例正确释放
	 **/
	public void destroy() {
		// Stops the loader and every image load, then prunes the cache folder; the singleton
		// reference is kept, so a later getInstance returns this same object.
		if (mNavGridLoader != null) {
			mNavGridLoader.stop();
		}
		
		//停止NavImgData对象加载图片
		Collection<NavImgData> l = mImgDataMap.values();
		for (NavImgData nd : l) {
			if (nd != null) {
				nd.stopLoading();
			}
		}
		
		mNavCacheMgr.clearInvalidCacheItems();
	}
	
	/**
	 * 保存于客户端和服务器通信的数据对象
	 */
	private class UpdateRequest
	{
		/**
		 * 操作类型
		 */
		private String optype = "custbrwupdate";
		
		/**
		 * 上次升级时地图数据文件的id
		 */
		private String id;
		
		/**
		 * 上次更新时的版本号
		 */
		private int version;
		
		/**
		 * 客户端产生的随机字符串
		 */
		private String tag;
		
		private String sessionid;
		
		public UpdateRequest (String id,
									int version,
									String tag)
		{
			this.id = id;
			this.version = version;
			this.tag = tag;
			// The session id is read when the request is built, so each request carries the id
			// current at that moment.
			this.sessionid = SessionIdManager.getInstance().getSessionId();
		}
	}
	
	/**
	 * NavPageData更新处理者
	 * 负责从服务器获取xml格式的NavPageData的数据对象。
	 **/
	private class NavGridLoader implements Runnable {

		
		/**
		 * 传入的待更新的NavPageData对象
		 */
		private NavPageData mUpdateObj;
		
		/**
		 * 用于更新的url
		 */
		private String mUrl;
		
		/**
		 * 用于标识是否更新线程需要终止
		 **/
		private volatile boolean mToStop = false;
		
		public NavGridLoader(NavPageData updateObj, String url) {
			mUpdateObj = updateObj;
			mUrl = url;
		}

		/**
		 * 停止更新NavPageData
		 **/
		public void stop() {
			// Only blocks the final swap in run; the request, parsing and caching go on.
			mToStop = true;
		}
		
		
		private static final int CODE_OK = 0;
		
		/**
		 * 此为更新线程的主体，在此处完成NavPageData对象的更新工作
		 **/
		public void run() {
			UpdateRequest request;
			// The same tag is sent and must come back in the reply's tag field; any other value
			// ends the run without a stamp.
			final String RANDOM_TAG = "SDFQ34R";
			request = new UpdateRequest(mUpdateObj.getId(),
										mUpdateObj.getVersion(),
										RANDOM_TAG);
			RemoteService rs = RemoteService.getInstant(UPDATE_SERVER);
			try {
				String response = rs.invoke(request, String.class, mContext);
				try {
					JSONObject jobj = new JSONObject(response);
					String tag;
					
					//校验JSON对象标识
					tag = jobj.getString("tag");
					if (!RANDOM_TAG.equals(tag)) {
						onNavPageDataUpdateError();
						return;
					}
					
					//校验JSON对象执行情况
					int code;
					// The code arrives as a string; a non-numeric value throws and falls to the
					// outer catch.
					code = Integer.parseInt(jobj.getString("code"));
					if (code != CODE_OK) {
						// A non-zero code means no new page: the stamp is written but the current
						// page stays.
						onNavPageDataUpdated(null);
						return;
					}
					
					//构造待用的NavPageData
					String data = jobj.getString("data");
					
					//构造新的NavPageObj，缓存并启动监听线程
					NavPageData newNavPageObj = null;
					
					InputStream is = null;
					FileOutputStream fos = null;
					
					// The reply data is treated as page XML only when it contains <page; anything
					// else ends the run without a stamp.
					if (mUpdateObj != null && data.contains("<page")) { //data is page xml
						try {
							byte[] dataContent = data.getBytes("UTF-8");
							is = new ByteArrayInputStream(dataContent);
							if (is != null) {
								newNavPageObj = NavPageParser.parsePage(mContext, is);
								
								if (newNavPageObj == null) {
									onNavPageDataUpdateError();
									return;
								}
								
								//cache file to a file
								String cacheFileName = NavCacheMgr.getInstance(mContext).createCacheFile(mUrl, ".xml");
								if (cacheFileName == null) {
									throw new Exception("Failed to create cache file");
								}
								
								fos = new FileOutputStream(new File(cacheFileName));
								int readed = 0;
								int lengthWriting;
								// Writes in chunks of at most BUFFER_SIZE; e.g. 20000 bytes go out
								// as 8192, 8192 and 3616.
								while (readed < dataContent.length) {
									if ((dataContent.length - readed) > BUFFER_SIZE) {
										lengthWriting = BUFFER_SIZE;
									} else {
										lengthWriting = dataContent.length - readed;
									}
									fos.write(dataContent, readed, lengthWriting);
									
									readed += lengthWriting;
								}
								fos.flush();
								
								//Add cache item finally
								NavCacheMgr.getInstance(mContext).addCacheItem(mUrl, cacheFileName);
								
								//Won't update the data if it has been stopped
								if (!mToStop) {
									// The cached file is registered even when the loader was
									// stopped, so a later first load can still choose the
									// downloaded page.
									onNavPageDataUpdated(newNavPageObj);
								}
							} else {
								onNavPageDataUpdateError();
								return;
							}
						} catch (Exception e1) {
							e1.printStackTrace();
							// Parse, file and write failures all end here without a stamp, so the
							// next getNavPageData call may retry at once.
							onNavPageDataUpdateError();
							return;
						} finally {
							try {
								if (is != null) {
									is.close();
								}
								if (fos != null) {
									fos.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else {
						onNavPageDataUpdateError();
						return;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					onNavPageDataUpdateError();
				}
			} catch (RemoteServiceException e) {
				// A failed remote call also leaves the stamp untouched, so the next getNavPageData
				// call may retry.
				onNavPageDataUpdateError();
			}
		}
		
		private static final int BUFFER_SIZE = 8 * 1024;
	}
}
