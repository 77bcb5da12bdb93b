package com.renlelia.gzb.publicaccount;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.config.UIConfig;
import com.renlelia.gzb.ui.activity.InputPhoneActivity;
import com.renlelia.gzb.ui.activity.LoginInputActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.activity.SimpleWebViewActivity;
import com.renlelia.gzb.ui.fragment.web.GzbMainWebFragment;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.utils.LanguageUtils;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The web pages outside the apps tab, against the backend replacement run with web-tabs=true: the
 * main web tabs (the post-login sync pulls the main tabs the replacement serves, getMainTabs;
 * MainActivity adds the web tab among them as a GzbMainWebFragment, which loads the tab's page
 * from the replacement with the JS bridge attached) and SimpleWebViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {

    private ChatTestSupport env;

    @Before
    public void setUp() throws Exception {
        System.setProperty("gzb.server.web-tabs", "true");
        env = new ChatTestSupport();
    }

    @After
    public void tearDown() {
        env.tearDown();
        System.clearProperty("gzb.server.web-tabs");
    }

    @Test
    public void webTabLoadsServedPageWithBridge() throws Exception {
        env.login("alice", "Alice@123");
        await("main tabs pulled", () -> UIConfig.getInstance(env.app).getTabs(env.app).getItems().size() == 5);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> titles = new ArrayList<>();
        ViewGroup bar = main.findViewById(R.id.main_tab_bar);
        assertEquals(5, bar.getChildCount());
        // the web tab's title in the app's language (the data file names it 资讯 / News / 資訊)
        bar.getChildAt(4).findViewsWithText(titles, LanguageUtils.getMatchedLanguageText(main, "资讯", "News", "資訊"),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, titles.size());
        GzbMainWebFragment[] tab = new GzbMainWebFragment[1];
        await("web tab", () -> (tab[0] = webTab(main)) != null && tab[0].getView() != null);

        WebView web = tab[0].getView().findViewById(R.id.webview);
        String url = "https://127.0.0.1:" + env.server.httpsPort() + "/tabs/news/index.html";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertServed(url, "<h1>News</h1>");

        // the page's script reaches WebAppBridge through the tab's web view
        Object bridge = shadowOf(web).getJavascriptInterface("_dsbridge");
        assertNotNull(bridge);
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        JSONObject args = new JSONObject().put("data", new JSONObject()).put("_dscbstub", "cb1");
        assertEquals(0, new JSONObject((String) call.invoke(bridge, "getLanguage", args.toString())).getInt("code"));
        String[] script = new String[1];
        await("getLanguage answered", () -> (script[0] = shadowOf(web).getLastEvaluatedJavascript()) != null
                && script[0].contains("\"cb1\""));
        assertTrue(script[0], script[0].contains("language"));
        assertFalse(main.isFinishing());
    }

    /** A pulled tabs file that isn't JSON gives the built-in tabs (message, call, contact, app). */
    @Test
    public void malformedPulledTabsGiveBuiltInTabs() {
        env.login("alice", "Alice@123");
        await("main tabs pulled", () -> UIConfig.getInstance(env.app).getTabs(env.app).getItems().size() == 5);
        UserPreHelper.saveMainTab(env.app, GzbIMClient.getInstance().getCurrentUserJid(),
                Base64.getEncoder().encodeToString("{\"tabs\": {".getBytes(StandardCharsets.UTF_8)));
        assertEquals(4, UIConfig.getInstance(env.app).loadMainTabConfig(env.app).getTabs(env.app).getItems().size());
    }

    /**
     * The registration screen's agreement link opens SimpleWebViewActivity on the service
     * agreement that the replacement's general config names and that it serves.
     */
    @Test
    public void agreementOpensServedPageInSimpleWebView() throws Exception {
        Robolectric.buildActivity(LoginInputActivity.class).setup(); // pulls the general config
        String url = "https://127.0.0.1:" + env.server.httpsPort() + "/licence/service.html";
        await("general config pulled", () -> url.equals(SharePreHelper.getGeneralConfig(env.app, "web.serviceLicense.url", "")));

        InputPhoneActivity phone = Robolectric.buildActivity(InputPhoneActivity.class).setup().get();
        assertTrue(phone.findViewById(R.id.agreement).performClick());
        Intent open = shadowOf(phone).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), open.getComponent().getClassName());
        SimpleWebViewActivity page = Robolectric.buildActivity(SimpleWebViewActivity.class, open).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertServed(url, "<title>Service agreement</title>");
    }

    /** A video played fullscreen on a SimpleWebViewActivity page: Back leaves fullscreen and stays on the page. */
    @Test
    public void backFromFullscreenVideoStaysOnThePage() {
        Bundle bundle = new Bundle();
        bundle.putString("web_url", "https://127.0.0.1:" + env.server.httpsPort() + "/licence/service.html");
        SimpleWebViewActivity page = Robolectric.buildActivity(SimpleWebViewActivity.class,
                new Intent(env.app, SimpleWebViewActivity.class).putExtra("web_bundle", bundle)).setup().get();
        WebView web = page.findViewById(R.id.webview);
        String video = "https://127.0.0.1:" + env.server.httpsPort() + "/tabs/news/index.html";
        shadowOf(web).pushEntryToHistory(web.getUrl()); // the page shown, then a link followed to the video's page
        shadowOf(web).pushEntryToHistory(video);
        shadowOf(web).getWebChromeClient().onShowCustomView(new FrameLayout(page), () -> { });
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(video, web.getUrl());
    }

    /** The replacement answers url with a page holding text. */
    private static void assertServed(String url, String text) throws Exception {
        HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(html, html.contains(text));
        }
    }

    private static GzbMainWebFragment webTab(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GzbMainWebFragment) {
                return (GzbMainWebFragment) f;
            }
        }
        return null;
    }
}
