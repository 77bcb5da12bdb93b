package com.renlelia.gzb.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.renlelia.gzb.AppLauncher;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.ChangeCorpCodeActivity;
import com.renlelia.gzb.ui.activity.InputAuthCodeActivity;
import com.renlelia.gzb.ui.activity.InputPhoneActivity;
import com.renlelia.gzb.ui.activity.InputUserInfoActivity;
import com.renlelia.gzb.ui.activity.LoginConnectActivity;
import com.renlelia.gzb.ui.activity.LoginInputActivity;
import com.renlelia.gzb.ui.activity.SetPasswordActivity;
import com.renlelia.gzb.view.toolbar.GzbToolBar;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs of the login screens as a person does them, against the backend replacement:
 * the company code that finds the server, and registration by phone. The company code screen asks
 * a fixed directory host; the JVM's proxy settings (https.proxyHost/https.proxyPort, settings of
 * the test, not code) lead that host to the replacement's corp directory relay.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends LoginTestSupport {

    @Before
    public void setUp() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.accounts().relayPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void companyCodeFindsTheServerAndUnknownCodeIsRefused() {
        Activity corp = openCompanyCodeScreen();
        AppLauncher.step("type:corp_code_edit=NOSUCH");
        AppLauncher.step("click:next_step_btn");
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof ChangeCorpCodeActivity);
        assertEquals("unknown corp code", ShadowToast.getTextOfLatestToast());

        AppLauncher.step("type:corp_code_edit=DEMO");
        AppLauncher.step("click:next_step_btn");
        awaitLeaving(ChangeCorpCodeActivity.class);
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof LoginInputActivity);
        assertEquals("127.0.0.1", SharePreHelper.getHttpsOuterIp(corp));
        assertEquals(server.httpsPort(), SharePreHelper.getHttpsOutPort(corp));
        assertEquals(server.httpsPort(), SharePreHelper.getHttpsInnerPort(corp));
    }

    @Test
    public void registrationByPhoneEndsInFirstLogin() {
        server.accounts().generalConfig("user.register.enabled", "true");
        Activity corp = openCompanyCodeScreen();
        AppLauncher.step("type:corp_code_edit=DEMO");
        AppLauncher.step("click:next_step_btn");
        awaitLeaving(ChangeCorpCodeActivity.class);
        Activity login = AppLauncher.top();
        assertTrue(AppLauncher.screen(), login instanceof LoginInputActivity);

        ((GzbToolBar) login.findViewById(R.id.toolbar)).getRightLayout().performClick(); // "register"
        AppLauncher.settle();
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof InputPhoneActivity);
        String phone = "13900000042";
        AppLauncher.step("type:input_phone_num=" + phone);
        AppLauncher.step("click:next_step");
        AppLauncher.step("click:text=" + corp.getString(R.string.verify_message));
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof InputAuthCodeActivity);

        String code = server.accounts().lastCode(phone); // the SMS the replacement logged
        assertNotNull("verification code sent", code);
        String wrong = code.equals("111111") ? "222222" : "111111";
        AppLauncher.step("type:input_auth_code=" + wrong);
        AppLauncher.step("click:submit_btn");
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof InputAuthCodeActivity);
        assertEquals(corp.getString(R.string.authcode_error), ShadowToast.getTextOfLatestToast());

        AppLauncher.step("type:input_auth_code=" + code);
        AppLauncher.step("click:submit_btn");
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof InputUserInfoActivity);
        AppLauncher.step("type:input_user_name=Neo Lin");
        AppLauncher.step("click:next_btn");
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof SetPasswordActivity);

        AppLauncher.step("type:input_auth_code=12345"); // too short: refused by the screen
        AppLauncher.step("click:submit_btn");
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof SetPasswordActivity);
        assertEquals(corp.getString(R.string.new_password_lenth_limit), ShadowToast.getTextOfLatestToast());

        AppLauncher.step("wait:3500"); // the register button is enabled again after 3 s
        AppLauncher.step("type:input_auth_code=Neo@2026");
        AppLauncher.step("click:submit_btn");
        awaitLeaving(SetPasswordActivity.class);
        awaitLeaving(LoginConnectActivity.class);
        assertNotEquals(AppLauncher.screen(), LoginInputActivity.class, AppLauncher.top().getClass());
        assertEquals("gzb_android_u" + phone + "@" + server.domain(), GzbIMClient.getInstance().getCurrentUserJid());
        assertEquals("Neo@2026", server.accounts().password("gzb_android_u" + phone));
    }

    /** The login screen's first start, then the company code screen as SplashActivity opens it. */
    private static Activity openCompanyCodeScreen() {
        Activity first = AppLauncher.start();
        first.startActivity(new Intent(first, ChangeCorpCodeActivity.class));
        AppLauncher.settle();
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof ChangeCorpCodeActivity);
        return AppLauncher.top();
    }

    /** Settles until the screen is gone: the requests run on their own threads. */
    private static void awaitLeaving(Class<? extends Activity> screen) {
        long end = System.currentTimeMillis() + 60000;
        while (screen.isInstance(AppLauncher.top()) && System.currentTimeMillis() < end) {
            AppLauncher.settle();
        }
    }
}
