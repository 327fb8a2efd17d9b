package com.mellario.browser.statistics;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers for the statistics uploads: run the clock past the upload delay, read the stored rows. */
public final class Uploads {

	/** Moves the clock 61 s at a time (an upload waits 60 s) until the condition holds, within ~15 s. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The rows in the statistics database. */
	public static List<StatisticsRecord> rows() {
		return new StatisticsDatabase(RuntimeEnvironment.getApplication()).getAllEventRecord();
	}
}
