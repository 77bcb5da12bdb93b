/*
 * On Android 6.0 (API 23) and later, logs whether the device is in Doze idle mode or power-save
 * mode and whether this app is exempt from battery optimizations. It changes nothing, and on
 * earlier versions it does nothing.
 */
package com.renlelia.gzb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.syvitec.sdk.utils.log.Logger;

/**
 * Android M Doze模式监听
 */
public class DozeStateReceiver extends BroadcastReceiver {

    private static final String TAG = DozeStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            PowerManager pm = context.getSystemService(PowerManager.class);
            boolean isDoze = pm.isDeviceIdleMode();
            boolean isPowerSave = pm.isPowerSaveMode();
            boolean isIgnoring = pm.isIgnoringBatteryOptimizations(context.getPackageName());
            Logger.d(TAG, "isDoze: " + isDoze+" isPowerSaveMode: "+isPowerSave+" isIgnoringBatteryOptimizations: "+isIgnoring);

        }
    }
}
