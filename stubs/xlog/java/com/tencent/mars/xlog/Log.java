/*
 * Stand-in for com.tencent.mars.xlog.Log (Tencent Mars xlog), which is not served by Maven Central
 * and writes through a native library. This stand-in sends every line to android.util.Log while
 * the console output is on (see Xlog.setConsoleLogOpen); there is no log file, so the appender
 * calls have nothing to flush or close.
 */
package com.tencent.mars.xlog;

/**
 * Static logging front end. The (tag, format, args...) forms format with String.format when
 * arguments are given; without arguments the text is used as it is.
 */
public class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        print(android.util.Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String format, Object... args) {
        print(android.util.Log.DEBUG, tag, format(format, args));
    }

    public static void i(String tag, String msg) {
        print(android.util.Log.INFO, tag, msg);
    }

    public static void i(String tag, String format, Object... args) {
        print(android.util.Log.INFO, tag, format(format, args));
    }

    public static void w(String tag, String msg) {
        print(android.util.Log.WARN, tag, msg);
    }

    public static void w(String tag, String format, Object... args) {
        print(android.util.Log.WARN, tag, format(format, args));
    }

    public static void e(String tag, String msg) {
        print(android.util.Log.ERROR, tag, msg);
    }

    public static void e(String tag, String format, Object... args) {
        print(android.util.Log.ERROR, tag, format(format, args));
    }

    /**
     * Flushes buffered file output; isSync chooses a blocking flush. Lines go straight to
     * android.util.Log here, so nothing is buffered.
     */
    public static void appenderFlush(boolean isSync) {
    }

    /** Closes the file appender; there is none in the stand-in. */
    public static void appenderClose() {
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return format;
        }
    }

    private static void print(int priority, String tag, String msg) {
        if (Xlog.isConsoleLogOpen()) {
            android.util.Log.println(priority, String.valueOf(tag), String.valueOf(msg));
        }
    }
}
