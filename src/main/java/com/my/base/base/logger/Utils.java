/*
 * Static helpers for the logger: formatting that falls back to the raw text, null-tolerant string
 * comparison, a thread label that calls the Android main thread "main", and creating a log file
 * with its parent folders.
 */
package com.my.base.base.logger;

import android.os.Looper;

import com.my.base.base.RuntimeContext;
import com.my.base.base.logger.printer.AndroidPrinter;

import java.io.File;
import java.io.IOException;

public class Utils {

	/**
	 * Thread of the main looper, looked up on first use and then cached; it stays null while no
	 * main looper exists.
	 */
	private static Thread sMainThread = null;

	public Utils() {
	}

	public static String createMessage(String message, Object... args) {
		String temp = message;
		try{
			// With no arguments the text is returned unformatted, so a bare '%' cannot make it
			// fail.
			if(args != null && args.length != 0){
				temp = String.format(message, args);
			}
		} catch (Exception e) {
			if(RuntimeContext.sIsDebuggable){
				AndroidPrinter.log("E/:", "Utils format error:", e, message);
			}
		}
		return temp;
	}

	public static Boolean isEmpty(String msg) {
		return msg == null || msg.equals("");
	}

	public static boolean equal(String a, String b) {
		return equal(a, b, false);
	}

	public static boolean equal(String a, String b, boolean ignoreCase) {
		return a != null && b != null?(ignoreCase?a.equalsIgnoreCase(b):a.equals(b)):a == null && b == null;
	}

	public static String getCurrentThreadName() {
		if (sMainThread == null) {
			Looper looper = Looper.getMainLooper();
			if (looper != null) {
				sMainThread = looper.getThread();
			}
		}

		Thread t = Thread.currentThread();
		return sMainThread == t ? "main" : (t.getName() != null && t.getName().length() != 0 ? t.getName() : String.valueOf(t.getId()));
	}

	/**
	 * Returns true only when the file was missing and creating it threw no IOException; an
	 * existing file or null gives false.
	 */
	public static boolean ensureFileExist(File file) {
		boolean exist = false;
		if (file != null && !file.exists()) {
			new File(file.getParent()).mkdirs();

			try {
				file.createNewFile();
				exist = true;
			} catch (IOException e) {
			}
		}

		return exist;
	}
}
