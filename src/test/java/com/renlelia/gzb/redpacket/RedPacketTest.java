package com.renlelia.gzb.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.ralnebex.redpacketsdk.RPPayment;
import com.ralnebex.redpacketsdk.RPSendPacketCallback;
import com.ralnebex.redpacketsdk.RPValueCallback;
import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.bean.TokenData;
import com.ralnebex.redpacketui.utils.RPRedPacketUtil;
import com.renlelia.gzb.GzbApplication;
import com.renlelia.gzb.presenter.ChatInputPresenter;
import com.renlelia.gzb.server.GzbServer;
import com.renlelia.gzb.utils.redpacket.RedPacketAlipayUtil;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.RedPacketMessage;
import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.im.GzbIMClient;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Red packets, logged in as alice against the backend replacement, with bob as a plain XMPP client:
 * the token IQ, sending from the chat's extend-menu path (paid and unpaid) and a received packet.
 * The payment is the SDK's stand-in; only these tests set it to pay.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {

    private GzbServer server;
    private XMPPTCPConnection bob;
    private final List<Message> bobReceived = new CopyOnWriteArrayList<>();
    private FragmentActivity activity;
    private String bobJid;

    /** The test's payment: pays everything and keeps the credentials it was given. */
    private static final class TestPayment implements RPPayment.Payment {
        final List<TokenData> tokens = new CopyOnWriteArrayList<>();

        @Override
        public boolean pay(TokenData token, RedPacketInfo redPacketInfo) {
            tokens.add(token);
            redPacketInfo.redPacketGreeting = "Best wishes"; // typed by the sender on the payment screen
            return true;
        }

        @Override
        public String receive(TokenData token, RedPacketInfo redPacketInfo) {
            tokens.add(token);
            return "8.88";
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new GzbServer("--https-port=0", "--xmpp-port=0", "--domain-port=0", "--push-port=0").start();
        // as SdkLoginTest: trust the replacement before the first TLS client, bind real services
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", GzbServer.STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(RedPacketTest::inSubjectAltNames);
        System.setProperty("robolectric.bindRealServices", "true");

        GzbApplication app = (GzbApplication) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(GzbDatabaseProvider.class);
        app.initApp();
        GzbIMClient.getInstance().loginModule().saveServerAddressInfo("127.0.0.1", "127.0.0.1",
                String.valueOf(server.httpsPort()));
        shadowOf(Looper.getMainLooper()).idle();
        login("alice", "Alice@123");
        bobJid = "gzb_android_bob@" + server.domain();

        RedPacketAlipayUtil.initRedPacketByAlipay(app, true, "");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        RPPayment.set(null);
        if (bob != null) {
            bob.disconnect();
        }
        if (GzbIMClient.isInit()) {
            GzbIMClient.getInstance().cleanupConnect();
        }
        server.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void initGetsThePerUserTokenFromTheServer() {
        TokenData first = requestToken();
        assertEquals("gzb_android", first.authPartner);
        assertEquals(GzbIMClient.getInstance().getCurrentUserId(), first.appUserId);
        assertFalse(TextUtils.isEmpty(first.authSign));
        assertTrue(Long.parseLong(first.timestamp) <= System.currentTimeMillis());

        TokenData again = requestToken();
        assertEquals("the server keeps one token per user", first.authSign, again.authSign);
        assertEquals(first.timestamp, again.timestamp);
    }

    @Test
    public void paidRedPacketIsSentAndReceived() throws Exception {
        connectBob();
        TestPayment payment = new TestPayment();
        RPPayment.set(payment);
        Sent sent = sendToBob();

        await("packet paid and sent", () -> sent.info.get() != null);
        assertEquals(requestToken().authSign, payment.tokens.get(0).authSign);
        await("bob receives it", () -> !bobReceived.isEmpty());
        Message m = bobReceived.get(0);
        String xml = m.toXML().toString();
        assertTrue(xml, xml.contains("redPacket") && xml.contains(sent.id.get()) && xml.contains("Best wishes"));

        await("stored as sent", () -> BaseMessageHelper.getBaseMessageById(m.getStanzaId()) != null
                && BaseMessageHelper.getBaseMessageById(m.getStanzaId()).getStatus() == BaseMessage.MessageStatus.SUCCESS);
        RedPacketMessage stored = (RedPacketMessage) BaseMessageHelper.getBaseMessageById(m.getStanzaId());
        assertEquals(sent.id.get(), stored.getRedPacketId());
        assertEquals("Best wishes", stored.getContent());
        assertEquals(m.getStanzaId(), BaseMessageHelper.getLastMessageByChatWith(bobJid).getId());
    }

    @Test
    public void unpaidRedPacketSendsNothing() throws Exception {
        connectBob();
        Sent sent = sendToBob();

        await("the payment answers", () -> logged("red packet " + sent.id.get() + " not paid"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sent.info.get());
        assertTrue(bobReceived.isEmpty());
        assertNull(BaseMessageHelper.getLastMessageByChatWith(bobJid));
    }

    @Test
    public void receivedRedPacketIsStoredAndOpensThroughThePayment() throws Exception {
        connectBob();
        Message m = new Message(JidCreate.entityBareFrom("gzb_android_alice@" + server.domain()), Message.Type.chat);
        m.addExtension(new ExtensionElement() {
            @Override
            public String getElementName() {
                return "x";
            }

            @Override
            public String getNamespace() {
                return "je:x:richMsg";
            }

            @Override
            public CharSequence toXML() {
                return "<x xmlns='je:x:richMsg'><item type='redPacket'><id>rp-from-bob</id>"
                        + "<content>From Bob</content></item></x>";
            }
        });
        bob.sendStanza(m);

        await("stored", () -> BaseMessageHelper.getBaseMessageById(m.getStanzaId()) != null);
        RedPacketMessage stored = (RedPacketMessage) BaseMessageHelper.getBaseMessageById(m.getStanzaId());
        assertEquals("rp-from-bob", stored.getRedPacketId());
        assertEquals("From Bob", stored.getContent());
        assertEquals(BaseMessage.MessageDirection.RECEIVE, stored.getDirection());

        Opened unpaid = open(stored);
        assertEquals(RPRedPacketUtil.ERROR_NOT_PAID, unpaid.error.get());

        RPPayment.set(new TestPayment());
        Opened paid = open(stored);
        assertEquals("8.88", paid.amount.get());
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static final class Sent {
        final AtomicReference<String> id = new AtomicReference<>();
        final AtomicReference<RedPacketInfo> info = new AtomicReference<>();
    }

    /** As ChatActivity's red packet menu item does in a private chat with bob. */
    private Sent sendToBob() {
        final Sent sent = new Sent();
        final ChatInputPresenter presenter = new ChatInputPresenter(activity, new EventBus());
        RedPacketAlipayUtil.startSingleRedPacket(activity, "bob", new RPSendPacketCallback() {
            @Override
            public void onGenerateRedPacketId(String redPacketId) {
                sent.id.set(redPacketId);
            }

            @Override
            public void onSendPacketSuccess(RedPacketInfo redPacketInfo) {
                sent.info.set(redPacketInfo);
                presenter.sendRedPacket(redPacketInfo, "bob", GzbConversationType.PRIVATE);
            }
        });
        assertTrue(sent.id.get() != null);
        return sent;
    }

    private static final class Opened {
        final AtomicReference<String> amount = new AtomicReference<>();
        final AtomicReference<String> error = new AtomicReference<>();
    }

    /** As GzbChatAdapter does when a red packet in a private chat is clicked. */
    private Opened open(RedPacketMessage message) {
        final Opened out = new Opened();
        RedPacketAlipayUtil.openRedPacket(activity, 1, message.getRedPacketId(), "RECEIVE",
                new RPRedPacketUtil.RPOpenPacketCallback() {
                    @Override
                    public void showLoading() {
                    }

                    @Override
                    public void hideLoading() {
                    }

                    @Override
                    public void onSuccess(String redPacketId, String amount, String greeting) {
                        out.amount.set(amount);
                    }

                    @Override
                    public void onError(String code, String msg) {
                        out.error.set(code);
                    }
                });
        await("opened", () -> out.amount.get() != null || out.error.get() != null);
        return out;
    }

    private static TokenData requestToken() {
        final AtomicReference<TokenData> got = new AtomicReference<>();
        final AtomicReference<String> error = new AtomicReference<>();
        RedPacket.getInstance().getInitCallback().initTokenData(new RPValueCallback<TokenData>() {
            @Override
            public void onSuccess(TokenData value) {
                got.set(value);
            }

            @Override
            public void onError(String code, String message) {
                error.set(code + " " + message);
            }
        });
        await("token", () -> got.get() != null || error.get() != null);
        assertNull(error.get());
        return got.get();
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RPRedPacketUtil")) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** bob as a plain XMPP client, keeping the messages he receives. */
    private void connectBob() throws Exception {
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword("gzb_android_bob", "Bob@123")
                .setXmppDomain(JidCreate.domainBareFrom(server.domain()))
                .setHost("127.0.0.1")
                .setPort(server.xmppPort())
                .setResource("plain")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setKeystoreType(null)
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .build();
        bob = new XMPPTCPConnection(config);
        bob.addAsyncStanzaListener(stanza -> bobReceived.add((Message) stanza), StanzaTypeFilter.MESSAGE);
        bob.connect().login();
    }

    private static void login(String account, String password) {
        final AtomicReference<String> success = new AtomicReference<>();
        final AtomicReference<GzbErrorCode> error = new AtomicReference<>();
        GzbIMClient.getInstance().loginModule().setGzbLoginType(GzbLoginType.MANUAL_LOGIN);
        GzbIMClient.getInstance().loginModule().login(account, password, new IResult<String, GzbErrorCode>() {
            @Override
            public void onSuccess(String data) {
                success.set(data);
            }

            @Override
            public void onError(GzbErrorCode e) {
                error.set(e);
            }
        });
        await("login", () -> success.get() != null || error.get() != null);
        assertNull("login error", error.get());
    }

    /** Runs the main looper until cond holds. */
    private static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 40000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean inSubjectAltNames(String host, SSLSession session) {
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
}
