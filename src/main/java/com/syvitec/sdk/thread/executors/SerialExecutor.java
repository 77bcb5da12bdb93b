/*
 * Runs submitted tasks one after another on a single-thread pool. execute wraps each task in a
 * TaskRunnable whose finally block calls scheduleNext. mActive holds the task handed to the pool,
 * and a new task is handed over at once only when mActive is null; otherwise it waits in mTasks
 * until the running one finishes. execute, scheduleNext and shutdownNow all lock the executor, so
 * handing over and finishing never interleave. After shutdownNow the pool is rebuilt on the next
 * execute, reusing the same work queue and thread factory.
 */
package com.syvitec.sdk.thread.executors;

import android.support.annotation.NonNull;
import android.util.Log;

import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * class <code>SerialExecutor</code>
 * <p/>
 * 以队列的形式使用线程池中的单线程 类似于 {@link android.os.AsyncTask#SERIAL_EXECUTOR}
 */

public class SerialExecutor implements Executor {

    private static final String TAG = "SerialExecutor";
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    /**
     * Used as 10 units of the TimeUnit passed at creation. With allowCoreThreadTimeOut, the lone
     * thread exits after that idle time and a new one is made for the next task.
     */
    private static final long KEEP_ALIVE = 10;

    private ThreadPoolExecutor mInternalExecutor;
    private final ArrayDeque<TaskRunnable> mTasks;
    private final BlockingQueue<Runnable> mPoolWorkQueue;
    private final ThreadFactory mThreadFactory;
    private TaskRunnable mActive; // 全局同步已保证同一时刻只会有一个线程访问

    private final String mExecutorName;


    public static SerialExecutor newInstance(String executorName) {
        return new SerialExecutor(executorName);
    }

    private SerialExecutor(String executorName) {
        mExecutorName = executorName;

        mThreadFactory = new ThreadFactory() {
            // Counts threads across idle timeouts and pool rebuilds, so names keep rising, e.g.
            // Task #1, then Task #2 after the first thread times out.
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "SerialExecutor(" + executorName + ")'s Task #" + mCount.getAndIncrement());
            }
        };

        mPoolWorkQueue = new LinkedBlockingQueue<>();

        mTasks = new ArrayDeque<>();

        mInternalExecutor = createInternallExecutor(executorName, CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.MILLISECONDS, mPoolWorkQueue, mThreadFactory);
    }

    @NonNull
    private GzbThreadPoolExecutor createInternallExecutor(String executorName, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                                          BlockingQueue<Runnable> poolWorkQueue, ThreadFactory threadFactory) {
        GzbThreadPoolExecutor internalExecutor;
        internalExecutor = new GzbThreadPoolExecutor(executorName,
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                unit,
                poolWorkQueue,
                threadFactory);
        internalExecutor.allowCoreThreadTimeOut(true);// 核心线程空闲超过keepAliveTime后也会被回收
        return internalExecutor;
    }

    /**
     * 保证不会同时进入 -- 同步
     * 防止没有任务的时候来了个任务，结果任务开始前调度了下一个任务
     */
    @Override
    public synchronized void execute(final Runnable command) {

        /*
        * 线程池已经 #shutdownNow 时需要重新创建mInternalExecutor
        * */
        if (mInternalExecutor.isShutdown()) {
            mInternalExecutor = createInternallExecutor(mExecutorName, CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, mPoolWorkQueue, mThreadFactory);
        }

        TaskRunnable r = new TaskRunnable() {
            @Override
            public void doRun() {
                try {
                    command.run();
                } finally {
                    scheduleNext();
                }
            }
        };
        mTasks.offer(r);
        // mActive is non-null while a task is queued in or running on the pool, so the new task
        // only waits. E.g. three quick calls start the first and leave two in mTasks.
        if (mActive == null) {
            // 当前没有任务在执行，立即调度
            scheduleNext();

        } else {
            // The text is built only when debug logging is enabled for the tag. A warning is used
            // when the running task's thread is blocked or waiting; the state is null if that task
            // has not started yet.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                StringBuffer buffer = new StringBuffer();
                buffer.append('(').append(mExecutorName).append(')').append("#execute").append(" : ")
                        .append('\n');
                buffer.append("mActive = ").append(mActive);

                Thread.State state = mActive.getState();
                if (Thread.State.BLOCKED.equals(state) ||
                        Thread.State.WAITING.equals(state) ||
                        Thread.State.TIMED_WAITING.equals(state)) {
                    Logger.w(TAG, buffer.toString());
                } else {
                    Logger.d(TAG, buffer.toString());
                }
                Logger.d(TAG, "Current enqueue Runnable = " + command + " \n" + "wrapper by TaskRunnable = " + r);
            }
        }
    }

    /**
     * 从 mTasks 中取出下一个任务交给 mInternalExecutor 执行，
     * 每个任务结束后(finally)会再次调用本方法，从而串行执行
     */
    protected synchronized void scheduleNext() {
        // Called both from execute and from a finishing task's thread. Polling null ends the chain
        // until the next execute.
        mActive = mTasks.poll();
        if (mActive != null){
            // After shutdown the polled task is dropped and mActive is cleared, so the next
            // execute starts scheduling again on the rebuilt pool.
            if (!mInternalExecutor.isShutdown()){
                mInternalExecutor.execute(mActive);
            } else {
                mActive = null;
            }
        }

    }

    /**
     * @return 尚未执行的任务
     */
    public synchronized List<Runnable> shutdownNow() {
        // A running task is interrupted, and its finally calls scheduleNext, which then drops one
        // polled task. Other tasks left in mTasks are not cleared; they run once execute rebuilds
        // the pool, ahead of the new task.
        List<Runnable> dropped = mInternalExecutor.shutdownNow();
        // A task drained from the pool's queue never runs, so it cannot schedule the next one.
        if (dropped.contains(mActive)) {
            mActive = null;
        }
        return dropped;
    }

    @Override
    public String toString() {
        return new StringBuffer("SerialExecutor{")
                .append("mExecutorName='").append(mExecutorName).append('\'')
                .append('}')
                .toString();
    }
}
