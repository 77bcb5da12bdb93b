package com.renlelia.gzb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renlelia.gzb.config.StartImgConfig;
import com.renlelia.gzb.ui.activity.LoginInputActivity;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.utils.BytesUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start the launcher makes ({@link AppLauncher#start()}: the launcher intent, SplashActivity
 * under the app's own Application) reaches the login screen on a first start; there, a login with
 * an account of blanks meets the screen's account check and its toast.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void asTheLauncher() {
        // AppLauncher.main sets this before the app is created; the app binds its services then.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @Test
    public void firstStartShowsLoginScreen() {
        Activity top = AppLauncher.start();

        assertTrue(AppLauncher.screen(), top instanceof LoginInputActivity);
        EditText account = top.findViewById(R.id.input_phone_num);
        EditText password = top.findViewById(R.id.input_password);
        Button login = top.findViewById(R.id.btn_login);
        assertTrue(account.isShown() && password.isShown() && login.isShown());
        assertEquals(top.getString(R.string.account), account.getHint().toString());
        assertEquals(top.getString(R.string.password), password.getHint().toString());
        assertEquals(top.getString(R.string.login), login.getText().toString());
        assertTrue(((TextView) top.findViewById(R.id.change_corp_code_text)).isShown());
        // nothing typed yet: the login button waits for an account and a password
        assertEquals("", account.getText().toString());
        assertFalse(login.isEnabled());
    }

    @Test
    public void loginWithBlankAccountIsRefused() {
        Activity top = AppLauncher.start();

        AppLauncher.step("type:input_phone_num=   ");
        AppLauncher.step("type:input_password=secret");
        assertTrue(((Button) top.findViewById(R.id.btn_login)).isEnabled());
        AppLauncher.step("click:btn_login");

        assertEquals(top.getString(R.string.input_account_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(AppLauncher.screen(), AppLauncher.top() == top && !top.isFinishing());
    }

    /** A stored launch-image config that is not JSON: loading falls back to the older default-image key. */
    @Test
    public void launchImageConfigThatIsNotJsonFallsBack() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        SharePreHelper.saveGeneralConfig(app, "client.start.img", BytesUtils.encode("not json".getBytes("UTF-8")));
        SharePreHelper.saveGeneralConfig(app, "client.start.default.img", "https://127.0.0.1/start.png");

        assertEquals("https://127.0.0.1/start.png", StartImgConfig.getInstance(app).load().getPreparedStartImgUrl());
    }
}
