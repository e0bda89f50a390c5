/*
 * Picks the log file for each record, named by the prefix plus year, month, day, hour and minute,
 * and opens a new file when that name changes. getFile runs once per record and counts calls
 * instead of using timers: it rechecks that the file exists every 150 calls, measures its size
 * against 4 MiB every 100 or 300 calls, and reads the clock after 150 calls. updatePath must set a
 * directory and prefix first, or getFile throws.
 */
package com.my.base.base.logger.printer.filestrategy;

import com.my.base.base.StringUtils;
import com.my.base.base.logger.Utils;

import java.io.File;
import java.util.Calendar;

public class SectionFileStrategy implements IFileStrategy {

	/**
	 * Calls between clock reads.
	 */
	private static final int CHECK_TIME_GAP = 150;	
	/**
	 * Calls between checks that the current file still exists.
	 */
	private static final int CHECK_FILE_EXIST_GAP = 150;
	
	/**
	 * 4M
	 */
	public static final int SECTION_FILE_SIZE = 4;
    /**
     *one Minute
     */
    public static final String LOG_DATE_WITH_MINUTE_FORMAT_STR = "yyyy_MM_dd_HH_mm";
	/**
	 * Size in MiB above which the size is checked every 100 calls instead of every 300.
	 */
	private static int FILE_SIZE_ONE_M = 1;
	
	private String mDir;
	private String mFileNamePrefix;
	
	private File mCurrentFile;
	private String mCurrentFileName;
	
	/**
	 * Year, month (1 to 12), day, hour and minute behind mCurrentFileName; a year of 0 forces the
	 * next comparison to differ.
	 */
	private int[] mTimes = new int[5];
	private int[] getTime(long time){
		int[] arrayTime = new int[5];
		mCalendar.setTimeInMillis(time);
		arrayTime[0] = mCalendar.get(Calendar.YEAR);
		arrayTime[1] = mCalendar.get(Calendar.MONTH) + 1;
		arrayTime[2] = mCalendar.get(Calendar.DAY_OF_MONTH);
		arrayTime[3] = mCalendar.get(Calendar.HOUR_OF_DAY);
		arrayTime[4] = mCalendar.get(Calendar.MINUTE);
		
		return arrayTime;
	}
	
	private int mCheckTimeAfterTimes = CHECK_TIME_GAP;
	private long mLastRenameTime;
	private long mNextRenameCheckTime;
	/**
	 * Calls left before the next size check; set to 0 for a new file, so the first call measures
	 * it.
	 */
	private int mCheckFileSizeAfterTimes;
	private int mCheckFileExistAfterTimes = CHECK_FILE_EXIST_GAP;
	
    private Calendar mCalendar = Calendar.getInstance();
	/**
	 * Reuses mCurrentFileName while every field matches; otherwise stores curTime and builds a
	 * zero-padded name, e.g. month 3, day 5, hour 9, minute 7 give prefix_year_03_05_09_07.txt.
	 */
	private String getLogFileName(int[] curTime) {
		boolean changed = false;
		if(StringUtils.isEmpty(mCurrentFileName)){
			changed = true;
		}
		if(!changed){
			if(curTime[0] != mTimes[0]){
				changed = true;
			}
			if(curTime[1] != mTimes[1]){
				changed = true;
			}
			if(curTime[2] != mTimes[2]){
				changed = true;
			}
			if(curTime[3] != mTimes[3]){
				changed = true;
			}
            if(curTime[4] != mTimes[4]){
                changed = true;
            }
		}
		
		String logFileName = "";
		if(!changed){
			logFileName = mCurrentFileName;
		} else{
			mTimes = curTime;
			StringBuilder buffer = new StringBuilder(mFileNamePrefix + "_" + mTimes[0]);
			if(mTimes[1] > 9){
				buffer.append("_");
				buffer.append(mTimes[1]);
			} else{
				buffer.append("_0");
				buffer.append(mTimes[1]);
			}
			if(mTimes[2] > 9){
				buffer.append("_");
				buffer.append(mTimes[2]);
			} else{
				buffer.append("_0");
				buffer.append(mTimes[2]);
			}
			if(mTimes[3] > 9){
				buffer.append("_");
				buffer.append(mTimes[3]);
			} else{
				buffer.append("_0");
				buffer.append(mTimes[3]);
			}
			if(mTimes[4] > 9){
                buffer.append("_");
				buffer.append(mTimes[4]);
			} else{
                buffer.append("_0");
				buffer.append(mTimes[4]);
			}
			buffer.append(".txt");
			logFileName = buffer.toString();
		}
		return logFileName;
	}

