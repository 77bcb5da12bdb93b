/*
 * Gives the process two shared executors through static methods: a fixed pool for parallel work
 * and one serial queue. Each is created on first use under the class lock. stop shuts both down
 * and clears the fields, so a later call builds a fresh one.
 */
package com.syvitec.sdk.thread;

import com.syvitec.sdk.thread.executors.SerialExecutor;
import com.syvitec.sdk.utils.ExecutorThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class <code>ExecutorHelper</code>
 * <p/>
 *  提供全局的并行线程池与串行执行器
 *
 * @see {@link java.util.concurrent.Executors Executors}
 */
public class ExecutorHelper {

    public static final String TAG = "ExecutorHelper";

    /**
     * Read once at class load. The parallel pool gets one more thread than this count, e.g. 4
     * processors give 5 threads.
     */
    private static int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

    private static ExecutorService executorService;

    private static SerialExecutor mSerialExecutor;

    public synchronized static void executeParallel(Runnable runnable) {
        if (null == executorService) {
            executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE + 1,
                    new ExecutorThreadFactory("ExecutorHelper Executor"));
        }
        executorService.execute(runnable);
    }

    public synchronized static void executeSerial(Runnable command) {
        if (null == mSerialExecutor) {
            mSerialExecutor = SerialExecutor.newInstance("ExecutorHelper#Global_SerialExecutor");
        }

        mSerialExecutor.execute(command);
    }

    /**
     * shutdownNow discards pending parallel tasks and interrupts running ones. Tasks sent after
     * stop go to newly created executors.
     */
    public synchronized static void stop() {
        if (null != executorService) {
            executorService.shutdownNow();
            executorService = null;
        }

        if (null != mSerialExecutor) {
            mSerialExecutor.shutdownNow();
            mSerialExecutor = null;
        }
    }
}
