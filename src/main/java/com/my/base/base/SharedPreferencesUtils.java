/*
 * Lazily opens the private preferences file named after the package and caches it;
 * RuntimeContext.sApplicationContext must be set before the first call.
 */
package com.my.base.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

    private static SharedPreferences sDefaultPrf;

    public static SharedPreferences getDefaultPrf() {
        if (sDefaultPrf == null) {
            Application app = RuntimeContext.sApplicationContext;

            String name = app.getPackageName();
            sDefaultPrf = app.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        return sDefaultPrf;
    }
}
