/*
 * Every log call goes through one level check in log and then to AndroidPrinter. After initialize,
 * each call also goes to a LocalFilePrinter that writes files with the "log" prefix into the given
 * directory. initialize installs the printer and the options together, so the level can be changed
 * at runtime. sPrinter is only read or replaced while holding the class lock, which both
 * initialize and the block in log take.
 */
package com.my.base.base.logger;

import com.my.base.base.logger.printer.AndroidPrinter;
import com.my.base.base.logger.printer.IPrinter;
import com.my.base.base.logger.printer.LocalFilePrinter;

/**
 * App-wide log: each call at or above the level goes to logcat and, once initialize has run, as one
 * line into the current log file.
 */
public class MLog {

	private static final String TAG = "MLog";

	public static final int LEVEL_DEBUG = 1;
	public static final int LEVEL_INFO = 2;
	public static final int LEVEL_ERROR = 4;

	/**
	 * Indexed by level: 0 verbose, 1 debug, 2 info, 3 warn, 4 error. These are the strings
	 * AndroidPrinter compares.
	 */
	private static final String[] LEVEL_NAMES = {"V/:", "D/:", "I/:", "W/:", "E/:"};

	private static final String LOG_FILE_PREFIX = "log";

	public static class LogOptions {
		public int logLevel = LEVEL_DEBUG;
	}

	/**
	 * volatile so that options set by initialize on one thread are seen by log on other threads
	 * without a lock.
	 */
	private static volatile LogOptions sOptions = new LogOptions();

	private static IPrinter sPrinter;

	public static synchronized void initialize(String logDir, LogOptions options) {
		IPrinter printer = new LocalFilePrinter();
		printer.updatePath(logDir, LOG_FILE_PREFIX);
		sPrinter = printer;
		sOptions = options;
		// Logged after the swap, so this line goes into the new directory and is filtered by the
		// new level.
		info(TAG, "initialize %s", logDir);
	}

	public static boolean isLogLevelAboveDebug() {
		return sOptions.logLevel > LEVEL_DEBUG;
	}

	public static void debug(Object tag, String format, Object... args) {
		log(LEVEL_DEBUG, tag, null, format, args);
	}

	public static void info(Object tag, String format, Object... args) {
		log(LEVEL_INFO, tag, null, format, args);
	}

	public static void error(Object tag, String format, Object... args) {
		log(LEVEL_ERROR, tag, null, format, args);
	}

	public static void error(Object tag, Throwable t) {
		log(LEVEL_ERROR, tag, t, "");
	}

	public static void error(Object tag, String message, Throwable t) {
		log(LEVEL_ERROR, tag, t, message);
	}

	private static void log(int level, Object tag, Throwable t, String message, Object... args) {
		// Example: with logLevel 2, debug (1) returns here, while info (2) and error (4) go on.
		if (level < sOptions.logLevel) {
			return;
		}
		// A tag that isn't a String is named by its class's simple name.
		String tagName = tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
		// A null message becomes the text "null" before either printer sees it.
		message = String.valueOf(message);
		AndroidPrinter.log(LEVEL_NAMES[level], tagName, t, message, args);
		synchronized (MLog.class) {
			if (sPrinter != null) {
				sPrinter.log(LEVEL_NAMES[level], System.currentTimeMillis(),
						Utils.getCurrentThreadName(), tagName, t, message, args);
			}
		}
	}
}
