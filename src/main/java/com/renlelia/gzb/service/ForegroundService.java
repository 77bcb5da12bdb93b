/*
 * Started service that keeps itself in the foreground with an empty Notification under id 100 and
 * returns START_STICKY so the system restarts it if killed. On API levels from N_MR1 up to but not
 * including O it also starts ForegroundInnerService, which takes the same id in the foreground,
 * stops itself at once and removes its notification in onDestroy. Binding is not supported.
 */
package com.renlelia.gzb.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.syvitec.sdk.utils.log.Logger;

public class ForegroundService extends Service {
    private static String TAG = "ForegroundService";
    private static int notificationId = 100;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Logger.i(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Logger.i(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(TAG, "onStartCommand()");
        startForegroundCompat();
        return START_STICKY;
    }

    private void startForegroundCompat() {
        try {
            // This call runs on every API level; the branches below repeat it, so levels above
            // KITKAT_WATCH call startForeground twice with the same id.
            startForeground(notificationId, new Notification());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(notificationId, new Notification());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                startForeground(notificationId, new Notification());
                startService(new Intent(this, ForegroundInnerService.class));
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                startForeground(notificationId, new Notification());
            }
        } catch (Exception e){
            // Any exception from these calls is logged and swallowed, so onStartCommand still
            // returns START_STICKY.
            Logger.e(TAG, "ERROR in startForegroundCompat:" + e);
        }
    }

    public static class ForegroundInnerService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(notificationId,new Notification());
            //stop this inner service right away
            stopSelf();
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // stopForeground(true) removes the notification this inner service posted under the
            // shared id.
            stopForeground(true);
            Logger.d(TAG, "ForegroundInnerService onDestroy: ");
        }
    }
}
