/*
 * Stand-in for com.tencent.mars.xlog.Xlog (Tencent Mars xlog), whose real implementation is a
 * native library. Only the console switch the app uses is kept; it decides whether the stand-in
 * com.tencent.mars.xlog.Log passes lines on to android.util.Log.
 */
package com.tencent.mars.xlog;

/**
 * Holds the console-output switch (on by default).
 */
public class Xlog {

    private static volatile boolean sConsoleLogOpen = true;

    private Xlog() {
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        sConsoleLogOpen = isOpen;
    }

    static boolean isConsoleLogOpen() {
        return sConsoleLogOpen;
    }
}
