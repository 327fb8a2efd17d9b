/*
 * Stores one statistics record through StatisticsDao on its own thread, then, if
 * MainActivity.INSTANCE exists, calls its scheduleStatistics. A negative event type or a null
 * context stores nothing and schedules nothing.
 */
package com.mellario.browser.statistics;

import android.content.Context;

import com.mellario.browser.main.MainActivity;

public class StatisticsUpdater implements Runnable {
	private int eventType;

	private int sourceCount;

	private String sourceData;

	private int sourceType;

	private Context context;

	public StatisticsUpdater(Context context, int eventType, int sourceType,
			String sourceData, int sourceCount) {
		this.eventType = eventType;
		this.sourceCount = sourceCount;
		this.sourceData = sourceData;
		this.sourceType = sourceType;
		this.context = context;
	}

	@Override
	public void run() {
		if (eventType < 0 || context == null) {
			return;
		}
		StatisticsDao dao = StatisticsDao.getInstance(context);
		dao.insertRecord(eventType, sourceType, sourceData, sourceCount);
		if (MainActivity.INSTANCE != null) {
			MainActivity.INSTANCE.scheduleStatistics();
		}
	}

}
