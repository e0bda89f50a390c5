/*
 * Runs Runnables on a shared priority thread pool, on the main looper, on one lazily started
 * background HandlerThread, or when the main message queue goes idle. The public execute overloads
 * clamp their arguments and fill an ExecutorRunnable wrapper taken from a free list. The wrapper
 * is then either submitted at once or submitted later by a delay runnable posted to the main
 * thread. Three static maps keyed by the caller's Runnable track delayed, pooled and idle work so
 * removeTask can cancel a task at whichever stage it is in; every access to a map synchronizes on
 * that map. createAQueueExcuter returns a serial executor that feeds one task at a time through
 * the same pool.
 */
package com.my.base.base.taskexecutor;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Log;

import com.my.base.base.RuntimeContext;
import com.my.base.base.logger.MLog;

import java.util.ArrayList;
import java.util.HashMap;

public class TaskExecutor {

    public static final int THREAD_PRIORITY_HIGH = 0;
    public static final int THREAD_PRIORITY_NORMAL = 5;
    public static final int THREAD_PRIORITY_LOW = 14;
    public static final int THREAD_PRIORITY_BACKGROUND = android.os.Process.THREAD_PRIORITY_BACKGROUND;
    public static final int THREAD_WORK_PRIORITY = THREAD_PRIORITY_NORMAL;

    /**
     * With more than 4 CPU cores the pool is built with 25 and 40 as its two sizes, otherwise with
     * 20 and 30.
     */
    private static final int MIN_THREADPOOL_SIZE = HardwareUtil.getCpuCoreCount() > 4?25:20;
    private static final int MAX_THREADPOOL_SIZE = HardwareUtil.getCpuCoreCount() > 4?40:30;

    /**
     * Maps a caller's task to the main-thread runnable that will submit it once its delay ends, so
     * removeTask can cancel it before submission.
     */
    private static final HashMap<Runnable, Runnable> sDelayExecutorRunnableCache = new HashMap<Runnable, Runnable>();
    /**
     * Maps a caller's task to its wrapper while it waits in the pool; the wrapper drops its own
     * entry as soon as it starts.
     */
    private static final HashMap<Runnable, Runnable> sExecutorRunnableCache = new HashMap<Runnable, Runnable>();
    /**
     * Maps a runnable posted with postIdleRunnableToMainThread to its idle handler until it runs
     * or is removed.
     */
    private static final HashMap<Runnable, CustomIdleHandler> sMainThreadIdleRunnableCache = new HashMap<Runnable, CustomIdleHandler>();

    /**
     * Debuggable builds build the pool with the THROW strategy, other builds with LOG.
     */
    private static FifoPriorityThreadPoolExecutor sThreadPool = new FifoPriorityThreadPoolExecutor(
            MIN_THREADPOOL_SIZE, MAX_THREADPOOL_SIZE, RuntimeContext.sIsDebuggable ? 
                    FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.THROW : FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.LOG);

    /**
     * Filled lazily by isMainThread and compared by identity with the current thread.
     */
    private static Thread sMainThread = null;

    /**
     * volatile so a handler created lazily on one thread is seen by the others.
     */
    private static volatile HandlEx sMainThreadHandler;

    private static HandlerThread sHandlerThread;

    private static Handler sDefaultHandler;

    public static void execute(Runnable task) {
        execute(task, 0);
    }

    /**
     * Background priority is the default, and the wrapper treats it as "leave the thread priority
     * unchanged".
     */
    public static void execute(Runnable task, long delayMillis) {
        execute(task, null, delayMillis, THREAD_PRIORITY_BACKGROUND);
    }

    public static void execute(Runnable task, long delayMillis, int priority) {
        execute(task, null, delayMillis, priority);
    }

    public static void execute(Runnable task, Runnable callbackInMainThread, long delayMillis) {
        execute(task, callbackInMainThread, delayMillis, THREAD_PRIORITY_BACKGROUND);
    }

