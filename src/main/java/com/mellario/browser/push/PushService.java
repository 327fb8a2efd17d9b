/*
 * Polls a push server and turns its reply into notifications and scheduling settings. Each start
 * runs onHandleIntent on the IntentService worker thread: it rate-limits by the time of the last
 * notification, starts PushRunnable on its own thread, then reschedules the next start through an
 * alarm. PushRunnable sends a PushRequest, stores the reply's settings through PushUtils, and
 * hands parsed items to sendMessages, which posts them one by one to the PushHandler made in
 * onCreate. mContext and mHandler are set only in onCreate; startPushService and cancel build
 * matching PendingIntents so one can cancel what the other scheduled.
 */
package com.mellario.browser.push;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.sessionid.SessionIdManager;
import com.mellario.browser.utils.RemoteService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends IntentService {

	private static final String TAG = "PushService";
	private static final String LAST_NOTIFICATION_ID = "last_notification_id";
	private static final String LAST_NOTIFICATION_TIME = "last_notification_time";
	/**
	 * 6,000 ms; isShowNotification needs at least this much time since the last notification.
	 * Example: last at 10,000 and now 15,000 gives 10,000 <= 9,000, so no poll.
	 */
	private static final long mNotifiInterval = 1000 * 6L;

	private static final int PUSH_ALARM_REQUEST_CODE = 20000;

	/**
	 * Built lazily on the first intent and reused by every later poll thread.
	 */
	private PushRunnable mPushRunnable;
	/**
	 * Set in onCreate, which runs on the main thread, so items posted from the poll thread are
	 * shown on the main looper.
	 */
	private android.os.Handler mHandler;
	private static final int HANDLER_SENT_MESSAGE = 1;

	private Context mContext;

	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * 1小时
	 */
	private final static int mInterval = 1000 * 60 * 60 ;
	
	/**
	 * push请求参数类
	 */
	private class PushRequest {
		private String tag;	// 标记，为PushRunnable.PUSH_TAG
		private String optype = "browserPushNews";	// 默认值是‘browserPushNews’
		private String browserId;	// 浏览器的唯一标识
		private long loginTime;	// 取首次的激活时间
		private String sessionid;	//请求参数里需要session id
		
		/**
		 * Reads the first push time and the session id through mContext, so it must be built after
		 * onCreate has set that field.
		 */
		public PushRequest(String tag, String browserId) {
			super();
			this.tag = tag;
			this.browserId = browserId;
			
			//获取第一次登陆的时间戳
			loginTime = PushUtils.getFirstPsuhTime(mContext);
			// createInstance runs first so that getInstance has an instance to return.
			SessionIdManager.createInstance(mContext);
			sessionid = SessionIdManager.getInstance().getSessionId();
		}
	}

	private class PushRunnable implements Runnable {

		private static final String PUSH_TAG = "SDFQ34RKL";
		/**
		 * Checked after the remote call returns; when true the reply is ignored.
		 */
		private volatile boolean mToStop = false;

		@Override
		public void run() {
			PushRequest request = new PushRequest(PUSH_TAG, ConfigManager.getBrowserId());
			RemoteService remote = RemoteService
					.getInstant(ConfigManager.getMetaDataString("push_server"));
			String pushResult;
			try {
				pushResult = remote.invoke(request, String.class,
						PushService.this.mContext);

				// A null or empty reply changes nothing.
				if (!mToStop && pushResult != null && !pushResult.equals("")) {

					JSONObject jsonObject = new JSONObject(pushResult);
					final String tag = jsonObject.getString("tag");
					final String errorCode = jsonObject.getString("code");
					final String errorCodeSession = "491";
					// A reply with a different tag or code "500" ends the run before any setting
					// is stored.
					if (!PUSH_TAG.equals(tag) || "500".equals(errorCode)) {
						//Exception
						return;
					}
					// Code "491" discards the cached session id and ends the run; nothing else in
					// this reply is applied.
					if (errorCodeSession.equals(errorCode)) {
						SessionIdManager.getInstance().destorySessionId();
						return;
					}
					// 是否自动推送push消息
					final int autoPush = jsonObject.getInt("autoPush");
					PushUtils.setAutoPush(PushService.this.mContext, autoPush);

					// 用户第一次登录的时间戳
					final long loginTime = jsonObject.getLong("loginTime");
					// Only positive values are stored; zero or negative keeps the earlier setting.
					// The same rule holds for the two intervals below.
					if (loginTime > 0) {
						PushUtils.setFirstPushTime(PushService.this.mContext,
								loginTime);
					}

					// 下次请求的时间间隔
					final long pushInterval = jsonObject
							.getLong("pushInterval");
					if (pushInterval > 0) {
						PushUtils.setAlarmInterval(PushService.this.mContext,
								pushInterval);
					}

					// 如果推送关闭下次请求的时间间隔，（后台返回）
					final long disablePushInterval = jsonObject
							.getLong("disablePushInterval");
					if (disablePushInterval > 0) {
						PushUtils.setPushRequestIntervalWhenEnable(
								PushService.this.mContext,
								disablePushInterval);
					}

					// 推送的显示类型，后台返回
					final int notificationType = jsonObject
							.getInt("displayType");
					// Zero is a valid type here; only negatives are ignored.
					if (notificationType >= 0) {
						PushUtils.setNotificationType(
								PushService.this.mContext, notificationType);
					}

					//解析具体的Push消息
					final String pushdataJson = jsonObject.getString("data");
					if (pushdataJson != null && !pushdataJson.equals("")) {
						// A NumberFormatException from a bad pushtime escapes parsePushItems and
						// lands in the general catch, so no item is sent.
						final ArrayList<PushItem> pushItems = parsePushItems(pushdataJson);
						if (pushItems != null) {
							sendMessages(pushItems);
						}

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 构造函数
	 */
	public PushService() {
		super("maopao_news_push");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		
		// An intent carrying cancelIntentId only lowers the notification count when the display
		// type is 1; it neither polls nor reschedules.
		final int cancelIntentId = intent.getIntExtra("cancelIntentId", -1);
		if (cancelIntentId != -1) {
			boolean isNotificationBarTypeAlone = (PushUtils.getNotificationType(mContext) == 1) ? true : false;
			if (isNotificationBarTypeAlone) {
				PushUtils.reduceCurrentNotificationCount();
			}
			return;
		}
		if (mPushRunnable == null) {
			mPushRunnable = new PushRunnable();
		}

		 // Within 6 s of the last notification the poll is skipped, but startPush still schedules
		 // the next start.
		 if (isShowNotification(this)) {
			 
			// sleep 2S
			 try {
				Thread.sleep(2 * 1000);
				 } catch (InterruptedException e) {
					e.printStackTrace();
				 }
			 
			 if (PushUtils.isNetworkAvailable(mContext)) {
				 if (PushUtils.isAutoPost(mContext)) {
					 // The poll runs on its own thread, so sendMessages' sleeps do not hold this
					 // worker.
					 new Thread(mPushRunnable).start();
					 // Recorded when the poll thread starts, not when it finishes.
					 PushUtils.setLastPushTime(mContext, System.currentTimeMillis());
				 }
				 startPush();
			 } else {
				 // Without a network the pending alarm is cancelled and nothing is rescheduled.
				 cancel(mContext);
			 }
		 } else {
			 startPush();
		 }

	}

	/**
	 * 保存最后一次发送的推送消息id
	 * 
	 * @param pushId
	 *            推送消息id
	 */
	@SuppressWarnings("unused")
    private void setLastNotifiPushId(final Context ctx, final String pushId) {
		SharedPreferences perf = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		perf.edit().putString(LAST_NOTIFICATION_ID, pushId).commit();
	}

	/**
	 * 获取最后一次发送的推送消息id
	 * 
	 * @param ctx
	 *            应用程序上下文
	 * @return 推送消息IDD
	 */
	private String getLastNotifiPushId(final Context ctx) {
		SharedPreferences perf = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return perf.getString(LAST_NOTIFICATION_ID, "");
	}

	/**
	 * 保存最后一次发送的推送消息时间
	 * 
	 * @param time
	 *            最后一次发送消息的时间
	 */
	private void setLastNotifiTime(final Context ctx, final Long time) {
		SharedPreferences perf = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		perf.edit().putLong(LAST_NOTIFICATION_TIME, time).commit();
	}

	/**
	 * 获取最后一次发送的推送消息时间
	 * 
	 * @param ctx
	 *            应用程序上下文
	 * @return 上一次发送推送消息的时间
	 */
	private long getLastNotifiTime(final Context ctx) {
		SharedPreferences perf = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return perf.getLong(LAST_NOTIFICATION_TIME, 0);
	}

	/**
	 * 
	 * @param context
	 *            上下文
	 * @return 判断是否可以显示通知，单条消息显示需要判断两条显示的时间间隔，如果不小于6秒返回true，否则返回false
	 */
	private boolean isShowNotification(Context context) {
		// The default of 0 makes the first check always pass.
		final long lastTime = getLastNotifiTime(context);
		final long currentTime = System.currentTimeMillis();
		if (lastTime <= currentTime - mNotifiInterval) {
			return true;
		}
		return false;
	}

	/**
	 * Compares against the id kept under LAST_NOTIFICATION_ID; a null or empty id never counts as
	 * shown.
	 */
	public boolean isNotificationed(Context context, String pushid) {
		if (pushid == null || pushid.equals("")) {
			return false;
		}
		final String lastPushId = getLastNotifiPushId(context);
		if (pushid.equals(lastPushId)) {
			return true;
		}
		return false;

	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		mHandler = new PushHandler(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 解析Json得到推送消息
	 * 
	 * @param pushdataJson
	 *            push数据Json串
	 * @return 消息体列表
	 */
	private ArrayList<PushItem> parsePushItems(String pushdataJson) {
		// Stays null for empty input or an unparsable array; a bad element after good ones returns
		// the items parsed so far.
		ArrayList<PushItem> items = null;

		try {
			if (pushdataJson != null && !pushdataJson.equals("")) {
				JSONArray jsonArray = new JSONArray(pushdataJson);
				items = new ArrayList<PushItem>();
				JSONObject jsonObject;
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);
						if (jsonObject != null) {
							PushItem pushItem = new PushItem();
							pushItem.setDescription(jsonObject
									.getString("content"));
							pushItem.setTitle(jsonObject.getString("title"));
							pushItem.setId(jsonObject.getString("id"));
							pushItem.setType(jsonObject.getString("pushtype"));
							pushItem.setUrl(jsonObject.getString("url"));
							pushItem.setFromDate(Long.parseLong(jsonObject
									.getString("pushtime")));
							items.add(pushItem);

						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * 发出推送消息
	 * 
	 * @param items
	 *            推送消息
	 */
	private void sendMessages(final ArrayList<PushItem> items) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				// Each item goes as its own message so the handler shows them one at a time.
				Message msg = mHandler.obtainMessage(HANDLER_SENT_MESSAGE);
				msg.obj = items.get(i);
				mHandler.sendMessage(msg);
				// 等待10秒在弹出后面的通知
				setLastNotifiTime(this, System.currentTimeMillis());
				try {
					// Spaces items 10 s apart; three items keep the poll thread busy about 30 s,
					// and the time written just above keeps new polls off meanwhile.
					Thread.sleep(10000L);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 释放Push请求启动服务
	 * 
	 */
	public static void startPushService(final Context ctx) {
		startPushService(ctx, 0);

	}

	/**
	 * 
	 * @param ctx
	 * @param interval 时间间隔
	 */
	public static void startPushService(final Context ctx, final int interval) {
		// No extras and request code 0, the same as in cancel, so cancel can match this
		// PendingIntent.
		Intent alarmIntent = new Intent(ctx, PushService.class);
		PendingIntent sender = PendingIntent.getService(ctx, 0, alarmIntent,
				PendingIntent.FLAG_ONE_SHOT);
		// An interval of zero or less clears any pending alarm and starts the service at once;
		// otherwise only an alarm is set.
		if (interval <= 0) {
			PushUtils.alarmCancel(ctx, sender);
			ctx.startService(alarmIntent);
		} else {
			PushUtils.alarmStart(ctx, sender, interval);
		}
	}

	/**
	 * 开启应用之后启动的请求，等待后台推送数据
	 * 
	 */
	private void startPush() {
		// Holds the server's last positive pushInterval.
		final long interval = PushUtils.getAlarmInterval(mContext);
		if (PushUtils.isNetworkAvailable(mContext)) {
			// Values above 2,147,483,647 are capped at that limit before the cast.
			PushService.startPushService(getApplicationContext(),
					(int) Math.min(interval, Integer.MAX_VALUE));
		}

	}

	public static void cancel(final Context ctx) {
		Intent alarmIntent = new Intent(ctx, PushService.class);
		PendingIntent sender = PendingIntent.getService(ctx, 0, alarmIntent,
				PendingIntent.FLAG_NO_CREATE);
		PushUtils.alarmCancel(ctx, sender);
	}

	

}
