package com.renlelia.gzb.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.gzb.AppLauncher;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.ui.activity.LoginConnectActivity;
import com.renlelia.gzb.ui.activity.LoginInputActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.activity.SplashActivity;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.im.GzbIMClient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the server may ask of a login, through the launcher against the backend replacement: a
 * newer client version (upgrade dialog, download, install), a single-sign-on launch link, and a
 * device binding.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginChecksTest extends LoginTestSupport {

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        byte[] apk = "PK\u0003\u0004 stand-in package of version 99.0.0".getBytes(StandardCharsets.ISO_8859_1);
        server.accounts().offerVersion("99.0.0", "default", apk);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage, where the package goes
        // the SDK's static paths still name an earlier test's storage in this JVM: as at a process start
        PATHConstant.changeAllPath(RuntimeEnvironment.getApplication(), PATHConstant.GZB_APP_DIR);
        LoginTestSupport.startAndPointAtServer(server);
        LoginTestSupport.typeLogin("alice", "Alice@123");

        // preLogin reports the version: the login screen asks before going on
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppLauncher.screen(), dialog instanceof MaterialDialog && dialog.isShowing());
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof LoginConnectActivity);
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick(); // "update now"

        // the download runs beside the login; its end raises the installer
        Intent install = null;
        long end = System.currentTimeMillis() + 30000;
        while (install == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) {
                    install = i;
                }
            }
            Thread.sleep(20);
        }
        assertNotNull("install intent", install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString(), install.getData().getPath().endsWith("99.0.0.apk"));
    }

    @Test
    public void launchLinkWithTicketLogsInThroughSso() {
        LoginTestSupport.startAndPointAtServer(server);
        String ticket = server.accounts().ssoTicket("alice"); // what the SSO portal puts in the link
        Activity login = AppLauncher.top();
        login.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("gzb://launch?ticket=" + ticket)));
        LoginTestSupport.awaitScreen(MainActivity.class);
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof MainActivity);
        assertEquals("gzb_android_alice@" + server.domain(), GzbIMClient.getInstance().getCurrentUserJid());
    }

    /** Logged in, a launch link whose ticket names no user (no dot) runs its command in the open session. */
    @Test
    public void launchLinkWithATicketWithoutAUserRunsItsCommand() {
        LoginTestSupport.startAndPointAtServer(server);
        LoginTestSupport.typeLogin("alice", "Alice@123");
        LoginTestSupport.awaitScreen(MainActivity.class);
        String command = Base64.getEncoder().encodeToString("{\"command\": \"main\"}".getBytes(StandardCharsets.UTF_8));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gzb://launch?ticket=abc&command=" + command))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, link);
        shadowOf(splash.get()).setIsTaskRoot(false); // the app's task is already open
        splash.create();
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginAsksForDeviceBindingWhenServerRequiresIt() throws Exception {
        server.accounts().generalConfig("client.device.bind.enabled", "true");
        LoginTestSupport.startAndPointAtServer(server);
        // the next start's login screen fetches the new server's general config (binding enabled);
        // the login itself fetches it only beside preLogin, which may read the old value
        AppLauncher.top().finishAffinity();
        AppLauncher.settle();
        assertTrue(AppLauncher.screen(), AppLauncher.start() instanceof LoginInputActivity);
        LoginTestSupport.typeLogin("dave", "Dave@123"); // not the last user of this phone
        LoginTestSupport.awaitScreen(AppWebViewActivity.class);
        Activity page = AppLauncher.top();
        assertTrue(AppLauncher.screen(), page instanceof AppWebViewActivity);
        String url = page.getIntent().getBundleExtra("web_bundle").getString("web_url");
        assertTrue(url, url.startsWith("https://127.0.0.1:" + server.httpsPort() + "/eim/client/pages?"));

        // the person binds on the page; its result confirms through the web bridge (notification.deviceBind)
        AppLauncher.step("web:webview=Bind this device");
        LoginTestSupport.awaitScreen(MainActivity.class);
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof MainActivity);
    }
}
