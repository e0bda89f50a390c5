/*
 * Sets up process-wide state when the app starts. onCreate fills the RuntimeContext fields
 * (context, package name, process name) and the debuggable flag, gives FileStorageUtils its
 * context, sets up logging, then starts AppsFlyer. The order matters: initLogging compares the
 * process name with the package name, so both must be set first, and its log folder comes from
 * FileStorageUtils, which needs the context before it can resolve paths.
 */
package com.my.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.my.base.appsflyer.AppsFlyerHelper;
import com.my.base.base.FileStorageUtils;
import com.my.base.base.RuntimeContext;
import com.my.base.base.StringUtils;
import com.my.base.base.logger.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		RuntimeContext.sApplicationContext = this;
		RuntimeContext.sPackageName = getPackageName();
		// On a fresh start the field is still null, so this reads the name from /proc.
		RuntimeContext.sCurProcessName = getMyProcessName(this);
		setDebuggable();
		FileStorageUtils.getInstance().setAppContext(this);
		initLogging();
        AppsFlyerHelper.instance.init(this);
		MLog.info("MyApplication", "onCreate()!");
	}


	protected static String getMyProcessName(Application app) {
		if(StringUtils.isNotEmpty(RuntimeContext.sCurProcessName)) { // 已设置
			return RuntimeContext.sCurProcessName;
		} else {
			return getProcessNameFromProc(app);
		}
	}

	private static String getProcessNameFromProc(Application app) {

		try {
			// The process name in cmdline is followed by NUL bytes, and trim() strips them because
			// it removes every character up to U+0020. An empty file makes readLine return null,
			// and the exception that follows takes the fallback path.
			File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String procName = reader.readLine().trim();
			reader.close();

			return procName;
		} catch (Exception e) {
			// Fall back to the running process list when /proc can't be read
			int pid = android.os.Process.myPid();

			ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procs = manager.getRunningAppProcesses();
			if(procs != null) {
				for (ActivityManager.RunningAppProcessInfo procInfo : procs) {
					if(procInfo.pid == pid) {
						return procInfo.processName;
					}
				}
			}
		}


		// Null when neither /proc nor the running-process list yields a name.
		return null;
	}

	public static void initLogging() {

		// Only the main process, whose name equals the package name, sets up file logging; a
		// process named like pkg:remote skips it.
		if(StringUtils.equals(RuntimeContext.sCurProcessName, RuntimeContext.sPackageName)) {
			MLog.LogOptions options = new MLog.LogOptions();
			options.logLevel = getLogLevel();
			File logDir = FileStorageUtils.getInstance().getDirAndCreate(false, "logs");
			MLog.initialize(logDir.getAbsolutePath(), options);
		}
	}

	private static int getLogLevel() {
		return MLog.LEVEL_DEBUG;
	}

	private void setDebuggable() {
		updateDebuggableFlag();
	}

	private void updateDebuggableFlag() {
		PackageManager packMgmr = getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = packMgmr.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			MLog.error(this, e);
		}

		if (appInfo != null) {
			// FLAG_DEBUGGABLE is a single bit, so the mask is non-zero only for debuggable builds;
			// if the lookup failed, the flag keeps its default of false.
			RuntimeContext.sIsDebuggable = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
		}
	}

	public static void onActivityResume(Activity activity) {
	}

	public static void onActivityPause(Activity activity) {
	}
}
