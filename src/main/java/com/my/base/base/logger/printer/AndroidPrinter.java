/*
 * Sends one message to the Android system log at the level named by the level string, formatted
 * with Utils.createMessage and with the throwable attached.
 */
package com.my.base.base.logger.printer;

import android.util.Log;

import com.my.base.base.logger.Utils;

public class AndroidPrinter {

	/**
	 * A level matching none of the five branches prints nothing.
	 */
	public static void log(String level, String tag, Throwable tr, String message, Object... args) {
		if (level == "D/:") {
			Log.d(tag, Utils.createMessage(message, args), tr);
		} else if (level == "V/:") {
			Log.v(tag, Utils.createMessage(message, args), tr);
		} else if (level == "I/:") {
			Log.i(tag, Utils.createMessage(message, args), tr);
		} else if (level == "W/:") {
			Log.w(tag, Utils.createMessage(message, args), tr);
		} else if (level == "E/:") {
			Log.e(tag, Utils.createMessage(message, args), tr);
		}
	}
}
