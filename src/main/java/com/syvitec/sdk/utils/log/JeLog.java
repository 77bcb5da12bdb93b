/*
 * Java front end to a native logger loaded from the jelog library. The static initializer loads
 * the library and sets the level and write type before any method of the class runs. init then
 * passes the log directory to native code, creates that directory and prunes expired files. Each
 * level method first lets FileLogUtils rotate an oversized log.txt, then passes the message with
 * the current process and thread ids to the matching native call.
 */
package com.syvitec.sdk.utils.log;

import android.util.Log;

import com.syvitec.sdk.constant.PATHConstant;

import java.io.File;

public class JeLog {

    static {
        Log.i("JeLog", "JeLog init");
        System.loadLibrary("jelog");
        // The two literals never match, so the else branch always runs, setting level 5 and write
        // type 2.
        if ("release".equalsIgnoreCase("debug")) {
            JeLog.setLogLevel(5);
        } else {
            JeLog.setLogLevel(5);
            JeLog.setLogWriteType(2);
        }
    }

    native public static int getLogLevel();

    native public static void setLogLevel(int logLevel);

    native public static void setLogWriteType(int type);

    native private static void JNI_SdcardPath(String parentPath);

    native public static void JNI_v(int pid, int tid, String tag, String msg);
    native public static void JNI_d(int pid, int tid, String tag, String msg);
    native public static void JNI_i(int pid, int tid, String tag, String msg);
    native public static void JNI_w(int pid, int tid, String tag, String msg);
    native public static void JNI_e(int pid, int tid, String tag, String msg);

    native public static void JNI_fflush();
    native public static void JNI_close();

    native private static String JNI_renameLogFile();

    public static void init() {
        // The path reaches native code before the directory is created below, and any exception
        // from creating the directory is swallowed.
        JNI_SdcardPath(PATHConstant.LOG_PATH);

        try {
            File dirFile = new File(PATHConstant.LOG_PATH);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
        } catch (Exception e) {
        }

        FileLogUtils.detectExpiredFile();
    }

    static void v(String tag, String msg) {
        // Rotation runs synchronously before every write, so one logging call may also gzip the
        // whole oversized log on the caller's thread.
        FileLogUtils.detectLogMaxLimit();
        JNI_v(getCurrentPid(), getCurrentTid(), tag, msg);
    }

    static void d(String tag, String msg) {
        FileLogUtils.detectLogMaxLimit();
        JNI_d(getCurrentPid(), getCurrentTid(), tag, msg);
    }

    static void i(String tag, String msg) {
        FileLogUtils.detectLogMaxLimit();
        JNI_i(getCurrentPid(), getCurrentTid(), tag, msg);
    }

    static void w(String tag, String msg) {
        FileLogUtils.detectLogMaxLimit();
        JNI_w(getCurrentPid(), getCurrentTid(), tag, msg);
    }

    static void e(String tag, String msg) {
        FileLogUtils.detectLogMaxLimit();
        JNI_e(getCurrentPid(), getCurrentTid(), tag, msg);
    }

    static void stackTrace(String tag, Throwable tr) {
        FileLogUtils.detectLogMaxLimit();
        // Writes one error line for the exception class and message, then one line per stack frame
        // of this throwable; causes are not written, and a null message appears as "null".
        JNI_e(getCurrentPid(), getCurrentTid(), tag, tr.getClass().getName()+" : " + tr.getMessage());
        StackTraceElement[] elements = tr.getStackTrace();
        for (StackTraceElement el : elements) {
            JNI_e(getCurrentPid(), getCurrentTid(), tag, "    at " + el.toString());
        }
    }

    /**
     * Package-private so that FileLogUtils can get the path of the file it should compress.
     */
    static String renameLogFile() {
        return JNI_renameLogFile();
    }

    private static int getCurrentPid() {
        return android.os.Process.myPid();
    }

    private static int getCurrentTid() {
        return android.os.Process.myTid();
    }
}
