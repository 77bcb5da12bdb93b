package com.renlelia.gzb.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlelia.gzb.ICommunication;
import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.service.CoreService;
import com.renlelia.gzb.service.GzbNotificationService;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.activity.SystemSettingActivity;
import com.renlelia.gzb.view.switchbutton.GzbSwitchButton;
import com.syvitec.sdk.SdkTestSupport;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A message pushed while the app is in the background (asked through CoreService's binder, as
 * PushService asks): the push is acked, a notification is raised, and the new-message ring and
 * vibration follow the user's settings (the system settings screen's switches).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushNotificationTest {

    static final String FRAME = "{\"notification\":{\"msgId\":\"n1\",\"title\":\"Alice\",\"alert\":\"hello\","
            + "\"badge\":\"1\",\"sound\":\"default\",\"fromId\":\"alice\",\"fromType\":\"chat\"}}";

    private Application app;
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = SdkTestSupport.loggedIn();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    /** CoreService's binder with the app process in the given state. */
    private ICommunication coreService(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        CoreService core = Robolectric.buildService(CoreService.class).create().get();
        return ICommunication.Stub.asInterface(core.onBind(new Intent(app, CoreService.class)));
    }

    private PushTestSupport background() {
        return new PushTestSupport(app, coreService(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED));
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("alice", GzbNotificationService.remindNotificationId);
    }

    private long[] vibration() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    @Test
    public void backgroundMessageRaisesNotificationWithRingAndVibration() throws Exception {
        PushTestSupport push = background();

        push.receive(FRAME);

        Notification n = notification();
        assertNotNull("no notification for alice", n);
        assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("push_notification", open.getStringExtra("push_type"));
        assertTrue("ack for n1 not sent: " + push.sent, push.sent.get(0).contains("\"reqId\":\"n1\""));
        assertArrayEquals(new long[]{0, 350}, vibration());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isReallyPlaying());
        assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, players.get(0).getSourceUri());
    }

    @Test
    public void ringAndVibrationFollowTheSettings() throws Exception {
        // the person turns the new-message ring and vibration off on the system settings screen
        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        settingSwitch(settings, R.string.bell_alert_message_setting).performClick();
        settingSwitch(settings, R.string.vibration_alert_message_setting).performClick();
        settings.finish();
        PushTestSupport push = background();

        push.receive(FRAME);

        assertNotNull(notification());
        assertEquals(null, vibration());
        assertTrue(players.isEmpty());
    }

    /** The switch of the settings row with that title, as laid out on screen. */
    private static GzbSwitchButton settingSwitch(SystemSettingActivity activity, int title) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.setting_recyclerview);
        View row = ChatTestSupport.scrollToRow(list, r -> list.getChildViewHolder(r) instanceof SystemSettingActivity.SwitchViewHolder
                && activity.getString(title).contentEquals(((SystemSettingActivity.SwitchViewHolder) list.getChildViewHolder(r)).mTitleTextView.getText()));
        if (row != null) {
            GzbSwitchButton button = ((SystemSettingActivity.SwitchViewHolder) list.getChildViewHolder(row)).mSettingSwitchBtn;
            assertTrue(button.isChecked());
            return button;
        }
        throw new AssertionError("no switch row " + activity.getString(title));
    }

    @Test
    public void foregroundAppGetsNoNotification() throws Exception {
        PushTestSupport push = new PushTestSupport(app, coreService(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND));

        push.receive(FRAME);

        assertFalse(push.sent.isEmpty());
        assertTrue(push.startedOf(GzbNotificationService.class).isEmpty());
    }
}
