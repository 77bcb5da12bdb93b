/*
 * Runs logout teardown on the IntentService worker thread for the "app.logout.action" intent and
 * ignores every other intent. The steps go in order: disable push for the stored device token,
 * stop PushService and ForegroundService, stop ringing and vibration, queue a notification cancel,
 * stop both reconnectors if they exist, drop pending conversation list updates, and finally log
 * out of GzbSdk.
 */
package com.renlelia.gzb.service;

import android.app.IntentService;
import android.content.Intent;

import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.strategy.packet.SetPacketStrategy;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.presenter.ConversationListPresenter;
import com.renlelia.gzb.push.PushService;
import com.renlelia.gzb.reconnect.IMReconnector;
import com.renlelia.gzb.reconnect.VoIPReconnector;
import com.renlelia.gzb.utils.GzbAlertUtil;

public class AppMonitorService extends IntentService {

    public AppMonitorService() {
        super("AppMonitorService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !intent.getAction().equals("app.logout.action")) {
            return;
        }
        Logger.d("AppMonitorService", "onHandleIntent: " + intent.getAction() + " " + Thread.currentThread().getName());

        // 退出登录单独处理
        if (intent.getAction().equals("app.logout.action")) {
            GzbIMClient.getInstance().strategyModule().disablePushService(SetPacketStrategy.StrategyType.NORMAL.getName(),
                    SetPacketStrategy.PushType.APNS_DEV.getName(), UserPreHelper.getDeviceTokenFromPreference(this));

            stopService(new Intent(AppMonitorService.this, PushService.class));
            stopService(new Intent(AppMonitorService.this, ForegroundService.class));
            GzbAlertUtil.getInstance(AppMonitorService.this).stopRingAndVibrate();
            // This only starts GzbNotificationService with a cancel intent, so the notifications
            // are removed later on that service's own worker thread, not before the next step.
            GzbNotificationService.cancelNotification(AppMonitorService.this);
            // A null reconnector instance means there is nothing to stop, so the stop call is
            // skipped.
            if (IMReconnector.getInstance() != null) {
                IMReconnector.getInstance().stop();
            }
            if (VoIPReconnector.getInstance() != null) {
                VoIPReconnector.getInstance().stop();
            }

            // The conversation list's pending refreshes are dropped: run after the logout closes
            // the database, they would restart the process.
            ConversationListPresenter.cancelUpdates();
            GzbSdk.getInstance().logout();
        }
    }
}
