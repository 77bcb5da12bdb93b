package com.renlelia.gzb.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import badge.launcher.core.BadgeUtils;

import com.renlelia.gzb.ui.activity.SplashActivity;
import com.syvitec.sdk.SdkTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The launcher badge: BadgeUtils picks the counter of the home launcher (ZUI's badge provider, or
 * the COUNTER_CHANGED broadcast), and the count is the one the push server puts in each message's
 * notification (its unread total), cleared by the server's clear message once the messages are
 * read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LauncherBadgeTest {

    private static final String COUNTER_CHANGED = "com.anddoes.launcher.COUNTER_CHANGED";

    /** The ZUI launcher's badge provider: keeps each call it gets. */
    public static class ZuiBadgeProvider extends ContentProvider {
        static final List<Bundle> CALLS = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if ("setAppBadgeCount".equals(method)) {
                CALLS.add(extras);
            }
            return null;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;

    @Before
    public void setUp() {
        app = SdkTestSupport.loggedIn();
        ZuiBadgeProvider.CALLS.clear();
    }

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    private void homeLauncherIs(String pkg) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = pkg;
        home.activityInfo.name = pkg + ".Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    private void zuiLauncher() {
        homeLauncherIs("com.zui.launcher");
        Robolectric.buildContentProvider(ZuiBadgeProvider.class).create("com.android.badge");
    }

    private int lastZuiCount() {
        return ZuiBadgeProvider.CALLS.get(ZuiBadgeProvider.CALLS.size() - 1).getInt("app_badge_count");
    }

    @Test
    public void zuiLauncherGetsTheCountThroughItsProvider() {
        zuiLauncher();

        assertTrue(BadgeUtils.applyCount(app, 5));

        assertEquals(5, lastZuiCount());
    }

    @Test
    public void intentLauncherGetsTheCounterBroadcast() {
        homeLauncherIs("com.anddoes.launcher");
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = "com.anddoes.launcher";
        receiver.activityInfo.name = "com.anddoes.launcher.BadgeReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(COUNTER_CHANGED), receiver);

        assertTrue(BadgeUtils.applyCount(app, 3));

        Intent sent = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (COUNTER_CHANGED.equals(i.getAction())) {
                sent = i;
            }
        }
        assertEquals(3, sent.getIntExtra("count", -1));
        assertEquals(app.getPackageName(), sent.getStringExtra("package"));
        assertEquals(SplashActivity.class.getName(), sent.getStringExtra("class"));
    }

    @Test
    public void unknownLauncherGetsNoBadge() {
        homeLauncherIs("com.example.home");

        assertFalse(BadgeUtils.applyCount(app, 2));
    }

    @Test
    public void countFollowsPushedMessagesAndTheirReading() throws Exception {
        zuiLauncher();
        PushTestSupport push = new PushTestSupport(app, null);

        push.receive(PushNotificationTest.FRAME);
        push.receive(PushNotificationTest.FRAME.replace("\"n1\"", "\"n2\"").replace("\"badge\":\"1\"", "\"badge\":\"2\""));
        assertEquals(2, lastZuiCount());

        // Read on this or another device: the server sends a clear without items.
        push.receive("{\"message\":{\"type\":\"clear\",\"msgId\":\"c1\",\"extras\":{}}}");
        assertEquals(0, lastZuiCount());
        assertEquals(3, ZuiBadgeProvider.CALLS.size());
    }
}
