package com.renlelia.gzb.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.service.GzbNotificationService;
import com.renlelia.gzb.ui.activity.LoginConnectActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.activity.SplashActivity;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;

import java.time.Duration;

import org.jivesoftware.smackx.ping.PingManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A push for a user whose app is not running: only PushService is alive (no CoreService to ask),
 * bob's message reaches alice through the replacement's push socket as a notification, and
 * opening it starts SplashActivity with push_type, which logs in again by itself and goes on to
 * the main screen with bob's chat and his message.
 */
@RunWith(RobolectricTestRunner.class)
public class PushOpenChatTest extends ChatTestCase {

    private ServiceController<PushService> push;

    @After
    public void tearDown() {
        if (push != null) {
            push.destroy();
        }
    }

    @Test
    public void notificationOpensSplashAndGoesOnToTheChat() throws Exception {
        env.login("alice", "Alice@123");
        // as the launcher start and the login screen left it: the guide is behind her, her account kept
        SharePreHelper.saveNeedGuideFlagToPreference(env.app, false);
        SharePreHelper.saveXmppLoginSnapshotUserName(env.app, "alice");
        SharePreHelper.saveXmppLoginSnapshotPasswd(env.app, "Alice@123");
        ChatTestSupport.await("push token", () -> !TextUtils.isEmpty(UserPreHelper.getPushTokenFromPreference(env.app,
                UserPreHelper.getDeviceTokenFromPreference(env.app))));
        // the push process on its own: no CoreService binder
        push = Robolectric.buildService(PushService.class, new Intent(env.app, PushService.class)
                .setAction(PushService.PUSH_SERVICE_ACTION)).create().startCommand(0, 1);
        ChatTestSupport.await("push socket open", () -> ReflectionHelpers.<Boolean>getField(push.get(), "mConnected"));

        // the app's process is gone: its IM session ends
        String aliceFull = env.jid("alice") + "/" + XMPPConstant.XMPP_RESOURCE;
        GzbIMClient.getInstance().disconnect();
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        PingManager ping = PingManager.getInstanceFor(bob.conn);
        ChatTestSupport.await("alice's XMPP session gone", () -> {
            try {
                return !ping.ping(JidCreate.from(aliceFull), 2000);
            } catch (Exception e) {
                return false;
            }
        });

        bob.sendText(env.jid("alice"), "po1", "Lunch at noon?");
        ChatTestSupport.await("notification for bob's message", () -> {
            runNotificationServices();
            return notification() != null;
        });
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("push_notification", open.getStringExtra("push_type"));

        // the person taps it: splash, the automatic login, then the main screen
        Activity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        Intent login = next(splash, LoginConnectActivity.class);
        assertTrue(login.getBooleanExtra("auto_login", false));
        assertEquals("push_notification", login.getStringExtra("push_type"));
        Activity connect = Robolectric.buildActivity(LoginConnectActivity.class, login).setup().get();
        Intent main = next(connect, MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, main).setup();

        ChatTestSupport.await("bob's chat with his message listed", () -> {
            Conversation c = env.conversationWith(env.jid("bob"));
            return c != null && c.getLatestMessage() != null && "po1".equals(c.getLatestMessage().getId());
        });
    }

    /** The next activity the screen starts (its work runs on its own threads), of that class. */
    private static Intent next(Activity from, Class<? extends Activity> expected) {
        Intent[] out = new Intent[1];
        ChatTestSupport.await(expected.getSimpleName() + " started", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            out[0] = shadowOf(from).getNextStartedActivity();
            return out[0] != null;
        });
        assertNotNull(out[0].getComponent());
        assertEquals(expected.getName(), out[0].getComponent().getClassName());
        return out[0];
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) env.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("bob", GzbNotificationService.remindNotificationId);
    }

    /** The system's part: runs the notification service intents the push handler started. */
    private void runNotificationServices() {
        for (Intent i; (i = shadowOf(env.app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && GzbNotificationService.class.getName().equals(i.getComponent().getClassName())) {
                GzbNotificationService s = Robolectric.buildService(GzbNotificationService.class, i).create().get();
                ReflectionHelpers.callInstanceMethod(s, "onHandleIntent", ClassParameter.from(Intent.class, i));
                // notifications are posted on the main looper with up to 2 s delay
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            }
        }
    }
}
