package com.renlelia.gzb.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renlelia.gzb.ICommunication;
import com.renlelia.gzb.reconnect.IMReconnector;
import com.renlelia.gzb.service.CoreService;
import com.renlelia.gzb.service.ForegroundService;
import com.renlelia.gzb.service.GzbNotificationService;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.preference.SharePreHelper;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * CoreService's ICommunication binder (what PushService asks the app), ForegroundService and
 * AppMonitorService's logout action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppServicesTest {

    private Application app;

    @Before
    public void setUp() {
        app = SdkTestSupport.loggedIn();
    }

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    private void appProcess(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void coreServiceBinderReportsTheAppStateAndBringsUpUrgentNotices() throws Exception {
        CoreService core = Robolectric.buildService(CoreService.class).create().get();
        ICommunication communication = ICommunication.Stub.asInterface(core.onBind(new Intent(app, CoreService.class)));
        IMReconnector.init(app);

        assertTrue(communication.isActive());
        assertFalse(communication.isOnCall());
        appProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertTrue(communication.isForeground());
        communication.onUrgentNoticeEvent();
        assertNull(shadowOf(app).getNextStartedActivity());

        appProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        assertFalse(communication.isForeground());
        communication.onUrgentNoticeEvent();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void foregroundServiceRunsInTheForeground() {
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();

        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void logoutActionStopsPushAndClearsNotificationsThenLogsOut() throws Exception {
        PushTestSupport push = new PushTestSupport(app, null);
        push.receive(PushNotificationTest.FRAME);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());

        SdkTestSupport.logout(); // the settings' logout action
        push.runStartedServices();

        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        List<Intent> notes = push.startedOf(GzbNotificationService.class);
        assertEquals("com.renlelia.gzb.service.action.CANCEL", notes.get(notes.size() - 1).getAction());
        assertEquals(0, shadowOf(nm).size());
        assertTrue(SharePreHelper.getLogoutFlagFromPreference(app));
        assertFalse(DBHelper.isOpen());
    }
}