	@Override
	public void updatePath(String logDir, String logName) {
		//二次checkFile，重新去要新文件
		if(!Utils.equal(logDir, mDir)
				|| !Utils.equal(logName, mFileNamePrefix)){
			mCurrentFileName = null;
			mCurrentFile = null;
			
			mDir = logDir;
			mFileNamePrefix = logName;
			
			//下次强制走checkTime
			mTimes[0] = 0;
		}
	}

	@Override
	public File getFile() {

		if(mCurrentFile != null){
			if(mCheckFileExistAfterTimes > 0){
				mCheckFileExistAfterTimes -= 1;
			} else{
				//用户删除log文件时
				if(!mCurrentFile.exists()){
					//重新设置间隔
					mCheckFileExistAfterTimes = CHECK_FILE_EXIST_GAP;
					
					//恢复原来状态，下次重新获取log
					mCurrentFileName = null;
					mCurrentFile = null;		
					
					//强制时间走checkTime
					mTimes[0] = 0;
				}
			}
		}
		if(mCurrentFile == null){
			if(Utils.isEmpty(mDir) || Utils.isEmpty(mFileNamePrefix)){
				throw new RuntimeException("SectionFileStrategylogDir and logName must be not empty!");
			}
			
			createNewFile();
		}
		
		checkFile();
		
		return mCurrentFile;
	}
	
	private void checkFile(){
		boolean checkTime = true;
		if(mCheckFileSizeAfterTimes <= 0){
			long bytes = mCurrentFile.length();
			// Whole MiB, rounded down: 4,194,303 bytes gives 3 and 4,194,304 gives 4, which
			// reaches the limit.
			long M = bytes >>> 20;
			if(M >= SECTION_FILE_SIZE){
				// Without force the name changes only in a new minute; otherwise no new file is
				// made, the counter stays at 0, and the size is measured again on the next call.
				createNewFile();
				
				checkTime = false;
			} else{
				//每一百次检查一次文件大小
				if(M > FILE_SIZE_ONE_M){
					// M > 1 means at least 2 MiB, since M is rounded down.
					mCheckFileSizeAfterTimes = 100;
				} else{
					//每三百次检查一次文件大小
					mCheckFileSizeAfterTimes = 300;
				}
			}
		} else{
			mCheckFileSizeAfterTimes--;
		}
		
		if(checkTime){
			//每150次调用检查一次时间
			if(mCheckTimeAfterTimes > 0){
				mCheckTimeAfterTimes--;
			} else{
				long currTime = System.currentTimeMillis();
				//currTime < mLastRenameTime防止用户改变系统时间
				if(currTime < 0 ||currTime < mLastRenameTime || currTime > mNextRenameCheckTime){
					createNewFile();
				}
			}
		}
	}
	
    @Override
    public File createNewFileForce() {
        createNewFile(true);
        return mCurrentFile;
    }
    
    private boolean createNewFile(){
    	return createNewFile(false);
    }

	private boolean createNewFile(boolean force) {
		long currTime = System.currentTimeMillis();
		int[] nowTime = getTime(currTime);

		boolean newFile = createNewFile(getLogFileName(nowTime), force);
		if(newFile){
			mLastRenameTime = currTime;
			
			//计算下次检查时间
			if((61 - mTimes[4]) > 0){
				// The deadline falls just past the next hour: a file made at minute 10 gets 61 -
				// 10 = 51 minutes, reaching minute 1 of the next hour.
				mNextRenameCheckTime = mLastRenameTime  + ((61 - mTimes[4]) * 60 * 1000);
			} else{
				mNextRenameCheckTime = mLastRenameTime + (30 * 60 * 1000);
			}
			
			mCheckTimeAfterTimes = CHECK_TIME_GAP;
		}
        return newFile;
	}
	
	private boolean createNewFile(String logName, boolean force) {
		boolean newFile = false;
		// With force, the File is rebuilt and the counters reset even when the name is unchanged.
		if(!Utils.equal(logName, mCurrentFileName) || force){
			mCurrentFileName = logName;

			mCurrentFile = new File(mDir, mCurrentFileName);
			Utils.ensureFileExist(mCurrentFile);
			
			mCheckFileSizeAfterTimes = 0;
			mCheckFileExistAfterTimes = CHECK_FILE_EXIST_GAP;
			newFile = true;
		}
		return newFile;
	}
}
