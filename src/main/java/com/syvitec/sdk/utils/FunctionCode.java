/*
 * Recognises dial-style function codes such as *#*#0101003#*#* and hands the numbers they carry to
 * FunctionCodeLogSet, which adjusts logging. match() returns true for any string of the right
 * shape, whatever FunctionCodeLogSet does with the values.
 */
package com.syvitec.sdk.utils;

import com.syvitec.sdk.utils.log.JeLog;
import com.syvitec.sdk.utils.log.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionCode {

    /**
     * Anchored pattern: *#*#, a two-digit module, a two-digit type, a three-digit level, then
     * #*#*; e.g. *#*#0101003#*#* yields module 1, type 1, level 3.
     */
    private static final String PATTERN = "^(\\*#\\*#)(\\d{2})(\\d{2})(\\d{3})(#\\*#\\*)$";

    private static final String TAG = FunctionCode.class.getSimpleName();


    public static boolean match(String functionCode) {

        boolean ret = false;

        Pattern p = Pattern.compile(PATTERN);
        Matcher m = p.matcher(functionCode);
        if (m.find()) {
            int module = 0;
            int type = 0;
            int level = 0;
            String moduleStr = m.group(2);
            try {
                module = Integer.parseInt(moduleStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String typeStr = m.group(3);
            try {
                type = Integer.parseInt(typeStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String loglevelStr = m.group(4);
            try {
                level = Integer.parseInt(loglevelStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // The result of FunctionCodeLogSet.match is not used; a well-formed code counts as
            // matched even if no setting changed.
            FunctionCodeLogSet.match(module, type, level);
            ret = true;
        }
        return ret;
    }

    /**
     * Module 1 with type 1 sets the JeLog level when the value is 0 to 5 and returns true; type 2
     * maps values 0 and 1 to write types 2 and 3 but returns false.
     */
    private static boolean matchLoggerLevel(int module, int type, int loggerLevel) {
        boolean ret = false;
        if (module == 1) {
            if (type == 1) { // 设置日志输出等级
                if (loggerLevel >= 0 && loggerLevel <= 5) {
                    ret = true;
                    Logger.i(TAG, "set JeLog level: " + loggerLevel);
                    JeLog.setLogLevel(loggerLevel);
                }
            } else if (type == 2) {
                if (loggerLevel == 0) {
                    JeLog.setLogWriteType(2);
                }else if(loggerLevel == 1){
                    JeLog.setLogWriteType(3);
                }
            }
        }
        return ret;
    }
}
