/*
 * Sets up Smack once per class load and wraps one GzbConnection per instance. The static block
 * installs a Base64 encoder backed by android.util.Base64, registers three SASL mechanisms, turns
 * off Smack's automatic reconnection for new connections and picks the debugger class. Each
 * instance starts its own HandlerThread and loads two extension initializers. It then builds the
 * connection. login, logout and exit are posted to that one worker thread, so they run one at a
 * time in the order they were posted. The other methods call the connection directly on the
 * caller's thread.
 */
package com.syvitec.sdk.im;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IPacketFilter;
import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.GzbSmackDebugger;
import com.syvitec.sdk.utils.log.JeLog;
import com.syvitec.sdk.utils.log.Logger;
import com.novell.sasl.SASLDigestMD5Mechanism;
import com.novell.sasl.SASLExternalMechanism;
import com.novell.sasl.SASLPlainMechanism;
import com.tencent.mars.xlog.Log;

import java.util.List;

import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.debugger.ReflectionDebuggerFactory;
import org.jivesoftware.smack.initializer.UrlInitializer;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jxmpp.jid.EntityFullJid;

public class IMLib extends Binder {

    private static final String TAG = IMLib.class.getSimpleName();

    private Context mContext;
    /**
     * Assigned only in the constructor and never reassigned here, so it is non-null once an
     * instance exists.
     */
    private GzbConnection connection;
    /**
     * Bound to a single looper, so runnables posted by login, logout and exit never overlap.
     */
    private Handler mWorkHandler;

