/*
 * Lets statistics events through according to a per-event switch string and starts a
 * StatisticsUpdater thread for each event allowed. The static initializer makes sure preferences
 * exist, then loads the switch string and interval from them, falling back to Controller defaults.
 * StatisticsSwitchServe later replaces both through setSwitch and setSpace. Event 6 is sampled:
 * addUrlPv counts page views, and only every space-th call records a row carrying the count
 * gathered so far.
 */
package com.mellario.browser.statistics;

import android.content.Context;
import android.preference.PreferenceManager;

import com.mellario.browser.controller.Controller;
import com.mellario.browser.main.MainActivity;
import com.mellario.browser.utils.Constants;

public class StatisticsUpdateRunnable {
	/**
	 * Index i enables event type i; while this is null, every event is dropped.
	 */
	private static volatile boolean[] switchchar;
	private static int space = 1;
	private static int currentSpace = 1;
	private static int currentPv = 0;

	static {
		try {
			if (Controller.getInstance().getPreferences() == null) {
				Controller
						.getInstance()
						.setPreferences(
								PreferenceManager
										.getDefaultSharedPreferences(MainActivity.INSTANCE.getApplicationContext()));
			}
			String switchdate = Controller
					.getInstance()
					.getPreferences()
					.getString(Constants.APPINFO_STASWITCH,
							Controller.getInstance().getStaSwitch());
			// A non-numeric stored interval throws here before setSwitch runs, so the switch array
			// stays null.
			space = Integer.parseInt(Controller.getInstance().getPreferences()
					.getString(Constants.APPINFO_STASPACE,
							Controller.getInstance().getStaSpace()));
			setSwitch(switchdate);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

	}

	public static void startStaticsUpdaterRunnable(Context context,
			int eventType, int sourceType, String sourceData, int sourceCount) {
		// Event types outside the switch string's length are dropped without notice.
		if (switchchar != null && eventType < switchchar.length
				&& eventType >= 0) {

			try {
				if (switchchar[eventType]) {
					// 事件6每隔space次才记录一次，带上累计的pv数
					if (eventType == 6) {
						// With space 3, calls 1 and 2 only raise currentSpace to 2 and 3, and call
						// 3 resets it to 1 and records with sourceType set to the page-view count
						// and sourceCount set to 3.
						if (currentSpace < space) {
							currentSpace++;
							return;
						} else {
							currentSpace = 1;
							sourceType = currentPv;
							sourceCount = space;
							currentPv = 0;
						}
					}
					Thread t = new Thread(new StatisticsUpdater(
							context.getApplicationContext(), eventType,
							sourceType, sourceData, sourceCount));
					t.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static void setSwitch(String date) {
		if (date != null && !date.equals("")) {
			int length = date.length();
			boolean[] flags = new boolean[length];
			for (int i = 0; i < length; i++) {
				// Any character other than '1' turns its event off.
				if (date.charAt(i) == '1') {
					flags[i] = true;
				} else {
					flags[i] = false;
				}
			}
			switchchar = flags;
		}

	}

	public static void setSpace(String spa) {
		if (spa != null && !spa.equals("")) {
			int spainner = Integer.parseInt(spa);
			// Zero or a negative interval becomes 1, so every event 6 call records; a non-numeric
			// value throws NumberFormatException to the caller.
			if (spainner <= 0) {
				spainner = 1;
			}
			space = spainner;
		}

	}

	public static boolean getSwitch(int i) {
		return switchchar[i];
	}

	public static void addUrlPv() {
		currentPv++;
	}
}
