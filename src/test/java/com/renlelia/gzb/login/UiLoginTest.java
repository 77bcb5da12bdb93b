package com.renlelia.gzb.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.renlelia.gzb.AppLauncher;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.LoginConnectActivity;
import com.renlelia.gzb.ui.activity.LoginInputActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The login job as a person does it, through the launcher: the app starts on the login screen, is
 * pointed at the backend replacement (started here) on its own server settings screen, and logs in
 * with an account of the replacement's data file. The replacement's certificate is trusted through
 * the launcher's gzb.trustStore setting.
 */
@RunWith(RobolectricTestRunner.class)
public class UiLoginTest extends LoginTestSupport {

    @Test
    public void loginReachesMainScreenWithTabs() {
        startAndPointAtServer();
        login("alice", "Alice@123");

        Activity main = AppLauncher.top();
        assertTrue(AppLauncher.screen(), main instanceof MainActivity);
        ViewGroup tabBar = main.findViewById(R.id.main_tab_bar);
        assertTrue(AppLauncher.screen(), tabBar.isShown() && tabBar.getHeight() > 0 && tabBar.getGlobalVisibleRect(new Rect()));
        assertEquals(4, tabBar.getChildCount()); // message, call, contact, app
        // what the login sync stored: the tenement and the own vCard
        assertTrue(TenementHelper.getTenementIds().contains("100001"));
        assertEquals("Alice Chen", VcardHelper.getVcardByUserId("alice").getNickName());
    }

    @Test
    public void wrongPasswordShowsServerErrorOnLoginScreen() {
        startAndPointAtServer();
        login("alice", "wrong-password");

        Activity back = AppLauncher.top();
        assertTrue(AppLauncher.screen(), back instanceof LoginInputActivity);
        assertEquals(back.getString(R.string.account_password_incorrect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextStartLogsInByItselfUntilLogout() {
        startAndPointAtServer();
        login("alice", "Alice@123");
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof MainActivity);

        AppLauncher.top().finishAffinity(); // the person closes the app and starts it again
        AppLauncher.settle();
        AppLauncher.start();
        awaitLeaving(LoginConnectActivity.class);
        Activity main = AppLauncher.top();
        assertTrue(AppLauncher.screen(), main instanceof MainActivity);

        logout(main);
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof LoginInputActivity);

        AppLauncher.top().finishAffinity(); // after a logout the next start asks again
        AppLauncher.settle();
        assertTrue(AppLauncher.screen(), AppLauncher.start() instanceof LoginInputActivity);
    }

    /** A logout at once after the login: work the login left pending (throttled by 8 s) touches no closed database. */
    @Test
    public void logoutRightAfterLoginReturnsToLoginScreen() {
        startAndPointAtServer();
        login("alice", "Alice@123");
        Activity main = AppLauncher.top();
        assertTrue(AppLauncher.screen(), main instanceof MainActivity);

        logout(main);
        AppLauncher.step("wait:10000");
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof LoginInputActivity);
    }

    /** The "me" button, the system settings, and their "log out" item, confirmed. */
    private static void logout(Activity main) {
        AppLauncher.step("click:home"); // the "me" button of the tool bar
        AppLauncher.step("click:text=" + main.getString(R.string.sub_system_setting));
        AppLauncher.step("click:text=" + main.getString(R.string.exit_account));
        AppLauncher.step("click:text=" + main.getString(R.string.ok));
    }

    /** First start: login screen, then its "Server settings" screen set to the replacement. */
    private void startAndPointAtServer() {
        LoginTestSupport.startAndPointAtServer(server);
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof LoginInputActivity);
    }

    private static void login(String account, String password) {
        LoginTestSupport.typeLogin(account, password);
        awaitLeaving(LoginConnectActivity.class);
    }

    /** Settles until the screen is gone: the login runs on its own threads, quiet for a while. */
    private static void awaitLeaving(Class<? extends Activity> screen) {
        long end = System.currentTimeMillis() + 60000;
        while (screen.isInstance(AppLauncher.top()) && System.currentTimeMillis() < end) {
            AppLauncher.settle();
        }
    }
}