    static {
        // Smack needs an encoder installed before any SASL or stanza code encodes or decodes
        // Base64.
        Base64.setEncoder(new Base64.Encoder() {
            @Override
            public byte[] decode(String str) {
                byte[] res = null;
                try {
                    // Malformed input such as bad padding makes the Android decoder throw
                    // IllegalArgumentException. That is swallowed here, so the caller gets null
                    // instead.
                    res = android.util.Base64.decode(str, android.util.Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                }

                return res;
            }

            @Override
            public byte[] decode(byte[] src, int off, int len) {
                byte[] res = null;
                try {
                    res = android.util.Base64.decode(src, off, len, android.util.Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                }

                return res;
            }

            @Override
            public String encodeToString(byte[] src, int off, int len) {
                // Base64 output is ASCII only, so decoding it with the platform charset gives the
                // same text.
                return new String(encode(src, off, len));
            }

            @Override
            public byte[] encode(byte[] src, int off, int len) {
                // NO_WRAP keeps the output on one line. DEFAULT would add a newline every 76
                // characters.
                return android.util.Base64.encode(src, off, len, android.util.Base64.NO_WRAP);
            }
        });

        SASLAuthentication.registerSASLMechanism(new SASLDigestMD5Mechanism());
        SASLAuthentication.registerSASLMechanism(new SASLExternalMechanism());
        SASLAuthentication.registerSASLMechanism(new SASLPlainMechanism());

        // New connections are not reconnected automatically by Smack's ReconnectionManager.
        ReconnectionManager.setEnabledPerDefault(false);

        // This class is used whenever Smack's debugging is turned on for a connection.
        ReflectionDebuggerFactory.setDebuggerClass(GzbSmackDebugger.class);
    }

    public IMLib(Context context) {
        mContext = context;

        // Started before any post, so the work handler has a live looper from the start.
        HandlerThread workThread = new HandlerThread("IMLib work thread");
        workThread.start();
        mWorkHandler = new Handler(workThread.getLooper());

        // Both initializers run here, ahead of building the connection.
        addExtend("org.jivesoftware.smack.extensions.ExtensionsInitializer");
        addExtend("com.syvitec.sdk.smack.ext.ExtensionsInitializer");

        connection = new GzbConnection(mContext);
    }

    /**
     * Loads the class by name and needs a public no-arg constructor and a UrlInitializer subtype.
     * A missing class, a wrong type or a failing constructor is only logged, and construction
     * carries on.
     */
    public void addExtend(String path) {
        try {
            UrlInitializer initializer = (UrlInitializer) Class.forName(path).newInstance();
            List<Exception> exceptions = initializer.initialize();
            assert exceptions.size() == 0;
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Needs non-empty uname, passwd and host; port and Service are not checked. A failed check
     * reports ERROR_GENERAL_ERROR at once on the caller's thread. Otherwise the real login runs
     * later on the work thread, and that call owns the callback.
     */
    public void login(final String uname, final String passwd, final String host, final int port, final String Service, final IResult<String, GzbErrorCode> loginCallback) {
        if (!TextUtils.isEmpty(uname) && !TextUtils.isEmpty(passwd) && !TextUtils.isEmpty(host)) {
            try {
                mWorkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.w(TAG, "[Login Process] WorkHandler post run connection.login");
                        connection.login(uname, passwd, host, port, Service, loginCallback);
                    }
                });
            } catch (Exception e) {
                Logger.e(TAG, "[Login Process] login " + e);

                GzbErrorCode errorCode = GzbErrorCode.ERROR_GENERAL_ERROR;
                if (loginCallback != null) {
                    loginCallback.onError(errorCode);
                }
            }
        } else {
            GzbErrorCode errorCode = GzbErrorCode.ERROR_GENERAL_ERROR;
            if (loginCallback != null) {
                loginCallback.onError(errorCode);
            }
        }
    }

    /**
     * The saved password is cleared at once on the caller's thread, before the posted cleanup
     * runs. The runnable tears down the connection, stops the shared executors, flushes both log
     * back ends and only then clears user preferences.
     */
    public void logout() {
        SharePreHelper.clearXmppLoginPasswd(mContext);
        Logger.i(TAG, "logout connection:" + connection);
        if (connection != null) {
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.i(TAG, "cleanupConnect");
                    connection.cleanupConnect();
                    ExecutorHelper.stop();
                    JeLog.JNI_fflush();
                    Log.appenderFlush(true);
                    UserPreHelper.clearUserPref();
                }
            });

        }
    }

    /**
     * Same teardown as logout, but it also closes the database and leaves the saved XMPP password
     * in place.
     */
    public void exit() {
        if (connection != null) {
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    connection.cleanupConnect();
                    ExecutorHelper.stop();
                    JeLog.JNI_fflush();
                    Log.appenderFlush(true);
                    DBHelper.close();
                    UserPreHelper.clearUserPref();
                }
            });
        }
    }

    public String getMyJid() {
        // Returns an empty string rather than null when there is no connection.
        return connection == null ? "" : connection.getMyJid();
    }

    public EntityFullJid getUser() {
        return connection == null ? null : connection.getUser();
    }

    public GzbConnection getIMConnection() {
        // Throws instead of returning null, so callers never need a null check.
        if (connection == null)
            throw new RuntimeException("GzbConnection is null");
        return connection;
    }

    public String getEIMHost() {
        return connection.getEIMHost();
    }

    public String getXmppDomain() {
        return connection != null ? connection.getXmppDomain() : XMPPConstant.XMPP_DEFAULT_DOMAIN;
    }

    public GzbConnection.ConnState getConnState() {
        return connection.getConnState();
    }

    /**
     * Unlike logout and exit, this cleanup runs at once on the caller's thread and is not queued
     * behind pending work.
     */
    public void cleanupConnect() {
        if (connection != null) {
            connection.cleanupConnect();
        }
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Registered straight on the connection, so a callback added after login still receives later
     * state changes.
     */
    public void addConnChangeCallback(GzbConnection.IConnChangeCallback callback) {
        connection.addConnectionListener(callback);
    }

    public void removeConnChangeCallback(GzbConnection.IConnChangeCallback callback) {
        connection.removeConnectionListener(callback);
    }

    public void addAsyncPacketListener(IPacketListener packetListener, IPacketFilter packetFilter) {
        connection.addAsyncPacketListener(packetListener, packetFilter);
    }

    public void removeAsyncPacketListener(IPacketListener packetListener) {
        connection.removeAsyncPacketListener(packetListener);
    }

    public void addSyncPacketListener(IPacketListener packetListener, IPacketFilter packetFilter) {
        connection.addSyncPacketListener(packetListener, packetFilter);
    }

    public void removeSyncPacketListener(IPacketListener packetListener) {
        connection.removeSyncPacketListener(packetListener);
    }

    public void sendStanza(Stanza stanza, IRequestListener listener) {
        connection.sendStanza(stanza, listener);
    }

    /**
     * Same as the two-argument form, but passes the caller's timeout through to the connection.
     */
    public void sendStanza(Stanza stanza, long timeout, IRequestListener listener) {
        connection.sendStanza(stanza, timeout, listener);
    }

    public void sendStanzaWithRetry(Stanza stanza, IRequestListener listener, int retryTimes) {
        connection.sendStanzaWithRetry(stanza, listener, retryTimes);
    }

    public IQ sendStanzaSync(IQ iq) {
        return connection.sendStanzaSync(iq);
    }

    private void test() {
        Logger.d("", "#############test");
    }
}
