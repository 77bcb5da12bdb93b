package com.syvitec.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * 震动工具类
 */
public class VibrateUtils {

    /**
     * @param context
     * @param milliseconds 毫秒
     */
    public static void vibrate2(Context context, long milliseconds) {
        // Needs the VIBRATE permission; a null service on devices without one would throw here.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    /**
     * @param context
     * @param pattern 模式
     * @param repeat 重复
     */
    public static void vibratePattern(Context context, long[] pattern, int repeat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // repeat is an index into pattern to loop from, and -1 plays the pattern once.
        vibrator.vibrate(pattern, repeat);
    }
}
