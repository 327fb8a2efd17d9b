package com.mellario.browser.utils;

import android.app.Activity;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Error log export: an uncaught exception is written to a file in IOUtils.getLogFolder() before
 * the process' previous handler (the system one, which ends the process) takes over.
 */
public class LogUtils {

	/** Installs the logging handler once per process; later calls change nothing. */
	public static void onError(Activity activity) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof ErrorLogHandler) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new ErrorLogHandler(current));
	}

	private static class ErrorLogHandler implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler mNext;

		ErrorLogHandler(Thread.UncaughtExceptionHandler next) {
			mNext = next;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				// Null when the external storage is not writable: the error then goes unlogged.
				File folder = IOUtils.getLogFolder();
				if (folder != null) {
					String name = "error_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
							.format(new Date()) + ".log";
					PrintWriter pw = new PrintWriter(new FileWriter(new File(folder, name)));
					pw.println("thread: " + thread.getName());
					ex.printStackTrace(pw);
					pw.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mNext != null) {
				mNext.uncaughtException(thread, ex);
			}
		}
	}
}
