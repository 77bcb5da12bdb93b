/*
 * A ThreadPoolExecutor that keeps a name beside the standard pool settings and changes nothing
 * about scheduling. It is package-private and is built by SerialExecutor.
 */
package com.syvitec.sdk.thread.executors;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * class <code>GzbThreadPoolExecutor</code>
 * <p/>
 * 带名称的线程池
 */

class GzbThreadPoolExecutor extends ThreadPoolExecutor {

    private final String mExecutorName;

    public GzbThreadPoolExecutor(String executorName, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        mExecutorName = executorName;
    }

    @Override
    public String toString() {
        // Prints the name and the base description, e.g.
        // GzbThreadPoolExecutor{mExecutorName='x',ref=...}, so pools can be told apart in logs.
        return new StringBuffer("GzbThreadPoolExecutor{")
                .append("mExecutorName='").append(mExecutorName).append('\'')
                .append(',')
                .append("ref=").append(super.toString())
                .append('}')
                .toString();
    }
}
