/*
 * Eager singleton that resolves storage folders and tracks external storage state. setAppContext
 * stores the context and triggers a one-time check. That check reads the current media state and
 * registers a receiver that refreshes it on mount and removal broadcasts. getDir then picks the
 * internal files folder, the internal cache folder or a package-named folder on external storage,
 * and getDirAndCreate also creates the folder.
 */
package com.my.base.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;

import com.my.base.base.logger.MLog;

import java.io.File;

public class FileStorageUtils {

	private static FileStorageUtils sInstance = new FileStorageUtils();

	public static FileStorageUtils getInstance() {
		return sInstance;
	}

	boolean mExternalStorageAvailable = false;

	boolean mExternalStorageWriteable = false;

	BroadcastReceiver mExternalStorageReceiver;

	private Context mContext;

	private static boolean isExternalStorageRemovable() {
		// The removable check needs Gingerbread, so older systems count storage as removable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}

    public static File getExternalCacheDir() {
        String pkgName=  RuntimeContext.sPackageName;
        if(StringUtils.isEmpty(pkgName)) {
            pkgName = "com.org.cocos2d.myapp";
        }
        // The path is <external root>/<package>, not the app-specific external cache folder.
        return new File(Environment
                .getExternalStorageDirectory().getPath()
                + File.separator + pkgName);
    }

	/**
	 * Must run before getDir, which dereferences mContext.
	 */
	public void setAppContext(Context context) {
		mContext = context;
		startExternalState();
	}

	public File getDir(boolean onlyUseLocal, String uniqueDirName) {

		Context context = mContext;

		String dir;
		if (onlyUseLocal) {
			dir = context.getFilesDir().getPath();
		} else {
			// Internal cache is chosen only when external storage is unavailable and removable;
			// unmounted but non-removable storage still yields the external path.
			if (!FileStorageUtils.getInstance().isExternalStorageAvailable()
					&& isExternalStorageRemovable()) {
				dir = context.getCacheDir().getPath();
			} else {
				dir = getExternalCacheDir().getPath();
			}
		}

		return new File(dir + File.separator + uniqueDirName);
	}

	public File getDirAndCreate(boolean onlyUseLocal, String uniqueDirName) {
		File cacheDir = getDir(onlyUseLocal, uniqueDirName);
		if (!cacheDir.exists()) {
			// A failed mkdirs is only logged, so the returned File may not exist.
			if (!cacheDir.mkdirs()) {
				MLog.error(this, "Can't create dir: " + cacheDir.getAbsolutePath());
			}
		}
		return cacheDir;
	}

	public boolean isExternalStorageAvailable() {
        startExternalState();
		return mExternalStorageAvailable;
	}

	public boolean isExternalStorageWriteable() {
        startExternalState();
		return mExternalStorageWriteable;
	}

	private volatile boolean mExternalStorageChecked = false;

	public synchronized void startExternalState() {
		// The check and the registration run once per instance; later calls return at once.
		if (!mExternalStorageChecked) {
			updateExternalStorageState();
			startWatchingExternalStorage();
			mExternalStorageChecked = true;
		}
	}

	public synchronized void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Any other state: we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
	}

	public synchronized void startWatchingExternalStorage() {
		if (mContext == null) {
            MLog.error(this, "mContext null when startWatchingExternalStorage");
            return;
		}

		mExternalStorageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                MLog.info("ExternalStorageReceiver", "Storage: " + intent.getData());
				updateExternalStorageState();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Media broadcasts carry the mount point as a file: URI, and a filter with no data scheme
		// would not match intents that carry data.
		filter.addDataScheme("file");
		mContext.registerReceiver(mExternalStorageReceiver, filter);
	}

	public synchronized void stopWatchingExternalStorage() {
        if (mContext == null) {
            MLog.error(this, "mContext null when stopWatchingExternalStorage");
            return;
        }
        if(mExternalStorageReceiver != null) {
            mContext.unregisterReceiver(mExternalStorageReceiver);
        }
	}
}
