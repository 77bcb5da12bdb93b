/*
 * Logs and aborts each broadcast it receives, so for an ordered broadcast, receivers of lower
 * priority never get it; abortBroadcast has effect only on ordered broadcasts.
 */
package com.renlelia.gzb.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syvitec.sdk.utils.log.Logger;

public class DefaultHandleSetBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = DefaultHandleSetBroadcastReceiver.class.getSimpleName();

    public DefaultHandleSetBroadcastReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.i(TAG, "Received [action: " + intent.getAction() + "], abort it !!!");
        abortBroadcast();
    }


}
