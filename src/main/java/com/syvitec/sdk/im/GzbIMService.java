/*
 * Hosts the IMLib that GzbIMClient binds to. onCreate enters the foreground where the platform
 * version calls for it and creates the IMLib, and onBind hands that object out as the binder for
 * two accepted actions. Removing the app's task kills the process below API 25.
 */
package com.syvitec.sdk.im;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.syvitec.sdk.utils.log.Logger;

public class GzbIMService extends Service {

    private static final String TAG = GzbIMService.class.getSimpleName();

    /**
     * Enters the foreground under the outer service's NOTIFICATION_ID and stops itself at once;
     * its onDestroy calls stopForeground(true) for that same id.
     */
    public static class GzbIMInnerService extends Service {

        @Override
        public void onCreate() {
            super.onCreate();
            Logger.d(TAG, "GzbIMInnerService onCreate");
            startForeground(NOTIFICATION_ID, new Notification());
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
            stopForeground(true);
            Logger.d(TAG, "GzbIMInnerService onDestroy");
        }
    }

    private static int NOTIFICATION_ID = 2;
    private IMLib          mIMLib;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "GzbIMService onCreate");
        startForegroundCompat();
        mIMLib = new IMLib(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "GzbIMService onStartCommand");
        // START_NOT_STICKY: once the process is killed, the system does not recreate the service
        // on its own.
        return START_NOT_STICKY;
    }


    private void startForegroundCompat() {
        // Below API 18, a plain foreground call; API 18 to 24 also start the inner service; from
        // API 25 the service never enters the foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(NOTIFICATION_ID, new Notification());
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            startForeground(NOTIFICATION_ID, new Notification());
            startService(new Intent(this, GzbIMInnerService.class));
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "GzbIMService onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "GzbIMService onBind");
        // Any other or missing action gets a null binder, so that bind delivers no IMLib.
        if (intent != null && intent.getAction() != null && (intent.getAction().equals("com.syvitec.sdk.imservice") || intent.getAction().equals("com" +
                ".gzb.sdk.imservice"))) {
            return mIMLib;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        Logger.d(TAG, "GzbIMService onDestroy");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.d(TAG, "GzbIMService onTaskRemoved");
        stopForeground(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onTaskRemoved(rootIntent);
    }
}
