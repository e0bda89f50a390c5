/*
 * Reports the number of processors available to the Java runtime.
 */
package com.my.base.base.taskexecutor;

public class HardwareUtil {

	public static int getCpuCoreCount() {
		return Runtime.getRuntime().availableProcessors();
	}
}
