/*
 * Restores the XMPP IM connection by re-running the SDK's auto-login, and schedules a delayed
 * retry through an alarm when that fails. A static Smack listener and start() keep a weak
 * reference to the current connection, which reconnect() reads. An AtomicBoolean turns away
 * overlapping attempts and is cleared by the login callbacks, by the exception path or by stop().
 * A failed attempt calls sendReconnectWithAlarm, whose alarm broadcast reaches ReconnectReceiver,
 * which starts IMReconnectService, which calls reconnect() again. init must run first, because
 * getInstance returns null until then.
 */
package com.renlelia.gzb.reconnect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.PendingIntentUtils;
import com.syvitec.utils.ProcessUtils;
import com.syvitec.utils.alarm.AlarmScheduler;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;

public class IMReconnector {
    private static final String TAG = IMReconnector.class.getSimpleName();
    private static IMReconnector instance;
    private Context context;
    /**
     * Shared attempt counter that sets the retry jitter in getReconnectDelay. It is reset to 0 on
     * a successful login and wraps back to 0 after reaching 10.
     */
    public static int connectTimes;

    /**
     * Set just before autoLogin starts, so a second reconnect() arriving while the login is still
     * in flight returns at once instead of tearing the connection down again.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);

    /**
     * Held weakly, so a connection dropped elsewhere can be collected; get() then returns null,
     * and reconnect() treats that the same as a disconnected link.
     */
    private WeakReference<AbstractXMPPConnection> connectionRef;

