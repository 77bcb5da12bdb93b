/*
 * Runs tasks on the main looper through one private Handler. Tasks not yet run are tracked in a
 * list, and each wrapper removes its task from the list just before running it. shutdownNow is
 * one-way: it drops everything still posted, and later execute or executeDelayed calls are
 * silently ignored.
 */
package com.syvitec.sdk.thread.executors;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * class <code>MainThreadExecutor</code>
 * <p/>
 * 在主线程执行任务
 */

public class MainThreadExecutor implements Executor{

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean isShutdown = false;
    /**
     * Synchronized because the wrappers remove entries on the main thread without holding the
     * executor's lock.
     */
    private List<Runnable> mTasks = Collections.synchronizedList(new LinkedList<Runnable>());

    private MainThreadExecutor(){

    }

    public static MainThreadExecutor newInstance(){
        return new MainThreadExecutor();
    }


    @Override
    public synchronized void execute(final Runnable runnable) {
        if (!isShutdown){

            mTasks.add(runnable);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTasks.remove(runnable);
                    runnable.run();
                }
            });
        }
    }

    public synchronized void executeDelayed(final Runnable runnable, long delay){
        if (!isShutdown){
            mTasks.add(runnable);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTasks.remove(runnable);
                    runnable.run();
                }
            }, delay);
        }
    }

    public synchronized List<Runnable> shutdownNow(){
        isShutdown = true;
        // 该 Handler 只用于本执行器，清空其上全部待执行任务
        mHandler.removeCallbacksAndMessages(null);
        mTasks.clear();
        // Returns an empty list rather than the cleared tasks, so callers cannot get back what was
        // dropped.
        return Collections.emptyList();
    }
}
