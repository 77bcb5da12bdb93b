/*
 * Gives an app one process-wide entry point to the IM SDK. init builds the singleton, which
 * creates every feature module and then starts and binds GzbIMService. That service's binder is
 * the IMLib that does the connection work. Until onServiceConnected delivers it, listeners,
 * connection callbacks and extend class names are queued in lists and replayed on connect, and
 * each module receives the IMLib through onBind. Most public methods delegate to mIMLib when
 * bound, and otherwise fall back to stored preferences, a default state, a failure callback or
 * nothing. Losing the service connection kills the whole process.
 */
package com.syvitec.sdk.im;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.syvitec.sdk.IPacketFilter;
import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.callback.GzbCallbackModule;
import com.syvitec.sdk.chatmessage.GzbChatMessageModule;
import com.syvitec.sdk.chatroom.GzbChatRoomModule;
import com.syvitec.sdk.conf.GzbConfModule;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.contact.GzbContactModule;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.conversation.GzbConversationModule;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.emoji.GzbEmojiModule;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.friends.GzbFriendsModule;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.http.GzbHttpFileModule;
import com.syvitec.sdk.lang.GzbLangModule;
import com.syvitec.sdk.localcontact.GzbLocalContactModule;
import com.syvitec.sdk.login.GzbLoginModule;
import com.syvitec.sdk.notice.GzbNoticeModule;
import com.syvitec.sdk.portal.GzbPortalModule;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.privacy.GzbPrivacyModule;
import com.syvitec.sdk.publicaccount.GzbPublicAccountModule;
import com.syvitec.sdk.rpc.ServerAddr;
import com.syvitec.sdk.simple.GzbSimpleServiceModule;
import com.syvitec.sdk.strategy.GzbStrategyModule;
import com.syvitec.sdk.token.GzbTokenModule;
import com.syvitec.sdk.topcontact.GzbTopContactModule;
import com.syvitec.sdk.utils.ProcessRebirth;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.version.GzbVersionModule;
import com.syvitec.sdk.webapps.GzbAppAgentModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.util.XmppStringUtils;

/**
 * IMClient
 * 内部使用gzbIMlib
 */

public class GzbIMClient {

    private final static String TAG                                   = "GzbIMClient";

    private static Context                                    mContext;

    public static String mClientKey = "";

    public static final ServerAddr mServerAddr = ServerAddr.getInstance();

    private static GzbIMClient sInstance;

    private IMLib mIMLib;
    /**
     * Both callbacks arrive on the main thread, where Android delivers ServiceConnection events.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIMLib = null;
            Logger.e(TAG, "onServiceDisconnected " + name);
            if (mGzbContactModule != null) {
                mGzbContactModule.onUnBind();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d(TAG, "onServiceConnected: " + name.toString());
            // The cast works because GzbIMService.onBind returns its IMLib object itself as the
            // binder, which only holds when client and service share a process.
            IMLib imLib = (IMLib) service;
            mIMLib = imLib;

            // Replays what was queued while unbound, in the order extend classes, connection
            // callbacks, packet listeners. The latter two lists are emptied afterwards so a later
            // connect does not register them again, while extend class names stay and are replayed
            // on every connect.
            for (String extendClass : extendClassCache) {
                imLib.addExtend(extendClass);
            }
            for (GzbConnection.IConnChangeCallback connChangeCallback : connChangeCallbackCache) {
                imLib.addConnChangeCallback(connChangeCallback);
            }
            connChangeCallbackCache.clear();
            for (Pair<IPacketListener, IPacketFilter> pair : packetListenerCache) {
                imLib.addAsyncPacketListener(pair.first, pair.second);
            }
            packetListenerCache.clear();
            // Every module except the HTTP file and language modules receives the new IMLib here,
            // after the queued registrations have been replayed.
            mGzbAppAgentModule.onBind(imLib);
            mGzbPublicAccountModule.onBind(imLib);
            mConversationModule.onBind(imLib);
            mChatMessageModule.onBind(imLib);
            mChatRoomModule.onBind(imLib);
            mGzbContactModule.onBind(imLib);
            mGzbConfModule.onBind(imLib);
            mGzbFriendsModule.onBind(imLib);
            mGzbVersionModule.onBind(imLib);
            mGzbSimpleServiceModule.onBind(imLib);
            mGzbPrivacyModule.onBind(imLib);
            mGzbTopContactModule.onBind(imLib);
            mGzbPortalModule.onBind(imLib);
            mGzbLoginModule.onBind(imLib);
            mGzbEmojiModule.onBind(imLib);
            mGzbStrategyModule.onBind(imLib);
            mGzbLocalContactModule.onBind(imLib);
            mGzbNoticeModule.onBind(imLib);
            mGzbCallbackModule.onBind(imLib);
            mGzbTokenModule.onBind(imLib);
        }
    };

    /**
     * Registrations made before the service is bound, drained in onServiceConnected.
     */
    private List<Pair<IPacketListener, IPacketFilter>> packetListenerCache;
    private List<GzbConnection.IConnChangeCallback>    connChangeCallbackCache;

