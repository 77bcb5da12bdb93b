/*
 * Bound service that lets clients query and drive the IM and VoIP state through the ICommunication
 * binder. Binding subscribes the service to ForegroundMonitor and unbinding unsubscribes it; the
 * monitor's callbacks keep the inBackground flag that isForeground combines with ProcessUtils.
 * Binder methods whose client is not initialized throw IllegalArgumentException instead of
 * returning a value.
 */
package com.renlelia.gzb.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.utils.ForegroundMonitor;
import com.syvitec.utils.ProcessUtils;
import com.renlelia.gzb.ICommunication;
import com.renlelia.gzb.reconnect.IMReconnector;
import com.renlelia.gzb.reconnect.VoIPReconnector;
import com.renlelia.gzb.ui.activity.MainActivity;

public class CoreService extends Service implements ForegroundMonitor.ForegroundListener{

    private final ICommunication.Stub binder = new ICommunication.Stub() {

        @Override
        public boolean isActive() {
            // Active only when both the IM and the VoIP client report being initialized.
            return GzbIMClient.isInit() && GzbVoIPClient.isInit();
        }

        @Override
        public boolean isForeground() {
            if (!GzbIMClient.isInit()) {
                throw new IllegalArgumentException("GzbIMClient is not init");
            }
            // The app counts as foreground only when ProcessUtils says so and the last
            // ForegroundMonitor callback was not onBecameBackground; before any callback
            // inBackground is false, so ProcessUtils alone decides.
            return ProcessUtils.isAppForeground(getApplicationContext()) && !inBackground;
        }

        @Override
        public boolean isOnCall() {
            if (!GzbVoIPClient.isInit()) {
                throw new IllegalArgumentException("GzbVoIPClient is not init");
            }
            // Any call state other than IDLE counts as being on a call.
            return GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE;
        }

        @Override
        public void onUrgentNoticeEvent() {
            if (!GzbIMClient.isInit()) {
                throw new IllegalArgumentException("GzbIMClient is not init");
            }
            if (IMReconnector.getInstance() == null) {
                throw new IllegalArgumentException("IMReconnector is null");
            }
            // MainActivity is opened only when there is no current call and ProcessUtils reports
            // the app as not in the foreground; in every other case the notice is just logged.
            boolean isOnCall = GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null;
            boolean isOnForeground = ProcessUtils.isAppForeground(getApplicationContext());
            Logger.i("CoreService", "onUrgentNoticeEvent isOnCall:" + isOnCall + ", isOnForeground:" + isOnForeground);
            if (isOnCall || isOnForeground) {
                //don't open the MainActivity
            } else {
                showMainActivity();
            }
        }

        private void showMainActivity() {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task, finishing the
            // activities above it, instead of stacking a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
            try {
                // Sending the PendingIntent starts the activity from the service's application
                // context; any failure is printed and ignored.
                pi.send();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        @Override
        public void onCallEvent() {
            if (!GzbVoIPClient.isInit()) {
                throw new IllegalArgumentException("GzbVoIPClient is not init");
            }
            if (VoIPReconnector.getInstance() == null) {
                throw new IllegalArgumentException("VoIPReconnector is null");
            }

            Logger.i("CoreService", "onCallEvent, VoIP reconnect first.");
            // The IM reconnect is skipped when the IM reconnector has not been created.
            if (IMReconnector.getInstance() != null) {
                IMReconnector.getInstance().reconnect();
            }
            // The VoIP reconnect is requested on every call event, after the IM reconnect when
            // that one runs.
            VoIPReconnector.getInstance().reconnect();
        }

        @Override
        public void updatePushToken() {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.i("CoreService", "onCreate");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.i("CoreService", "onUnbind");
        if (foregroundRegistration != null) {
            foregroundRegistration.unsubscribe();
        }
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i("CoreService", "onBind");
        // The subscription is kept so onUnbind can remove this listener; it stays null until the
        // first bind, which is why onUnbind checks it.
        foregroundRegistration = ForegroundMonitor.getInstance(getApplication()).addListener(CoreService.this);
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.i("CoreService", "onTaskRemoved");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver a start request.
        return START_NOT_STICKY;
    }


    //监控前后台状态
    boolean inBackground = false;
    private ForegroundMonitor.Subscription foregroundRegistration;
    @Override
    public void onBecameForeground() {
        inBackground = false;
    }

    @Override
    public void onBecameBackground() {
        inBackground = true;
    }
}
