/*
 * Reacts to connectivity broadcasts on behalf of the IM and VoIP clients. With no network
 * connected, it reports a network error to an initialized IM connection and stops. Otherwise it
 * reads the broadcast's networkType to tell which network changed and logs its state. On a
 * connected network it starts reconnect services as wakeful services: both IM and VoIP in the
 * foreground, and in the background only VoIP during a current call.
 */
package com.renlelia.gzb.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ProcessUtils;
import com.renlelia.gzb.reconnect.IMReconnectService;
import com.renlelia.gzb.reconnect.VoIPReconnectService;

public class ConnectChangeReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// 无action则不需要处理
		if (null != intent && null != intent.getAction()) {
			// 判断connectivity事件
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// 判断网络是否连接
				if (!NetworkUtils.isNetworkConnected(context)) {
					Logger.w("ConnectChangeReceiver", "ConnectChangeReceiver network is not connected so return");
					// Notifies only when the IM client is initialized and has an IM library, so
					// the error goes to an existing connection.
					if (GzbIMClient.isInit() && GzbIMClient.getInstance().getIMLib() != null) {
						GzbIMClient.getInstance().getIMLib().getIMConnection()
								.notifyConnectionError(GzbErrorCode.ERROR_NETWORK_NOT_CONNECT);
					}
					return;
				}
				
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				Bundle bundle = intent.getExtras();
				// networkType is the legacy CONNECTIVITY_ACTION extra; getInt returns 0 when it is
				// absent, and 0 equals TYPE_MOBILE.
				int networkType = bundle.getInt("networkType");
				boolean wifiConnected = false;
				boolean mobileConnected = false;
				if (networkType == ConnectivityManager.TYPE_WIFI) {
					wifiConnected = true;
				} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
					mobileConnected = true;
				}
				// getNetworkInfo can return null for an unknown type, so the active network is
				// used instead.
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);
				if (networkInfo == null) {
					networkInfo = connectivityManager.getActiveNetworkInfo();
				}
				// A null NetworkInfo counts as disconnected, and only a connected network triggers
				// reconnects.
				boolean connected = networkInfo != null && networkInfo.isConnected();
				if (wifiConnected) {
					Logger.w("ConnectChangeReceiver", "WiFi" + (connected ? " - CONNECTED" : " - DISCONNECTED"));
				} else if (mobileConnected) {
					Logger.w("ConnectChangeReceiver", "Mobile" + (connected ? " - CONNECTED" : " - DISCONNECTED"));
				} else {
					Logger.w("ConnectChangeReceiver", "" + (networkInfo != null ? networkInfo.getTypeName() : networkType) + (connected ? " - CONNECTED" : " - DISCONNECTED"));
				}
				if (connected) {
					reconnectServices(context);
				}
			} else {
				Logger.w("ConnectChangeReceiver", "Action is not CONNECTIVITY_ACTION so return");
			}
		}
	}

    /**
     * startWakefulService holds a wake lock until the started service releases it; any exception
     * from starting is caught and logged instead of escaping the receiver.
     */
    private void reconnectServices(Context context){
        try {
            if (ProcessUtils.isAppForeground(context)) {
                startWakefulService(context, new Intent(context, IMReconnectService.class));
                startWakefulService(context, new Intent(context, VoIPReconnectService.class));
            } else {
                Logger.d("ConnectChangeReceiver", "App isBackground, did not reconnect IM");
                // In the background, VoIP reconnects only while getCurrentCall reports a call.
                if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
                    startWakefulService(context, new Intent(context, VoIPReconnectService.class));
                }
            }
        } catch (Exception e) {
            Logger.i("ConnectChangeReceiver", "can not start wakeful service:" + e);
        }
    }
}
