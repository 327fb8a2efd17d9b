/*
 * Builds and posts push notifications and keeps the push settings. showNotification turns a
 * PushItem into a system notification: tapping it opens an activity through a custom action that
 * carries the item URL, and dismissing it starts PushService. A shared counter tracks how many
 * notifications it has posted, so that in multi-notification mode the screen is cleared before a
 * fourth one is shown. The other methods set and cancel one-shot wake-up alarms, check
 * connectivity, store items in PushDBDao and read or write flags, intervals and timestamps in the
 * default SharedPreferences. isAutoPost combines a config feature flag, the stored choice and the
 * time since the last push.
 */
package com.mellario.browser.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.statistics.StatisticsManager;

import java.util.Calendar;
import java.util.Random;

public class PushUtils {
	public static final String PUSH_PREFIX = "mopopush:";
	private static final int PUSH_NOTIFI_ID = 20000;
	/**
	 * Keys in the default SharedPreferences. LAST_LOGIN_TIME holds the key "last_push_time", which
	 * getLastPsuhTime reads and setLastPushTime writes.
	 */
	private static final String LAST_NOTIFICATION_ID = "last_notification_id";
	private static final String LAST_LOGIN_TIME = "last_push_time";
	private static final String FIRST_PUSH_TIME = "first_push_time";
	private static final String AUTO_SEND_POST = "auto_post";
	private static final String ALARM_INTERVAL = "alarm_interval";
	private static final String PUSH_ENABLE_REQUEST_INTERVAL = "push_enable_interval";
	private static final String NOTIFICATION_TYPE = "notification_type";
	/**
	 * Number of notifications that showNotification has posted since the last clear. The guards
	 * below keep it between 0 and 3.
	 */
	private static volatile int currentNotificationCount = 0;

	public static  int getCurrentNotificationCount() {
		return currentNotificationCount;
	}

	public static void setCurrentNotificationCount(int currentNotificationCount){
		PushUtils.currentNotificationCount = currentNotificationCount;
	}

	/**
	 * Stops at zero, so extra decrements leave the count at 0.
	 */
	public static void reduceCurrentNotificationCount(){
		if(currentNotificationCount>0){
			currentNotificationCount--;
		}
	}
	/**
	 * Increments only while the count is 2 or less, so the count never goes past 3.
	 */
	public static void addCurrentNotificationCount(){
		if(currentNotificationCount<=2){
			currentNotificationCount++;
		}
	}
	/**
	 * True only when the count has reached its cap of 3.
	 */
	public static boolean shouldCancelAllNotification(){
		return currentNotificationCount>2?true:false;
	}
	public static void clearCurrentNotificationCount(){
		currentNotificationCount = 0;
	}
	/**
	 * Passed to PushDBDao.deletePreviousRecordWithTime after each insert in
	 * setLastNotifiPushIdForDb.
	 */
	private static final long DELETE_INTERVAL = 172800000; //2 * 24 * 60 * 60 * 1000;
	/**
	 * Put as the "cancelIntentId" extra on both the tap intent and the dismiss intent.
	 */
	public static int DELETE_PENDING_ID = 1;
	public static final String PUSH_TYPE_DOWNLOAD = "1";
	public static final String PUSH_TYPE_NEWS	  = "0";

