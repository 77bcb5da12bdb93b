/*
 * On the boot broadcast, starts PushService unless the stored logout flag says the user has logged
 * out; a failure to start the service is logged rather than thrown.
 */
package com.renlelia.gzb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.push.PushService;

/**
 * 开机广播处理类
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = BootBroadcastReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(TAG, "Boot Receive " + intent.getAction());
		if(SharePreHelper.getLogoutFlagFromPreference(context) == true){
			Logger.d(TAG, "App is logout, do not Wake PushService");
		}else{
            // Caught because startService can throw, for example IllegalStateException when
            // background service starts are disallowed on Android 8.0 and later.
            try {
                Intent actionIntent = new Intent(context, PushService.class);
                intent.setAction("com.renlelia.gzb.PushService");
                context.startService(actionIntent);
            } catch (Exception e) {
                Logger.e(TAG, "BootBroadcastReceiver CAN NOT start push service " + e);
            }
		}
	}
}
