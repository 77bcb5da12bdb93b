/*
 * Wraps one Smack XMPP TCP connection for the client: login() builds the configuration and
 * connection on first use, connects, authenticates, and then either hands off to the login module
 * or maps the failure to an error code. Every incoming stanza goes through two accept-all adapters
 * that fan it out to registered listener/filter pairs. Connection events update mConnState and are
 * forwarded to every IConnChangeCallback. Request sends match replies by stanza id or
 * delivery-receipt id and keep each waiting listener in a pending set, so disconnect() can fail
 * all of them. The send methods only work after login has authenticated the connection.
 */
package com.syvitec.sdk.im;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.IPacketFilter;
import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.exception.KeepAliveException;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.exception.PacketTimeoutException;
import com.syvitec.sdk.smack.ext.xmpperror.packet.PolicyViolationExt;
import com.syvitec.sdk.utils.LanguageUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * A login creates the connection, and cleanupConnect() drops it again so the next login builds a
 * fresh one. The listener adapters and callback lists outlive any single connection and are
 * re-registered on each new one.
 */
public class GzbConnection {

    private static final String TAG = GzbConnection.class.getSimpleName();

    /**
     * NONE holds until the first authentication. The inner connection listener sets CONNECTED on
     * authenticated, CLOSED on a clean close and CLOSED_ON_ERROR on an error close; connected()
     * alone leaves the state unchanged.
     */
    public enum ConnState {
        NONE,
        CONNECTED,
        CLOSED_ON_ERROR,
        CLOSED
    }

    public interface IConnChangeCallback {
        void connectionClosed();

        void connectionClosedOnError(GzbErrorCode error);

        void onConnected();

        void onAuthenticated();

        void finishReconnection();
    }

    /**
     * Written only by ConnectionListenerImpl callbacks and read through getConnState();
     * notifyConnected and notifyConnectionError(GzbErrorCode) leave it untouched.
     */
    private ConnState mConnState;
    /**
     * Iterated on every connection event. The same list object is handed to the login module on a
     * reconnect login, so callbacks added here are also visible there.
     */
    private List<IConnChangeCallback> connChangeCallbacks;
    /**
     * Each pair is a listener and the filter that decides, per incoming stanza, whether that
     * listener is called; the filter must not be null, since AsyncStanzaListenerImpl calls it
     * directly.
     */
    private List<Pair<IPacketListener, IPacketFilter>> asyncRecvListeners;
    private List<Pair<IPacketListener, IPacketFilter>> syncRecvListeners;
    private ConnectionListenerImpl mIMConnectionListener;
    private AsyncStanzaListenerImpl mAsyncStanzaListener;
    private SyncStanzaListenerImpl mSyncStanzaListener;
    private PacketInterceptorImpl mPacketInterceptor;

    /**
     * Null until the first login and again after cleanupConnect(); every accessor and send method
     * checks for null before using it.
     */
    private XMPPTCPConnection xmpptcpConnection;
    private Context mContext;

    /**
     * Listeners of requests that are still waiting for a reply from the server. They are
     * notified with a failure when the connection is disconnected.
     */
    private final Set<IRequestListener> requestListeners;

    /**
     * The four adapter objects are created once here and registered on every connection that
     * login() later builds, so registered listeners survive a cleanup and re-login.
     */
    public GzbConnection(Context context) {
        this.mContext = context;
        this.mConnState = ConnState.NONE;
        this.connChangeCallbacks = new ArrayList<IConnChangeCallback>();
        this.asyncRecvListeners = new ArrayList<Pair<IPacketListener, IPacketFilter>>();
        this.syncRecvListeners = new ArrayList<Pair<IPacketListener, IPacketFilter>>();
        this.mIMConnectionListener = new ConnectionListenerImpl();
        this.mAsyncStanzaListener = new AsyncStanzaListenerImpl();
        this.mSyncStanzaListener = new SyncStanzaListenerImpl();
        this.mPacketInterceptor = new PacketInterceptorImpl();
        this.requestListeners = new CopyOnWriteArraySet<IRequestListener>();
    }

