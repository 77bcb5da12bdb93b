package com.renlelia.gzb.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.renlelia.gzb.GzbApplication;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.server.GzbServer;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.dba.organization.DCMapsHelper;
import com.syvitec.sdk.dba.organization.DepartmentsHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login job at the SDK level, against the backend replacement started by the test: the server
 * is set the way ServerSettingActivity sets it, its certificate is trusted through JVM settings
 * only, and the IM service is bound by Robolectric as the system would bind it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkLoginTest extends ChatTestCase {

    private GzbServer server;
    private GzbApplication app;

    @Before
    public void setUp() throws Exception {
        server = env.server;
        app = env.app;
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
        ChatTestSupport.await("own vCard stored", () -> VcardHelper.getVcardByUserId("alice") != null);
        assertEquals("Alice Chen", VcardHelper.getVcardByUserId("alice").getNickName());
        ChatTestSupport.await("download token stored", () -> !TextUtils.isEmpty(im.getDownloadToken(app)));
        // the organisation files the login sync downloads: departments and their members
        ChatTestSupport.await("departments stored", () -> "Research and Development".equals(DepartmentsHelper.getDepartmentNameById("200002")));
        ChatTestSupport.await("department members stored", () -> DCMapsHelper.getCountByTid("100001") == 5);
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
        ChatTestSupport.await("login callback", () -> out.success.get() != null || out.error.get() != null);
        return out;
    }
}
