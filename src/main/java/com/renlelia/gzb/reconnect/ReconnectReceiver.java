/*
 * Turns the reconnect broadcast into a wakeful start of IMReconnectService, but only while the
 * network is connected; other actions are logged and ignored.
 */
package com.renlelia.gzb.reconnect;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.NetworkUtils;

public class ReconnectReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.w("ReconnectReceiver", "ReconnectReceiver onReceive");

        if (intent == null)
            return;
        if (intent.getAction() == null)
            return;

        // When offline the broadcast is simply dropped and nothing is rescheduled from here.
        if (!NetworkUtils.isNetworkConnected(context)) {
            Logger.w("ReconnectReceiver", "ReconnectReceiver network is not connected");
            return;
        }
        try {
            Logger.w("ReconnectReceiver", "ReconnectReceiver " + intent.getAction());

            if (intent.getAction().equals("im.reconnect.action")) {
                Intent alarmIntent = new Intent(context, IMReconnectService.class);
                // Holds a wake lock until the started service calls completeWakefulIntent on this
                // intent.
                startWakefulService(context, alarmIntent);
            }
        } catch (Exception e) {
            Logger.e("ReconnectReceiver", "can not start wakeful service:" + e);
        }
    }

}