    /**
     * Reports the outcome through result only on failure. On success the login module takes over:
     * RE_CONNECT goes to loginForReconnect with the callback list, CALL_EVENT gets no further call
     * here, and any other type goes to loginForNormal.
     */
    public void login(final String jid, String password, String host, int port, String domain,
                      final IResult<String, GzbErrorCode> result) {
        // The connection, and with it jid, password, host, port and domain, is built only when
        // none exists; while a connection is kept, later calls reuse it and ignore new credentials
        // until cleanupConnect() clears it.
        if (xmpptcpConnection == null) {
            synchronized (this) {
                xmpptcpConnection = new XMPPTCPConnection(buildConfig(jid, password, host, port, domain));
                xmpptcpConnection.addConnectionListener(mIMConnectionListener);
                // Both packet adapters are registered through addSyncStanzaListener with
                // accept-all filters; which client listener actually sees a stanza is decided
                // later by each pair's IPacketFilter.
                xmpptcpConnection.addSyncStanzaListener(mAsyncStanzaListener, new StanzaFilter() {
                    @Override
                    public boolean accept(Stanza packet) {
                        return true;
                    }
                });

                xmpptcpConnection.addSyncStanzaListener(mSyncStanzaListener, new StanzaFilter() {
                    @Override
                    public boolean accept(Stanza packet) {
                        return true;
                    }
                });

                xmpptcpConnection.addPacketInterceptor(mPacketInterceptor, new StanzaFilter() {
                    @Override
                    public boolean accept(Stanza packet) {
                        return true;
                    }
                });
            }
        }

        Exception connectExcep = null;
        // The login type is read before connecting because it decides the hand-off once
        // authentication has succeeded.
        GzbLoginType gzbLoginType = GzbIMClient.getInstance().loginModule().getGzbLoginType();
        try {
            try {
                // Connecting is skipped for a socket that is still open, so a retry after a failed
                // authentication reuses it; an AlreadyConnectedException from a race is tolerated
                // and authentication proceeds.
                if (!xmpptcpConnection.isConnected()) {
                    Logger.i(TAG, "[Login Process]  xmpp connect ...");
                    xmpptcpConnection.connect();
                }
            } catch (SmackException.AlreadyConnectedException e) {
                Logger.w(TAG, "[Login Process] AlreadyConnectedException, start auth directly ...");
            }

            // A repeated call on an already authenticated connection does not log in again but
            // still takes the success branch below.
            if (xmpptcpConnection.isConnected() && xmpptcpConnection.isAuthenticated()) {
                Logger.w(TAG, "[Login Process] Already login before");
            } else {
                Logger.i(TAG, "[Login Process]  xmpp login ...");
                xmpptcpConnection.login();
            }
        } catch (Exception e) {
            connectExcep = e;
            Logger.w(TAG, "[Login Process] login happend ", e);
        } finally {
            // Any exception from connect or login tears the connection down and nulls it, so the
            // next attempt starts from a new configuration; the exception is then mapped to a
            // specific error code for the caller.
            if (null != connectExcep) {
                cleanupConnect();
                GzbErrorCode errorCode = obtainGzbErrorCode(connectExcep);
                Logger.w(TAG, "[Login Process] login happend " + errorCode.toString());
                if (result != null) {
                    result.onError(errorCode);
                }
            } else if (null != xmpptcpConnection && xmpptcpConnection.isAuthenticated()) {
                Logger.w(TAG, "[Login Process] xmpptcpConnection.isAuthenticated.");
                Logger.w(TAG, "[Login Process] loginType: " + gzbLoginType.getName());
                if (gzbLoginType == GzbLoginType.RE_CONNECT) {
                    GzbIMClient.getInstance().loginModule().loginForReconnect(result, connChangeCallbacks);
                } else if (gzbLoginType != GzbLoginType.CALL_EVENT) {
                    GzbIMClient.getInstance().loginModule().loginForNormal(xmpptcpConnection, result);
                }
            } else {
                GzbErrorCode errorCode = GzbErrorCode.ERROR_LOGIN_FAILED;
                if (result != null) {
                    result.onError(errorCode);
                }
                Logger.e(TAG, "[Login Process] login happend " + errorCode.toString());
            }
        }
    }

    public XMPPTCPConnection getXmpptcpConnection() {
        return xmpptcpConnection;
    }

    /**
     * After this, getXmpptcpConnection() returns null, getMyJid() returns an empty string and
     * every send fails immediately until login() runs again.
     */
    public void cleanupConnect() {
        disconnect();
        xmpptcpConnection = null;
    }

    /**
     * Pending request listeners are failed even when there was no open connection, so every
     * request still waiting for a reply gets exactly one failure here.
     */
    public void disconnect() {
        if (null != xmpptcpConnection && xmpptcpConnection.isConnected()) {
            Logger.d(TAG, "disconnect: ");
            xmpptcpConnection.disconnect();
        }
        callRequestFailureListener();
    }

