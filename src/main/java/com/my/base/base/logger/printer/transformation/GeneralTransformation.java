/*
 * Formats one log call as one line: millisecond timestamp, level, thread in brackets, tag, then
 * the message with args filled in by Utils.createMessage. The stack trace, if any, follows on the
 * next lines.
 */
package com.my.base.base.logger.printer.transformation;

import android.util.Log;

import com.my.base.base.logger.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One line: time to the millisecond, level, thread, tag and message, then the stack trace if any.
 */
public class GeneralTransformation implements ILogTransformation {

	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	/**
	 * synchronized because SimpleDateFormat keeps mutable state and can't be shared across
	 * threads.
	 */
	@Override
	public synchronized String log(String level, long time, String threadName, String tag, Throwable tr,
			String message, Object... args) {
		StringBuilder line = new StringBuilder();
		// Example: level "I/:", thread main, tag Tag and "value %d" with 7 give "… I/: [main] Tag:
		// value 7\n".
		line.append(mDateFormat.format(new Date(time))).append(' ').append(level)
				.append(" [").append(threadName).append("] ").append(tag).append(": ")
				.append(Utils.createMessage(message, args)).append('\n');
		if (tr != null) {
			line.append(Log.getStackTraceString(tr));
		}
		return line.toString();
	}
}
