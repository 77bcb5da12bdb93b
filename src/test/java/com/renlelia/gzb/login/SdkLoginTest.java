package com.renlelia.gzb.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;

import com.renlelia.gzb.GzbApplication;
import com.renlelia.gzb.server.GzbServer;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.organization.DCMapsHelper;
import com.syvitec.sdk.dba.organization.DepartmentsHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login job at the SDK level, against the backend replacement started by the test: the server
 * is set the way ServerSettingActivity sets it, its certificate is trusted through JVM settings
 * only, and the IM service is bound by Robolectric as the system would bind it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkLoginTest {

    private GzbServer server;
    private GzbApplication app;

    @Before
    public void setUp() throws Exception {
        server = new GzbServer("--https-port=0", "--xmpp-port=0", "--domain-port=0", "--push-port=0").start();
        // Settings of the test, not code: trust the replacement's certificate, check host names
        // against the certificate's subject alternative names, and let Robolectric bind services.
        // The trust settings must come before the JVM's first TLS client: Conscrypt keeps its
        // default trust from then on.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", GzbServer.STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(SdkLoginTest::inSubjectAltNames);
        System.setProperty("robolectric.bindRealServices", "true");

        app = (GzbApplication) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(GzbDatabaseProvider.class); // as the system does at process start
        app.initApp(); // as SplashActivity does once storage may be written
        // as ServerSettingActivity saves what the user typed
        GzbIMClient.getInstance().loginModule().saveServerAddressInfo("127.0.0.1", "127.0.0.1",
                String.valueOf(server.httpsPort()));
        shadowOf(Looper.getMainLooper()).idle(); // the service connection arrives
    }

    @After
    public void tearDown() {
        if (GzbIMClient.isInit()) {
            GzbIMClient.getInstance().cleanupConnect();
        }
        server.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void loginWithDirectoryUserConnectsAndSyncs() {
        Outcome result = login("alice", "Alice@123");
        assertNull("login error: " + result.error.get(), result.error.get());
        assertEquals("", result.success.get());

        GzbIMClient im = GzbIMClient.getInstance();
        assertEquals(GzbConnection.ConnState.CONNECTED, im.getConnState());
        assertEquals("gzb_android_alice@" + server.domain(), im.getCurrentUserJid());
        assertFalse("client.secretKey (the database key) from getSystemProperty", GzbIMClient.mClientKey.isEmpty());
        assertTrue(TenementHelper.hasAnyTenement());
        assertTrue(TenementHelper.getTenementIds().contains("100001"));
        await("own vCard stored", () -> VcardHelper.getVcardByUserId("alice") != null);
        assertEquals("Alice Chen", VcardHelper.getVcardByUserId("alice").getNickName());
        await("download token stored", () -> !TextUtils.isEmpty(im.getDownloadToken(app)));
        // the organisation files the login sync downloads: departments and their members
        await("departments stored", () -> "Research and Development".equals(DepartmentsHelper.getDepartmentNameById("200002")));
        await("department members stored", () -> DCMapsHelper.getCountByTid("100001") == 5);
    }

    @Test
    public void wrongPasswordIsRefused() {
        Outcome result = login("alice", "wrong-password");
        assertNull(result.success.get());
        assertEquals(GzbErrorCode.ERROR_ACCOUNT_PASSWORD_INCORRECT, result.error.get());
        assertFalse(GzbConnection.ConnState.CONNECTED == GzbIMClient.getInstance().getConnState());
    }

    /** What the login callback received. */
    private static final class Outcome {
        final AtomicReference<String> success = new AtomicReference<>();
        final AtomicReference<GzbErrorCode> error = new AtomicReference<>();
    }

    private static Outcome login(String account, String password) {
        final Outcome out = new Outcome();
        // as LoginConnectActivity.doLogin does for a login typed on the login screen
        GzbIMClient.getInstance().loginModule().setGzbLoginType(GzbLoginType.MANUAL_LOGIN);
        GzbIMClient.getInstance().loginModule().login(account, password, new IResult<String, GzbErrorCode>() {
            @Override
            public void onSuccess(String data) {
                out.success.set(data);
            }

            @Override
            public void onError(GzbErrorCode error) {
                out.error.set(error);
            }
        });
        await("login callback", () -> out.success.get() != null || out.error.get() != null);
        return out;
    }

    /** Runs the main looper (Retrofit and the SDK post there) until cond holds. */
    private static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 40000;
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

    /** Accepts a host only when the peer certificate names it as a DNS name or IP address. */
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
