/*
 * Writes log text through a buffered, appending FileWriter, and flushes after each write unless
 * setBuffered(true) was called.
 */
package com.my.base.base.logger.printer.writer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class BufferedFileWriter extends AbstractFileWriter {

	@Override
	public Writer createWriter(File file) throws IOException {
		return new BufferedWriter(new FileWriter(file, true));
	}

	@Override
	public synchronized void write(String log, long time) throws IOException {
		// Writing before update has installed a writer fails with an IOException.
		if (mWriter == null) {
			throw new IOException("no log file open");
		}
		mWriter.write(log);
		if (!mBuffered) {
			mWriter.flush();
		}
	}
}
