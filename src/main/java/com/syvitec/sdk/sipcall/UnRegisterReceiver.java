/*
 * Registers itself in its constructor for the UnRegisterReceiver.DELAY_REGISTER broadcast. When
 * that broadcast arrives and no SIP call is current, it unregisters the GzbVoIPClient singleton.
 */
package com.syvitec.sdk.sipcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.GzbVoIPClient;

public class UnRegisterReceiver extends BroadcastReceiver{

    public static final String ACTION_DELAY_REGISTER =
            "UnRegisterReceiver.DELAY_REGISTER";

    public static final String TAG = "UnRegisterReceiver";

    private Context mContext;

    public UnRegisterReceiver(Context context) {
        mContext = context;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DELAY_REGISTER);
        // From Android 13 (TIRAMISU) a runtime-registered receiver must declare whether it is
        // exported. RECEIVER_NOT_EXPORTED keeps other apps from sending this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(this, intentFilter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_DELAY_REGISTER)) {
            Logger.i(TAG, "execute Delay task, to unregister");
            // If a call is still active, the broadcast is dropped and nothing is retried, so a
            // later broadcast is needed to unregister.
            if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() == null) {
                GzbVoIPClient.getInstance().unregister();
            }
        }
    }
}
