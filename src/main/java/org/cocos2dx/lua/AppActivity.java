/*
 * Launcher activity that hands itself to ShowAlert when created and reports each resume and pause
 * to MyApplication.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;

import com.my.base.MyApplication;

import org.cocos2dx.utils.ShowAlert;

/**
 * The game's launcher activity.
 */
public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first, as Activity requires, before ShowAlert gets the activity.
		super.onCreate(savedInstanceState);
		ShowAlert.init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.onActivityResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.onActivityPause(this);
	}
}
