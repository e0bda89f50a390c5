/*
 * Writes log records to local files: an ILogTransformation turns each record into text, the
 * IFileStrategy names the target file, and an AbstractFileWriter writes it. When the strategy
 * hands back a different File object, the printer opens a writer on it and tells the listener the
 * new path. Open and write failures go to the Android log and are answered by reopening or by a
 * forced new file. updatePath must come before the first record, since the default strategy throws
 * without a directory and prefix.
 */
package com.my.base.base.logger.printer;

import com.my.base.base.logger.Utils;
import com.my.base.base.logger.printer.filestrategy.IFileStrategy;
import com.my.base.base.logger.printer.filestrategy.SectionFileStrategy;
import com.my.base.base.logger.printer.transformation.GeneralTransformation;
import com.my.base.base.logger.printer.transformation.ILogTransformation;
import com.my.base.base.logger.printer.writer.AbstractFileWriter;
import com.my.base.base.logger.printer.writer.BufferedFileWriter;
import com.my.base.base.logger.printer.writer.IPrinterListener;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

public class LocalFilePrinter implements IPrinter {

	private static final String TAG = "LocalFilePrinter";
	
    private IFileStrategy mFileStrategy;
    private AbstractFileWriter mWriter;
    private ILogTransformation mLogTransformer;
    private IPrinterListener mListener;

    /**
     * File the writer currently targets; null before the first record and after both open attempts
     * fail.
     */
    private File mCurrentLogFile;
    
	public LocalFilePrinter() {
		this(null, null, null);
	}

    /**
     * Each null argument is replaced by its default: section files, a buffered writer and the
     * general text layout.
     */
    private LocalFilePrinter(IFileStrategy fileStrategy, AbstractFileWriter fileWriter,
                            ILogTransformation logTransformation) {
    	if(fileStrategy == null){
    		fileStrategy = new SectionFileStrategy();
    	}
    	if(fileWriter == null){
    		fileWriter = new BufferedFileWriter();
    	}
    	if(logTransformation == null){
    		logTransformation = new GeneralTransformation();
    	}
    	
    	mFileStrategy = fileStrategy;
    	mWriter = fileWriter;
    	mLogTransformer = logTransformation;
    }
    
	@Override
	public void log(String level, long time, String threadName, String tag, Throwable tr,
			String message, Object... args) {
		String log = mLogTransformer.log(level, time, threadName, tag, tr, message, args);
		if(log != null && log.length() > 0){
			File file = mFileStrategy.getFile();
			if(file != null){
				// Comparing references works because the strategy returns the same File object
				// until it switches files.
				if(file != mCurrentLogFile){
					updateNewFile(file);
					// The listener hears only of a file that opened; updateNewFile leaves
					// mCurrentLogFile null when both attempts fail.
					if(mListener != null && mCurrentLogFile != null){
						mListener.onLogFileChanged(mCurrentLogFile.getAbsolutePath());
					}
				}
				
				try {
					mWriter.write(log, time);
				} catch (IOException e) {
					AndroidPrinter.log("E/:", TAG, e, " writer error %s", file.getAbsolutePath());
                    File oldFile = mCurrentLogFile;
					// Reopens the file last opened; when that is null nothing is reopened, and the
					// failed record is not written again.
					updateNewFile(mCurrentLogFile);
					if(mListener != null && mCurrentLogFile != null && oldFile != mCurrentLogFile){
						mListener.onLogFileChanged(mCurrentLogFile.getAbsolutePath());
					}
				}
			}
		}
	}

	@Override
	public void updatePath(String logDir, String logName) {
		// Both values are required; an empty one throws here instead of reaching the strategy.
		if(Utils.isEmpty(logDir) || Utils.isEmpty(logName)){
			throw new RuntimeException(TAG + "logDir and logName must be not empty!");
		}
    	mFileStrategy.updatePath(logDir, logName);
	}
	
	public String getCurrentLogFilePath() {
		return mCurrentLogFile != null ? mCurrentLogFile.getAbsolutePath() : "";
	}

	@Override
	public void setListener(IPrinterListener listener) {
		mListener = listener;
	}

	@Override
	public void setBuffered(boolean buffer) {
		if(mWriter != null){
			mWriter.setBuffered(buffer);
		}
	}

	@Override
	public void flush(boolean changeLogFile) {
		if(mWriter != null){
			try {
				mWriter.flush(changeLogFile);
				// A new file is requested only after the writer's flush returns without error.
				if(changeLogFile){
					File oldFile = mCurrentLogFile;
					File file = createNewFile();
					updateNewFile(file);
					if(mListener != null && mCurrentLogFile != null && mCurrentLogFile != oldFile){
						mListener.onLogFileChanged(mCurrentLogFile.getAbsolutePath());
					}
				}
			} catch (IOException e) {
				// The error is also passed through this printer with time 0, so it can end up in
				// the log file itself.
				log("E/:", 0, "", TAG, e, " flush error" +  (changeLogFile ? "true" : "false"));
				AndroidPrinter.log("E/:", TAG, e, " flush error" +  (changeLogFile ? "true" : "false"));
			}
		}
	}
    
    private void updateNewFile(File file) {
    	if(file != null){
    		ensureFileExist(file);

			Writer writer = null;
			try {
				mCurrentLogFile = file;
				writer = mWriter.createWriter(mCurrentLogFile);
			} catch (IOException e) {
				AndroidPrinter.log("E/:", TAG, e, " updateNewFile error %s", file.getAbsolutePath());
                mCurrentLogFile = null;
				// With the section strategy, a forced file in the same minute has the same name as
				// the one that failed, so the retry reopens that path.
				File retryFile = createNewFile();
				if(retryFile != null){
					try {
						mCurrentLogFile = retryFile;
						writer = mWriter.createWriter(mCurrentLogFile);
					} catch (IOException e1) {
						mCurrentLogFile = null;
						AndroidPrinter.log("E/:", TAG, e1, " updateNewFile error retry %s", retryFile.getAbsolutePath());
					}
				}
			}

			// The writer is handed over only when an open succeeded; otherwise the previous writer
			// stays in place.
			if(writer != null){
				mWriter.update(writer);
			}
    	}
    }
    
    private void ensureFileExist(File file){
    	Utils.ensureFileExist(file);
    }
    
    private File createNewFile(){
    	return mFileStrategy.createNewFileForce();
    }
    
    public static class LocalFilePrinterFactory implements IPrinterFactory{

		private IFileStrategy mFileStrategy;
	    private AbstractFileWriter mWriter;
	    private ILogTransformation mLogTransformer;

		/**
		 * Private, so only code inside LocalFilePrinter can build a factory; each getPrinter call
		 * makes a new printer that shares these three objects, with nulls replaced by defaults.
		 */
		private LocalFilePrinterFactory(IFileStrategy fileStrategy, AbstractFileWriter fileWriter,
                                       ILogTransformation logTransformation) {
	    	mFileStrategy = fileStrategy;
	    	mWriter = fileWriter;
	        mLogTransformer = logTransformation;
	    }
    	
		@Override
		public IPrinter getPrinter() {
			return new LocalFilePrinter(mFileStrategy, mWriter, mLogTransformer);
		}
    }
}
