package com.syvitec.sdk.utils.log;

/**
 * Elapsed-time measuring for log lines: take getLogTime() before the work and pass it to
 * getElapsedMillis() after it.
 */
public final class LogTime {

    private static final double NANOS_PER_MILLI = 1000000.0;

    private LogTime() {
    }

    /**
     * A monotonic timestamp in nanoseconds; only differences between two values mean anything.
     */
    public static long getLogTime() {
        return System.nanoTime();
    }

    /**
     * Milliseconds, with fractions, since the given getLogTime() value.
     */
    public static double getElapsedMillis(long logTime) {
        return (System.nanoTime() - logTime) / NANOS_PER_MILLI;
    }
}
