package com.renlelia.gzb.publicaccount;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.ui.activity.HuaPingDeviceActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.fragment.GzbAppsFragment;
import com.renlelia.gzb.utils.OpenUrlUtils;
import com.syvitec.sdk.constant.SDKConstant;
import com.syvitec.sdk.webapps.AppAgent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The apps tab against the backend replacement, logged in as alice: MainActivity's apps tab (GzbAppsFragment)
 * lists the apps the replacement serves through getAllAppInfos, and a tap on one starts AppWebViewActivity on its URL, a page the replacement serves.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsTabTest extends ChatTestCase {

    @Test
    public void appsTabListsServedAppsAndOpensOne() throws Exception {
        env.login("alice", "Alice@123");
        await("apps pulled", () -> !GzbIMClientApps.names().isEmpty());

        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) host.findViewById(R.id.main_tab_bar)).getChildAt(3).performClick(); // the apps tab
        RecyclerView[] lists = new RecyclerView[1];
        await("apps tab shown", () -> (lists[0] = host.findViewById(R.id.ryv_apps_list)) != null && lists[0].isShown());
        RecyclerView list = lists[0];
        // AppsPresenter posts its AppAgentsEvent; the fragment's onEvent hands it to the list's adapter
        await("apps listed", () -> list.getAdapter().getItemCount() > 0);
        View row = ChatTestSupport.scrollToRow(list, r -> findGrid(r) != null);
        assertNotNull("apps row shown", row);
        GridView grid = findGrid(row);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Approval", ((AppAgent) grid.getAdapter().getItem(0)).getName());

        View cell = ChatTestSupport.scrollToRow(grid, 0);
        assertNotNull("app cell shown", cell);
        shadowOf(host).clearNextStartedActivities();
        assertTrue(cell.performClick());
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AppWebViewActivity.class.getName(), started.getComponent().getClassName());
        Bundle web = started.getBundleExtra("web_bundle");
        assertTrue(web.getBoolean("is_web_app"));
        String url = web.getString("web_url");
        assertEquals("https://127.0.0.1:" + env.server.httpsPort() + "/apps/approval/index.html", url);
        // the replacement serves the app's page
        HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().contains("<h1>Approval</h1>"));
        }
    }

    /**
     * The apps tab's page loses its view and gets a new one, as a pager does with a page it takes
     * off and puts back: the new view lists the apps again.
     */
    @Test
    public void appsTabListsAgainOnANewView() {
        env.login("alice", "Alice@123");
        await("apps pulled", () -> !GzbIMClientApps.names().isEmpty());
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = host.getSupportFragmentManager();
        Fragment apps = null;
        for (Fragment f : fm.getFragments()) {
            apps = f instanceof GzbAppsFragment ? f : apps;
        }

        fm.beginTransaction().detach(apps).commitNow();
        fm.beginTransaction().attach(apps).commitNow();

        RecyclerView list = apps.getView().findViewById(R.id.ryv_apps_list);
        await("apps listed again", () -> list.getAdapter().getItemCount() > 0);
    }

    /**
     * The native links a page, a menu or an app may carry (OpenUrlUtils.showNativeApps, as
     * ChatActivity calls it): conference/create opens the conference member picker, huaping/openVideo
     * the surveillance device list.
     */
    @Test
    public void nativeLinksOpenConferencePickerAndHuaPing() {
        env.login("alice", "Alice@123");
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(host).clearNextStartedActivities();

        assertTrue(OpenUrlUtils.showNativeApps(host, "gzb://native/conference/create"));
        Intent[] pick = new Intent[1];
        await("conference picker", () -> (pick[0] = shadowOf(host).getNextStartedActivity()) != null);
        assertEquals(SDKConstant.ACTION_PICKMEMBER, pick[0].getAction()); // PickMemberActivity's action

        assertTrue(OpenUrlUtils.showNativeApps(host, "gzb://native/huaping/openVideo"));
        assertEquals(HuaPingDeviceActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /** An app's address whose query names a field in brackets opens with its whole query. */
    @Test
    public void appPageOpensWithItsWholeQuery() {
        env.login("alice", "Alice@123");
        String url = "https://127.0.0.1:" + env.server.httpsPort() + "/apps/approval/index.html?filter[state]=open";
        Bundle bundle = new Bundle();
        bundle.putString("web_url", url);
        AppWebViewActivity page = Robolectric.buildActivity(AppWebViewActivity.class,
                new Intent(env.app, AppWebViewActivity.class).putExtra("web_bundle", bundle)).setup().get();
        String loaded = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(url + "&"));
    }

    private static GridView findGrid(View v) {
        if (v instanceof GridView) {
            return (GridView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView g = findGrid(((ViewGroup) v).getChildAt(i));
                if (g != null) {
                    return g;
                }
            }
        }
        return null;
    }

    /** The apps the SDK stored from getAllAppInfos, read as AppsPresenter reads them. */
    private static final class GzbIMClientApps {
        static List<String> names() {
            List<String> l = new ArrayList<>();
            List<AppAgent> apps = com.syvitec.sdk.im.GzbIMClient.getInstance().appAgentModule().getAppAgentsByTid("100001");
            for (int i = 0; apps != null && i < apps.size(); i++) {
                l.add(apps.get(i).getName());
            }
            return l;
        }
    }
}
