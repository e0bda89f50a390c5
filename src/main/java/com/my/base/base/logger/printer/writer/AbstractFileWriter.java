package com.my.base.base.logger.printer.writer;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * Holds the writer of the current log file; update swaps it and closes the old one.
 */
public abstract class AbstractFileWriter {

	protected Writer mWriter;

	/**
	 * When false, each line is flushed as written.
	 */
	protected boolean mBuffered = false;

	/**
	 * Opens file for appending.
	 */
	public abstract Writer createWriter(File file) throws IOException;

	public abstract void write(String log, long time) throws IOException;

	public synchronized void update(Writer writer) {
		Writer old = mWriter;
		mWriter = writer;
		if (old != null && old != writer) {
			try {
				old.close();
			} catch (IOException e) {
				// the old file is no longer written
			}
		}
	}

	public void setBuffered(boolean buffered) {
		mBuffered = buffered;
	}

	public synchronized void flush(boolean changeLogFile) throws IOException {
		if (mWriter != null) {
			mWriter.flush();
		}
	}
}
