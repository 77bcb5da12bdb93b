/*
 * Bound service that owns a VoIPLib and hands it to GzbVoIPClient as its binder. The client both
 * starts and binds it. On destruction it unbinds the client's call module and then destroys the
 * library.
 */
package com.syvitec.sdk.voip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syvitec.sdk.utils.log.Logger;

/**
 * VoIP service
 * the entrance of VoIP related function
 */
public class GzbVoIPService extends Service {
    private static final String TAG = GzbVoIPService.class.getSimpleName();

    private VoIPLib mVoIPLib;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "*** onCreate ***");
        // Created once per service instance with the service as its context; the same object is
        // returned to every accepted bind.
        mVoIPLib = new VoIPLib(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand: ");
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only intents with the "com.syvitec.sdk.voipservice" action get the library. Other intents
        // get null and no connection.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.syvitec.sdk.voipservice")) {
            return mVoIPLib;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.e(TAG, "GzbVoIPService onDestroy");

        // unbind call
        GzbVoIPClient.getInstance().sipCallModule().onUnBind();
        // Destroyed only after the call module has been unbound above; that unbind needs
        // GzbVoIPClient to be initialised.
        if (mVoIPLib != null) mVoIPLib.destroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.d(TAG, "GzbVoIPService onTaskRemoved");
    }
}
