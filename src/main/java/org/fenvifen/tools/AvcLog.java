package org.fenvifen.tools;

import android.util.Log;

/**
 * Debug log of the video-device engine callbacks.
 */
public class AvcLog {

    private AvcLog() {
    }

    public static void printd(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
