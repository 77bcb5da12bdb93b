package com.renlelia.gzb.settings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renlelia.gzb.GzbApplication;
import com.renlelia.gzb.presenter.SyncDataPresenter;
import com.renlelia.gzb.server.GzbServer;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings tests' setup, the same steps as the chat tests' ChatTestSupport: the backend
 * replacement in process, trust in its certificate before the first TLS client, real services
 * bound, the database provider, GzbApplication.initApp, the server address the settings screen
 * saves, and the login as the login screen does it.
 */
final class SettingsTestSupport {

    final GzbServer server;
    final GzbApplication app;

    SettingsTestSupport() throws Exception {
        server = new GzbServer("--https-port=0", "--xmpp-port=0", "--domain-port=0", "--push-port=0").start();
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", GzbServer.STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(SettingsTestSupport::inSubjectAltNames);
        System.setProperty("robolectric.bindRealServices", "true");

        app = (GzbApplication) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(GzbDatabaseProvider.class);
        app.initApp();
        GzbIMClient.getInstance().loginModule().saveServerAddressInfo("127.0.0.1", "127.0.0.1",
                String.valueOf(server.httpsPort()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tearDown() {
        if (GzbIMClient.isInit()) {
            GzbIMClient.getInstance().cleanupConnect();
        }
        server.stop();
        // The user's database stays open (the SDK keeps it in statics).
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Logs in as LoginConnectActivity.doLogin does, then the post-login sync MainActivity starts. */
    void login(String account, String password) {
        final AtomicReference<Object> out = new AtomicReference<>();
        GzbIMClient.getInstance().loginModule().setGzbLoginType(GzbLoginType.MANUAL_LOGIN);
        GzbIMClient.getInstance().loginModule().login(account, password, new IResult<String, GzbErrorCode>() {
            @Override
            public void onSuccess(String data) {
                out.set("ok");
            }

            @Override
            public void onError(GzbErrorCode error) {
                out.set(error);
            }
        });
        await("login callback", () -> out.get() != null);
        if (!"ok".equals(out.get())) {
            throw new AssertionError("login failed: " + out.get());
        }
        new SyncDataPresenter(app, GzbLoginType.MANUAL_LOGIN).startSync();
        await("recent and history messages pulled", () -> UserPreHelper.isFinishFetchRecentMsg(app)
                && "finished".equals(UserPreHelper.getFetchHistoryMsgContext(app)));
    }

    /** Runs the main looper (the SDK and Retrofit post there) until cond holds. */
    static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean inSubjectAltNames(String host, SSLSession session) {
        try {
            Collection<List<?>> names = ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> n : names) {
                    int type = (Integer) n.get(0);
                    if ((type == 2 || type == 7) && host.equalsIgnoreCase(String.valueOf(n.get(1)))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
