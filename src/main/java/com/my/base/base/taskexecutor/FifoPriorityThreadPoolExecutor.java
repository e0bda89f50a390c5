/*
 * A thread pool whose waiting tasks sit in a PriorityBlockingQueue. execute wraps each command in
 * an OrderedRunnable stamped with a rising sequence number. The wrapper's compareTo asks the
 * command for an order first and falls back to that number. remove unwraps queued entries to find
 * the caller's task, and the wrapper applies the chosen strategy to a throwable that escapes a
 * task.
 */
package com.my.base.base.taskexecutor;

import com.my.base.base.logger.MLog;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Waiting tasks leave the queue in their Comparable order and, among equals, first in first out.
 */
public class FifoPriorityThreadPoolExecutor extends ThreadPoolExecutor {

	private static final String TAG = "FifoPriorityThreadPoolExecutor";

	private final AtomicLong mOrdering = new AtomicLong();
	private final UncaughtThrowableStrategy mUncaughtThrowableStrategy;

	/**
	 * What happens to a throwable that escapes a task.
	 */
	public enum UncaughtThrowableStrategy {
		THROW,
		LOG
	}

	public FifoPriorityThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
			UncaughtThrowableStrategy uncaughtThrowableStrategy) {
		// The queue is unbounded, so the pool never grows past corePoolSize; once the core threads
		// are busy, tasks wait in priority order.
		super(corePoolSize, maximumPoolSize, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
		mUncaughtThrowableStrategy = uncaughtThrowableStrategy;
	}

	@Override
	public void execute(Runnable command) {
		// getAndIncrement gives each call its own, higher stamp, even when called from several
		// threads.
		super.execute(new OrderedRunnable(command, mOrdering.getAndIncrement()));
	}

	/**
	 * Finds the queued wrapper of task.
	 */
	@Override
	public boolean remove(Runnable task) {
		for (Runnable queued : getQueue()) {
			// Compared by identity, so the very Runnable given to execute must be passed. A task
			// already taken by a thread is no longer queued, and false is returned.
			if (((OrderedRunnable) queued).mRunnable == task) {
				return super.remove(queued);
			}
		}
		return false;
	}

	private class OrderedRunnable implements Runnable, Comparable<OrderedRunnable> {
		private final Runnable mRunnable;
		private final long mOrder;

		OrderedRunnable(Runnable runnable, long order) {
			mRunnable = runnable;
			mOrder = order;
		}

		@Override
		public void run() {
			try {
				mRunnable.run();
			} catch (RuntimeException | Error t) {
				if (mUncaughtThrowableStrategy == UncaughtThrowableStrategy.THROW) {
					throw t;
				}
				// With LOG, the throwable is logged and swallowed, so the worker thread goes on
				// with the next task.
				MLog.error(TAG, t);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compareTo(OrderedRunnable other) {
			int result = 0;
			// The command's own order is used only when it is Comparable and the other command is
			// Prioritized. Otherwise, or on a tie of 0, submission order decides. Example: a
			// compareTo of other.getPriority() - mPriority puts priority 10 ahead of priority 0.
			if (mRunnable instanceof Comparable && other.mRunnable instanceof Prioritized) {
				result = ((Comparable<Prioritized>) mRunnable).compareTo((Prioritized) other.mRunnable);
			}
			return result != 0 ? result : Long.compare(mOrder, other.mOrder);
		}
	}
}
