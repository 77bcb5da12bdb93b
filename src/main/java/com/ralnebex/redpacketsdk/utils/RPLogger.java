package com.ralnebex.redpacketsdk.utils;

import android.util.Log;

/**
 * Debug log of the red packet requests; silent unless debug mode is on
 * ({@link com.ralnebex.redpacketsdk.RedPacket#setDebugMode(boolean)}).
 */
public class RPLogger {

    private static volatile boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void log(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
