/*
 * Runs one IM reconnect attempt on the service's worker thread when IMReconnector has been
 * initialised, then releases the wakeful hold in a finally block even if the attempt throws.
 */
package com.renlelia.gzb.reconnect;

import android.app.IntentService;
import android.content.Intent;

import com.renlelia.gzb.receiver.ConnectChangeReceiver;

public class IMReconnectService extends IntentService {

    public IMReconnectService() {
        super("IMReconnectService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null && IMReconnector.getInstance() != null) {
                IMReconnector.getInstance().reconnect();
            }
        } finally {
            if (intent != null) {
                ConnectChangeReceiver.completeWakefulIntent(intent);
            }
        }
    }
}
