/*
 * Caches server-supplied text and image ads in a local database and refreshes them from a remote
 * server, keeping database writes and network calls off the caller's thread. Public Mgr methods
 * pack their arguments into a Bundle or AdvertisementMessage and post it to a lazily started
 * database HandlerThread. sendAdvertisementMessageToServer posts to a separate network
 * HandlerThread that calls the server and rewrites a position's rows through those same Mgr
 * methods. Each handler quits its looper once none of its message codes is queued, and the next
 * post starts a fresh thread.
 */
package com.mellario.browser.advertisement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.sessionid.SessionIdManager;
import com.mellario.browser.utils.RemoteService;

import java.lang.reflect.Type;
import java.util.List;

public class AdvertisementManager {
	
	/**
	 * Shared instance; null until createInstance runs and again after destroy, which
	 * sendAdvertisementToServer checks before applying a server reply.
	 */
	private static AdvertisementManager mInstance = null;
	
	private HandlerThread mNetworkThread;
	private AdvertisementNetworkThreadHandler mNetworkHandler;
	private AdvertisementDatabase mDatabase;
	private HandlerThread mDatabaseThread;
	private AdvertisementDbThreadHandler mDatabaseHandler;
	private Context mContext;
	private int mBrowserId;
	private SessionIdManager mSessionIdManager;
	private String mTerminalInfo;
	/**
	 * Time in milliseconds of the last server request for position 6; 0 means none yet, so the
	 * next request for that position is not throttled.
	 */
	private Long mWebViewUpdateTime;
	
	
	/**
	 * Only the database object is built here; both threads and their handlers are created by the
	 * first post that needs them.
	 */
	private AdvertisementManager(Context context,int browserid,String terminalInfo,SessionIdManager sessionIdManager){
		mNetworkThread = null;
		mNetworkHandler = null;
		mDatabase = null;
		mDatabaseThread = null;
		mDatabaseHandler = null;
		mContext = null;
		mBrowserId = 0;
		mSessionIdManager = null;
		mTerminalInfo = null;
		mWebViewUpdateTime = 0L;
		
		mContext = context;
		mBrowserId = browserid;
		mSessionIdManager = sessionIdManager;
		mTerminalInfo = terminalInfo;
		mDatabase = new AdvertisementDatabase(context);
	}
	
	/**
	 * Arguments are used only on the first call; later calls return the existing instance
	 * unchanged until destroy clears it.
	 */
	public static AdvertisementManager createInstance(Context context,int browserid,String terminalInfo,SessionIdManager sessionIdManager){
		if(mInstance == null){
			mInstance = new AdvertisementManager(context,browserid,terminalInfo,sessionIdManager);
		}
		return mInstance;
	}
	
    /**
     * Returns null before createInstance or after destroy.
     */
    public static  AdvertisementManager getInstance(){
		return mInstance;
	}
	
    /**
     * Runs on the database thread in response to ADVERTISEMENT_CLOSE_DATABASE. It stops both
     * loopers, then releases the database. Messages handled after this are skipped because
     * mDatabase is null, and their thread still quits once its queue is empty.
     */
    public synchronized void destroyLocal(){
    	synchronized ( mDatabaseHandler ) {
			if ( mDatabaseHandler.threadIsAlive ) {
				mDatabaseHandler.threadIsAlive = false;
				mDatabaseHandler.getLooper().quit();
			}
			mDatabaseHandler = null;
		}
		
		if(mNetworkHandler != null){
			synchronized ( mNetworkHandler ) {
				if ( mNetworkHandler.threadIsAlive ) {
					mNetworkHandler.threadIsAlive = false;
					mNetworkHandler.getLooper().quit();
				}
				mNetworkHandler = null;
			}
		}
		mDatabase.destroy();
		mDatabase = null;
    }
	
	/**
	 * The close is queued behind pending database work, so earlier inserts and deletes run before
	 * destroyLocal releases the database; mInstance is cleared at once, so a server reply arriving
	 * later is dropped.
	 */
	public void destroy(){
		if(mInstance != null){
			MgrAdCloseDatabase();
			mInstance = null;
		}
	}
	
	public int getBrowserId(){
		return this.mBrowserId;
	}
	
	/**
	 * Setting 0 lifts the throttle for position 6 on its next request.
	 */
	public void setWebViewUpdateTime(Long time){
		mWebViewUpdateTime = time;
	}
	
