package com.renlelia.gzb.login;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renlelia.gzb.AppLauncher;
import com.renlelia.gzb.server.GzbServer;
import com.renlelia.gzb.ui.activity.LoginInputActivity;
import com.renlelia.gzb.ui.activity.ServerSettingActivity;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.im.GzbIMClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** The login tests' shared setup and steps: the backend replacement, its trust, and the login screens. */
abstract class LoginTestSupport {

    protected GzbServer server;

    /** Starts the backend replacement on free ports, trusted by the launcher, with the app's database provider. */
    @Before
    public void startTrustedServer() throws Exception {
        server = new GzbServer("--https-port=0", "--xmpp-port=0", "--domain-port=0", "--push-port=0").start();
        System.setProperty("gzb.trustStore", server.trustStore().getAbsolutePath());
        System.setProperty("gzb.trustStorePassword", GzbServer.STORE_PASSWORD);
        AppLauncher.configureTrust(); // before the first TLS client of the JVM
        // the system creates the manifest's providers at process start; Robolectric only on first use
        Robolectric.setupContentProvider(GzbDatabaseProvider.class);
    }

    /** Logs the SDK's session, if any, out as the settings do, then stops the replacement. */
    @After
    public void closeSessionAndStop() {
        if (GzbIMClient.isInit()) {
            SdkTestSupport.logout();
        }
        server.stop();
    }

    /** First start, then the login screen's "Server settings" screen set to the replacement. */
    static void startAndPointAtServer(GzbServer server) {
        assertTrue(AppLauncher.screen(), AppLauncher.start() instanceof LoginInputActivity);
        AppLauncher.step("click:change_corp_code_text");
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof ServerSettingActivity);
        AppLauncher.step("type:inner_ip_edit=127.0.0.1");
        AppLauncher.step("type:outer_ip_edit=127.0.0.1");
        AppLauncher.step("type:port_edit=" + server.httpsPort());
        AppLauncher.step("click:btn_save");
    }

    /** Types the account and password on the login screen and presses login. */
    static void typeLogin(String account, String password) {
        AppLauncher.step("type:input_phone_num=" + account);
        AppLauncher.step("type:input_password=" + password);
        AppLauncher.step("click:btn_login");
    }

    /** Settles until that screen is on top, for at most a minute. */
    static void awaitScreen(Class<? extends Activity> screen) {
        long end = System.currentTimeMillis() + 60000;
        while (!screen.isInstance(AppLauncher.top()) && System.currentTimeMillis() < end) {
            AppLauncher.settle();
        }
    }
}
