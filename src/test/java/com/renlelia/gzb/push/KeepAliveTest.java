package com.renlelia.gzb.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.renlelia.gzb.push.policy.HeartHeatState;
import com.renlelia.gzb.push.policy.SmartHeartBeat;
import com.renlelia.gzb.syncadapter.AccountUtils;
import com.renlelia.gzb.syncadapter.SyncAdapter;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.preference.SharePreHelper;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * What keeps the push service alive: the smart heartbeat's alarm through PushReceiver, the
 * ping/pong it leads to, the wake-up job (PushScheduleService), the boot broadcast and the sync
 * account; none of them wakes the service after a logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeepAliveTest {

    private Application app;

    @Before
    public void setUp() {
        app = SdkTestSupport.loggedIn();
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    private Intent nextStartedPushService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedService();
        assertTrue("PushService not started", i != null && PushService.class.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    @Test
    public void heartbeatAlarmWakesPushServiceForAPing() throws Exception {
        long now = System.currentTimeMillis();
        PushTestSupport push = new PushTestSupport(app, null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= now + SmartHeartBeat.INTERVAL_TIME);

        alarms.fireAlarm(alarm);
        Intent start = nextStartedPushService();
        assertTrue(start.getBooleanExtra(PushService.PUSH_EXECUTE_KEEP_ALIVE_PING_BY_HEART_BEAT, false));

        // PushService hands its start command to the heartbeat, which pings only once the beat is
        // due (app code reads the real clock, so a beat due now stands in for the fired one).
        push.heartBeat.proxyServiceStartCommand(start);
        assertTrue(push.calls.isEmpty());
        new SmartHeartBeat(push, HeartHeatState.EXPLORE, 0).proxyServiceStartCommand(start);
        assertEquals(Collections.singletonList("pingForHeartBeat"), push.calls);
    }

    @Test
    public void pongAnswersTheHeartbeatPing() throws Exception {
        PushTestSupport push = new PushTestSupport(app, null);

        push.handler.executePingService(true, true);
        for (int i = 0; i < 50 && push.sent.isEmpty(); i++) {
            Thread.sleep(20);
        }
        String pingId = JSON.parseObject(push.sent.get(0)).getJSONObject("message").getString("msgId");
        assertEquals("ping", JSON.parseObject(push.sent.get(0)).getJSONObject("message").getString("type"));
        push.receive("{\"message\":{\"type\":\"pong\",\"msgId\":\"p1\",\"extras\":{\"reqId\":\"" + pingId + "\"}}}");

        assertTrue(push.calls.contains("pingSuccess"));
    }

    /** Each answered beat (PushService.pingSuccess) is counted; five lengthen the interval by 30 s. */
    @Test
    public void answeredBeatsLengthenTheInterval() {
        long now = System.currentTimeMillis();
        PushTestSupport push = new PushTestSupport(app, null);

        for (int i = 0; i < 5; i++) {
            push.heartBeat.finishHeartBeat();
        }

        assertEquals(SmartHeartBeat.INTERVAL_TIME + 30000, push.heartBeat.getRealIntervalTime());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= now + SmartHeartBeat.INTERVAL_TIME + 30000);
    }

    @Test
    public void loggedOutUserIsNotWoken() {
        SharePreHelper.saveLogoutFlagToPreference(app, true);

        new PushReceiver().onReceive(app, new Intent(PushReceiver.WAKE_PUSH_ACTION));
        new PushReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        Robolectric.buildService(PushScheduleService.class).create().get().onStartJob(null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void screenUnlockWakesPushServiceWithAKeepAlivePing() {
        new PushReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));

        assertTrue(nextStartedPushService().getBooleanExtra(PushService.PUSH_EXECUTE_KEEP_ALIVE_EXTRA, false));
    }

    @Test
    public void wakeUpJobStartsPushService() {
        assertFalse(Robolectric.buildService(PushScheduleService.class).create().get().onStartJob(null));

        nextStartedPushService();
    }

    @Test
    public void bootStartsPushService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        nextStartedPushService();
    }

    @Test
    public void pushServiceSchedulesItsJobAndSyncWhileRunning() {
        ServiceController<PushService> service = Robolectric.buildService(PushService.class,
                new Intent(PushService.PUSH_SERVICE_ACTION)).create().startCommand(0, 1);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(PushScheduleService.class.getName(), pending.get(0).getService().getClassName());
        assertEquals(1, AccountManager.get(app).getAccountsByType(AccountUtils.getAccountType(app)).length);
        assertTrue(ContentResolver.getSyncAutomatically(AccountUtils.getAccount(app), AccountUtils.getAuthority(app)));

        service.destroy();

        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertFalse(ContentResolver.getSyncAutomatically(AccountUtils.getAccount(app), AccountUtils.getAuthority(app)));
    }

    @Test
    public void accountSyncStartsPushService() {
        new SyncAdapter(app, true).onPerformSync(AccountUtils.getAccount(app), Bundle.EMPTY,
                AccountUtils.getAuthority(app), null, new SyncResult());

        nextStartedPushService();
    }
}