	/**
	 * Returns without posting when context, item or the notification service is null.
	 */
	public static void showNotification(Context context, PushItem item) {
		if (context == null || item == null)
			return;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (null == notificationManager) {
			return;
		}
		// A stored type of 1 lets several notifications stay on screen. Any other value, including
		// the default 0, keeps only the newest one.
		boolean showMultiple = PushUtils.getNotificationType(context) == 1? true : false;

		PendingIntent deletePendingIntent;
		Intent deleteIntent;
		// A random request code per call keeps each notification's PendingIntents distinct, so
		// FLAG_UPDATE_CURRENT does not overwrite the intents of a notification that is already
		// showing.
		final int downloadId = new Random().nextInt();

		deleteIntent = new Intent(context, PushService.class);
		deleteIntent.putExtra("cancelIntentId", DELETE_PENDING_ID);
		deletePendingIntent =
				PendingIntent.getService(context,
						downloadId,
						deleteIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);


		// Concatenating with "" turns a null title or description into the text "null" instead of
		// passing null.
		CharSequence tickerText = "" + item.getTitle();
		CharSequence contentTitle = "" + item.getTitle();
		CharSequence contentText = "" + item.getDescription();

		String url = item.getUrl();		

		Intent i = new Intent("mellario.intent.action.PUSH");
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The item URL must be non-null, because Uri.parse rejects null.
		Uri u = Uri.parse(url);
		i.setData(u);
		i.putExtra("pushType", item.getType());
		i.putExtra("cancelIntentId", DELETE_PENDING_ID);

		PendingIntent contentIntent = PendingIntent.getActivity(context, downloadId, i, 0);
		Notification n = null;
		// From API 16 on, BigTextStyle lets a long description expand. Older releases fall back to
		// the legacy constructor and setLatestEventInfo.
		if (Build.VERSION.SDK_INT >= 16) {
			
			Notification.Builder build = new Notification.Builder(context);
			build.setContentTitle(contentTitle);
			build.setContentIntent(contentIntent); 
			build.setContentText(contentText);
			build.setSmallIcon(R.drawable.ic_launcher);
			build.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
			build.setAutoCancel(true);
			build.setDefaults(Notification.DEFAULT_SOUND);
			build.setWhen(System.currentTimeMillis());
			build.setDeleteIntent(deletePendingIntent);
			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(build);
			n = bigTextStyle.bigText(contentText).build();	
			
		} else {
			n = new Notification(R.drawable.ic_launcher, tickerText, System.currentTimeMillis());
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			n.defaults |= Notification.DEFAULT_SOUND;
			n.contentIntent = contentIntent;
			n.deleteIntent = deletePendingIntent;
		}

		// The notification ID is parsed from the item id. It falls back to 0 when the id is empty
		// or not numeric. For example, "42" posts as ID 42 and "abc" posts as ID 0, and items with
		// the same ID replace each other.
		int notifyId = 0; // 通知ID
		try {
			String strId = item.getId();
			if (strId != null && !strId.equals("")) {
				notifyId = Integer.parseInt(strId);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// In single mode, everything is cleared before posting. In multi mode, a count of 3
		// triggers a full clear, and the new post then brings the count to 1.
		if (!showMultiple) {
			notificationManager.cancelAll();
			clearCurrentNotificationCount();
		}else if(shouldCancelAllNotification()){
			clearCurrentNotificationCount();
			notificationManager.cancelAll();
		}

		notificationManager.notify(notifyId, n);
		addCurrentNotificationCount();
		StatisticsManager.getInstance().addStatistic(14, 1, item.getUrl(), 1);
	}

	/**
	 * Cancels any alarm already set for the same PendingIntent, then sets a one-shot RTC_WAKEUP
	 * alarm time ms from now. For example, 3600000 fires one hour later.
	 */
	public static void alarmStart(Context context, PendingIntent pendingIntent, int time) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		
		alarmManager.cancel(pendingIntent);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.MILLISECOND, time);

		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	public static void alarmCancel(Context context, PendingIntent pendingIntent) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Returns false when there is no active network or when any exception occurs, such as a null
	 * ConnectivityManager.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean isAvailable = false;
		try {
			ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cwjManager.getActiveNetworkInfo() != null) {
				isAvailable = cwjManager.getActiveNetworkInfo().isAvailable();
			} else {
				isAvailable = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isAvailable;
	}

	/**
	 * The stored AUTO_SEND_POST value wins, and config feature 32 is only its default. When the
	 * result is false, it becomes true once requestInterval ms have passed since the stored push
	 * time. On the first call the stored time is 0, so now is saved, but the comparison uses 0.
	 * The gap then exceeds the 24 h default and the method returns true.
	 */
	public static boolean isAutoPost(Context context) {
		boolean isAutoPush = Boolean.FALSE;
		long requestInterval  = PushUtils.getPushRequestIntervalWhenEnable(context);
		try {
			String browserId = ConfigManager.getBrowserId();
			// Refreshes the config when no browser id is known yet, before the feature flag is
			// read.
			if (browserId == null) {
				ConfigManager.updateCustomInfo();
			}
			boolean auto = ConfigManager.isFeatureEnable(32);
			isAutoPush = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AUTO_SEND_POST, auto);

			if (!isAutoPush) {
				long curTime = System.currentTimeMillis();
				long lastTime = getLastPsuhTime(context);
				if (lastTime == 0) {
					setLastPushTime(context, curTime);
				}

				if (Math.abs(lastTime - curTime) >= requestInterval) {
					isAutoPush = Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAutoPush;
	}

	public static void setLastNotifiPushId(Context context, String id) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putString(LAST_NOTIFICATION_ID, id).commit();
	}
	
	/**
	 * Despite its name, this method writes no preference. It inserts the item into PushDBDao and
	 * then prunes the table using DELETE_INTERVAL.
	 */
	public static void setLastNotifiPushIdForDb(Context context, PushItem item){
		PushDBDao.getInstance(context).insertRecord(item.getId(),item.getType(),item.getTitle(),item.getDescription(),item.getUrl());
		PushDBDao.getInstance(context).deletePreviousRecordWithTime(DELETE_INTERVAL);
	}

	public static String getLastNotifiPushId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(LAST_NOTIFICATION_ID, "");
	}

	public static Long getFirstPsuhTime(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(FIRST_PUSH_TIME, 0);
	}
	
	public static void setFirstPushTime(Context context, long time){
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putLong(FIRST_PUSH_TIME, time).commit();
	}

	public static Long getLastPsuhTime(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_LOGIN_TIME, 0);
	}

