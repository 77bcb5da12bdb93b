/*
 * A time-limited flag: lock(millis) sets it and starts a Timer that clears it after the delay,
 * while isLocked reports its current state. Calling lock again cancels the pending timer and
 * restarts the countdown.
 */
package com.renlelia.gzb.utils;

import java.util.Timer;
import java.util.TimerTask;

public class LazyLock {
    private static final String TAG = LazyLock.class.getSimpleName();

    private boolean isLocked = false;

    private Timer mTimer = null;

    private LazyLock() {}

    public static LazyLock getInstance() {
        // Each call returns a new, independent lock.
        return new LazyLock();
    }

    public void lock(long millis) {
        if (mTimer != null) {

            mTimer.cancel();
            mTimer = null;
        }

        isLocked = true;
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                isLocked = false;
            }
        }, millis);
    }

    public boolean isLocked() {

        return isLocked;
    }
}
