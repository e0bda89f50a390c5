package com.my.base.base.logger.printer;

/**
 * Supplies IPrinter instances to callers that do not build them directly.
 */
public interface IPrinterFactory {
	IPrinter getPrinter();
}
