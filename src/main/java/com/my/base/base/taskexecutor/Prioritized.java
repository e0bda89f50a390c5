/*
 * A task's priority, which a Comparable task can compare against.
 */
package com.my.base.base.taskexecutor;

public interface Prioritized {
	int getPriority();
}