    /**
     * Each waiting listener receives a PacketException, and the set is then cleared. The
     * ExceptionCallbacks of those requests check the set later, find the listener gone and return,
     * which keeps a reply timeout from reporting a second failure.
     */
    private void callRequestFailureListener() {
        try {
            for (IRequestListener requestListener : requestListeners) {
                if (requestListener != null){
                    requestListener.onFailure(new PacketException("xmpptcpConnection is not connected"));
                }
            }
            requestListeners.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from ERROR_LOGIN_FAILED and narrows it by exception type: stream errors by condition,
     * SASL errors by exact message, and EOFException or KeepAliveException by class. A wrapped
     * cause is not inspected, so an EOFException inside another exception keeps the default code.
     */
    private GzbErrorCode obtainGzbErrorCode(Exception e) {
        String excepMsl = e.getMessage();
        GzbErrorCode errorCode = GzbErrorCode.ERROR_LOGIN_FAILED;
        if (e instanceof XMPPException.StreamErrorException) {
            StreamError error = ((XMPPException.StreamErrorException) e).getStreamError();
            if (error != null) {
                if (StreamError.Condition.conflict.equals(error.getCondition())) {
                    errorCode = GzbErrorCode.ERROR_ACCOUNT_CONFLICT;
                    Logger.e(TAG, "other terminal use this account to login, so kick us out!");
                } else if (StreamError.Condition.not_authorized.equals(error.getCondition())) {
                    errorCode = GzbErrorCode.ERROR_NOT_AUTHORIZED;
                    Logger.e(TAG, "Other terminal changed the password, so kick us out!");
                } else if (StreamError.Condition.policy_violation.equals(error.getCondition())) {
                    // The server's reason text is compared with each code's name in turn; a reason
                    // that matches none becomes ERROR_UNKNOWN_POLICY_VIOLATION, while a missing
                    // reason extension keeps ERROR_LOGIN_FAILED. For example, a reason equal to
                    // ERROR_WEAK_PASSWORD.getName() yields ERROR_WEAK_PASSWORD.
                    PolicyViolationExt policyViolationExt = (PolicyViolationExt) error.getExtension("reason", "jabber:client");
                    if (policyViolationExt != null) {
                        Logger.e(TAG, "policy-violation with reason: " + policyViolationExt.getReason());
                        if (GzbErrorCode.ERROR_ACCOUNT_REMOVED.getName().equals(policyViolationExt.getReason())) {
                            errorCode = GzbErrorCode.ERROR_ACCOUNT_REMOVED;
                        } else if (GzbErrorCode.ERROR_ACCOUNT_LIMITED.getName().equals(policyViolationExt.getReason())) {
                            errorCode = GzbErrorCode.ERROR_ACCOUNT_LIMITED;
                        } else if (GzbErrorCode.ERROR_COMPANY_REMOVED.getName().equals(policyViolationExt.getReason())) {
                            errorCode = GzbErrorCode.ERROR_COMPANY_REMOVED;
                        } else if (GzbErrorCode.ERROR_COMPANY_LIMITED.getName().equals(policyViolationExt.getReason())) {
                            errorCode = GzbErrorCode.ERROR_COMPANY_LIMITED;
                        } else if (GzbErrorCode.ERROR_RESOURCE_LIMITED.getName().equals(policyViolationExt.getReason())) {
                            errorCode = GzbErrorCode.ERROR_RESOURCE_LIMITED;
                        } else if (GzbErrorCode.ERROR_LICENSE_DISABLED.getName().equals(policyViolationExt.getReason())) {
                            errorCode = GzbErrorCode.ERROR_LICENSE_DISABLED;
                        } else if (GzbErrorCode.ERROR_CLIENT_VERSION_LIMITED.getName().equals(policyViolationExt.getReason())) {
                            errorCode = GzbErrorCode.ERROR_CLIENT_VERSION_LIMITED;
                        } else if (GzbErrorCode.ERROR_SERVER_UPGRADING.getName().equals(policyViolationExt.getReason())) {
                            errorCode = GzbErrorCode.ERROR_SERVER_UPGRADING;
                        } else if (GzbErrorCode.ERROR_WEAK_PASSWORD.getName().equals(policyViolationExt.getReason())) {
                            errorCode = GzbErrorCode.ERROR_WEAK_PASSWORD;
                        } else if (GzbErrorCode.ERROR_LOGIN_IP_WHITE_LIMITER.getName().equals(policyViolationExt.getReason())) {
                            errorCode = GzbErrorCode.ERROR_LOGIN_IP_WHITE_LIMITER;
                        } else if (GzbErrorCode.ERROR_CLIENT_LOGIN_COUNT_LIMITER.getName().equals(policyViolationExt.getReason())) {
                            errorCode = GzbErrorCode.ERROR_CLIENT_LOGIN_COUNT_LIMITER;
                        } else {
                            errorCode = GzbErrorCode.ERROR_UNKNOWN_POLICY_VIOLATION;
                        }
                    } else {
                        Logger.e(TAG, "PolicyViolationExt is null");
                    }
                } else if (StreamError.Condition.system_shutdown.equals(error.getCondition())) {  //send shutdown  from server
                    Logger.e(TAG, "StreamError system_shutdown");
                    errorCode = GzbErrorCode.ERROR_SERVER_NOT_REACHABLE;
                }

                // Runs for every stream error, including conditions that kept the default code.
                // The default, zh-TW and en-US texts are read from extensions, and LanguageUtils
                // picks one for the context's language; if that result is empty, the stream
                // error's own descriptive text is used. The text is stored on the returned code
                // object.
                StandardExtensionElement extension = (StandardExtensionElement) error.getExtension("text", "jabber:client");
                String defaultMsg = extension != null ? extension.getText() : "";
                StandardExtensionElement extensionZH = (StandardExtensionElement) error.getExtension("text_zh-TW", "jabber:client");
                String zhMsg = extensionZH != null ? extensionZH.getText() : "";
                StandardExtensionElement extensionEN = (StandardExtensionElement) error.getExtension("text_en-US", "jabber:client");
                String enMsg = extensionEN != null ? extensionEN.getText() : "";

                String results = LanguageUtils.getMatchedLanguageText(mContext, defaultMsg, enMsg, zhMsg);
                if (!TextUtils.isEmpty(results)) {
                    errorCode.setDescription(results);
                } else {
                    errorCode.setDescription(error.getDescriptiveText(null));
                }
            }
        } else if (e instanceof SASLErrorException) {
            // Only these two exact messages map to an incorrect password; any other SASL failure,
            // such as one from the EXTERNAL mechanism, stays ERROR_LOGIN_FAILED.
            if (!TextUtils.isEmpty(excepMsl)) {
                if (excepMsl.equals("SASLError using DIGEST-MD5: not-authorized")) {
                    errorCode = GzbErrorCode.ERROR_ACCOUNT_PASSWORD_INCORRECT;
                } else if (excepMsl.equals("SASLError using PLAIN: not-authorized")) {
                    errorCode = GzbErrorCode.ERROR_ACCOUNT_PASSWORD_INCORRECT;
                }
            }
        } else if (e instanceof EOFException) {
            Logger.e(TAG, "connectionClosedOnError EOFException");
            errorCode = GzbErrorCode.ERROR_EOF_EXCEPTION;
        } else if (e instanceof KeepAliveException) {
            Logger.e(TAG, "connectionClosedOnError KeepAliveException and sendReconnectWithAlarm#");
            errorCode = GzbErrorCode.KEEP_ALIVE_EXCEPTION;
        }

        Logger.d(TAG, "obtainGzbErrorCode: " + errorCode);
        return errorCode;
    }

    /**
     * Returns the bare JID without the resource, for example "user@domain/res" becomes
     * "user@domain", and an empty string when there is no connection or no bound user yet.
     */
    public String getMyJid() {
        EntityFullJid jid = null;
        if (xmpptcpConnection != null) {
            jid = xmpptcpConnection.getUser();
        }
        return (jid != null) ? jid.asEntityBareJidString() : "";
    }

    public EntityFullJid getUser(){
        return xmpptcpConnection != null ? xmpptcpConnection.getUser() : null;
    }

    public String getEIMHost() {
        return xmpptcpConnection != null ?xmpptcpConnection.getHost() : "";
    }

    /**
     * Falls back to XMPP_DEFAULT_DOMAIN when there is no connection or its service domain renders
     * as empty.
     */
    public String getXmppDomain() {
        String domain = "";
        if (xmpptcpConnection != null){
            domain = xmpptcpConnection.getXMPPServiceDomain().toString();
        }
        domain = TextUtils.isEmpty(domain) ? XMPPConstant.XMPP_DEFAULT_DOMAIN : domain;
        return domain;
    }

    /**
     * setResource and setXmppDomain share one try block, so a stringprep failure in the resource
     * also skips setting the domain; the failure is only printed and the build continues.
     */
    private XMPPTCPConnectionConfiguration buildConfig(String username, String password, String host, int port, String domain) {
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        builder.setUsernameAndPassword(username, password);
        try {
            builder.setResource(XMPPConstant.XMPP_RESOURCE);
            builder.setXmppDomain(JidCreate.domainBareFrom(domain));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        builder.setHost(host);
        // No initial presence is sent on login, so presence is left to the code that runs after
        // authentication.
        builder.setSendPresence(false);
        builder.setPort(port);
        // TLS is mandatory, so connecting fails when the server does not offer it; the hostname
        // check below uses the platform's default HTTPS verifier.
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        builder.setKeystoreType(null); // no client certificate: Smack's default "jks" keystore is never loaded
        builder.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String host, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
            }
        });
        builder.setDebuggerEnabled(false);
        builder.setCompressionEnabled(true);

        // These three mechanisms are enabled. obtainGzbErrorCode recognises a not-authorized
        // failure from DIGEST-MD5 and from PLAIN, but not from EXTERNAL.
        builder.addEnabledSaslMechanism("DIGEST-MD5");
        builder.addEnabledSaslMechanism("EXTERNAL");
        builder.addEnabledSaslMechanism("PLAIN");
        return builder.build();
    }