    public static void execute(Runnable task, Runnable callbackInMainThread) {
        execute(task, callbackInMainThread, 0);
    }

    /**
     * Null tasks are ignored and a negative delay is treated as 0. The priority is kept between
     * THREAD_PRIORITY_HIGH and THREAD_PRIORITY_LOW before the wrapper is filled in.
     */
    public static void execute(final Runnable task, final Runnable callbackInMainThread, long delayMillis, int thePriority) {
        if (task == null)
            return;
        if (delayMillis < 0)
            delayMillis = 0;

        // Example: a priority of 19 becomes 14 (LOW) and -2 becomes 0 (HIGH), while background
        // priority lies inside the range and passes unchanged.
        if (thePriority < THREAD_PRIORITY_HIGH)
            thePriority = THREAD_PRIORITY_HIGH;
        else if (thePriority > THREAD_PRIORITY_LOW)
            thePriority = THREAD_PRIORITY_LOW;

        final int priority = thePriority;

        // obtain returns null when the free list is empty; a new wrapper is then allocated here
        // and joins the list when it recycles itself.
        ExecutorRunnable theExecutorRunnable = ExecutorRunnable.obtain();
        if (theExecutorRunnable == null)
            theExecutorRunnable = new ExecutorRunnable() {
                @Override
                public void run() {
                    try {
                        // A wrapper changes the thread priority only when its priority is not
                        // background, and it sets the thread back to background afterwards, so
                        // background tasks need no call.
                        if (priority != THREAD_PRIORITY_BACKGROUND) {
                            android.os.Process.setThreadPriority(priority);
                        }

                        // Dropping the cache entry before the task runs means a later removeTask
                        // finds nothing to pull from the pool for it.
                        synchronized (sExecutorRunnableCache) {
                            sExecutorRunnableCache.remove(task);
                        }

                        task.run();

                        if (callBack != null) {
                            // The callback is posted only after the task returns normally; a
                            // throwing task skips it.
                            getMainThreadHandler().post(callBack);
                        }
                    } catch (final Throwable t) {
                        try {
                            synchronized (sExecutorRunnableCache) {
                                sExecutorRunnableCache.remove(task);
                            }
                            MLog.error("TaskExecutor execute error one:", t);
                            // In debuggable builds the failure is rethrown on the main thread so
                            // it crashes the app visibly; otherwise it is only logged.
                            if (RuntimeContext.sIsDebuggable) {
                                getMainThreadHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        throw new RuntimeException(getStackTraceString(t), t);
                                    }
                                });
                            }
                        } finally {
                            // Pool threads are reused, so a raised priority must be put back
                            // before the thread takes other work.
                            if (priority != THREAD_PRIORITY_BACKGROUND)
                                try {
                                    android.os.Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
                                } catch (Throwable e) {
                                }
                            recycle();
                        }
                        // The return skips the success path below, because the finally block has
                        // already restored the priority and recycled the wrapper.
                        return;
                    }
                    if (priority != THREAD_PRIORITY_BACKGROUND) {
                        try {
                            android.os.Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
                        } catch (Throwable e) {
                        }
                    }
                    recycle();
                }
            };
        final ExecutorRunnable executorRunnable = theExecutorRunnable;
        executorRunnable.task = task;
        executorRunnable.callBack = callbackInMainThread;
        executorRunnable.priority = priority;

        // A positive delay is measured on the main-thread handler, and the pool only sees the
        // wrapper after it ends.
        if (delayMillis > 0) {
            Runnable delayExecutorRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (sDelayExecutorRunnableCache) {
                        sDelayExecutorRunnableCache.remove(task);
                    }
                    // Runs on the main thread when the delay expires and hands the wrapper to the
                    // pool.
                    execute(executorRunnable);
                }
            };
            synchronized (sDelayExecutorRunnableCache) {
                // Submitting the same task again before its delay fires replaces this entry, so
                // removeTask then cancels only the later delay runnable.
                sDelayExecutorRunnableCache.put(task, delayExecutorRunnable);
            }
            postToMainThread(delayExecutorRunnable, delayMillis);
        } else {
            execute(executorRunnable);
        }
    }

    /**
     * The cache entry is written before handing off to the pool so removeTask() can find the
     * wrapper while it is still queued. Nothing runs once the pool is shut down or destroyed.
     */
    private static void execute(final ExecutorRunnable task) {
        if (task == null || task.task == null)
            return;
        try {
            // After destroy() or a shutdown the wrapper is dropped without running and nothing is
            // logged.
            if (sThreadPool != null && !sThreadPool.isShutdown()) {
                synchronized (sExecutorRunnableCache) {
                    sExecutorRunnableCache.put(task.task, task);
                }
                sThreadPool.execute(task);
            }
        } catch (final Throwable e) {
            if (RuntimeContext.sIsDebuggable) {
                getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        throw new RuntimeException(getStackTraceString(e), e);
                    }
                });
            }
            MLog.error("TaskExecutor execute error two:", e);
        }
    }

    /**
     * Cancels the task at every stage tracked here: a pending delay, a wrapper queued in the pool,
     * and a plain or idle post to the main thread.
     */
    public static void removeTask(Runnable task) {
        if (task != null) {
            Runnable delayExecutorRunnable;
            synchronized (sDelayExecutorRunnableCache) {
                delayExecutorRunnable = sDelayExecutorRunnableCache.remove(task);
            }
            if (delayExecutorRunnable != null)
                getMainThreadHandler().removeCallbacks(delayExecutorRunnable);
            Runnable executorRunnable;
            synchronized (sExecutorRunnableCache) {
                executorRunnable = sExecutorRunnableCache.remove(task);
            }
            // Covers tasks that the caller posted directly with postToMainThread or
            // postIdleRunnableToMainThread.
            removeRunnableFromMainThread(task);
            // A wrapper that has already started has removed its own cache entry, so
            // executorRunnable is null and it is left to finish.
            if (executorRunnable != null)
                try {
                    if (sThreadPool != null)
                        sThreadPool.remove(executorRunnable);
                } catch (Throwable e) {
                }
        }
    }

    public static IQueueTaskExecutor createAQueueExcuter() {
        return new QueueRunnableExecutor();
    }

    public static void postToMainThread(Runnable task, long delayMillis) {
        if (task != null) {
            getMainThreadHandler().postDelayed(task, delayMillis);
        }
    }

    public static void postToMainThread(Runnable task) {
        if (task != null) {
            getMainThreadHandler().postDelayed(task, 0);
        }
    }

    /**
     * The runnable runs once on the main thread, either when the main queue next goes idle or
     * after a 10 second fallback, whichever comes first.
     */
    public static void postIdleRunnableToMainThread(Runnable runnable) {
        CustomIdleHandler idleHandler = new CustomIdleHandler(runnable);
        synchronized (sMainThreadIdleRunnableCache) {
            sMainThreadIdleRunnableCache.put(runnable, idleHandler);
        }
        idleHandler.post();
    }

    /**
     * Removes both ordinary handler posts and a pending idle registration for the same runnable.
     */
    public static void removeRunnableFromMainThread(Runnable task) {
        if (task != null) {
            getMainThreadHandler().removeCallbacks(task);
            CustomIdleHandler idleHandler;
            synchronized (sMainThreadIdleRunnableCache) {
                idleHandler = sMainThreadIdleRunnableCache.remove(task);
            }
            if (idleHandler != null) {
                idleHandler.stop();
            }
        }
    }

    public static boolean isMainThread() {
        Thread current = Thread.currentThread();
        // The main thread is looked up once from the main Looper and then reused by later calls.
        if (sMainThread == null) {
            Looper looper = Looper.getMainLooper();
            if (looper != null) {
                sMainThread = looper.getThread();
            }
        }
        return sMainThread == current;
    }

    /**
     * Once the pool is nulled no new pool is created, so later execute calls drop their tasks.
     */
    public synchronized static void destroy() {
        if (sThreadPool != null) {
            try {
                sThreadPool.shutdown();
            } catch (Throwable t) {
                Log.e("TaskExecutor", "Empty Catch on destroy", t);
            }
            sThreadPool = null;
        }
    }

    /**
     * Starts one shared HandlerThread on first use; after stopLooperThreadHandler the next call
     * starts a fresh one.
     */
    public synchronized static Handler getLooperThreadHandler() {
        if (sDefaultHandler == null) {
            sHandlerThread = new HandlerThread("SubThreadHandler");
            sHandlerThread.start();
            sDefaultHandler = new Handler(sHandlerThread.getLooper());
        }
        return sDefaultHandler;
    }

    public synchronized static void stopLooperThreadHandler() {
        if (sDefaultHandler != null) {
            try {
                // quitSafely, available from API 18, lets messages that are already due finish;
                // quit discards every pending message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    sHandlerThread.quitSafely();
                } else {
                    sHandlerThread.quit();
                }
            } catch (Throwable e) {
                MLog.error("TaskExecutor", e);
            }
            sDefaultHandler = null;
            sHandlerThread = null;
        }
    }

    private static HandlEx getMainThreadHandler() {
        // Created lazily without locking, so concurrent first calls can each build a handler, and
        // the volatile field keeps the last one written.
        if (sMainThreadHandler == null) {
            sMainThreadHandler = new HandlEx("MainThreadHandler + 8", Looper.getMainLooper());
        }
        return sMainThreadHandler;
    }

    private static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * Base runnable that carries one argument, which callers set before posting it and read back
     * inside run().
     */
    public abstract static class RunnableEx implements Runnable {
        private Object mArg;

        public Object getArg() {
            return mArg;
        }

        public void setArg(Object arg) {
            mArg = arg;
        }
    }

    /**
     * Pool wrapper that carries the caller's task, its main-thread callback and its priority.
     * Finished wrappers are kept on a singly linked free list threaded through mNext to avoid
     * allocating one per submission.
     */
    private abstract static class ExecutorRunnable implements Runnable, Prioritized, Comparable<Prioritized> {
        Runnable task;
        Runnable callBack;
        int priority;

        private ExecutorRunnable mNext;
        private static ExecutorRunnable sPool;
        private static final Object sPoolSync = new Object();
        private static int sPoolSize = 0;
        /**
         * Once 100 wrappers are on the list, further recycled ones are not kept and are left to
         * the garbage collector.
         */
        private static final int MAX_POOL_SIZE = 100;

        public static ExecutorRunnable obtain() {
            synchronized (sPoolSync) {
                if (sPool != null) {
                    ExecutorRunnable m = sPool;
                    // Pops the head of the free list and clears its link so the wrapper holds no
                    // reference to the rest of the list.
                    sPool = m.mNext;
                    m.mNext = null;
                    sPoolSize--;
                    return m;
                }
            }
            return null;
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public int hashCode() {
            return priority;
        }

        @Override
        public int compareTo(Prioritized other) {
            // Returns the other wrapper's priority minus this one's; for example, with this at 0
            // and the other at 14 the result is 14.
            return other.getPriority() - priority;
        }

        /**
         * Clearing task and callBack lets wrappers idling on the free list hold no references to
         * finished work.
         */
        private void reset() {
            task = null;
            callBack = null;
            priority = THREAD_PRIORITY_BACKGROUND;
        }

        void recycle() {
            reset();
            synchronized (sPoolSync) {
                if (sPoolSize < MAX_POOL_SIZE) {
                    mNext = sPool;
                    sPool = this;
                    sPoolSize++;
                }
            }
        }
    }

    /**
     * Queue wrappers are created only for zero-delay submissions, so delayMillis is 0 whenever one
     * is handed to the pool.
     */
    private abstract static class QueueExecutorRunnable extends ExecutorRunnable {
        long delayMillis;
    }

    /**
     * Serial executor: mTasks keeps submission order, mQueueExecutorRunnables holds each task's
     * wrapper, mQueueDelayRunnables holds delays still pending, and mRunning ensures at most one
     * wrapper is in the pool at a time. All of this state is guarded by the executor instance.
     */
    private static class QueueRunnableExecutor implements IQueueTaskExecutor {
        private ArrayList<Runnable> mTasks = new ArrayList<Runnable>();
        private HashMap<Runnable, QueueExecutorRunnable> mQueueExecutorRunnables = new HashMap<Runnable, QueueExecutorRunnable>();
        private HashMap<Runnable, Runnable> mQueueDelayRunnables = new HashMap<Runnable, Runnable>();
        private boolean mRunning = false;

        private void executeNext() {
            QueueExecutorRunnable runnableToRun = null;
            synchronized (this) {
                if (mRunning)
                    return;
                // The head of mTasks is the next task to run; a running wrapper has already
                // removed itself, so the head is always work that has not started.
                if (!mRunning && mTasks.size() > 0) {
                    runnableToRun = mQueueExecutorRunnables.get(mTasks.get(0));
                    mRunning = true;
                }
            }
            // delayMillis is never positive here, because wrappers are only built in the
            // non-delayed branch, so the pool gets the task with no delay.
            if (runnableToRun != null)
                TaskExecutor.execute(runnableToRun, null,
                        runnableToRun.delayMillis, runnableToRun.priority);
        }

        @Override
        public void execute(Runnable task, long delayMillis) {
            execute(task, delayMillis, THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void execute(Runnable task, long delayMillis, int priority) {
            execute(task, null, delayMillis, priority);
        }

        @Override
        public void execute(Runnable task, Runnable callback, long delayMillis) {
            execute(task, callback, delayMillis, THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void execute(final Runnable task, final Runnable callBack, long delayMillis, final int priority) {
            if (task == null) {
                return;
            }
            // A delayed submission waits on the main thread and then re-enters this method with a
            // delay of 0, which joins the queue.
            if (delayMillis > 0) {
                // Cancelling an earlier pending delay for the same task means only the latest
                // delay counts.
                deleteDelayTask(task);
                Runnable delayRun = new Runnable() {
                    @Override
                    public void run() {
                        Runnable realTask = null;
                        synchronized (QueueRunnableExecutor.this) {
                            // If the task was removed or resubmitted after this runnable was
                            // already dispatched, the entry is gone and the runnable does nothing.
                            if (mQueueDelayRunnables.containsKey(task)) {
                                mQueueDelayRunnables.remove(task);
                                realTask = task;
                            }
                        }
                        if (realTask != null) {
                            QueueRunnableExecutor.this.execute(realTask, callBack, 0, priority);
                        }
                    }
                };
                synchronized (this) {
                    mQueueDelayRunnables.put(task, delayRun);
                }
                TaskExecutor.postToMainThread(delayRun, delayMillis);
            } else {
                QueueExecutorRunnable executorRunnable = new QueueExecutorRunnable() {

                    @Override
                    public void run() {
                        // Removing the task when it starts makes the next task the head for the
                        // following executeNext call.
                        synchronized (QueueRunnableExecutor.this) {
                            mTasks.remove(this.task);
                            mQueueExecutorRunnables.remove(this.task);
                        }
                        // A throwing task still frees the queue for the next one; only its
                        // callback is skipped.
                        try {
                            this.task.run();
                            if (this.callBack != null) TaskExecutor.getMainThreadHandler().post(this.callBack);
                        } finally {
                            synchronized (QueueRunnableExecutor.this) {
                                mRunning = false;
                            }
                            executeNext();
                        }
                    }
                };
                executorRunnable.task = task;
                executorRunnable.callBack = callBack;
                executorRunnable.delayMillis = delayMillis;
                executorRunnable.priority = priority;

                // Resubmitting a task that is already queued cancels its pending delay and moves
                // it to the tail with a new wrapper, so it runs only once.
                deleteDelayTask(task);
                synchronized (this) {
                    mTasks.remove(task);
                    mTasks.add(task);
                    mQueueExecutorRunnables.put(task, executorRunnable);
                }
                executeNext();
            }
        }

        @Override
        public void removeTask(Runnable task) {
            if (task != null) {
                deleteDelayTask(task);
                ExecutorRunnable executorRunnable;
                synchronized (this) {
                    mTasks.remove(task);
                    executorRunnable = mQueueExecutorRunnables.remove(task);
                }
                if (executorRunnable != null) {
                    boolean dispatched;
                    synchronized (sExecutorRunnableCache) {
                        // The wrapper is in the pool cache only if it was submitted and has not
                        // yet started.
                        dispatched = sExecutorRunnableCache.containsKey(executorRunnable);
                    }
                    TaskExecutor.removeTask(executorRunnable);
                    // A task pulled from the pool before it started frees the queue for the next.
                    if (dispatched) {
                        synchronized (this) {
                            mRunning = false;
                        }
                        executeNext();
                    }
                }
            }
        }

        /**
         * Cancels a task's pending delay runnable both in the map and on the main-thread handler.
         */
        private void deleteDelayTask(Runnable task) {
            if (task != null) {
                Runnable delayRunnable = null;
                synchronized (this) {
                    if (mQueueDelayRunnables.containsKey(task)) {
                        delayRunnable = mQueueDelayRunnables.get(task);
                        mQueueDelayRunnables.remove(task);
                    }
                }
                if (delayRunnable != null) {
                    TaskExecutor.removeRunnableFromMainThread(delayRunnable);
                }
            }
        }
    }

    private static class CustomIdleHandler implements MessageQueue.IdleHandler {

        /**
         * The main Looper's queue is read through reflection from its mQueue field; if that yields
         * null, post() throws an Error.
         */
        private static final MessageQueue sMainThreadQueue = (MessageQueue) ReflectionHelper.getFieldValue(Looper.getMainLooper(), "mQueue");

        private Runnable mRunnable;

        /**
         * The fallback delay of 10 seconds runs the runnable even if the main queue never goes
         * idle.
         */
        private static final long RUNNABLE_DELAY_TIME = 10 * 1000;
        private static final Handler sHandler = new HandlEx("IdleHandler", Looper.getMainLooper());
        private final Runnable mPostRunnable = new Runnable() {
            @Override
            public void run() {
                // The fallback path unregisters the idle handler so the runnable cannot run a
                // second time when the queue later goes idle.
                if (sMainThreadQueue != null) {
                    sMainThreadQueue.removeIdleHandler(CustomIdleHandler.this);
                }
                mRunnable.run();
                synchronized (sMainThreadIdleRunnableCache) {
                    sMainThreadIdleRunnableCache.remove(mRunnable);
                }
            }
        };

        public CustomIdleHandler(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public boolean queueIdle() {
            // The idle path cancels the fallback first, and returning false removes this handler
            // from the queue after this single call.
            sHandler.removeCallbacks(mPostRunnable);
            mRunnable.run();
            synchronized (sMainThreadIdleRunnableCache) {
                sMainThreadIdleRunnableCache.remove(mRunnable);
            }
            return false;
        }

        /**
         * The fallback is scheduled before the idle handler is added, so whichever fires first
         * runs the runnable and cancels the other.
         */
        public void post() {
            if (sMainThreadQueue == null)
                throw new Error("CustomIdleHandler main thread queue is null!");
            sHandler.postDelayed(mPostRunnable, RUNNABLE_DELAY_TIME);
            sMainThreadQueue.addIdleHandler(this);
        }

        public void stop() {
            if (sMainThreadQueue != null) {
                sMainThreadQueue.removeIdleHandler(this);
                sHandler.removeCallbacks(mPostRunnable);
            }
        }
    }
}
