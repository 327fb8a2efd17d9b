/*
 * Shows a notification for each push item posted to it, unless that item was already handled.
 * Items arrive as HANDLER_SENT_MESSAGE messages; an item is dropped if its id is missing or empty,
 * or if PushDBDao already has a row with that source id.
 */
package com.mellario.browser.push;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class PushHandler extends Handler {

	private static final int HANDLER_SENT_MESSAGE = 1;

	private Context mContext;

	/**
	 * The handler is bound to the looper of the thread that builds it; PushService builds it in
	 * onCreate. A null service leaves mContext null.
	 */
	public PushHandler(PushService pushService) {
		if (pushService != null) {
			mContext = pushService.getApplicationContext();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case HANDLER_SENT_MESSAGE:
			final PushItem item = (PushItem) msg.obj;
			// The database check runs last, so it is only reached for items that have a non-empty
			// id.
			if (item == null || item.getId() == null || item.getId().equals("")
					|| isNotificationedFromDb(mContext, item.getId())) {
				return;
			}
			PushUtils.showNotification(mContext, item);
			PushUtils.setLastNotifiPushIdForDb(mContext, item);

			break;
		}
	}
	
	public boolean isNotificationed(Context context, String pushid) {
		if (pushid == null || pushid.equals("")) {
			return false;
		}
		final String lastPushId = PushUtils.getLastNotifiPushId(context);
		if (pushid.equals(lastPushId)) {
			return true;
		}
		return false;

	}
	public boolean isNotificationedFromDb(Context context, String pushid) {
		if (pushid == null || pushid.equals("")) {
			return false;
		}
		
		if (PushDBDao.getInstance(mContext).haeRecord(pushid)) {
			return true;
		}
		return false;
		
	}

}
