/*
 * Turns system and app broadcasts into start requests for PushService, and drops all of them while
 * the stored logout flag is set. A user-present broadcast asks for a keep-alive ping, the app's
 * wake action asks for a heartbeat ping, and a connectivity change starts the service with the
 * connect-policy flag only when the reported network is connected. Any other action starts the
 * service with both flags false. Every start sends PUSH_SERVICE_ACTION, and PushService reads the
 * boolean extras set here.
 */
package com.renlelia.gzb.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.syvitec.sdk.preference.SharePreHelper;
import com.tencent.mars.xlog.Log;

public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = "PushReceiver";

    /**
     * PushService cancels its alarm broadcast by rebuilding an intent with this action and
     * WAKE_REQUEST_CODE. Whoever schedules that broadcast must use the same pair, or the cancel
     * will not match.
     */
    public static final String WAKE_PUSH_ACTION = "com.wake.push";
    public static final int WAKE_REQUEST_CODE = 2222;


    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or an empty action is only logged, and no service start follows.
        if ( null != intent && !TextUtils.isEmpty(intent.getAction())) {
            Log.w(TAG, "onReceive: " + intent.getAction());
            try {
                // The logout check comes before any action is examined, so while logged out no
                // broadcast restarts the push service.
                if (SharePreHelper.getLogoutFlagFromPreference(context)) {
                    Log.e(TAG, "App is logout, do not Wake PushService");
                    return;
                }

                if ( intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    wakePushService(context,true);
                    return;
                }
                if ( intent.getAction().equals(WAKE_PUSH_ACTION)){
                    heatBeat(context);
                    return;
                }

                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                    ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
                    // The type read from the extras picks the log label and the NetworkInfo whose
                    // connected state decides the start.
                    int networkType = intent.getExtras().getInt(ConnectivityManager.EXTRA_NETWORK_TYPE);
                    boolean connectWifi = (networkType == ConnectivityManager.TYPE_WIFI);
                    boolean connectMobile = (networkType == ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo networkInfo = connectionManager.getNetworkInfo(networkType);
                    boolean networkConnected = networkInfo.isConnected();
                    if (connectWifi){
                        Log.w(TAG, "WiFi" + (networkConnected? " - CONNECTED" : " - DISCONNECTED"));
                    } else if (connectMobile){
                        Log.w(TAG, "Mobile" + (networkConnected? " - CONNECTED" : " - DISCONNECTED"));
                    } else {
                        Log.w(TAG, networkInfo.getTypeName() + (networkConnected? " - CONNECTED" : " - DISCONNECTED"));
                    }
                    // A disconnect is only logged. A connect starts the service with connectPolicy
                    // true, which makes PushService post a connect after 500 ms.
                    if (networkConnected){
                        wakePushService(context, false, true);
                    }
                    return;
                }
                // Every action not matched above lands here and starts the service with both flags
                // false.
                wakePushService(context);
            } catch (Exception e){
                Log.e(TAG, "error occurred while handing push event " + e);
            }
        } else {
            Log.e(TAG, "intent is null or intent.getAction() is null");
        }
    }

    private void wakePushService(Context context){
        wakePushService(context,false);

    }

    private void wakePushService(Context context, boolean keepAlivePing) {
        wakePushService(context, keepAlivePing, false);
    }

    /**
     * The two shorter overloads reach this one with the missing flags set to false. A failed
     * startService is logged and swallowed.
     */
    private void wakePushService(Context context, boolean keepAlivePing, boolean connectPolicy) {
        try {
            Intent i = new Intent(context, PushService.class);
            i.setAction(PushService.PUSH_SERVICE_ACTION);
            i.putExtra(PushService.PUSH_EXECUTE_KEEP_ALIVE_EXTRA, keepAlivePing);
            i.putExtra(PushService.PUSH_CONNECT_POLICY_EXTRA, connectPolicy);
            context.startService(i);
        } catch (Exception e){
            Log.w(TAG,"CAN NOT wake push service:" + e);
        }
    }

    /**
     * Only the heartbeat extra is set, so PushService reads keep-alive and connect-policy as false
     * for this start.
     */
    private void heatBeat(Context context){
        try {
            Intent i = new Intent(context, PushService.class);
            i.setAction(PushService.PUSH_SERVICE_ACTION);
            i.putExtra(PushService.PUSH_EXECUTE_KEEP_ALIVE_PING_BY_HEART_BEAT, true);
            context.startService(i);
        } catch (Exception e){
            Log.w(TAG,"CAN NOT wake push service:" + e);
        }
    }

}