    public ConnState getConnState() {
        return mConnState;
    }

    /**
     * Duplicates are kept, so a callback added twice is notified twice per event, and one remove()
     * call drops only one of the copies.
     */
    public void addConnectionListener(IConnChangeCallback listener) {
        connChangeCallbacks.add(listener);
    }

    public void removeConnectionListener(IConnChangeCallback listener) {
        connChangeCallbacks.remove(listener);
    }

    /**
     * The listener is called for each incoming stanza its filter accepts, in registration order
     * relative to the other pairs; the same listener may be added with several filters.
     */
    public void addAsyncPacketListener(IPacketListener listener, IPacketFilter packetFilter) {
        asyncRecvListeners.add(new Pair<IPacketListener, IPacketFilter>(listener, packetFilter));
    }

    /**
     * Removes only the first pair whose listener equals the argument; the loop stops right after
     * removing it, because continuing a for-each over an ArrayList that was just modified would
     * throw ConcurrentModificationException.
     */
    public void removeAsyncPacketListener(IPacketListener listener) {
        // remove  element that equals
        asyncRecvListeners.remove(listener);

        // remove element that first equals
        for (Pair<IPacketListener, IPacketFilter> pair : asyncRecvListeners) {
            if (pair.first.equals(listener)) {
                asyncRecvListeners.remove(pair);
                break;
            }
        }
    }

