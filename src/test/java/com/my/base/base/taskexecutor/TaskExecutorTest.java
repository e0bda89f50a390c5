/*
 * Robolectric tests of TaskExecutor and FifoPriorityThreadPoolExecutor. Tasks run on the pool and
 * callbacks on the main thread, and delays follow the main looper's clock and can be cancelled. An
 * idle runnable fires once, and a serial queue runs one task at a time in order and keeps going
 * after failures and removals. The given thread priority is applied, and the pool's queue orders
 * by priority and then by arrival. mRan records what ran.
 */
package com.my.base.base.taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

	/**
	 * Synchronized because pool threads and the main thread both append to it.
	 */
	private final List<String> mRan = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startApp() {
		Robolectric.buildActivity(AppActivity.class).setup();
	}

	/**
	 * Runs the main looper until condition holds, for at most 5 s.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Runs the main looper each round so that main-thread work can go on while pool threads
		// finish; 500 rounds of 10 ms give the 5 s limit.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void await(CountDownLatch release) {
		try {
			// A release that never comes gives up after 5 s instead of blocking the pool thread
			// forever; the timeout result is ignored.
			release.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private Runnable record(final String name) {
		return new Runnable() {
			@Override
			public void run() {
				// Adds @main or @pool so the tests can check which thread ran the task.
				mRan.add(name + (TaskExecutor.isMainThread() ? "@main" : "@pool"));
			}
		};
	}

	@Test
	public void taskRunsOnThePoolThenItsCallbackOnTheMainThread() throws Exception {
		TaskExecutor.execute(record("task"), record("callback"));
		// The callback is posted to the main looper, which waitFor keeps running.
		waitFor(() -> mRan.size() == 2);
		assertEquals(List.of("task@pool", "callback@main"), mRan);
	}

	@Test
	public void delayedTaskRunsAfterItsDelayUnlessRemoved() throws Exception {
		Runnable kept = record("kept");
		Runnable removed = record("removed");
		TaskExecutor.execute(kept, 1000);
		TaskExecutor.execute(removed, 1000);
		// The delay is measured on the main looper's clock: advancing it by 900 ms leaves both
		// 1000 ms tasks waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		TaskExecutor.removeTask(removed);
		// The real sleep shows that wall time alone doesn't run them.
		Thread.sleep(100);
		assertTrue(mRan.isEmpty());

		// Reaching 1000 ms releases kept; the later sleep gives removed time to show up if it were
		// still scheduled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> mRan.size() == 1);
		Thread.sleep(100);
		assertEquals(List.of("kept@pool"), mRan);
	}

	@Test
	public void idleRunnableRunsOnceOnTheMainThreadAtItsFirstIdle() throws Exception {
		// The idle runnable waits for the main thread's next idle, so the message below runs
		// first.
		TaskExecutor.postIdleRunnableToMainThread(record("idle"));
		// the main thread goes idle after its next message
		TaskExecutor.postToMainThread(record("message"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("message@main", "idle@main"), mRan);
		// Another 10 s of idling adds nothing, so the idle runnable ran only once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(2, mRan.size());
	}

	@Test
	public void queueRunsItsTasksOneAtATimeInOrderAndSkipsARemovedOne() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicInteger running = new AtomicInteger();
		IQueueTaskExecutor queue = TaskExecutor.createAQueueExcuter();
		for (final String name : new String[] {"a", "b", "c", "d"}) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// Asserts that no other task of this queue is running at the same moment.
					assertEquals(1, running.incrementAndGet());
					// All tasks block on one latch, so later tasks stay queued while a waits.
					await(release);
					mRan.add(name);
					running.decrementAndGet();
				}
			};
			queue.execute(task, 0);
			if (name.equals("c")) {
				// c is removed right after it is submitted, before any task is released, so it
				// never runs.
				queue.removeTask(task);
			}
		}
		release.countDown();
		waitFor(() -> mRan.size() == 3);
		// The extra sleep gives any further task time to show up before the check.
		Thread.sleep(100);
		assertEquals(List.of("a", "b", "d"), mRan);
	}

	@Test
	public void taskRunsAtItsGivenPriority() throws Exception {
		final AtomicInteger seen = new AtomicInteger(Integer.MIN_VALUE);
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Reads the priority of the thread the task is running on.
				seen.set(Process.getThreadPriority(Process.myTid()));
			}
		}, 0, TaskExecutor.THREAD_PRIORITY_NORMAL);
		waitFor(() -> seen.get() != Integer.MIN_VALUE);
		assertEquals(TaskExecutor.THREAD_PRIORITY_NORMAL, seen.get());
	}

	@Test
	public void queueGoesOnAfterAThrowingTaskAndAfterRemovingADispatchedOne() throws Exception {
		IQueueTaskExecutor queue = TaskExecutor.createAQueueExcuter();
		queue.execute(new Runnable() {
			@Override
			public void run() {
				// The queue must carry on after this throw; the next task still runs.
				throw new IllegalStateException("failed task");
			}
		}, 0);
		queue.execute(record("after failure"), 0);
		waitFor(() -> mRan.size() == 1);

		// at least the pool's core size, so that the queue's next task waits in the pool
		final CountDownLatch release = new CountDownLatch(1);
		for (int i = 0; i < 25; i++) {
			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					await(release);
				}
			});
		}
		Runnable dispatched = record("removed");
		queue.execute(dispatched, 0);
		// Removing a task that has already gone to the pool must keep it from running without
		// stalling the queue, so after removal runs next.
		queue.removeTask(dispatched);
		queue.execute(record("after removal"), 0);
		release.countDown();
		waitFor(() -> mRan.size() == 2);
		assertEquals(List.of("after failure@pool", "after removal@pool"), mRan);
	}

	private class Step implements Runnable, Prioritized, Comparable<Prioritized> {
		private final String mName;
		private final int mPriority;

		Step(String name, int priority) {
			mName = name;
			mPriority = priority;
		}

		@Override
		public void run() {
			mRan.add(mName);
		}

		@Override
		public int getPriority() {
			return mPriority;
		}

		@Override
		public int compareTo(Prioritized other) {
			// Higher priority sorts first: priority 10 against priority 0 gives 0 - 10 = -10.
			return other.getPriority() - mPriority;
		}
	}

	@Test
	public void poolQueueTakesByPriorityThenFirstInFirstOutAndCanDropATask() throws Exception {
		FifoPriorityThreadPoolExecutor pool = new FifoPriorityThreadPoolExecutor(1, 1,
				FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.LOG);
		final CountDownLatch release = new CountDownLatch(1);
		// The blocker holds the pool's single thread, so every later step waits in the queue.
		pool.execute(new Step("blocker", 0) {
			@Override
			public void run() {
				await(release);
			}
		});
		Step removed = new Step("removed", 0);
		// urgent comes last with priority 10; the others tie at 0 and keep their submission order.
		for (Step step : new Step[] {new Step("first", 0), removed, new Step("second", 0), new Step("urgent", 10)}) {
			pool.execute(step);
		}
		// The first remove finds the queued wrapper; the second finds nothing.
		assertTrue(pool.remove(removed));
		assertFalse(pool.remove(removed));
		release.countDown();
		// shutdown still runs the queued steps, and awaitTermination waits up to 5 s for them.
		pool.shutdown();
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
		// urgent first by priority, then first and second by arrival; removed never runs.
		assertEquals(List.of("urgent", "first", "second"), mRan);
	}
}
