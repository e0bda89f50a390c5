/*
 * Null-safe string checks: null counts as empty, so isNotEmpty(null) is false, and equals hands
 * off to Utils.equal.
 */
package com.my.base.base;

import com.my.base.base.logger.Utils;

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
		return Utils.equal(a, b);
	}
}
