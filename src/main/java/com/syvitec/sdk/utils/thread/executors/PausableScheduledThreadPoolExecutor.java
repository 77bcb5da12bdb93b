package com.syvitec.sdk.utils.thread.executors;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Scheduled executor that can be paused: while paused, tasks that come due wait before running
 * until resume() is called. Tasks already running are not interrupted.
 */
public class PausableScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor implements Pausable {

    private final ReentrantLock mPauseLock = new ReentrantLock();
    private final Condition mUnpaused = mPauseLock.newCondition();
    private boolean mPaused;

    public PausableScheduledThreadPoolExecutor(int corePoolSize) {
        super(corePoolSize);
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        super.beforeExecute(thread, runnable);
        mPauseLock.lock();
        try {
            while (mPaused) {
                mUnpaused.await();
            }
        } catch (InterruptedException e) {
            thread.interrupt();
        } finally {
            mPauseLock.unlock();
        }
    }

    @Override
    public void pause() {
        mPauseLock.lock();
        try {
            mPaused = true;
        } finally {
            mPauseLock.unlock();
        }
    }

    @Override
    public void resume() {
        mPauseLock.lock();
        try {
            mPaused = false;
            mUnpaused.signalAll();
        } finally {
            mPauseLock.unlock();
        }
    }
}
