package com.my.base.base.taskexecutor;

import com.my.base.base.logger.MLog;

import java.lang.reflect.Field;

public class ReflectionHelper {

	private static final String TAG = "ReflectionHelper";

	/**
	 * The value of a declared field of obj's class or a superclass, private ones included; null
	 * when there is none or it can't be read.
	 */
	public static Object getFieldValue(Object obj, String fieldName) {
		for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			try {
				Field field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(obj);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (Exception e) {
				MLog.error(TAG, e);
				return null;
			}
		}
		return null;
	}
}