    public void addSyncPacketListener(IPacketListener listener, IPacketFilter packetFilter) {
        syncRecvListeners.add(new Pair<IPacketListener, IPacketFilter>(listener, packetFilter));
    }

    /**
     * Same removal rule as the async variant: only the first matching pair is dropped, and the
     * break prevents continued iteration over the modified list.
     */
    public void removeSyncPacketListener(IPacketListener listener) {
        syncRecvListeners.remove(listener);
        for (Pair<IPacketListener, IPacketFilter> pair : syncRecvListeners) {
            if (pair.first.equals(listener)) {
                syncRecvListeners.remove(pair);
                break;
            }
        }
    }


    /**
     * Called before a request is sent, so a disconnect that happens while the reply is awaited
     * still reaches this listener through callRequestFailureListener().
     */
    private void addRequestFailureListener(IRequestListener requestListener) {
        if (requestListeners != null) {
            requestListeners.add(requestListener);
        }
    }

    /**
     * Called once a request has its answer or has failed, so a later disconnect does not report
     * that request again.
     */
    private void removeRequestFailureListener(IRequestListener requestListener) {
        if (!CollectionUtils.isEmpty(requestListeners)) {
            requestListeners.remove(requestListener);
        }
    }

    /**
     * Unlike the stream-error path, the default text here comes from the descriptive text itself
     * rather than from a "text" extension.
     */
    private String getErrorMessage(XMPPError xmppError) {
        //just get 中文 English 英文 message
        String defaultMsg = xmppError.getDescriptiveText(null);

        StandardExtensionElement extensionZH = (StandardExtensionElement) xmppError.getExtension("text_zh-TW", "jabber:client");
        String zhMsg = extensionZH != null ? extensionZH.getText() : "";
        StandardExtensionElement extensionEN = (StandardExtensionElement) xmppError.getExtension("text_en-US", "jabber:client");
        String enMsg = extensionEN != null ? extensionEN.getText() : "";
        return LanguageUtils.getMatchedLanguageText(mContext, defaultMsg, enMsg, zhMsg);
    }


