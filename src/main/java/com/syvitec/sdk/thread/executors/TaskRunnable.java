/*
 * Base class for a cancellable task. run records its thread, lowers it to background priority, and
 * calls doRun unless already cancelled; its finally block clears the thread and the interrupt
 * flag. cancel sets the flag only once, interrupts the recorded thread if the task is running,
 * then calls onCancel.
 */
package com.syvitec.sdk.thread.executors;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * 简单线程封装
 * 注意:执行时线程优先级会设为BACKGROUND
 */

public abstract class TaskRunnable implements Runnable {

    private static final String TAG = "TaskRunnable";

    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private Thread mCurrentThread; // guarded by this

    protected abstract void doRun() throws InterruptedException;

    protected void onCancel(){

    }

    private synchronized Thread getCurrentThread() {
        return mCurrentThread;
    }

    private synchronized void setCurrentThread(Thread currentThread) {
        mCurrentThread = currentThread;
    }

    /*
    * the process which the runnable can't circumvent
    * so it should be final
    * */
    public final void run() {

        setCurrentThread(Thread.currentThread());

        // The priority is not restored afterwards, so a pooled thread keeps it for the tasks that
        // follow.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            // A cancel before this point skips doRun entirely; one after it interrupts the thread
            // instead. Exceptions other than InterruptedException still propagate after the
            // finally block.
            if (!mCancelled.get()) {
                doRun();
            }
        } catch (InterruptedException e) {
            // 被中断时直接结束
            return;
        } finally {
            // 清除当前线程和中断标记，避免影响线程池复用的线程
            setCurrentThread(null);
            Thread.interrupted();
        }
    }

    /*
    * 只在第一次cancel时生效
    * */
    public synchronized void cancel() {
        if (!mCancelled.get()) {

            mCancelled.set(true);
            Thread thread = getCurrentThread();
            if (thread != null) {
                thread.interrupt();
            }

            onCancel();
        }
    }

    public synchronized Thread.State getState(){
        Thread currentThread = getCurrentThread();
        // Null before run starts and after it ends; getThreadId likewise gives -1 in those cases.
        return currentThread != null ? currentThread.getState() : null;
    }

    public synchronized long getThreadId(){
        return mCurrentThread == null ? -1 : mCurrentThread.getId();
    }

    public synchronized boolean isCanceled(){
        return mCancelled.get();
    }

    @Override
    public String toString() {
        return new StringBuffer(super.toString())
                .append("{")
                .append("mCancelled=").append(mCancelled)
                .append(", mCurrentThread = ").append(String.valueOf(mCurrentThread))
                .append(", Thread.State = ").append(String.valueOf(getState()))
                .append('}')
                .toString();
    }
}
