package com.renlelia.gzb.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlelia.gzb.GzbApplication;
import com.renlelia.gzb.presenter.ConversationListPresenter;
import com.renlelia.gzb.presenter.SyncDataPresenter;
import com.renlelia.gzb.view.ChatBarButtonLayout;
import com.renlelia.gzb.server.GzbServer;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.portal.ConversationPortalWrapper;
import com.syvitec.sdk.dba.portal.IPortal;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichMsgEvent;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The chat and group chat tests' shared setup, in the order SdkLoginTest uses: the backend replacement, trust in
 * its certificate through JVM settings before the first TLS client, services bound by Robolectric,
 * the database provider, GzbApplication.initApp and the server address the settings screen saves.
 * The app logs in as alice; bob is a plain Smack client ({@link Peer}) that sends the stanzas the
 * app itself sends.
 */
public final class ChatTestSupport {

    public static final String APP_KEY = "gzb_android";
    public static final String BOB_ID = "bob";

    public final GzbServer server;
    public final GzbApplication app;
    private final List<Peer> peers = new ArrayList<>();

    public ChatTestSupport() throws Exception {
        // -Dchat.debug=true prints the server's XMPP traffic and the app's log
        boolean debug = Boolean.getBoolean("chat.debug");
        SdkTestSupport.reportRebirths();
        server = new GzbServer("--https-port=0", "--xmpp-port=0", "--domain-port=0", "--push-port=0", "--debug=" + debug).start();
        if (debug) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", GzbServer.STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(ChatTestSupport::inSubjectAltNames);
        System.setProperty("robolectric.bindRealServices", "true");

        app = (GzbApplication) RuntimeEnvironment.getApplication();
        // Each test gets a fresh main looper; a default EventBus left by an earlier test in this JVM
        // would post its main-thread events to the old one, so initApp installs a new one.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        Robolectric.setupContentProvider(GzbDatabaseProvider.class);
        app.initApp();
        GzbIMClient.getInstance().loginModule().saveServerAddressInfo("127.0.0.1", "127.0.0.1",
                String.valueOf(server.httpsPort()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void tearDown() {
        for (Peer p : peers) {
            p.conn.disconnect();
        }
        if (GzbIMClient.isInit()) {
            SdkTestSupport.logout();
        }
        server.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The XMPP JID of a directory user: the app key prefixes the user name. */
    public String jid(String user) {
        return APP_KEY + "_" + user + "@" + server.domain();
    }

    /** Logs the app in as LoginConnectActivity.doLogin does; fails unless it succeeds. */
    public void login(String account, String password) {
        final AtomicReference<Object> out = new AtomicReference<>();
        GzbIMClient.getInstance().loginModule().setGzbLoginType(GzbLoginType.MANUAL_LOGIN);
        GzbIMClient.getInstance().loginModule().login(account, password, new IResult<String, GzbErrorCode>() {
            @Override
            public void onSuccess(String data) {
                out.set("ok");
            }

            @Override
            public void onError(GzbErrorCode error) {
                out.set(error);
            }
        });
        await("login callback", () -> out.get() != null);
        if (!"ok".equals(out.get())) {
            throw new AssertionError("login failed: " + out.get());
        }
        // MainActivity then starts the post-login sync (archives, unread counts, ...)
        new SyncDataPresenter(app, GzbLoginType.MANUAL_LOGIN).startSync();
        // Lets the archive pulls finish first: a page stored later would undo a recall or delete made meanwhile.
        await("recent and history messages pulled", () -> UserPreHelper.isFinishFetchRecentMsg(app)
                && "finished".equals(UserPreHelper.getFetchHistoryMsgContext(app)));
    }

    /** A second user on a plain XMPP client of its own. */
    public Peer peer(String user, String password) throws Exception {
        Peer p = new Peer(this, user, password);
        peers.add(p);
        return p;
    }

    /** The conversations of the messages tab, read and ordered as ConversationListPresenter loads them. */
    public List<Conversation> conversationList() {
        List<IPortal> portals = new ArrayList<>(GzbIMClient.getInstance().portalModule().getPortalList());
        Collections.sort(portals, new ConversationListPresenter.ConversationComparator(app));
        List<Conversation> list = new ArrayList<>();
        for (IPortal portal : portals) {
            if (portal.getContent() instanceof ConversationPortalWrapper) {
                list.add(((ConversationPortalWrapper<?>) portal.getContent()).getSource());
            }
        }
        return list;
    }

    /** The listed conversation with that JID, or null. */
    public Conversation conversationWith(String jid) {
        for (Conversation c : conversationList()) {
            if (jid.equals(GzbJid.getJid(c.getChatWithId()))) {
                return c;
            }
        }
        return null;
    }

    /** Runs the main looper (the SDK and Retrofit post there) until cond holds. */
    public static void await(String what, BooleanSupplier cond) {
        await(what, cond, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    /** Runs step (the main looper, or more) until cond holds. */
    public static void await(String what, BooleanSupplier cond, Runnable step) {
        long end = System.currentTimeMillis() + 40000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step.run();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        step.run();
    }

    /** The stored message with that stanza id (the id the peer and the server use), or null. */
    public static BaseMessage byStanza(String stanzaId) {
        BaseMessage tmp = BaseMessageHelper.getBaseMessageByStanzaId(stanzaId);
        return tmp == null ? null : BaseMessageHelper.getBaseMessageById(tmp.getId());
    }

    /**
     * A finger pressed and lifted on v's middle on its window, once v is shown there with an area; the main
     * looper then runs past a list's tap timeout.
     */
    public static void tapOnScreen(View v) {
        int[] at = new int[2];
        await(v + " on screen", () -> {
            v.getLocationInWindow(at);
            return v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(new android.graphics.Rect());
        }, () -> shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17)));
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /**
     * The first row of a shown list (RecyclerView or AbsListView) that test holds for, reached as a person
     * reaches it: the list scrolled to each position in turn and a frame let pass so it lays out the new rows.
     * Null when no row holds.
     */
    public static View scrollToRow(ViewGroup list, java.util.function.Predicate<View> test) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
        int count = !(list instanceof android.support.v7.widget.RecyclerView) ? ((android.widget.AbsListView) list).getCount()
                : ((android.support.v7.widget.RecyclerView) list).getAdapter() == null ? 0
                : ((android.support.v7.widget.RecyclerView) list).getAdapter().getItemCount();
        for (int p = 0; p < count; p++) {
            View row = scrollToRow(list, p);
            if (row != null && test.test(row)) {
                return row;
            }
        }
        return null;
    }

    /** The row at that adapter position of a shown list, once the list is scrolled to it (null if it is not laid out). */
    public static View scrollToRow(ViewGroup list, int position) {
        View row = null;
        if (list instanceof android.support.v7.widget.RecyclerView) {
            android.support.v7.widget.RecyclerView rv = (android.support.v7.widget.RecyclerView) list;
            rv.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
            android.support.v7.widget.RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
            row = holder == null ? null : holder.itemView;
        } else {
            android.widget.AbsListView lv = (android.widget.AbsListView) list;
            lv.setSelection(position);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
            row = lv.getChildAt(position - lv.getFirstVisiblePosition());
        }
        return row != null && row.isShown() && row.getHeight() > 0 ? row : null;
    }

    /** Index of the chat screen's tool bar buttons (ChatBarButtonLayout): call, files, settings. */
    public static final int CHAT_CALL = 0;
    public static final int CHAT_SETTINGS = 2;

    /** Taps a button of the chat screen's tool bar once the screen shows it. */
    public static void tapChatBarButton(Activity chat, int index) {
        View[] bar = new View[1];
        await("chat bar button " + index + " shown", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            bar[0] = first(chat.getWindow().getDecorView(), v -> v instanceof ChatBarButtonLayout);
            return bar[0] != null && ((ViewGroup) bar[0]).getChildAt(index).isShown();
        });
        ((ViewGroup) bar[0]).getChildAt(index).performClick();
    }

    /** The first view under v, v included, that matches. */
    public static View first(View v, java.util.function.Predicate<View> match) {
        if (match.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = first(((ViewGroup) v).getChildAt(i), match);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** Whether the view or one of its children is a TextView showing that text. */
    public static boolean hasText(View v, String text) {
        return hasText(v, text, false);
    }

    /** Whether a TextView under root shows that text and is itself shown (laid out, visible). */
    public static boolean showsText(View root, String text) {
        return hasText(root, text, true);
    }

    private static boolean hasText(View v, String text, boolean shown) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && (!shown || v.isShown())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasText(g.getChildAt(i), text, shown)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean inSubjectAltNames(String host, SSLSession session) {
        try {
            Collection<List<?>> names = ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> n : names) {
                    int type = (Integer) n.get(0);
                    if ((type == 2 || type == 7) && host.equalsIgnoreCase(String.valueOf(n.get(1)))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * A stand-in second user: a Smack client of the replacement that keeps every message it gets
     * and sends the stanza shapes the app's own packet classes produce (RichTextMsgEvent,
     * DeliveryReceiptRequest, MsgStateEvent), written out here as XML.
     */
    public static final class Peer {
        static final String NS_STATE = "http://ejiahe.com/eim/jemessage/state";

        public final XMPPTCPConnection conn;
        public final List<Message> received = new CopyOnWriteArrayList<>();
        private final ChatTestSupport env;

        public Peer(ChatTestSupport env, String user, String password) throws Exception {
            this.env = env;
            XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(APP_KEY + "_" + user, password)
                    .setXmppDomain(JidCreate.domainBareFrom(env.server.domain()))
                    .setHost("127.0.0.1").setPort(env.server.xmppPort()).setResource("peer")
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setKeystoreType(null)
                    .setHostnameVerifier(ChatTestSupport::inSubjectAltNames)
                    .setSendPresence(false)
                    .build();
            conn = new XMPPTCPConnection(conf);
            conn.addAsyncStanzaListener(stanza -> received.add((Message) stanza), StanzaTypeFilter.MESSAGE);
            conn.connect().login();
        }

        /** A chat text as RichMessageHandler.handlerSendTextMessage sends it. */
        public void sendText(String toJid, String id, String text) throws Exception {
            Message m = new Message(JidCreate.from(toJid));
            m.setStanzaId(id);
            m.setType(Message.Type.chat);
            m.addExtension(new Raw("x", "je:x:richMsg", "<item type='text'><content>"
                    + StringUtils.escapeForXml(text) + "</content></item>"));
            m.addExtension(new Raw("request", "urn:xmpp:receipts", ""));
            m.addExtension(new Raw("jeEvent", NS_STATE, "<request/><isShowInRecent>true</isShowInRecent>"));
            conn.sendStanza(m);
        }

        /** Read state as GzbChatMessageModule.readWith sends it: processed up to the last message. */
        public void readWith(String withJid, String lastMsgId) throws Exception {
            Message m = new Message(JidCreate.from("jemessage." + env.server.domain()));
            m.setStanzaId(StringUtils.randomString(12));
            m.setType(Message.Type.normal);
            m.addExtension(new Raw("jeEvent", NS_STATE, "<processed with='" + withJid + "' lastMsg='" + lastMsgId
                    + "' timestamp='" + Instant.now() + "'/>"));
            m.addExtension(new Raw("request", "urn:xmpp:receipts", ""));
            conn.sendStanza(m);
        }

        /** Waits for a chat item message with that id (null: any) and returns its first item. */
        public BaseMessage awaitItem(String stanzaId) {
            await(conn.getUser() + " receives " + stanzaId, () -> find(stanzaId, "je:x:richMsg") != null);
            return ((RichMsgEvent) find(stanzaId, "je:x:richMsg").getExtension("x", "je:x:richMsg"))
                    .getBaseMessageList().get(0);
        }

        /** The first message received with the given id and a child of that namespace, or null. */
        public Message find(String id, String childNamespace) {
            for (Message m : received) {
                if ((id == null || id.equals(m.getStanzaId())) && m.getExtension(childNamespace) != null) {
                    return m;
                }
            }
            return null;
        }
    }

    /** An extension element written as given. */
    public static final class Raw implements ExtensionElement {
        private final String name;
        private final String ns;
        private final String inner;

        public Raw(String name, String ns, String inner) {
            this.name = name;
            this.ns = ns;
            this.inner = inner;
        }

        @Override
        public String getElementName() {
            return name;
        }

        @Override
        public String getNamespace() {
            return ns;
        }

        @Override
        public CharSequence toXML() {
            return "<" + name + " xmlns='" + ns + "'>" + inner + "</" + name + ">";
        }
    }
}