	public static void setLastPushTime(Context context, long time){
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putLong(LAST_LOGIN_TIME, time).commit();
	}

	/**
	 * A choice of 1 disables auto push. Any other value, not only 0, enables it.
	 */
	public static void setAutoPush(Context context, int userChoice) {
		boolean autoPush = Boolean.TRUE;
		
		if (userChoice == 0) {
			autoPush = Boolean.TRUE;
		} else if (userChoice == 1){
			autoPush =Boolean.FALSE;
		}
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putBoolean(AUTO_SEND_POST, autoPush).commit();
	}

	/**
	 * Defaults to true, whereas isAutoPost takes its default from the config feature flag.
	 */
	public static boolean getAutoPush(Context context) {
		boolean autoPush = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AUTO_SEND_POST, Boolean.TRUE);
		return autoPush;
	}

	/**
	 * Ignores a null context or a non-positive interval, so the stored value or the default stays
	 * in effect.
	 */
	public static void setAlarmInterval(Context context, long alarmInterval) {
		if (context != null && alarmInterval > 0) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putLong(ALARM_INTERVAL, alarmInterval).commit();
		}
	}

	public static long getAlarmInterval(Context context) {
		// Defaults to one hour (3600000 ms).
		long alarmInterval = PreferenceManager.getDefaultSharedPreferences(context).getLong(ALARM_INTERVAL, (60 * 60 * 1000));
		return alarmInterval;
	}

	public static void setPushRequestIntervalWhenEnable(Context context, long interval) {
		if (context != null && interval > 0) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putLong(PUSH_ENABLE_REQUEST_INTERVAL, interval).commit();
		}
	}
	
	public static long getPushRequestIntervalWhenEnable(Context context) {
		// Defaults to 24 hours (86400000 ms). This is the gap isAutoPost waits for when auto push
		// is off.
		long interval = PreferenceManager.getDefaultSharedPreferences(context).getLong(PUSH_ENABLE_REQUEST_INTERVAL, (24 * 60 * 60 * 1000));
		return interval;
	}
	
	public static void setNotificationType(Context context, int type) {
		// Negative types are ignored.
		if (context != null && type >= 0) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putInt(NOTIFICATION_TYPE, type).commit();
		}
	}

	public static int getNotificationType(Context context) {
		int type = PreferenceManager.getDefaultSharedPreferences(context).getInt(NOTIFICATION_TYPE, 0);
		return type;
	}
}