	/**
     * 创建一个线程.负责数据库操作，异步操作
     * 
     */
	private synchronized void createDatabaseThread(){
		boolean createThreadFlag = false;
		if(mDatabaseHandler != null){
			synchronized( mDatabaseHandler){
				if( ! mDatabaseHandler.threadIsAlive){
					createThreadFlag = true;
				}
			}
		}
		
		if( mDatabaseHandler == null || createThreadFlag ){
			mDatabaseThread = new HandlerThread("Advertisement Database Thread");
			mDatabaseThread.start();
			mDatabaseHandler = new AdvertisementDbThreadHandler(mDatabaseThread.getLooper());
		}
	}

	/**
     * 查询广告数据库，获取图片或文字广告
     *
     * @param handler             回调处理对象
     * @param blockid            广告位
     * @param position            广告位号
     * 
     */
	public synchronized void MgrGetDatabaseRecord(AdvertisementBlock block,Handler handler, int blockid, int position) {
		// The result comes back on the given handler, not as a return value; see
		// HandlerAdvertisementGetRecord for the reply codes.
		createDatabaseThread();
		synchronized (mDatabaseHandler) {
			Message msg = mDatabaseHandler.obtainMessage(mDatabaseHandler.ADVERTISEMENT_GET_RECORD);
			AdvertisementMessage advertmsg = new AdvertisementMessage(block,handler,blockid,position);
			msg.obj = advertmsg;
			mDatabaseHandler.sendMessage(msg);
		}
	}

    /**
     * 向文字广告数据表中插入数据
     * @param blockid 广告位id
     * @param adid 广告 id
     * @param position 广告位号
     * @param iconurl 广告图片url
     * @param color 图片默认颜色
     * @param content 广告内容文字
     * @param adurl 广告链接url
     * @param show 内部状态，标记广告是否已经展示，0:未展示，1：已展示
     * 
     */
	public synchronized void MgrAdTextInsertRow(int blockid,long adid,int position,String iconurl,String color,String content,String adurl,int show) {
		createDatabaseThread();
		synchronized (mDatabaseHandler) {
			Bundle bundle = new Bundle();
			bundle.putInt("blockid", blockid);
			bundle.putLong("adid", adid);
			bundle.putInt("position", position);
			bundle.putString("iconurl", iconurl);
			bundle.putString("color", color);
			bundle.putString("content", content);
			bundle.putString("adurl", adurl);
			bundle.putInt("show", show);
			Message msg = mDatabaseHandler.obtainMessage(mDatabaseHandler.ADVERTISEMENT_TEXT_INSERT_ROW);
			msg.obj = bundle;
			mDatabaseHandler.sendMessage(msg);
		}
	}
	
    /**
     * 向图片广告数据表中插入数据
     * @param blockid 广告位id
     * @param adid 广告 id
     * @param position 广告位号
     * @param imageurl 广告图片url
     * @param content 广告图片alt属性文字
     * @param adurl 广告链接url
     * @param show 内部状态，标记广告是否已经展示，0:未展示，1：已展示
     * 
     */
	public synchronized void MgrAdImageInsertRow(int blockid,long adid,int position,String imageurl,String content,String adurl,int show) {
		createDatabaseThread();
		synchronized (mDatabaseHandler) {
			Bundle bundle = new Bundle();
			bundle.putInt("blockid", blockid);
			bundle.putLong("adid", adid);
			bundle.putInt("position", position);
			bundle.putString("imageurl", imageurl);
			bundle.putString("content", content);
			bundle.putString("adurl", adurl);
			bundle.putInt("show", show);
			Message msg = mDatabaseHandler.obtainMessage(mDatabaseHandler.ADVERTISEMENT_IMAGE_INSERT_ROW);
			msg.obj = bundle;
			mDatabaseHandler.sendMessage(msg);
		}
	}

    /**
     * 删除一条文字广告数据记录
     *
     * @param position 广告位置
     * 
     */
	public synchronized void MgrAdTextDeleteByPosition(int position) {
		// The int position is boxed into msg.obj and unboxed by the handler.
		createDatabaseThread();
		synchronized (mDatabaseHandler) {
			Message msg = mDatabaseHandler.obtainMessage(mDatabaseHandler.ADVERTISEMENT_TEXT_DELETE_BY_POSITION);
			msg.obj = position;
			mDatabaseHandler.sendMessage(msg);
		}
	}

