/*
 * Applies the module, type and value taken from a function code to the logging setup: type 1 sets
 * the JeLog output level, type 2 switches between two JeLog write types and opens or closes Xlog
 * console output. Only module 1 is handled; any other module returns false.
 */
package com.syvitec.sdk.utils;

import com.syvitec.sdk.utils.log.JeLog;
import com.syvitec.sdk.utils.log.Logger;
import com.tencent.mars.xlog.Xlog;

public class FunctionCodeLogSet {
    private final static int FUNCTION_MODULE = 1;
    private final static int LOG_LEVEL = 1;
    private final static int LOG_SWITCH = 2;
    private final static int CONSOLE_LOG_SWITCH_OFF = 0;
    private final static int CONSOLE_LOG_SWITCH_ON = 1;


    private static final String TAG = FunctionCodeLogSet.class.getSimpleName();

    public static boolean match(int module, int type, int loggerLevel){
        if(module == FUNCTION_MODULE){
            // Only a level change reports true; matchLoggerSwitch always returns false, so a
            // switch code applies its setting yet match() still returns false.
            return matchLoggerLevel(type, loggerLevel) || matchLoggerSwitch(type, loggerLevel);
        }
        return false;
    }

    private static boolean matchLoggerLevel(int type, int loggerLevel) {
        boolean ret = false;
        if (type == LOG_LEVEL) { // 设置日志输出等级
            // Levels outside 0 to 5 are ignored and return false.
            if (loggerLevel >= 0 && loggerLevel <= 5) {
                ret = true;
                Logger.i(TAG, "set JeLog level: " + loggerLevel);
                JeLog.setLogLevel(loggerLevel);
            }
        }
        return ret;
    }

    private static boolean matchLoggerSwitch(int type, int value) {
        if (type == LOG_SWITCH) {
            // Values other than 0 and 1 change nothing.
            if (value == CONSOLE_LOG_SWITCH_OFF) {
                JeLog.setLogWriteType(2);
                Xlog.setConsoleLogOpen(false);
            }else if(value == CONSOLE_LOG_SWITCH_ON){
                JeLog.setLogWriteType(3);
                Xlog.setConsoleLogOpen(true);
            }
        }
        return false;
    }
}