    /**
     * Class names passed to addExtend while unbound; unlike the other two caches, connecting does
     * not empty it.
     */
    private List<String>                                      extendClassCache;

    private HashMap<String, Stanza> mustSendSuccessfullyPackets;

    private GzbChatMessageModule  mChatMessageModule;
    private GzbChatRoomModule     mChatRoomModule;
    private GzbConversationModule mConversationModule;
    private GzbContactModule      mGzbContactModule;
    private GzbHttpFileModule     mHttpFileModule;
    private GzbConfModule         mGzbConfModule;
    private GzbPublicAccountModule mGzbPublicAccountModule;
    private GzbAppAgentModule     mGzbAppAgentModule;
    private GzbFriendsModule      mGzbFriendsModule;
    private GzbVersionModule      mGzbVersionModule;
    private GzbSimpleServiceModule     mGzbSimpleServiceModule;
    private GzbPrivacyModule mGzbPrivacyModule;
    private GzbTopContactModule   mGzbTopContactModule;
    private GzbLocalContactModule mGzbLocalContactModule;
    private GzbPortalModule       mGzbPortalModule;
    private GzbLoginModule        mGzbLoginModule;
    private GzbEmojiModule mGzbEmojiModule;
    private GzbStrategyModule   mGzbStrategyModule;
    private GzbLangModule         mGzbLangModule;
    private GzbNoticeModule       mGzbNoticeModule;
    private GzbCallbackModule mGzbCallbackModule;
    private GzbTokenModule mGzbTokenModule;

    /**
     * Message code the main-thread handler answers by calling initBindService again.
     */
    private final int                                         MSG_REBIND = 1;

    private Handler                                           mHandler;


