package com.renlelia.gzb.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.gzb.AppLauncher;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.ui.activity.LoginInputActivity;
import com.renlelia.gzb.ui.activity.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The password jobs against the backend replacement: reset from the login screen, change from the
 * settings, and the change the server forces at login. The app opens the replacement's pages in
 * its web view; the test fills them in as the person would (GET the page, POST its form).
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest extends LoginTestSupport {

    @Test
    public void forgottenPasswordIsResetBySmsCodeThenLogsIn() throws Exception {
        LoginTestSupport.startAndPointAtServer(server);
        AppLauncher.top().finishAffinity(); // the next start reads the new server's settings (reset page address)
        AppLauncher.settle();
        assertTrue(AppLauncher.screen(), AppLauncher.start() instanceof LoginInputActivity);
        AppLauncher.step("type:input_phone_num=bob");
        AppLauncher.step("click:reset_password_text");
        String url = webUrl();
        assertEquals("https://127.0.0.1:" + server.httpsPort() + "/eim/client/pages/resetPwd?account=bob", url);
        assertPage("authCode", fetch(url, null)); // the page sends the code by SMS
        String code = server.accounts().lastCode("bob");
        assertNotNull(code);
        String wrong = code.equals("111111") ? "222222" : "111111";
        assertPage("403", fetch(url, "account=bob&authCode=" + wrong + "&newPwd=Bob@2026&confirmPwd=Bob@2026"));
        assertPage("password changed", fetch(url, "account=bob&authCode=" + code + "&newPwd=Bob@2026&confirmPwd=Bob@2026"));

        AppLauncher.step("back"); // leaves the page for the login screen
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof LoginInputActivity);
        LoginTestSupport.typeLogin("bob", "Bob@2026");
        LoginTestSupport.awaitScreen(MainActivity.class);
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof MainActivity);
    }

    @Test
    public void passwordIsChangedFromSettingsAndMismatchIsRefused() throws Exception {
        LoginTestSupport.startAndPointAtServer(server);
        LoginTestSupport.typeLogin("alice", "Alice@123");
        LoginTestSupport.awaitScreen(MainActivity.class);
        Activity main = AppLauncher.top();
        AppLauncher.step("click:home"); // the "me" button of the tool bar
        AppLauncher.step("click:text=" + main.getString(R.string.sub_system_setting));
        RecyclerView settings = AppLauncher.top().findViewById(R.id.setting_recyclerview);
        assertNotNull(AppLauncher.screen(), settings);
        for (int pos = 6; ; pos += 3) { // the person scrolls down to the account rows
            settings.scrollToPosition(Math.min(pos, settings.getAdapter().getItemCount() - 1));
            AppLauncher.settle();
            try {
                AppLauncher.step("click:text=" + main.getString(R.string.modify_password));
                break;
            } catch (IllegalArgumentException notShownYet) {
                assertTrue(AppLauncher.screen(), pos < settings.getAdapter().getItemCount());
            }
        }
        String url = webUrl();
        assertTrue(url, url.startsWith("https://127.0.0.1:" + server.httpsPort() + "/eim/client/pages?"));
        assertPage("newPwd", fetch(url, null));
        String post = "https://127.0.0.1:" + server.httpsPort() + "/eim/client/pages/resetPwd";
        assertPage("400", fetch(post, "account=alice&oldPwd=Alice@123&newPwd=Alice@2026&confirmPwd=Alice@2027"));
        assertEquals("Alice@123", server.accounts().password("alice"));
        assertPage("password changed", fetch(post, "account=alice&oldPwd=Alice@123&newPwd=Alice@2026&confirmPwd=Alice@2026"));
        assertEquals("Alice@2026", server.accounts().password("alice"));
    }

    @Test
    public void forcedChangeAtLoginOpensTheResetPage() throws Exception {
        server.accounts().forcePasswordChange("carol");
        LoginTestSupport.startAndPointAtServer(server);
        LoginTestSupport.typeLogin("carol", "Carol@123");
        long end = System.currentTimeMillis() + 30000;
        while (!(ShadowDialog.getLatestDialog() instanceof MaterialDialog) && System.currentTimeMillis() < end) {
            AppLauncher.settle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppLauncher.screen(), dialog instanceof MaterialDialog && dialog.isShowing());
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        AppLauncher.settle();
        String url = webUrl();
        assertEquals("https://127.0.0.1:" + server.httpsPort() + "/eim/client/pages/resetPwd?account=carol", url);
        assertPage("password changed", fetch(url, "account=carol&oldPwd=Carol@123&newPwd=Carol@2026&confirmPwd=Carol@2026"));
        assertEquals("Carol@2026", server.accounts().password("carol"));
    }

    /** The page (status and body) holds the text. */
    static void assertPage(String expected, String page) {
        assertTrue(page, page.contains(expected));
    }

    /** The page the app's web view shows. */
    private static String webUrl() {
        LoginTestSupport.awaitScreen(AppWebViewActivity.class);
        Activity page = AppLauncher.top();
        assertTrue(AppLauncher.screen(), page instanceof AppWebViewActivity);
        return page.getIntent().getBundleExtra("web_bundle").getString("web_url");
    }

    /** GET (form null) or POST a page as a browser would; returns "status body". */
    static String fetch(String url, String form) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                o.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
