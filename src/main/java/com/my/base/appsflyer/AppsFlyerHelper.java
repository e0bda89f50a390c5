/*
 * Enum singleton that wraps the AppsFlyer SDK. init runs once: it keeps the Application for later
 * event reports and starts the SDK with the app id from manifest meta-data and a listener that
 * ignores all callbacks. It also turns on SDK debug logging and disables IMEI and Android ID
 * collection. It then sets the customer user id from a GUID on a background task. reportEvent does
 * nothing until init has stored the context, and startTracking is a separate call.
 */
package com.my.base.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.my.base.base.RuntimeContext;
import com.my.base.base.StringUtils;
import com.my.base.base.logger.MLog;
import com.my.base.base.taskexecutor.TaskExecutor;
import com.my.base.guid.GuidFactory;

import java.util.Map;

public enum AppsFlyerHelper {
    instance;

    private static final String TAG = "AppsFlyerHelper";
    private  static final String SENDER_ID = "YOUR_SENDER_ID";
    private static volatile boolean sIsInit = false;
    Context mContext;

    /**
     * The method is synchronized and the flag is volatile, so repeated or concurrent calls after
     * the first do nothing.
     */
    public synchronized void init(Application context) {
        if(sIsInit == false)
        {
            mContext = context;
            AppsFlyerLib.getInstance().init(getAppId(), new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> map) {
                }

                @Override
                public void onInstallConversionFailure(String s) {
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                }

                @Override
                public void onAttributionFailure(String s) {

                }
            });
            AppsFlyerLib.getInstance().setDebugLog(true);
            sIsInit = true;
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            AppsFlyerLib.getInstance().setCollectAndroidID(false);
            // The GUID is fetched off the calling thread, so the customer user id is set some time
            // after init returns.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    String uuid = GuidFactory.getInstance().getGuid();
                    setCustomerUserId(uuid);
                    MLog.info(TAG, "uuid:%s", uuid);
                }
            });
        }
    }

    /**
     * Reads "AppsFlyerAppid" from the manifest meta-data. It is null if the key or the whole
     * meta-data is absent, and stays "" if the package lookup throws.
     */
    private String getAppId()
    {
        // Needs MyApplication.onCreate to have set the static context, which it does before
        // calling init.
        Application ctx = RuntimeContext.sApplicationContext;
        String pkgName = ctx.getPackageName();
        String appId = "";
        try {
            ApplicationInfo appinfo = ctx.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            Bundle bundle = appinfo.metaData;
            appId = bundle != null ? bundle.getString("AppsFlyerAppid") : null;
            MLog.info(TAG, appId);

        } catch (PackageManager.NameNotFoundException e) {
            MLog.error(TAG, e);
        }
        return appId;
    }

    public void startTracking(Application app)
    {
        AppsFlyerLib.getInstance().enableUninstallTracking(SENDER_ID);
        AppsFlyerLib.getInstance().startTracking(app);
    }

    public void reportEvent(AppsFlyerEvent event) {
        // Events with no id or no value map, or reported before init, are dropped without a log.
        if(mContext != null && event != null && !StringUtils.isEmpty(event.getEventId()) && event.getEventValues() != null) {
            AppsFlyerLib.getInstance().trackEvent(mContext, event.getEventId(), event.getEventValues());
        }
    }

    private void setCustomerUserId(String hdid) {
        AppsFlyerLib.getInstance().setCustomerUserId(hdid);
    }
}
