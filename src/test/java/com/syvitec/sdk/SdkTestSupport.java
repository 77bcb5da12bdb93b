package com.syvitec.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.renlelia.gzb.service.AppMonitorService;
import com.syvitec.sdk.chatmessage.ReceiveMsgUnreadNumMgr;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.GzbIMService;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.utils.ProcessRebirth;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Brings the SDK to the state the app is in after a login, without a server: the database
 * provider attached with the manifest's authority and the IM service bound to the client (the
 * system's part), GzbSdk.init (as GzbApplication.initApp does), the user's id and domain stored
 * (as preLogin does) and the user's database opened by the login module. The XMPP connection is
 * never opened, so every send fails at once. The VoIP service (native SIP engine) stays unbound.
 */
public final class SdkTestSupport {

    /** The app key of the manifest (GZB_APP_KEY); private JIDs carry it as a prefix. */
    public static final String APP_KEY = "gzb_android";
    public static final String DOMAIN = "ips3000";
    public static final String ME = APP_KEY + "_me";
    public static final String ME_JID = ME + "@" + DOMAIN;

    static {
        // ProcessRebirth ends the JVM with exit 0, which surefire reports only as a crashed fork: the thread that
        // called it waits in exit while the hooks run, so its stack (who found the database closed) is printed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                if (Arrays.toString(t.getValue()).contains(ProcessRebirth.class.getName() + ".triggerRebirth")) {
                    err.println("ProcessRebirth called on " + t.getKey().getName() + ":");
                    boolean shown = false;
                    for (StackTraceElement f : t.getValue()) {
                        shown |= f.getClassName().equals(ProcessRebirth.class.getName());
                        if (shown) {
                            err.println("\tat " + f);
                        }
                    }
                }
            }
        }));
    }

    private SdkTestSupport() {
    }

    /** Loads this class, so that a process restart in the test run prints what called it. */
    public static void reportRebirths() {
    }

    /** GzbSdk.init with the IM service bound; returns the application. */
    public static Application initSdk() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(GzbDatabaseProvider.class);
        UserPreHelper.saveXmppUserIdToPreference(app, ME);
        UserPreHelper.saveXmppDomainToPreference(app, DOMAIN);

        // GzbIMClient binds with this intent; the service hands out its IMLib as the binder.
        Intent bind = new Intent("com.syvitec.sdk.imservice").setPackage(app.getPackageName());
        GzbIMService service = Robolectric.buildService(GzbIMService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, GzbIMService.class), service.onBind(bind));
        shadowOf(app).declareActionUnbindable("com.syvitec.sdk.voipservice");

        GzbSdk.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idle();
        if (!GzbIMClient.getInstance().conversationModule().isServiceReady()) {
            throw new IllegalStateException("the IM service did not bind");
        }
        return app;
    }

    /** initSdk, then openUserDatabase. */
    public static Application loggedIn() {
        Application app = initSdk();
        openUserDatabase();
        return app;
    }

    /**
     * The user's database opened by the login module (its push-wake login, which opens the
     * database without XMPP) and the unread counts loaded from it, as the normal login does.
     */
    public static void openUserDatabase() {
        GzbIMClient.getInstance().loginModule().loginForCallEvent(null);
        if (!DBHelper.isOpen()) {
            throw new IllegalStateException("the login module did not open the database");
        }
        ReceiveMsgUnreadNumMgr.getInstance().syncDataFromDBToMemory();
    }

    /**
     * Logs out as the settings' "log out" does: AppMonitorService's logout action (push off, services stopped,
     * GzbSdk.logout: the SDK's modules unbound, its background work stopped, the database closed).
     */
    public static void logout() {
        settle();
        Intent logout = new Intent(RuntimeEnvironment.getApplication(), AppMonitorService.class).setAction("app.logout.action");
        Robolectric.buildIntentService(AppMonitorService.class, logout).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until no other thread has run the app's or the SDK's code for half a second, as a person
     * logs out of a settled app: the logout closes the database at once, and work still running then restarts the
     * process (ProcessRebirth).
     */
    private static void settle() {
        long end = System.currentTimeMillis() + 20000;
        long quiet = System.currentTimeMillis();
        String busy = null;
        while (System.currentTimeMillis() - quiet < 500 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((busy = busy()) != null) {
                quiet = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (busy != null && System.currentTimeMillis() >= end) {
            System.out.println("settle: still busy: " + busy);
        }
    }

    /** A thread running (not waiting, sleeping or looping idle in) the app's or the SDK's code, or null. */
    private static String busy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = t.getKey().getState();
            for (StackTraceElement f : t.getKey() == Thread.currentThread() || state == Thread.State.WAITING
                    || state == Thread.State.TIMED_WAITING ? new StackTraceElement[0] : t.getValue()) {
                String c = f.getClassName();
                if (c.equals("android.os.Looper")) {
                    break; // a looper thread between its messages
                }
                if ((c.startsWith("com.syvitec.") || c.startsWith("com.renlelia.")) && !c.startsWith("com.renlelia.gzb.server.")) {
                    return t.getKey().getName() + " " + state + " at " + f;
                }
            }
        }
        return null;
    }
}
