package com.my.base.base.logger.printer.transformation;

/**
 * Turns one log call into the text written to the file.
 */
public interface ILogTransformation {
	String log(String level, long time, String threadName, String tag, Throwable tr,
			String message, Object... args);
}