    /**
     * Fire-and-forget: a stanza sent while not authenticated, or a NotConnectedException, is
     * dropped with no signal to the caller.
     */
    public void sendStanza(Stanza packet) {
        try {
            if (xmpptcpConnection != null && xmpptcpConnection.isAuthenticated()){
                xmpptcpConnection.sendStanza(packet);
            }
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the connection's reply timeout; the 15000 ms fallback only applies without a
     * connection, and then the send fails immediately anyway.
     */
    public void sendStanza(Stanza packet, IRequestListener requestListener) {
        long timeout = xmpptcpConnection != null ? xmpptcpConnection.getPacketReplyTimeout() : 15 * 1000;
        sendStanza(packet,timeout,requestListener);
    }

    /**
     * The listener is added to the pending set before sending. After that, exactly one of the
     * reply callback, the exception callback, a disconnect or the catch block below takes it out
     * and reports the outcome.
     */
    public void sendStanza(final Stanza packet, long timeout, final IRequestListener requestListener) {
        try {
            if (xmpptcpConnection != null && xmpptcpConnection.isAuthenticated()){
                addRequestFailureListener(requestListener);
                xmpptcpConnection.sendStanzaWithResponseCallback(packet, new StanzaFilter() {
                    @Override
                    public boolean accept(Stanza response) {
                        String requestId = packet.getStanzaId();
                        String responseId = response.getStanzaId();
                        // A Message reply carrying no stanza id is matched through its delivery
                        // receipt: a request with id "abc" accepts a receipt whose id is "abc".
                        if (responseId == null && packet instanceof Message){
                            DeliveryReceipt deliveryReceipt = (DeliveryReceipt) response.getExtension("received", DeliveryReceipt.NAMESPACE);
                            if (deliveryReceipt != null){
                                responseId = deliveryReceipt.getId();
                            }
                        }
                        // A missing id on either side never matches, so such a request can only
                        // end through its timeout or a disconnect.
                        return (requestId != null && responseId != null) ? requestId.equals(responseId) : false;

                    }
                }, new StanzaListener() {
                    @Override
                    public void processPacket(Stanza response) {
                        // Removed first so a disconnect arriving after the reply does not also
                        // fail this request.
                        removeRequestFailureListener(requestListener);
                        // If cleanupConnect() ran while the reply was in flight, the success
                        // callback is dropped; the listener was already removed from the pending
                        // set, so disconnect will not report it either.
                        if (xmpptcpConnection == null){
                            Logger.e(TAG, "xmpptcpConnection is null, did not callBack");
                            return;
                        }
                        if (requestListener != null) {
                            requestListener.onSuccess(response);
                        }
                    }
                }, new ExceptionCallback() {
                    @Override
                    public void processException(Exception exception) {
                        // A request that a disconnect has already failed (and dropped from the
                        // pending set) is not failed again when its reply timeout ends later.
                        if (!requestListeners.remove(requestListener)) {
                            return;
                        }
                        // An error reply from the server becomes a PacketException with localised
                        // text. Other exceptions are reported only for IQ and Message requests, a
                        // NoResponseException as a PacketTimeoutException; for other stanza types
                        // the listener gets no call.
                        if (requestListener != null && exception instanceof XMPPException.XMPPErrorException){
                            XMPPException.XMPPErrorException xmppErrorException = (XMPPException.XMPPErrorException) exception;
                            XMPPError xmppError = xmppErrorException.getXMPPError();
                            String errorMsg = getErrorMessage(xmppError);
                            PacketException packetException = new PacketException(errorMsg,xmppErrorException);
                            requestListener.onFailure(packetException);
                        }else if (requestListener != null && (packet instanceof IQ || packet instanceof Message)) {
                            if (exception instanceof SmackException.NoResponseException){
                                requestListener.onFailure(new PacketTimeoutException(exception));
                            }else {
                                requestListener.onFailure(new PacketException(exception));
                            }
                        }
                    }
                }, timeout);
            }else {
                // Fails at once without touching the pending set, since nothing was registered for
                // this request.
                if (requestListener != null){
                    requestListener.onFailure(new PacketException("XmpptcpConnection is null or no isAuthenticated"));
                }
            }
        } catch (SmackException.NotConnectedException | InterruptedException | NullPointerException e) {
            // The send itself failed, so the listener is taken back out of the pending set and
            // reported once, with only the exception's class name as its message.
            removeRequestFailureListener(requestListener);
            Logger.e(TAG, "sendStanzaWithResponseCallback ",e);
            if (requestListener != null){
                requestListener.onFailure(new PacketException(e.getClass().getSimpleName()));
            }
        }
    }

    public void sendStanzaWithRetry(Stanza packet, IRequestListener requestListener, int times) {
        long timeout = xmpptcpConnection != null ? xmpptcpConnection.getPacketReplyTimeout() : 15 * 1000;
        sendStanzaWithRetry(packet, timeout, requestListener, times);
    }

    /**
     * Each attempt re-adds the listener and sends the same packet, keeping its stanza id. When an
     * attempt fails and times is above 1, the exception callback waits 200 ms and calls this
     * method again with times minus 1. With times = 3, the third failure is the one reported.
     * Error replies are retried too.
     */
    public void sendStanzaWithRetry(final Stanza packet, final long timeout, final IRequestListener requestListener, final int times) {
        try {
            if (xmpptcpConnection != null && xmpptcpConnection.isAuthenticated()){
                addRequestFailureListener(requestListener);
                xmpptcpConnection.sendStanzaWithResponseCallback(packet, new StanzaFilter() {
                    @Override
                    public boolean accept(Stanza response) {
                        String requestId = packet.getStanzaId();
                        String responseId = response.getStanzaId();
                        if (responseId == null && packet instanceof Message){
                            DeliveryReceipt deliveryReceipt = (DeliveryReceipt) response.getExtension("received", DeliveryReceipt.NAMESPACE);
                            if (deliveryReceipt != null){
                                responseId = deliveryReceipt.getId();
                            }
                        }
                        return (requestId != null && responseId != null) ? requestId.equals(responseId) : false;

                    }
                }, new StanzaListener() {
                    @Override
                    public void processPacket(Stanza response) {
                        removeRequestFailureListener(requestListener);
                        if (xmpptcpConnection == null){
                            Logger.e(TAG, "xmpptcpConnection is null, did not callBack");
                            return;
                        }
                        if (requestListener != null) {
                            requestListener.onSuccess(response);
                        }
                    }
                }, new ExceptionCallback() {
                    @Override
                    public void processException(Exception exception) {
                        Logger.w(TAG, "sendStanzaWithRetry processException:" + exception);
                        // A request that a disconnect has already failed (and dropped from the
                        // pending set) is not failed again when its reply timeout ends later.
                        if (!requestListeners.remove(requestListener)) {
                            return;
                        }
                        // With times = 1 or less no retry happens, so times counts the total
                        // attempts; the 200 ms sleep runs on the thread that delivered the
                        // exception.
                        if (times - 1 > 0){
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Logger.w(TAG,"sendStanzaWithRetry, stanzaId: " + packet.getStanzaId() + ", times: " + (times - 1));
                            sendStanzaWithRetry(packet,timeout,requestListener,times - 1);
                        }else {
                            if (requestListener != null && exception instanceof XMPPException.XMPPErrorException){
                                XMPPException.XMPPErrorException xmppErrorException = (XMPPException.XMPPErrorException) exception;
                                XMPPError xmppError = xmppErrorException.getXMPPError();
                                String errorMsg = getErrorMessage(xmppError);
                                PacketException packetException = new PacketException(errorMsg,xmppErrorException);
                                requestListener.onFailure(packetException);
                            }else if (requestListener != null && (packet instanceof IQ || packet instanceof Message)) {
                                if (exception instanceof SmackException.NoResponseException){
                                    requestListener.onFailure(new PacketTimeoutException(exception));
                                }else {
                                    requestListener.onFailure(new PacketException(exception));
                                }
                            }
                        }
                    }
                }, timeout);
            }else {
                if (requestListener != null){
                    requestListener.onFailure(new PacketException("XmpptcpConnection is null or no isAuthenticated"));
                }
            }
        } catch (SmackException.NotConnectedException | InterruptedException | NullPointerException e) {
            removeRequestFailureListener(requestListener);
            Logger.e(TAG, "sendStanzaWithResponseCallback ",e);
            if (requestListener != null){
                requestListener.onFailure(new PacketException(e.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Blocks the calling thread until the matching reply arrives or the reply timeout passes.
     * Returns null on a timeout, when not authenticated or on a send exception; an error-type IQ
     * is returned as it is.
     */
    public IQ sendStanzaSync(IQ packet) {
        IQ result = null;
        if (xmpptcpConnection != null && xmpptcpConnection.isAuthenticated()){
            try {
                PacketCollector packetCollector = xmpptcpConnection.createPacketCollectorAndSend(packet);
                result = packetCollector.nextResult();
                packetCollector.cancel();
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The counter is decremented before the check, so times is the total number of attempts: with
     * times = 2, a null first result retries once, and inside that call times drops to 0 and no
     * further retry follows. Null and error-type results are both retried after a 200 ms pause.
     */
    public IQ sendStanzaSyncWithRetry(IQ packet, int times) {
        IQ result = null;
        if (xmpptcpConnection != null && xmpptcpConnection.isAuthenticated()){
            try {
                PacketCollector packetCollector = xmpptcpConnection.createPacketCollectorAndSend(packet);
                result = packetCollector.nextResult();
                packetCollector.cancel();
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        times--;
        if ((result == null || result.getType() == IQ.Type.error) && times > 0){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            result = sendStanzaSyncWithRetry(packet,times);
        }
        return result;
    }

    /**
     * Works only while connected. The immediate shutdown is followed by the same handler Smack
     * uses for error closes, so the state becomes CLOSED_ON_ERROR and callbacks receive the mapped
     * error code.
     */
    public void notifyConnectionError(Exception exception) {
        if (xmpptcpConnection != null && xmpptcpConnection.isConnected()){
            // Smack 4.2.0-beta1 keeps XMPPTCPConnection.notifyConnectionError private; do what it does.
            xmpptcpConnection.instantShutdown();
            mIMConnectionListener.connectionClosedOnError(exception);
        }
    }

    /**
     * Forwards a ready-made code straight to the callbacks without changing mConnState or failing
     * pending requests.
     */
    public void notifyConnectionError(GzbErrorCode error) {
        if (connChangeCallbacks != null){
            for (IConnChangeCallback listener : connChangeCallbacks){
                listener.connectionClosedOnError(error);
            }
        }
    }

    /**
     * Notifies the callbacks as if a connection had been made, without changing mConnState.
     */
    public void notifyConnected() {
        if (connChangeCallbacks != null){
            for (IConnChangeCallback listener : connChangeCallbacks){
                listener.onConnected();
            }
        }
    }


    /**
     * Registered for every outgoing stanza; its body is empty, so outgoing stanzas pass through
     * unchanged.
     */
    private class PacketInterceptorImpl implements StanzaListener {
        @Override
        public void processPacket(Stanza packet) {
        }
    }

    /**
     * Checks every registered pair against each incoming stanza, and every listener whose filter
     * accepts it is called with that stanza.
     */
    private class AsyncStanzaListenerImpl implements StanzaListener {
        @Override
        public void processPacket(Stanza packet) {
            for (Pair<IPacketListener, IPacketFilter> pair : asyncRecvListeners) {
                IPacketFilter filter = pair.second;
                if (filter.accept(packet)) {
                    pair.first.onReceive(packet);
                }
            }
        }
    }

    /**
     * Same fan-out as AsyncStanzaListenerImpl but over syncRecvListeners; both adapters see every
     * incoming stanza.
     */
    private class SyncStanzaListenerImpl implements StanzaListener {
        @Override
        public void processPacket(Stanza packet) {
            for (Pair<IPacketListener, IPacketFilter> pair : syncRecvListeners) {
                IPacketFilter filter = pair.second;
                if (filter.accept(packet)) {
                    pair.first.onReceive(packet);
                }
            }
        }
    }

    private class ConnectionListenerImpl extends ConnectionListenerWrapper {
        @Override
        public void connected(XMPPConnection connection) {
            Logger.d(TAG, "connected: ");
            for (IConnChangeCallback callback : connChangeCallbacks){
                callback.onConnected();
            }
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            Logger.d(TAG, "authenticated: ");
            mConnState = ConnState.CONNECTED;
            for (IConnChangeCallback callback : connChangeCallbacks){
                callback.onAuthenticated();
            }
        }

        @Override
        public void connectionClosed() {
            mConnState = ConnState.CLOSED;
            Logger.d(TAG, "connectionClosed: " + mConnState);
            for (IConnChangeCallback callback : connChangeCallbacks){
                callback.connectionClosed();
            }
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Logger.e(TAG, "connectionClosedOnError\n" + e);
            mConnState = ConnState.CLOSED_ON_ERROR;
            GzbErrorCode error = obtainGzbErrorCode(e);

            for (IConnChangeCallback callback : connChangeCallbacks){
                callback.connectionClosedOnError(error);
            }
        }
    }
}
