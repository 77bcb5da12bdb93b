package com.renlelia.gzb.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renlelia.gzb.AppLauncher;
import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.LoginInputActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * What happens to a session once the person is in: signed in on another phone (kick-out), and
 * the connection dropping and coming back with the network or the reconnect alarm, through the launcher and
 * the app's own receivers and services, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends LoginTestSupport {

    private XMPPTCPConnection other;

    @After
    public void tearDown() {
        if (other != null) {
            other.disconnect();
        }
    }

    @Test
    public void secondLoginElsewhereEndsTheFirstWithReason() throws Exception {
        loginAsAlice();
        // the same account signs in on another phone of the same app (same resource)
        XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(ChatTestSupport.APP_KEY + "_alice", "Alice@123")
                .setXmppDomain(JidCreate.domainBareFrom(server.domain()))
                .setHost("127.0.0.1").setPort(server.xmppPort()).setResource("UC_Mobile")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setKeystoreType(null)
                .setHostnameVerifier(ChatTestSupport::inSubjectAltNames)
                .setSendPresence(false)
                .build();
        other = new XMPPTCPConnection(conf);
        other.connect().login();

        LoginTestSupport.awaitScreen(LoginInputActivity.class);
        Activity login = AppLauncher.top();
        assertTrue(AppLauncher.screen(), login instanceof LoginInputActivity);
        assertEquals(login.getString(R.string.login_conflict_tip), ShadowToast.getTextOfLatestToast());
        assertTrue("the other phone stays signed in", other.isAuthenticated());
    }

    @Test
    public void droppedConnectionLogsInAgainWhenNetworkReturns() {
        loginAsAlice();
        GzbConnection first = GzbIMClient.getInstance().getIMLib().getIMConnection();
        Object firstXmpp = first.getXmpptcpConnection();

        server.accounts().dropConnections("alice");
        ChatTestSupport.await("connection lost", () -> GzbIMClient.getInstance().getConnState() != GzbConnection.ConnState.CONNECTED);

        // the network comes back: the system's connectivity broadcast reaches ConnectChangeReceiver
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra("networkType", ConnectivityManager.TYPE_MOBILE));
        long end = System.currentTimeMillis() + 30000;
        while (GzbIMClient.getInstance().getConnState() != GzbConnection.ConnState.CONNECTED && System.currentTimeMillis() < end) {
            AppLauncher.settle(); // starts IMReconnectService, which logs in again
        }
        assertEquals(GzbConnection.ConnState.CONNECTED, GzbIMClient.getInstance().getConnState());
        assertNotSame("a new XMPP connection", firstXmpp, GzbIMClient.getInstance().getIMLib().getIMConnection().getXmpptcpConnection());
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof MainActivity);
    }

    /** As above, on a Wi-Fi-only device: the broadcast names the mobile type, which the device has no network of. */
    @Test
    public void droppedConnectionLogsInAgainWhenNetworkReturnsOnAWifiOnlyDevice() {
        loginAsAlice();
        Object firstXmpp = GzbIMClient.getInstance().getIMLib().getIMConnection().getXmpptcpConnection();

        server.accounts().dropConnections("alice");
        ChatTestSupport.await("connection lost", () -> GzbIMClient.getInstance().getConnState() != GzbConnection.ConnState.CONNECTED);

        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(wifi);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra("networkType", ConnectivityManager.TYPE_MOBILE));
        long end = System.currentTimeMillis() + 30000;
        while (GzbIMClient.getInstance().getConnState() != GzbConnection.ConnState.CONNECTED && System.currentTimeMillis() < end) {
            AppLauncher.settle();
        }
        assertEquals(GzbConnection.ConnState.CONNECTED, GzbIMClient.getInstance().getConnState());
        assertNotSame("a new XMPP connection", firstXmpp, GzbIMClient.getInstance().getIMLib().getIMConnection().getXmpptcpConnection());
    }

    @Test
    public void droppedSessionLogsInAgainThroughTheReconnectAlarm() {
        loginAsAlice();
        Object firstXmpp = GzbIMClient.getInstance().getIMLib().getIMConnection().getXmpptcpConnection();

        server.accounts().dropConnections("alice"); // the network stays up
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reconnect = null;
        long end = System.currentTimeMillis() + 30000;
        while (reconnect == null && System.currentTimeMillis() < end) {
            AppLauncher.settle(); // the main screen hears the session close
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                if (a.operation != null && "im.reconnect.action".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                    reconnect = a;
                }
            }
        }
        assertNotNull("reconnect alarm", reconnect);
        alarms.fireAlarm(reconnect); // as the system does when it is due
        end = System.currentTimeMillis() + 30000;
        while (GzbIMClient.getInstance().getConnState() != GzbConnection.ConnState.CONNECTED && System.currentTimeMillis() < end) {
            AppLauncher.settle(); // ReconnectReceiver starts IMReconnectService, which logs in again
        }
        assertEquals(GzbConnection.ConnState.CONNECTED, GzbIMClient.getInstance().getConnState());
        assertNotSame("a new XMPP connection", firstXmpp, GzbIMClient.getInstance().getIMLib().getIMConnection().getXmpptcpConnection());
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof MainActivity);
    }

    /** First start, server settings pointed at the replacement, then alice logs in (main screen). */
    private void loginAsAlice() {
        LoginTestSupport.startAndPointAtServer(server);
        LoginTestSupport.typeLogin("alice", "Alice@123");
        LoginTestSupport.awaitScreen(MainActivity.class);
        assertTrue(AppLauncher.screen(), AppLauncher.top() instanceof MainActivity);
        // the main screen's sync ends before anything closes the session (a logout closes the
        // database, which the SDK keeps in statics: a late sync write would restart the process)
        Context app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 30000;
        while (!(UserPreHelper.isFinishFetchRecentMsg(app) && "finished".equals(UserPreHelper.getFetchHistoryMsgContext(app)))
                && System.currentTimeMillis() < end) {
            AppLauncher.settle();
        }
    }
}
