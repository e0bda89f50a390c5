/*
 * Keeps one random UUID string per install, cached in mGuid and persisted in the default shared
 * preferences under a fixed key. init loads it and, if it is empty, schedules a background task to
 * create and save one, while getGuid loads or creates it synchronously on demand. Both paths lock
 * on the instance, so whichever runs first fills mGuid and the other reuses it.
 */
package com.my.base.guid;

import android.content.SharedPreferences;
import android.util.Log;

import com.my.base.base.SharedPreferencesUtils;
import com.my.base.base.StringUtils;
import com.my.base.base.logger.MLog;
import com.my.base.base.taskexecutor.TaskExecutor;

import java.util.UUID;

public class GuidImpl implements IGuid {
	public static final String TAG = "GUID_LOG";
	protected volatile String mGuid = "";

	@Override
	public void init() {
		Log.i(TAG, "init");
		synchronized (this) {
			mGuid = queryUUIDFromPref();
			if (StringUtils.isEmpty(mGuid)) {
				// generate and store the guid on a background task
				TaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						synchronized (GuidImpl.this) {
							// By the time this task runs, getGuid may already have filled mGuid; a
							// well-formed value is just saved again rather than replaced.
							if (!StringUtils.isEmpty(mGuid) && isValidUUID(mGuid)) {
								saveUUIDToPref(mGuid);
							} else {
								mGuid = generateUUID();
								saveUUID(mGuid);
							}
						}
					}
				});

			}
		}

		if (!MLog.isLogLevelAboveDebug()) {
			MLog.info("GuidImpl", "%s", mGuid);
		}

	}

	@Override
	public String getGuid() {
		synchronized (this) {
			try {
				if (mGuid == null || mGuid.length() < 1) {
					mGuid = queryUUIDFromPref();
				}
			} catch (Throwable e) {
				MLog.error(TAG, "getGuid error:", e);
				mGuid = "";
			}

			// An empty or failed read falls through to here, which generates and saves a fresh
			// UUID.
			if (StringUtils.isEmpty(mGuid)) {
				mGuid = generateUUID();
				saveUUIDToPref(mGuid);
			}
			// never hand out a null guid
			if (mGuid == null) {
				mGuid = "";
			}
		}
		return mGuid;
	}
	
	
	protected String generateUUID() {
        String guid = UUID.randomUUID().toString();
        if (!MLog.isLogLevelAboveDebug()) {
        	MLog.debug(TAG, "Generate UUID =%s", guid);
        }
        return guid;
    }

    protected void saveUUID(String guid) {
        saveUUIDToPref(guid);
    }

    protected void saveUUIDToPref(String guid) {
        if (!MLog.isLogLevelAboveDebug()) {
        	MLog.debug(TAG, "Save UUID to pref=%s", guid);
        }
        SharedPreferences pref = SharedPreferencesUtils.getDefaultPrf();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("mykeyguid", guid);
        editor.commit();
    }

    protected String queryUUIDFromPref() {
        SharedPreferences pref = SharedPreferencesUtils.getDefaultPrf();
        String guid = pref.getString("mykeyguid", "");
        if (!MLog.isLogLevelAboveDebug()) {
        	MLog.debug(TAG, "Query UUID from pref after=%s", guid);
        }
        return guid;
    }

    protected boolean isValidUUID(String uuid) {
        // Checks only for 36 letters, digits or hyphens, such as the 8-4-4-4-12 form randomUUID
        // returns; it does not check where the hyphens sit.
        return uuid.matches("[A-Za-z0-9\\-]{36}");
    }

}