    /**
     * 删除一条图片广告数据记录
     *
     * @param position 广告位置
     * 
     */
	public synchronized void MgrAdImageDeleteByPosition(int position) {
		createDatabaseThread();
		synchronized (mDatabaseHandler) {
			Message msg = mDatabaseHandler.obtainMessage(mDatabaseHandler.ADVERTISEMENT_IMAGE_DELETE_BY_POSITION);
			msg.obj = position;
			mDatabaseHandler.sendMessage(msg);
		}
	}

    /**
     * 更新文字广告是否已经展示，即当前内部状态
     *
     * @param blockid 广告位id
     * @param adid 广告id
     * 
     */
	public synchronized void MgrAdTextUpdateCurrentAdId(int blockid, int adid) {
		createDatabaseThread();
		synchronized (mDatabaseHandler) {
			Bundle bundle = new Bundle();
			bundle.putInt("adid", adid);
			bundle.putInt("blockid", blockid);
			Message msg = mDatabaseHandler.obtainMessage(mDatabaseHandler.ADVERTISEMENT_TEXT_UPDATE_CURRENT_ADID);
			msg.obj = bundle;
			mDatabaseHandler.sendMessage(msg);
		}
	}

    /**
     * 更新图片广告是否已经展示
     *
     * @param blockid 广告位id
     * @param adid 广告id
     * 
     */
	public synchronized void MgrAdImageUpdateCurrentAdId(int blockid, int adid) {
		createDatabaseThread();
		synchronized (mDatabaseHandler) {
			Bundle bundle = new Bundle();
			bundle.putInt("adid", adid);
			bundle.putInt("blockid", blockid);
			Message msg = mDatabaseHandler.obtainMessage(mDatabaseHandler.ADVERTISEMENT_IMAGE_UPDATE_CURRENT_ADID);
			msg.obj = bundle;
			mDatabaseHandler.sendMessage(msg);
		}
	}

    /**
     * 更新服务器设置的广告刷新周期，单位毫秒
     *
     * @param expiretime 服务器设置的广告刷新周期，单位毫秒
     * @param position 广告位位置
     * 
     */
	public void MgrAdExpireTimeUpdateByPosition(long expiretime,int position) {
		// Unlike the row operations, this calls the database directly on the caller's thread (the
		// network thread when reached from a server reply) instead of queueing.
		mDatabase.AdExpireTimeUpdateByPosition(expiretime, position);
	}

    /**
     * 获取服务器设置的广告刷新周期，单位毫秒
     *
     * @param position 广告位位置
     * @return 服务器设置的广告刷新周期，单位毫秒
     * 
     */
	public long MgrAdGetExpireTimeUpdateByPosition(int position) {
		return mDatabase.AdGetExpireTimeUpdateByPosition(position);
	}

    /**
     * 关闭数据库
     * 
     */
	public synchronized void MgrAdCloseDatabase() {
		// Starts a database thread if none is alive, so the close message always has a looper to
		// run on.
		createDatabaseThread();
		synchronized (mDatabaseHandler) {
			Message msg = mDatabaseHandler.obtainMessage(mDatabaseHandler.ADVERTISEMENT_CLOSE_DATABASE);
			mDatabaseHandler.sendMessage(msg);
		}
	}

    /**
     * 发送广告上行消息内容
     *
     * @param blockid 广告位id
     * @param position 广告位位置
     * 
     */
	public synchronized void sendAdvertisementMessageToServer(AdvertisementBlock block, Handler handler, int blockid, int position) {
		// Each call queues one request; requests for several positions run one after another on
		// the single network thread.
		createNetworkThread();
		synchronized (mNetworkHandler) {
			Message msg = mNetworkHandler.obtainMessage(mNetworkHandler.ADVERTISEMENT_SEND_RECORDS_TO_SERVER_MSG);
			AdvertisementMessage advertmsg = new AdvertisementMessage(block,handler,blockid,position);
			msg.obj = advertmsg;
			mNetworkHandler.sendMessage(msg);
		}
	}

