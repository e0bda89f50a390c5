package com.my.base.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

    private static SharedPreferences mDefaultPrf;

    /**
     * Lazily opens private preferences named after the package. RuntimeContext.sApplicationContext
     * must already be set.
     */
    public static SharedPreferences getDefaultPrf() {
        if (mDefaultPrf == null) {
            Application app = RuntimeContext.sApplicationContext;

            String name = app.getPackageName();
            mDefaultPrf = app.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        return mDefaultPrf;
    }
}
