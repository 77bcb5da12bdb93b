/*
 * Extends Chronometer so that it resumes from the time already counted instead of restarting from
 * zero. stop stores the milliseconds since the base, start moves the base back by that amount, and
 * setMsElapsed shifts the current base. For example, after stopping at 5000 ms, a start at
 * realtime 100000 sets the base to 95000, so the display resumes at 00:05.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

/**
 * 可记录已运行时间的Chronometer
 */
public class GzbChronometer extends Chronometer {

    public long msElapsed;  //已运行时间
    public boolean running = false;//计时器运行状态

    public GzbChronometer(Context context) {
        super(context);
    }

    public GzbChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GzbChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public long getMsElapsed() {
        return msElapsed;
    }

    public void setMsElapsed(long msElapsed) {
        setBase(getBase() - msElapsed);
        this.msElapsed = msElapsed;
    }

    @Override
    public void start() {
        super.start();
        setBase(SystemClock.elapsedRealtime() - msElapsed);
        running = true;
    }

    @Override
    public void stop() {
        super.stop();
        // The check prevents a second stop from overwriting the stored time, because running is
        // cleared afterwards.
        if (running) {
            msElapsed = (int) (SystemClock.elapsedRealtime() - this.getBase());
        }
        running = false;
    }
}