    /**
     * 创建和server联系的网络线程
     * 
     */
	private void createNetworkThread() {
		// Not synchronized itself; its only caller holds the manager lock while it runs.
		boolean createThreadFlag = false;
		if(mNetworkHandler != null){
			synchronized( mNetworkHandler){
				if( ! mNetworkHandler.threadIsAlive){
					createThreadFlag = true;
				}
			}
		}
		
		if( mNetworkHandler == null || createThreadFlag ){
			mNetworkThread = new HandlerThread("Advertisement Network Thread");
			mNetworkThread.start();
			if (mNetworkThread.getLooper() != null) {
				mNetworkHandler = new AdvertisementNetworkThreadHandler(mNetworkThread.getLooper());
			}
		}
	}

    /**
     * 向服务器发送上行消息，接收回传广告
     *
     * @param blockid 广告位id
     * @param position 广告位位置
     * 
     */
	private void sendAdvertisementToServer(AdvertisementBlock block,int browserid, int blockid, int position) {
		// Runs on the network thread and blocks there: the session id, server call and reply
		// parsing all happen synchronously.
		String sessionid = mSessionIdManager.getSessionId();
		AdvertisementRequest obj = new AdvertisementRequest("SDFQ34R", sessionid, mTerminalInfo, mBrowserId, blockid);
		String serverUrl = ConfigManager.getMetaDataString("advert_update_server");
		RemoteService service = RemoteService.getInstant(serverUrl);
		try {
			// Position 6 is throttled: the request goes out only once elapsed time plus 30000 ms
			// reaches the stored expire time. Example: last request at T, now T+60000, expire
			// 120000: 60000+30000=90000 < 120000, so it returns; at T+90000 the sum is 120000 and
			// the request proceeds.
			if(position == 6){
				if(this.mWebViewUpdateTime != 0L && ((System.currentTimeMillis() - this.mWebViewUpdateTime+30000L) < MgrAdGetExpireTimeUpdateByPosition(position))){
					return;
				}
				// The time is stamped before the call, so a failed request still starts a new
				// wait.
				this.mWebViewUpdateTime = System.currentTimeMillis();
			}
			String returnStr = service.invoke(obj, String.class, mContext);
			// A destroy during the blocking invoke leaves mInstance null, and the reply is then
			// ignored.
			if (mInstance != null) {
				Gson gson = new Gson();
				Type type = new TypeToken<UpStreamAdvertResponse>(){}.getType();
				UpStreamAdvertResponse response = gson.fromJson(returnStr, type);
				if (null != response) {
					// A reply whose tag differs from the one sent in the request is ignored.
					if ((null == response.getTag())  || (!response.getTag().equals("SDFQ34R"))) {
						return;
					}
					if (500 == response.getCode()) {
						return;
					}
					if (491 == response.getCode()) {
						// 会话无效，重新请求
						mSessionIdManager.destorySessionId();
						// Clearing the stamp just written keeps the retry for position 6 from
						// being throttled by it.
						if(position == 6){
							this.mWebViewUpdateTime = 0L;
						}
						// The retry recurses on the same network thread with a fresh session, so
						// it runs before any queued request.
						sendAdvertisementToServer(block,browserid,blockid,position);
						return;
					}
					if (mInstance != null) {
						// Type 3 fills the position with text ads and type 1 with image ads; both
						// first clear text and image rows. Deletes and inserts are queued in that
						// order on one database looper, so they apply in that order, and each new
						// row is marked show 0.
						if (3 == response.getType()) {
							MgrAdImageDeleteByPosition(position);
							MgrAdTextDeleteByPosition(position);
							MgrAdExpireTimeUpdateByPosition(response.getExpire(), position);
							if ((null != response.getAdvs()) && (response.getAdvs().size() >= 0)) {
								for (AdvertisementInfoDO adv : response.getAdvs()) {
									MgrAdTextInsertRow(blockid, adv.getId(), position, adv.getImage(), adv.getColor(), adv.getText(), adv.getHref(), 0);
								}
							}
							// Called right after the row messages are queued, on the network
							// thread.
							block.refreshAdvertisementBlock();
						}
						if (1 == response.getType()) {
							MgrAdImageDeleteByPosition(position);
							MgrAdTextDeleteByPosition(position);
							MgrAdExpireTimeUpdateByPosition(response.getExpire(), position);
							if ((null != response.getAdvs()) && (response.getAdvs().size() >= 0)) {
								for (AdvertisementInfoDO adv : response.getAdvs()) {
									MgrAdImageInsertRow(blockid, adv.getId(), position, adv.getImage(), adv.getText(), adv.getHref(), 0);
								}
							}
							block.refreshAdvertisementBlock();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles only the send code, calling the server inline on this thread.
	 */
	private class AdvertisementNetworkThreadHandler extends Handler {
		//发送服务器上行消息
		public static final int ADVERTISEMENT_SEND_RECORDS_TO_SERVER_MSG = 0;
		
		/**
		 * Cleared when the looper quits; createNetworkThread reads it to decide whether to start a
		 * new thread.
		 */
		public boolean threadIsAlive;

		public AdvertisementNetworkThreadHandler(Looper looper) {
			super(looper);
			threadIsAlive = true;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ADVERTISEMENT_SEND_RECORDS_TO_SERVER_MSG:
					AdvertisementMessage advertmsg = (AdvertisementMessage) msg.obj;
					if(advertmsg != null)sendAdvertisementToServer(advertmsg.getBlock(),mBrowserId, advertmsg.getBlockid(), advertmsg.getPosition());
					// Checked under the manager lock, so a send posted concurrently is either seen
					// here or finds threadIsAlive false and starts a new thread.
					synchronized (AdvertisementManager.this) {
						if(!hasMessages(ADVERTISEMENT_SEND_RECORDS_TO_SERVER_MSG)){
							threadIsAlive = false;
							getLooper().quit();
						}
					}
					break;
			}
		}
	}
	
	/**
	 * Serialises all ad row work on one looper; its eight message codes, -1 through 6, are each
	 * checked before the looper quits.
	 */
	private class AdvertisementDbThreadHandler extends Handler {
		// 数据库操作消息类型
		public  static final int ADVERTISEMENT_GET_RECORD  =-1;
		public static final int ADVERTISEMENT_TEXT_INSERT_ROW = 0;
		public static final int ADVERTISEMENT_TEXT_DELETE_BY_POSITION =1;
		public static final int ADVERTISEMENT_TEXT_UPDATE_CURRENT_ADID = 2;
		public static final int ADVERTISEMENT_IMAGE_INSERT_ROW = 3;
		public static final int ADVERTISEMENT_IMAGE_DELETE_BY_POSITION = 4;
		public static final int ADVERTISEMENT_IMAGE_UPDATE_CURRENT_ADID = 5;
		public static final int ADVERTISEMENT_CLOSE_DATABASE = 6;
		public  volatile boolean threadIsAlive;

		public AdvertisementDbThreadHandler(Looper looper) {
			super(looper);
			threadIsAlive = true;
		}

		@Override
		public void handleMessage(Message msg) {
			// Once destroyLocal has released the database, remaining messages are dropped, and the
			// looper still quits when the queue is empty.
			if(mDatabase == null){checkDbThreadHandlerMessagesExist();return;}
			switch (msg.what) {
			case ADVERTISEMENT_GET_RECORD:
				AdvertisementMessage advertmsg = (AdvertisementMessage) msg.obj;
				if(advertmsg != null)HandlerAdvertisementGetRecord(advertmsg.getHandler(),advertmsg.getBlockid(), advertmsg.getPosition());
				checkDbThreadHandlerMessagesExist();
				break;
			case ADVERTISEMENT_TEXT_INSERT_ROW:
				Bundle bundle = (Bundle) msg.obj;
				// The Mgr insert methods never put a count entry, so getInt("count") yields 0 here
				// and for image rows below.
				mDatabase.AdTextInsertRow(bundle.getInt("blockid"), bundle.getLong("adid"), bundle.getInt("position"),
						bundle.getString("iconurl"), bundle.getString("color"), bundle.getString("content"), bundle.getString("adurl"), bundle.getInt("show"), bundle.getInt("count"));
				
				checkDbThreadHandlerMessagesExist();
				break;
			case ADVERTISEMENT_TEXT_DELETE_BY_POSITION:
				int position = (Integer) msg.obj;
				mDatabase.AdTextDeleteByPosition(position);
				checkDbThreadHandlerMessagesExist();
				break;
			case ADVERTISEMENT_TEXT_UPDATE_CURRENT_ADID:
				Bundle bundleadid = (Bundle) msg.obj;
				mDatabase.AdTextUpdateCurrentAdId(bundleadid.getInt("blockid"), bundleadid.getInt("adid"));
				checkDbThreadHandlerMessagesExist();
				break;
			case ADVERTISEMENT_IMAGE_INSERT_ROW:
				Bundle bundleimage = (Bundle) msg.obj;
				mDatabase.AdImageInsertRow(bundleimage.getInt("blockid"), bundleimage.getLong("adid"), bundleimage.getInt("position"),
						bundleimage.getString("imageurl"), bundleimage.getString("content"), bundleimage.getString("adurl"),
						bundleimage.getInt("show"), bundleimage.getInt("count"));
				checkDbThreadHandlerMessagesExist();
				break;
			case ADVERTISEMENT_IMAGE_DELETE_BY_POSITION:
				int positionimage = (Integer) msg.obj;
				mDatabase.AdImageDeleteByPosition(positionimage);
				checkDbThreadHandlerMessagesExist();
				break;
			case ADVERTISEMENT_IMAGE_UPDATE_CURRENT_ADID:
				Bundle bundleobj = (Bundle) msg.obj;
				mDatabase.AdImageUpdateCurrentAdId(bundleobj.getInt("blockid"), bundleobj.getInt("adid"));
				checkDbThreadHandlerMessagesExist();
				break;
			// No queue check here: destroyLocal quits this looper itself.
			case ADVERTISEMENT_CLOSE_DATABASE:
				AdvertisementManager.this.destroyLocal();
				break;
			}
		}
		
		/**
		 * Quits only when none of the eight codes is pending; called after every handled message
		 * except close.
		 */
		public void checkDbThreadHandlerMessagesExist() {
			synchronized (AdvertisementManager.this) {
				if(!hasMessages(ADVERTISEMENT_GET_RECORD) && 
				   !hasMessages(ADVERTISEMENT_TEXT_INSERT_ROW) &&
		           !hasMessages(ADVERTISEMENT_TEXT_DELETE_BY_POSITION) && 
		           !hasMessages(ADVERTISEMENT_TEXT_UPDATE_CURRENT_ADID) &&
		           !hasMessages(ADVERTISEMENT_IMAGE_INSERT_ROW) &&
				   !hasMessages(ADVERTISEMENT_IMAGE_DELETE_BY_POSITION) &&
				   !hasMessages(ADVERTISEMENT_IMAGE_UPDATE_CURRENT_ADID) &&
				   !hasMessages(ADVERTISEMENT_CLOSE_DATABASE)){
					threadIsAlive = false;
					getLooper().quit();
				}
			}
		}
		
		/**
		 * Replies with what 1 on the caller's handler: arg1 3 with the image list, else arg1 2
		 * with the text list, else arg1 4 with null. Image rows win when both exist, since the
		 * text table is queried only when the image query returns null.
		 */
		public void HandlerAdvertisementGetRecord(Handler handler,int blockid,int position){
			List<AdvertisementImageRecord> imageRecordList = mDatabase.AdImageRecordByBlockIdAndPosition(blockid, position);
			Message msg;
			if(imageRecordList != null){
				msg = handler.obtainMessage(1);
				msg.obj = imageRecordList;
				msg.arg1 = 3;
				handler.sendMessage(msg);
			}else{
				List<AdvertisementTextRecord> textRecordList = mDatabase.AdTextRecordByBlockIdAndPosition(blockid, position);
				if(textRecordList != null){
				    msg = handler.obtainMessage(1);
					msg.obj = textRecordList;
					msg.arg1 = 2;
					handler.sendMessage(msg);
				}else{
					msg = handler.obtainMessage(1);
					msg.obj = null;
					msg.arg1 = 4;
					handler.sendMessage(msg);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private class AdvertisementRequest {
		private String tag;             //业务标识符
		private String optype="advert"; //操作类型仅允许值为advert
		private String sessionid;       //会话编号
		private String info;            //手机终端信息
		private int browserid;          //浏览器编号
		private int advblockid;         //广告位编号

		public AdvertisementRequest(String tag, String sessionid, String info, int browserid,
				int advblockid) {
			this.tag = tag;
			this.sessionid = sessionid;
			this.info = info;
			this.browserid = browserid;
			this.advblockid = advblockid;
		}
	}
}
