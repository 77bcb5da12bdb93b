package com.syvitec.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.syvitec.sdk.chatmessage.ReceiveMsgUnreadNumMgr;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.ExtensionsInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Brings the SDK to the state the app is in after a login, without a server: the database
 * provider attached with the manifest's authority (as the system does at process start),
 * GzbSdk.init (as GzbApplication.initApp does), the user's id and domain stored (as preLogin
 * does) and the user's database opened by the login module. The XMPP and VoIP services are not
 * bound: their actions are declared unbindable, so the clients stay in their unbound state.
 */
public final class SdkTestSupport {

    /** The app key of the manifest (GZB_APP_KEY); private JIDs carry it as a prefix. */
    public static final String APP_KEY = "gzb_android";
    public static final String DOMAIN = "ips3000";
    public static final String ME = APP_KEY + "_me";
    public static final String ME_JID = ME + "@" + DOMAIN;

    private SdkTestSupport() {
    }

    /** GzbSdk.init with the services left unbound; returns the application. */
    public static Application initSdk() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareActionUnbindable("com.syvitec.sdk.imservice");
        shadowOf(app).declareActionUnbindable("com.syvitec.sdk.voipservice");
        Robolectric.setupContentProvider(GzbDatabaseProvider.class);
        GzbSdk.getInstance().init(app);
        UserPreHelper.saveXmppUserIdToPreference(app, ME);
        UserPreHelper.saveXmppDomainToPreference(app, DOMAIN);
        return app;
    }

    /** initSdk, then the user's database opened and the unread counts loaded from it. */
    public static Application loggedIn() {
        Application app = initSdk();
        GzbIMClient.getInstance().loginModule().loginForCallEvent(null);
        if (!DBHelper.isOpen()) {
            throw new IllegalStateException("the login module did not open the database");
        }
        ReceiveMsgUnreadNumMgr.getInstance().syncDataFromDBToMemory();
        return app;
    }

    /** The project's XMPP providers, registered as IMLib does when it is created. */
    public static void registerProviders() {
        new ExtensionsInitializer().initialize();
    }

    /** As logout leaves it: database closed, per-user preferences unbound. */
    public static void logout() {
        DBHelper.close();
        UserPreHelper.clearUserPref();
    }
}