    static {
        // Records every Smack connection created after this class loads, but only once an instance
        // exists. Connections created before init are caught only by start().
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            public void connectionCreated(XMPPConnection connection) {
                if (connection instanceof AbstractXMPPConnection && instance != null) {
                    AbstractXMPPConnection conn = (AbstractXMPPConnection) connection;
                    instance.setConnection(conn);
                }
            }
        });
    }

    private IMReconnector(Context context) {
        this.context = context;
        connectTimes = 0;
    }


    /**
     * Only the first call creates the singleton, so a context passed on any later call is ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (IMReconnector.class) {
                if (instance == null) {
                    instance = new IMReconnector(context);
                }
            }
        }
    }

    public static IMReconnector getInstance() {
        if (instance == null) {
            Logger.e(TAG, "IMReconnector is null");
        }
        return instance;
    }


    /**
     * Records the SDK's existing XMPP connection, if the client is initialised, so reconnect() has
     * a connection to check.
     */
    public void start() {
        Logger.d(TAG, "IMReconnector Start");
        if (GzbIMClient.isInit() && GzbIMClient.getInstance().getIMLib() != null) {
            setConnection(GzbIMClient.getInstance().getIMLib().getIMConnection().getXmpptcpConnection());
        }
    }

    /**
     * Clears the in-progress flag so the next reconnect() is not refused; it does not stop a login
     * that is already running.
     */
    public void stop() {
        Logger.d(TAG, "IMReconnector stop");
        connecting.set(false);
    }


    public void setConnection(AbstractXMPPConnection connection) {
        this.connectionRef = new WeakReference<>(connection);
    }

    /**
     * Does nothing until some connection has been recorded. A healthy, authenticated connection
     * only triggers a UI notification, and a connected but unauthenticated one is left alone.
     */
    public void reconnect() {
        if (this.connectionRef == null)
            return;

        if (connecting.get()) {
            Logger.w(TAG, "xmpp is connecting, so you must be wait");
            return;
        }

        AbstractXMPPConnection connection = connectionRef.get();
        Logger.d(TAG, "reconnect: connection is null " + (connection == null) + " connection.isConnected() " + (connection != null && connection.isConnected()));

        if (connection == null || !connection.isConnected()) {
            Logger.w(TAG, "reconnect start in thread: " + android.os.Process.myTid() + " connectTimes " + connectTimes);
            try {
                if (GzbIMClient.getInstance().loginModule().isLoginBefore()) {
                    connecting.set(true);
                    // Counter example: 3 becomes 4, while 10 becomes 0, so the value stays within
                    // 0 to 10 and the retry jitter does not grow without limit.
                    if (connectTimes >= 10) {
                        connectTimes = 0;
                    } else {
                        ++connectTimes;
                    }

                    // The old connection is cleaned up under the reconnect login type before
                    // auto-login builds a fresh one.
                    GzbIMClient.getInstance().loginModule().setGzbLoginType(GzbLoginType.RE_CONNECT);
                    GzbIMClient.getInstance().cleanupConnect();
                    GzbIMClient.getInstance().loginModule().autoLogin(new IResult() {

                        public void handleSuccess(String userId) {
                            Logger.v(TAG, "reconnect onSuccess ");
                            connectTimes = 0;
                            connecting.set(false);
                        }

                        public void handleError(GzbErrorCode errorCode) {
                            Logger.e(TAG, "reconnect error " + errorCode);
                            connecting.set(false);
                            sendReconnectWithAlarm(context);
                        }

                        @Override
                        public void onError(Object o) {
                            handleError((GzbErrorCode) o);
                        }

                        @Override
                        public void onSuccess(Object o) {
                            handleSuccess((String) o);
                        }
                    });
                } else {
                    Logger.e(TAG, "is not login before, can not reconnect");
                }
            } catch (Exception e) {
                Logger.e(TAG, "reconnect " + e);
                // The flag must be cleared here too; otherwise one thrown exception would block
                // every later reconnect().
                connecting.set(false);
                sendReconnectWithAlarm(context);
            }
        } else if (connection.isConnected() && connection.isAuthenticated()) {
            Logger.w(TAG, "connection isConnected, need to notify ui");
            if (GzbIMClient.isInit() && GzbIMClient.getInstance().getIMLib() != null) {
                GzbIMClient.getInstance().getIMLib().getIMConnection().notifyConnected();
            }
        }
    }

    /**
     * Base delay of 5000 ms plus random jitter below connectTimes seconds. For example,
     * connectTimes 3 gives 5000 plus 0 to 2999, so 5000 to 7999 ms; connectTimes 0 gives exactly
     * 5000.
     */
    private static int getReconnectDelay() {
        int delay = connectTimes == 0 ? 0 : new Random().nextInt(connectTimes * 1000);
        delay += 5 * 1000;
        return delay;
    }

    /**
     * Skips scheduling when the app is in the background. The existing alarm for the same
     * PendingIntent (request code 0, FLAG_UPDATE_CURRENT) is cancelled first, so only one retry is
     * ever pending. ELAPSED_REALTIME does not wake a sleeping device.
     */
    public static void sendReconnectWithAlarm(Context context) {
        if (context == null) {
            Logger.e(TAG, "sendReconnectWithAlarm Context is null");
            return;
        }

        if (!ProcessUtils.isAppForeground(context)) {
            Logger.d(TAG, "App isBackground, did not reconnect");
            return;
        }

        Intent intent = new Intent(context, ReconnectReceiver.class);
        intent.setAction("im.reconnect.action");
        PendingIntent pi = PendingIntentUtils.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmScheduler.create(context).cancel(pi);
        AlarmScheduler.create(context)
                .set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + getReconnectDelay(), pi);
    }

    /**
     * Broadcasts the reconnect action immediately, with no foreground check or delay. The null
     * check is on the SDK's own context, which also sends the broadcast, while the passed context
     * only builds the intent.
     */
    public static void sendReconnectWithoutAlarm(Context context) {
        if (GzbSdk.getInstance().getContext() == null) {
            Logger.e(TAG, "sendReconnectWithoutAlarm Context is null");
            return;
        }

        Intent intent = new Intent(context, ReconnectReceiver.class);
        intent.setAction("im.reconnect.action");
        GzbSdk.getInstance().getContext().sendBroadcast(intent);
    }
}
