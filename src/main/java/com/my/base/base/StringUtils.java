package com.my.base.base;

/**
 * Null-safe string checks.
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Two nulls are equal.
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
