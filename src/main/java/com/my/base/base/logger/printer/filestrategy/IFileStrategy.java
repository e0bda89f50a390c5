/*
 * Chooses the file that log output goes to, from a directory and a name prefix.
 */
package com.my.base.base.logger.printer.filestrategy;

import java.io.File;

public interface IFileStrategy {

	void updatePath(String logDir, String logName);

	File getFile();

	File createNewFileForce();
}
