package com.renlelia.gzb.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.renlelia.gzb.GzbApplication;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.push.policy.SmartHeartBeat;
import com.renlelia.gzb.service.ForegroundService;
import com.renlelia.gzb.service.GzbNotificationService;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The push socket end to end, on the program's path: alice logs in (the chat tests' setup, ChatTestSupport),
 * the login's setPacketStrategy gives her a push token and getServerAddrConfig the push URL;
 * PushService, started as MainActivity starts it, opens its WebSocket to the backend
 * replacement. Once her IM connection is gone, bob's messages reach her as push notifications
 * with her unread total as launcher badge; a screen unlock's keep-alive ping is answered with a
 * pong; reading the messages on another device clears notification and badge. After a logout
 * and a new login, MainActivity's PushService opens the socket again, beside its ForegroundService.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSocketTest extends ChatTestCase {

    private static final String COUNTER_CHANGED = "com.anddoes.launcher.COUNTER_CHANGED";

    private GzbApplication app;
    private ServiceController<PushService> push;
    /** PushService start intents seen so far (the system's part is ours). */
    private final List<Intent> pushStarts = new ArrayList<>();
    /** ForegroundService start intents seen so far. */
    private final List<Intent> foregroundStarts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = env.app;
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        if (push != null) {
            push.destroy();
        }
    }

    @Test
    public void messagesToAnOfflineUserArriveThroughThePushSocket() throws Exception {
        env.login("alice", "Alice@123");
        // after the login callback, the login goes on with the push strategy IQ for this device
        await("push token from setPacketStrategy", () -> !TextUtils.isEmpty(UserPreHelper.getPushTokenFromPreference(app,
                UserPreHelper.getDeviceTokenFromPreference(app))));
        assertEquals("ws://127.0.0.1:" + env.server.pushPort() + "/login", UserPreHelper.getPushUrlFromPreference(app));

        // the device: the app is in the background, the home launcher shows badges by broadcast
        inBackground();
        badgeLauncher();

        // as MainActivity.startPushService starts it
        Intent start = new Intent(app, PushService.class).setAction(PushService.PUSH_SERVICE_ACTION)
                .putExtra(PushService.PUSH_BIND_CORE_SERVICE_EXTRA, true);
        push = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        await("push socket open", this::pushConnected);

        ChatTestSupport.Peer bob = imGone();

        bob.sendText(env.jid("alice"), "m1", "Lunch at noon?");
        await("notification for bob's first message", () -> notificationText("bob") != null);
        assertEquals("Lunch at noon?", notificationText("bob"));
        assertEquals("Bob Li", notification("bob").extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Integer.valueOf(1), lastBadge());

        bob.sendText(env.jid("alice"), "m2", "In the canteen");
        await("notification for bob's second message", () -> "In the canteen".equals(notificationText("bob")));
        assertEquals("the unread total", Integer.valueOf(2), lastBadge());

        // the screen is unlocked: PushReceiver wakes the service for a keep-alive ping
        SmartHeartBeat beat = ReflectionHelpers.getField(push.get(), "smartHeartBeat");
        long due = ReflectionHelpers.getField(beat, "expectHeartbeatTime");
        Thread.sleep(5);
        new PushReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        pump();
        Intent wake = pushStarts.remove(pushStarts.size() - 1);
        assertTrue(wake.getBooleanExtra(PushService.PUSH_EXECUTE_KEEP_ALIVE_EXTRA, false));
        push.get().onStartCommand(wake, 0, 2);
        // the pong (extras.reqId = the ping's msgId) reaches wakeUpSuccess, which sets the next beat
        await("pong for the keep-alive ping", () -> ReflectionHelpers.<Long>getField(beat, "expectHeartbeatTime") > due);
        Thread.sleep(3500); // the ping's retry window ends without a keep-alive failure
        pump();
        for (Intent i : pushStarts) {
            assertFalse("keep-alive failed", i.getBooleanExtra(PushService.PUSH_KEEP_ALIVE_FAIL_EXTRA, false));
        }
        assertTrue("push socket kept", pushConnected());

        // alice reads bob's messages on her desktop: the server clears notification and badge
        env.peer("alice", "Alice@123").readWith(env.jid("bob"), "m2");
        await("notification cleared", () -> notification("bob") == null);
        assertEquals(Integer.valueOf(0), lastBadge());
    }

    @Test
    public void pushAndTheForegroundServiceComeBackAfterLogoutAndANewLogin() throws Exception {
        env.login("alice", "Alice@123");
        await("push token", () -> !TextUtils.isEmpty(UserPreHelper.getPushTokenFromPreference(app,
                UserPreHelper.getDeviceTokenFromPreference(app))));
        inBackground();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<ForegroundService> foreground = startedServices();
        await("push socket open", this::pushConnected);
        assertEquals(100, shadowOf(foreground.get()).getLastForegroundNotificationId());

        // she logs out (the settings' logout action): push and the foreground service stop
        String token = UserPreHelper.getPushTokenFromPreference(app, UserPreHelper.getDeviceTokenFromPreference(app));
        SdkTestSupport.logout();
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        main.destroy();
        push.destroy();
        foreground.destroy();
        await("push socket closed", () -> !pushConnected());
        Thread.sleep(500); // the server's echo of the close reaches the old service

        // and logs in again: a new push token, and MainActivity starts both services again
        env.login("alice", "Alice@123");
        await("new push token", () -> !token.equals(UserPreHelper.getPushTokenFromPreference(app,
                UserPreHelper.getDeviceTokenFromPreference(app))));
        Robolectric.buildActivity(MainActivity.class).setup();
        foreground = startedServices();
        assertFalse(shadowOf(foreground.get()).isForegroundStopped());
        await("push socket open again", this::pushConnected);

        imGone().sendText(env.jid("alice"), "r1", "Welcome back");
        await("notification for bob's message", () -> "Welcome back".equals(notificationText("bob")));
    }

    @Test
    public void aPushUrlThatCannotBeUsedDoesNotBlockTheNextLogin() throws Exception {
        env.login("alice", "Alice@123");
        await("push token", () -> !TextUtils.isEmpty(UserPreHelper.getPushTokenFromPreference(app,
                UserPreHelper.getDeviceTokenFromPreference(app))));
        String url = UserPreHelper.getPushUrlFromPreference(app);
        // an empty stored push URL: building the socket request fails
        UserPreHelper.savePushUrlToPreference(app, "");
        Intent start = new Intent(app, PushService.class).setAction(PushService.PUSH_SERVICE_ACTION);
        push = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        Thread.sleep(1000);
        assertFalse(pushConnected());

        // the URL is there again: the next start command logs in
        UserPreHelper.savePushUrlToPreference(app, url);
        push.startCommand(0, 2);
        await("push socket open", this::pushConnected);
    }

    @Test
    public void socketsWithoutAValidTokenAreClosedWithTheCodesTheClientKnows() throws Exception {
        OkHttpClient client = new OkHttpClient();
        String base = "ws://127.0.0.1:" + env.server.pushPort() + "/login";
        // 4401: unknown token, the client tries again later; 4400: bad request, it stops
        assertEquals(4401, closeCode(client, base + "?pushToken=unknown&deviceToken=device-1"));
        assertEquals(4400, closeCode(client, base));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /**
     * Runs the PushService and ForegroundService that MainActivity started, as the system runs
     * them; returns the foreground one.
     */
    private ServiceController<ForegroundService> startedServices() {
        pump();
        assertFalse("PushService started", pushStarts.isEmpty());
        assertFalse("ForegroundService started", foregroundStarts.isEmpty());
        push = Robolectric.buildService(PushService.class, pushStarts.remove(0)).create().startCommand(0, 1);
        return Robolectric.buildService(ForegroundService.class, foregroundStarts.remove(0)).create().startCommand(0, 1);
    }

    /** Alice's IM connection goes away (the push socket stays); bob, on his own client, sees her gone. */
    private ChatTestSupport.Peer imGone() throws Exception {
        String aliceFull = env.jid("alice") + "/" + XMPPConstant.XMPP_RESOURCE;
        GzbIMClient.getInstance().disconnect();
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        PingManager ping = PingManager.getInstanceFor(bob.conn);
        await("alice's XMPP session gone", () -> {
            try {
                return !ping.ping(JidCreate.from(aliceFull), 2000);
            } catch (Exception e) {
                return false;
            }
        });
        return bob;
    }

    private int closeCode(OkHttpClient client, String url) throws Exception {
        final CompletableFuture<Integer> code = new CompletableFuture<>();
        client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onClosing(WebSocket ws, int c, String reason) {
                code.complete(c);
                ws.close(c, null);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                code.completeExceptionally(t);
            }
        });
        return code.get(10, TimeUnit.SECONDS);
    }

    private boolean pushConnected() {
        return (Boolean) ReflectionHelpers.getField(push.get(), "mConnected");
    }

    private void inBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private void badgeLauncher() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.anddoes.launcher";
        home.activityInfo.name = "com.anddoes.launcher.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = "com.anddoes.launcher";
        receiver.activityInfo.name = "com.anddoes.launcher.BadgeReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(COUNTER_CHANGED), receiver);
    }

    /** The count of the last badge broadcast, or null. */
    private Integer lastBadge() {
        Integer count = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (COUNTER_CHANGED.equals(i.getAction())) {
                count = i.getIntExtra("count", -1);
            }
        }
        return count;
    }

    private Notification notification(String tag) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(tag, GzbNotificationService.remindNotificationId);
    }

    private String notificationText(String tag) {
        Notification n = notification(tag);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * The system's part: runs the main looper (moving the clock on), runs the notification
     * service intents the app started and keeps the PushService ones.
     */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (cls.equals(GzbNotificationService.class.getName())) {
                GzbNotificationService s = Robolectric.buildService(GzbNotificationService.class, i).create().get();
                ReflectionHelpers.callInstanceMethod(s, "onHandleIntent", ClassParameter.from(Intent.class, i));
                // notifications are posted on the main looper with up to 2 s delay
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            } else if (cls.equals(PushService.class.getName())) {
                pushStarts.add(i);
            } else if (cls.equals(ForegroundService.class.getName())) {
                foregroundStarts.add(i);
            }
        }
    }

    private void await(String what, BooleanSupplier cond) {
        ChatTestSupport.await(what, cond, this::pump);
    }
}
