package com.syvitec.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * Shows toasts from any thread. Calls made off the main thread are posted to the main looper,
 * and a null context is ignored.
 */
public class ToastUtils {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Shows the string resource for the given duration (Toast.LENGTH_SHORT or LENGTH_LONG).
     */
    public static void showToast(Context context, @StringRes int resId, int duration) {
        if (context == null) {
            return;
        }
        showToastText(context, context.getString(resId), duration);
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        showToastText(context, text, duration);
    }

    public static void show(Context context, @StringRes int resId, int duration) {
        showToast(context, resId, duration);
    }

    /**
     * Shows the text as it is. An empty text shows nothing.
     */
    public static void showToastText(Context context, final CharSequence text, final int duration) {
        if (context == null || text == null || text.length() == 0) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, duration).show();
        } else {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, text, duration).show();
                }
            });
        }
    }
}