    private GzbIMClient(Context context) {
        Logger.i(TAG, "GzbIMClient init");
        // Sets Smack's global default reply timeout to 15000 ms (15 seconds) for the whole
        // process, before any module or IMLib exists.
        SmackConfiguration.setDefaultPacketReplyTimeout(15000);
        mContext = context;
        // The caches and all modules must exist before initBindService, because onServiceConnected
        // iterates the caches and calls onBind on each module without null checks.
        connChangeCallbackCache = new ArrayList<>();
        extendClassCache = new ArrayList<>();
        packetListenerCache = new ArrayList<>();
        mustSendSuccessfullyPackets = new HashMap<>();
        mChatMessageModule = new GzbChatMessageModule(context);
        mChatRoomModule = new GzbChatRoomModule(context);
        mConversationModule = new GzbConversationModule(context);
        mGzbContactModule = new GzbContactModule(context);
        mHttpFileModule = new GzbHttpFileModule(context);
        mGzbConfModule = new GzbConfModule(context);
        mGzbPublicAccountModule = new GzbPublicAccountModule(context);
        mGzbAppAgentModule = new GzbAppAgentModule(context);
        mGzbFriendsModule = new GzbFriendsModule(context);
        mGzbVersionModule = new GzbVersionModule(context);
        mGzbSimpleServiceModule = new GzbSimpleServiceModule(context);
        mGzbPrivacyModule = new GzbPrivacyModule(context);
        mGzbTopContactModule = new GzbTopContactModule(context);
        mGzbLocalContactModule = new GzbLocalContactModule(context);
        mGzbPortalModule = new GzbPortalModule(context);
        mGzbLoginModule = new GzbLoginModule(context);
        mGzbEmojiModule = new GzbEmojiModule(context);
        mGzbStrategyModule = new GzbStrategyModule(context);
        mGzbLangModule = new GzbLangModule(context);
        mGzbNoticeModule = new GzbNoticeModule(context);
        mGzbCallbackModule = new GzbCallbackModule(context);
        mGzbTokenModule = new GzbTokenModule(context);
        // Bound to the main looper, so a MSG_REBIND message repeats the start-and-bind sequence on
        // the main thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_REBIND) {
                    initBindService();
                }
            }
        };
        // Binding starts at construction but the IMLib arrives asynchronously later, so every
        // method must cope with mIMLib still being null.
        initBindService();
    }

    /**
     * Each call builds a fresh client with a fresh bind and replaces any earlier instance. Only
     * the application context is kept, since it lands in a static field that outlives any Activity
     * passed in.
     */
    public static synchronized void init(Context context) {
        sInstance = new GzbIMClient(context.getApplicationContext());
    }

    public static boolean isInit() {
        return sInstance != null;
    }

    /**
     * When init has not run, logs and asks ProcessRebirth to restart the app with a launch_info
     * extra. It still returns sInstance, which is null in that case, so callers must handle null.
     */
    public static GzbIMClient getInstance() {
        if (sInstance == null) {
            Logger.e(TAG, "GzbIMClient not init");
            Bundle bundle = new Bundle();
            bundle.putString("launch_info",
                    "launch app by dev and launch on " + GzbIMClient.class.getName());
            ProcessRebirth.triggerRebirth(mContext, bundle);
        }
        return sInstance;
    }

    /**
     * Registers the class name with IMLib at once if bound, otherwise queues it for
     * onServiceConnected.
     */
    private void addExtend(String className) {
        if (mIMLib != null) {
            mIMLib.addExtend(className);
        } else {
            extendClassCache.add(className);
        }
    }


    /**
     * 退出登录
     */
    public void logout() {

        // Local cleanup runs first while the connection still exists: in-flight file transfers are
        // cancelled, contact data cleared, cached connection callbacks removed, the chat message,
        // language and notice modules unbound and the own vCard released. Only then is IMLib asked
        // to log out. The other modules stay bound.
        if (mHttpFileModule != null) {
            mHttpFileModule.cancelAllInProgress();
        }
        if (mGzbContactModule != null) {
            mGzbContactModule.clear();
        }
        removeAllConnChangeCallback();

        mChatMessageModule.onUnBind();
        mGzbLangModule.onUnBind();
        mGzbNoticeModule.onUnbind();
        VcardHelper.releaseMyVCard();
        if (mIMLib != null) {
            Logger.i(TAG, "SDK logout");
            mIMLib.logout();
        }
    }


    /**
     * 退出应用时销毁
     */
    public void exit() {
        // Lighter than logout: no module is unbound and no contact or vCard data is cleared. It
        // only cancels transfers, drops cached connection callbacks and calls IMLib.exit when
        // bound.
        if (mHttpFileModule != null) {
            mHttpFileModule.cancelAllInProgress();
        }
        removeAllConnChangeCallback();
        if (mIMLib != null) {
            mIMLib.exit();
        }
    }

    /**
     * 获取用户当前JID
     */
    public String getCurrentUserJid() {
        return XmppStringUtils.completeJidFrom(getCurrentUserId(), getDomain());
    }

    /**
     * 获取用户当前的Id
     */
    public String getCurrentUserId() {
        String xmppUserId;
        if (mIMLib == null) {
            xmppUserId = UserPreHelper.getXmppUserIdFromPreference(mContext);
        } else {
            boolean isEmptyJid = TextUtils.isEmpty(mIMLib.getMyJid());
            if (isEmptyJid) {
                xmppUserId = UserPreHelper.getXmppUserIdFromPreference(mContext);
            } else {
                xmppUserId = XmppStringUtils.parseLocalpart(mIMLib.getMyJid());
            }
        }
        return xmppUserId;
    }

    /**
     * 获取用户当前的名字
     */
    public String getCurrentUserName() {
        // Prefers the nickname from the cached own vCard; without one it logs a warning and looks
        // the nickname up by the current user id.
        Vcard vCard = VcardHelper.getMyVCard();
        if (vCard != null) {
            return vCard.getNickName();
        }
        Logger.w(TAG, "get user nick name");
        return VcardHelper.getNickName(getCurrentUserId());
    }

    /**
     * 获取用户当前的GzbId
     */
    public GzbId getCurrentUserGzbId() {
        // Built from the full bare JID, so it carries both the id and the domain.
        return new GzbId(getCurrentUserJid());
    }

    /**
     * 获取下载文件的Token
     */
    public String getDownloadToken(Context context) {
        // Read from the given context's preferences rather than IMLib, so it is available while
        // unbound.
        return UserPreHelper.getToken(context);
    }

    /**
     * 获取服务器和本地的时差
     */
    public long getServerTimeOffset() {
        // Always read from preferences, whether or not the service is bound.
        return UserPreHelper.getTimeOffset(mContext);

    }

    /**
     * 获取服务域
     */
    public String getDomain() {
        String domain;
        // Same fallback as getCurrentUserId: the live domain from IMLib when bound and non-empty,
        // otherwise the stored preference value.
        if (mIMLib == null) {
            domain = UserPreHelper.getXmppDomainFromPreference(mContext);
        } else {
            boolean isEmptyDomain = TextUtils.isEmpty(mIMLib.getXmppDomain());
            if (isEmptyDomain) {
                domain = UserPreHelper.getXmppDomainFromPreference(mContext);
            } else {
                domain = mIMLib.getXmppDomain();
            }
        }
        return domain;
    }

    /**
     * 清理连接
     */
    public void cleanupConnect() {
        if (mIMLib != null) {
            mIMLib.cleanupConnect();
        }
    }


    /**
     * 断开连接
     **/
    public void disconnect() {
        if (mIMLib != null) {
            mIMLib.disconnect();
        }
    }

    /**
     * 获取当前连接状态
     **/
    public GzbConnection.ConnState getConnState() {
        // Reports CLOSED while unbound, so this value alone does not tell "not bound" apart from a
        // closed connection.
        if (mIMLib != null) {
            return mIMLib.getConnState();
        } else {
            return GzbConnection.ConnState.CLOSED;
        }
    }

    /**
     * 添加连续监听器，运行一个别的线程里
     */
    public void addAsyncPacketListener(IPacketListener packetListener, IPacketFilter packetFilter) {
        // Like addConnChangeCallback, a listener added while unbound is queued and replayed in
        // onServiceConnected.
        if (mIMLib != null) {
            mIMLib.addAsyncPacketListener(packetListener, packetFilter);
        } else {
            packetListenerCache.add(new Pair<>(packetListener, packetFilter));
        }
    }

    /**
     * 直接添加连续监听器，运行在相同的线程里
     */
    public void addSyncPacketListener(IPacketListener packetListener, IPacketFilter packetFilter) {
        if (mIMLib != null) {
            // Unlike the async variant, nothing is registered while unbound.
            mIMLib.addSyncPacketListener(packetListener, packetFilter);
        }
    }

    /**
     * 添加连接状态变换回调
     */
    public void addConnChangeCallback(GzbConnection.IConnChangeCallback connChangeCallback) {
        // Queued callbacks are registered in onServiceConnected, and removeAllConnChangeCallback
        // also removes them.
        if (mIMLib != null) {
            mIMLib.addConnChangeCallback(connChangeCallback);
        } else {
            connChangeCallbackCache.add(connChangeCallback);
        }
    }

    /**
     * 移除连接状态变换回调
     */
    public void removeConnChangeCallback(GzbConnection.IConnChangeCallback connChangeCallback) {
        // While unbound this only logs; a callback still waiting in connChangeCallbackCache stays
        // there and is registered on connect.
        if (mIMLib != null) {
            mIMLib.removeConnChangeCallback(connChangeCallback);
        } else {
            Logger.e(TAG, "removeConnChangeCallback fail, mIMLib is null");
        }

    }

    /**
     * 移除所有的连接状态变换的回调
     */
    public void removeAllConnChangeCallback() {
        // Acts only when bound: each callback in connChangeCallbackCache is removed from IMLib and
        // the list is emptied. Callbacks added while already bound went straight to IMLib and
        // never entered that list.
        if (mIMLib != null && connChangeCallbackCache != null) {
            for (GzbConnection.IConnChangeCallback connChangeCallback : connChangeCallbackCache) {
                mIMLib.removeConnChangeCallback(connChangeCallback);
            }
            connChangeCallbackCache.clear();
        }
    }

    /**
     * 获取IMLIB
     */
    public IMLib getIMLib() {
        // Null until onServiceConnected runs, and null again after the service disconnects.
        return mIMLib;
    }

    /**
     * The module getters return the instances made in the constructor, so they are non-null once
     * init has run, even before the service is bound.
     */
    public GzbChatMessageModule chatMessageModule() {
        return mChatMessageModule;
    }

    public GzbChatRoomModule chatRoomModule() {
        return mChatRoomModule;
    }

    public GzbFriendsModule friendsModule() {
        return mGzbFriendsModule;
    }

    public GzbLocalContactModule localContactModule() {
        return mGzbLocalContactModule;
    }

    public GzbVersionModule versionModule() {
        return mGzbVersionModule;
    }

    public GzbConversationModule conversationModule() {
        return mConversationModule;
    }

    public GzbContactModule contactModule() {
        return mGzbContactModule;
    }

    public GzbHttpFileModule httpFileModule() {
        return mHttpFileModule;
    }

    public GzbConfModule confModule() {
        return mGzbConfModule;
    }


    public GzbPublicAccountModule publicAccountModule() {
        return mGzbPublicAccountModule;
    }

    public GzbAppAgentModule appAgentModule() {
        return mGzbAppAgentModule;
    }

    public GzbSimpleServiceModule simpleServiceModule() {
        return mGzbSimpleServiceModule;
    }
    public GzbPrivacyModule privacyModule() {
        return mGzbPrivacyModule;
    }

    public GzbCallbackModule callbackModule() {
        return mGzbCallbackModule;
    }
    public GzbTokenModule tokenModule() {
        return mGzbTokenModule;
    }


    public GzbTopContactModule topContactModule() {
        return mGzbTopContactModule;
    }

    public GzbPortalModule portalModule() {
        return mGzbPortalModule;
    }

    public GzbLoginModule loginModule() {
        return mGzbLoginModule;
    }

    public GzbEmojiModule emojiModule() {
        return mGzbEmojiModule;
    }

    public GzbStrategyModule strategyModule() {
        return mGzbStrategyModule;
    }

    public GzbLangModule langModule() {
        return mGzbLangModule;
    }

    public GzbNoticeModule noticeModule() {
        return mGzbNoticeModule;
    }


    /**
     * Starts GzbIMService first so it runs as a started service apart from the binding. It then
     * binds through an action restricted to this app's own package, which GzbIMService.onBind
     * answers with its IMLib; BIND_AUTO_CREATE creates the service if needed. Any exception is
     * only logged, which leaves mIMLib null.
     */
    private void initBindService() {
        try {
            mContext.startService(new Intent(mContext, GzbIMService.class));
            Intent mIntent = new Intent("com.syvitec.sdk.imservice");
            mIntent.setPackage(mContext.getPackageName());
            mContext.bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.e(TAG, "can not initBindService:" + e);
        }
    }

    /**
     * With no listener, the unbound case can only be logged; when bound it forwards with a null
     * listener.
     */
    public void sendStanza(Stanza packet) {
        if (mIMLib == null) {
            Logger.e(TAG, "sendStanza fail, mIMLib is null");
        } else {
            sendStanza(packet, null);
        }
    }

    /**
     * When unbound, the listener, if given, gets onFailure with a PacketException; the stanza is
     * not queued.
     */
    public void sendStanza(Stanza packet, IRequestListener requestListener) {
        if (mIMLib == null) {
            if (requestListener != null) {
                requestListener.onFailure(new PacketException("IMLib is null"));
            }
        } else {
            mIMLib.sendStanza(packet, requestListener);
        }
    }

    /**
     * Same unbound handling; the timeout goes to IMLib unchanged.
     */
    public void sendStanza(Stanza packet, long timeout,
                           IRequestListener listener) {
        if (mIMLib == null) {
            if (listener != null) {
                listener.onFailure(new PacketException("IMLib is null"));
            }
        } else {
            mIMLib.sendStanza(packet, timeout, listener);
        }
    }

    /**
     * retryCount is handed to IMLib, which does the retrying; an unbound send fails at once
     * through the listener.
     */
    public void sendStanzaWithRetry(Stanza packet, IRequestListener listener,
                                    int retryCount) {
        if (mIMLib == null) {
            if (listener != null) {
                listener.onFailure(new PacketException("IMLib is null"));
            }
        } else {
            mIMLib.sendStanzaWithRetry(packet, listener, retryCount);
        }
    }

    /**
     * Returns whatever IMLib.sendStanzaSync returns, or null when unbound, so a null result alone
     * does not show which case happened.
     */
    public IQ sendStanzaSync(IQ packet) {
        IQ response = null;
        if (mIMLib != null) {
            response = mIMLib.sendStanzaSync(packet);
        }
        return response;
    }
}
