/*
 * Restarts the app. triggerRebirth stops the executor, closes both loggers and clears user
 * preferences. It then starts the package's launch activity, passing the Bundle under
 * EXTRA_BUNDLE, and exits the process. init must run first if a null context may be passed.
 */
package com.syvitec.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.JeLog;
import com.tencent.mars.xlog.Log;

public class ProcessRebirth {
    private static final String TAG = "ProcessRebirth";

    private static Context mContext;

    public static final String EXTRA_BUNDLE = "extra_bundle";
    public static final String LAUNCH_INFO = "launch_info";


    public static synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void triggerRebirth(Context context) {
        triggerRebirth(context, new Bundle());
    }

    public static void triggerRebirth(Context context, Bundle bundle) {
        if (null == context) {
            context = mContext;
        }

        ExecutorHelper.stop();
        JeLog.JNI_close();
        Log.appenderClose();
        UserPreHelper.clearUserPref();

        Intent intent = getRestartIntent(context);
        intent.putExtra(EXTRA_BUNDLE, bundle);

        // startActivity returns before the activity appears; the exit right after ends this
        // process with status 0.
        context.startActivity(intent);
        Runtime.getRuntime().exit(0);
    }

    private static Intent getRestartIntent(Context context) {
        String packageName = context.getPackageName();
        Intent defaultIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (defaultIntent != null) {
            // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK drops the
            // existing task so the launch activity starts afresh.
            defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return defaultIntent;
        }
        throw new IllegalStateException("Unable to determine default activity for " +
                packageName + ". Does an activity specify the DEFAULT category in its intent filter?");
    }
}
