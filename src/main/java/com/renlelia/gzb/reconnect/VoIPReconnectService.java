/*
 * Runs one VoIP re-registration through VoIPReconnector on the service's worker thread, skipping
 * it when the reconnector was never initialised, and then releases the wakeful hold on the intent.
 */
package com.renlelia.gzb.reconnect;

import android.app.IntentService;
import android.content.Intent;

import com.renlelia.gzb.receiver.ConnectChangeReceiver;

public class VoIPReconnectService extends IntentService {

    public VoIPReconnectService() {
        super("VoIPReconnectService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getInstance only logs and returns null before init, so the null check keeps this
            // path from throwing.
            if (intent != null && VoIPReconnector.getInstance() != null) {
                VoIPReconnector.getInstance().reconnect();
            }
        } finally {
            // Release in finally so a failed reconnect never keeps the wake lock held.
            if (intent != null) {
                ConnectChangeReceiver.completeWakefulIntent(intent);
            }
        }
    }
}
