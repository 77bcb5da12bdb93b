/*
 * Counts down from a total in steps of one time unit and reports each tick through
 * CallBack.onCountDown, then reports the end through CallBack.onStop. start() schedules a
 * TaskRunnable at a fixed rate of one unit on a single-thread scheduler, and each run only posts a
 * Runnable to a main-thread executor. That Runnable reads and decrements remainingTime and checks
 * running, so both fields are used only on the main thread. start() and stop() throw
 * IllegalAccessError when called off the main thread, and a tick that reports zero calls stop()
 * itself when a callback is set.
 */
package com.renlelia.gzb.view.chat;

import android.support.annotation.MainThread;

import com.bumptech.glide.util.Util;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.thread.executors.TaskRunnable;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 倒计时器，每个时间单位在主线程回调一次callback
 */
public class CountDownTimer {
    private final long totalTime;
    private final TimeUnit timeUnit;
    private long remainingTime;
    private final CallBack callBack;
    /**
     * Set by start(), cleared by stop(), and read by each posted tick, all on the main thread.
     */
    private boolean running = false;
    private ScheduledExecutorService scheduler;
    private final Executor executor;

    /**
     * Recreated in start() together with the scheduler once stop() has shut the old scheduler
     * down.
     */
    private TaskRunnable timerTask = newTimerTask();

    private TaskRunnable newTimerTask() {
        return new TaskRunnable() {
            @Override
            protected void onCancel() {
                super.onCancel();
            }

            @Override
            protected void doRun() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks that were already queued on the main thread when stop() ran see
                        // running as false and do nothing.
                        if (isRunning()) {
                            if (callBack != null) {
                                callBack.onCountDown(remainingTime, totalTime, timeUnit);
                            }
                            // Example with totalTime 3: the ticks report 3, 2, 1 and 0, and the
                            // tick that reports 0 also stops the timer, so onCountDown runs
                            // totalTime + 1 times. Without a callback nothing stops the count, and
                            // it keeps going below zero.
                            if (remainingTime <= 0 && callBack != null) {
                                stop();
                            }
                            remainingTime--;
                        }
                    }
                });
            }
        };
    }

    public interface CallBack {
        void onCountDown(long remainingTime, long totalTime, TimeUnit unit);
        void onStop(long elapsedTime, TimeUnit unit);
    }

    public CountDownTimer(long totalTime, TimeUnit unit, CallBack callBack) {
        // One thread per timer; shutdownNow in stop() releases it and cancels the task, and
        // start() creates a new scheduler and task when the previous ones have been stopped.
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.totalTime = totalTime;
        this.timeUnit = unit;
        this.callBack = callBack;
        executor = MainThreadExecutor.newInstance();
    }

    /**
     * 开始倒计时
     */
    @MainThread
    public void start() {
        if (!Util.isOnMainThread()) {
            throw new IllegalAccessError("#start() must call in MainThread!");
        }
        // A call made while the timer is running is ignored, so the count does not restart.
        if (!running) {
            remainingTime = totalTime;
            running = true;
            if (scheduler.isShutdown()) {
                scheduler = Executors.newScheduledThreadPool(1);
                timerTask = newTimerTask();
            }
            // 第一次执行是using no dealy
            scheduler.scheduleAtFixedRate(timerTask, 0, 1, timeUnit);
        }
    }

    /**
     * 结束倒计时
     */
    @MainThread
    public void stop() {
        if (!Util.isOnMainThread()) {
            throw new IllegalAccessError("#stop() must call in MainThread!");
        }
        if (running) {
            // Cancelling the task and shutting the scheduler down end the scheduled runs; the
            // running flag cleared below makes any tick already posted to the main thread do
            // nothing.
            timerTask.cancel();
            scheduler.shutdownNow();
            // The value handed to onStop is the count left when the timer stopped; the field is
            // then reset to totalTime.
            long elapsedTime = remainingTime;
            remainingTime = totalTime;
            running = false;
            if (callBack != null) {
                callBack.onStop(elapsedTime, timeUnit);
            }
        }
    }

    /**
     * 定时器是否正在运行
     */
    @MainThread
    public boolean isRunning() {
        return running;
    }

    /**
     * 得到剩余的时间
     */
    @MainThread
    public long getRemainingTime() {
        return remainingTime;
    }

}
