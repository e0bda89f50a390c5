package com.my.base.base.taskexecutor;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler bound to the given looper, named for logs.
 */
public class HandlEx extends Handler {

	private final String mName;

	public HandlEx(String name, Looper looper) {
		super(looper);
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
