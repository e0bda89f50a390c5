/*
 * Contract for a log sink that writes records under a directory and name prefix, reports file
 * switches, and supports buffering, flushing and rotation.
 */
package com.my.base.base.logger.printer;

import com.my.base.base.logger.printer.writer.IPrinterListener;

public interface IPrinter {

	void log(String level, long time, String threadName, String tag, Throwable tr,
			 String message, Object... args);

	void updatePath(String logDir, String logName);

	String getCurrentLogFilePath();

	void setListener(IPrinterListener listener);

	void setBuffered(boolean buffered);

	void flush(boolean changeLogFile);
}
