package com.renlelia.gzb.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.presenter.SyncDataPresenter;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.ui.activity.MySettingActivity;
import com.renlelia.gzb.ui.activity.MySwipeRefreshFileActivity;
import com.renlelia.gzb.ui.activity.NameCardActivity;
import com.renlelia.gzb.ui.activity.SystemSettingActivity;
import com.syvitec.sdk.GzbLoginType;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The "me" page (MySettingActivity), logged in as alice against the backend replacement: the
 * profile header and the my devices, my files, system settings and help entries open their screens
 * (help is a web entry the server lists), and the location report the server asks for after login.
 */
@RunWith(RobolectricTestRunner.class)
public class MySettingTest extends ChatTestCase {

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        env.login("alice", "Alice@123");
        MySettingActivity activity = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);

        activity.findViewById(R.id.nav_header_layout).performClick();
        assertOpened(screen, NameCardActivity.class);

        row(activity, R.id.my_files).performClick();
        assertOpened(screen, MySwipeRefreshFileActivity.class);

        row(activity, R.id.system_setting).performClick();
        assertOpened(screen, SystemSettingActivity.class);

        // my devices: the page address is built from the server's user identity property
        row(activity, R.id.my_clients).performClick();
        AtomicReference<Intent> web = new AtomicReference<>();
        ChatTestSupport.await("devices page opened", () -> web.updateAndGet(i -> i != null ? i
                : screen.getNextStartedActivity()) != null);
        assertEquals(AppWebViewActivity.class.getName(), web.get().getComponent().getClassName());
        String url = web.get().getBundleExtra("web_bundle").getString("web_url");
        assertNotNull(url);
        assertTrue(url, url.contains("127.0.0.1:" + env.server.httpsPort() + "/eim/client/pages?"));
        String devices = fetch(url); // the device alice's client announced at login
        assertTrue(devices, devices.contains("<h1>Alice Chen</h1><ul><li>robolectric Android"));
        TextView subtitle = row(activity, R.id.my_clients).findViewById(R.id.sub_title);
        assertTrue(!subtitle.getText().toString().equals(activity.getString(R.string.my_clients)));

        // help: a web entry the server lists after the fixed ones (getConfigItems)
        AtomicReference<View> help = new AtomicReference<>();
        ChatTestSupport.await("help entry listed", () -> help.updateAndGet(v -> v != null ? v : rowWithTitle(activity, "帮助", "Help", "幫助")) != null);
        help.get().performClick();
        Intent page = screen.getNextStartedActivity();
        assertEquals(AppWebViewActivity.class.getName(), page.getComponent().getClassName());
        String helpUrl = page.getBundleExtra("web_bundle").getString("web_url");
        assertEquals("https://127.0.0.1:" + env.server.httpsPort() + "/apps/help/index.html", helpUrl);
        assertTrue(fetch(helpUrl).contains("<h1>Help</h1>"));
    }

    /** The page at that address, as the web view loads it. */
    private static String fetch(String url) throws Exception {
        HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    /** The server asks alice's client for its location after login (getEventTypes); the client reports the device's fix. */
    @Test
    public void locationAskedByTheServerIsReported() {
        env.login("alice", "Alice@123");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        shadowOf(env.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) env.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        SyncDataPresenter sync = new SyncDataPresenter(main, GzbLoginType.MANUAL_LOGIN);
        sync.attachView(main); // as MainActivity starts its sync
        ChatTestSupport.await("location reported", () -> env.server.locationReports("alice") != null);
        String reports = env.server.locationReports("alice");
        assertTrue(reports, reports.contains("\"latitude\":\"31.23\"") && reports.contains("\"longitude\":\"121.47\""));
        sync.detachView(main);
        assertEquals(null, env.server.locationReports("bob")); // bob is not asked
    }

    private static void assertOpened(ShadowActivity screen, Class<?> expected) {
        Intent next = screen.getNextStartedActivity();
        assertNotNull("nothing opened, expected " + expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    /** The menu row showing one of these titles (the entry's name in the app's language), or null. */
    private static View rowWithTitle(MySettingActivity activity, String... titles) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.custom_menu_view);
        return ChatTestSupport.scrollToRow(list, row -> {
            TextView t = (TextView) row.findViewById(R.id.title);
            for (String title : titles) {
                if (t != null && title.contentEquals(t.getText())) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The menu row with that id, as laid out on screen. */
    public static View row(MySettingActivity activity, int id) {
        View row = ChatTestSupport.scrollToRow((RecyclerView) activity.findViewById(R.id.custom_menu_view), r -> r.getId() == id);
        if (row != null) {
            return row;
        }
        throw new AssertionError("no menu row " + activity.getResources().getResourceEntryName(id));
    }
}
