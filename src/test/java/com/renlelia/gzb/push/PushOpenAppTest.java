package com.renlelia.gzb.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renlelia.gzb.service.GzbNotificationService;
import com.renlelia.gzb.ui.activity.SplashActivity;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Pushes for a user whose app is not running (no CoreService to ask): the notification opens
 * SplashActivity marked with push_type, and a call event relaunches SplashActivity itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushOpenAppTest {

    private Application app;

    @Before
    public void setUp() {
        app = SdkTestSupport.loggedIn();
    }

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    private static void assertOpensSplash(Intent intent, String pushType) {
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(pushType, intent.getStringExtra("push_type"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void offlineUserGetsNotificationThatOpensSplash() throws Exception {
        PushTestSupport push = new PushTestSupport(app, null);

        push.receive("{\"message\":{\"type\":\"offline\",\"msgId\":\"o1\",\"sound\":\"default\","
                + "\"extras\":{\"title\":\"Alice\",\"alert\":\"hello\"}}}");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification("", GzbNotificationService.remindNotificationId);
        assertNotNull("no notification", n);
        assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE));
        assertOpensSplash(shadowOf(n.contentIntent).getSavedIntent(), "push_notification");
        assertTrue(SharePreHelper.getLogoutFlagFromPreference(app));
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void callEventWithoutTheAppStartsSplash() throws Exception {
        PushTestSupport push = new PushTestSupport(app, null);

        push.receive("{\"message\":{\"type\":\"callEvent\",\"msgId\":\"e1\",\"extras\":{\"callId\":\"call-7\"}}}");

        assertOpensSplash(shadowOf(app).getNextStartedActivity(), "push_msg");
        assertEquals("call-7", UserPreHelper.getCallIdFromPreference(app));
        assertTrue(push.sent.get(0).contains("\"reqId\":\"e1\""));
    }
}
