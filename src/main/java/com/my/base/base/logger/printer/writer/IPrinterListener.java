package com.my.base.base.logger.printer.writer;

/**
 * Told the path of each log file the printer opens.
 */
public interface IPrinterListener {
	void onLogFileChanged(String path);
}
