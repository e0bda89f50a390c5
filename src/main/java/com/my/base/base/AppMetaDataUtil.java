/*
 * Reads the distribution channel and the build number once and caches them in static fields.
 */
package com.my.base.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.mcxiaoke.packer.helper.PackerNg;
import com.my.base.base.logger.MLog;
import com.my.base.base.taskexecutor.TaskExecutor;

public class AppMetaDataUtil {

	private static String sChannelId; // 渠道ID

	public static String getChannelID(Context ctx) {

		// Only a non-null PackerNg result is cached. Debuggable builds skip PackerNg and return
		// "official" on every call.
		if(!StringUtils.isEmpty(sChannelId)) {
			return sChannelId;
		}

		String channelID = null;

		try {
			if (ctx != null && !RuntimeContext.sIsDebuggable) {
				channelID = PackerNg.getMarket(ctx, null);
				sChannelId = channelID;
			}

            // Every uncached call posts a main-thread log of the channel 8 seconds (8 * 1000 ms)
            // later.
            TaskExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    MLog.info("AppMetaDataUtil", "%s", sChannelId);
                }
            }, 8 * 1000);
		} catch (Exception e) {
			Log.e("", e.toString());
		}

		if (channelID == null) {
			channelID = "official";	// 缺省渠道
		}
		return channelID;
	}

	private static int sSvnBuildVersion = -1;

	public static int getSvnBuildVersion(Context context) {

		// -1 marks a value not yet read. A missing key caches 0. A null context returns 0 without
		// caching, and so does missing meta-data, through the caught exception.
		if(sSvnBuildVersion != -1) {
			return sSvnBuildVersion;
		}

		int buildVersion = 0;

		try {
			if (context != null) {
				String pkgName = context.getPackageName();
				ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
				Bundle bundle = appinfo.metaData;
				buildVersion = bundle.getInt("SvnBuildVersion");
				sSvnBuildVersion = buildVersion;
			}
		} catch (Exception e) {
			Log.e("", e.toString());
		}
		return buildVersion;
	}
}
