package com.my.base.base.taskexecutor;

/**
 * A serial queue: its tasks run one at a time, in submission order.
 */
public interface IQueueTaskExecutor {
	void execute(Runnable task, long delayMillis);

	void execute(Runnable task, long delayMillis, int priority);

	void execute(Runnable task, Runnable callback, long delayMillis);

	void execute(Runnable task, Runnable callback, long delayMillis, int priority);

	void removeTask(Runnable task);
}
