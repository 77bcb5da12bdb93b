package com.syvitec.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Creates PendingIntents with an explicit mutability flag, which Android 12 and later require.
 * Callers that give neither FLAG_IMMUTABLE nor FLAG_MUTABLE get FLAG_IMMUTABLE there.
 */
public class PendingIntentUtils {

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, withMutability(flags));
    }

    private static int withMutability(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
