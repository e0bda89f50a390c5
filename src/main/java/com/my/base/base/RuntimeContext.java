/*
 * Process-wide static state, filled by MyApplication.onCreate and read by the other helpers.
 */
package com.my.base.base;

import android.app.Application;

public class RuntimeContext {
    public static Application sApplicationContext;

    public static boolean sIsDebuggable = false;
    public static String sPackageName = null;
    public static String sCurProcessName = null;
}
