package com.renlelia.gzb.redpacket;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnebex.redpacketsdk.RPPayment;
import com.ralnebex.redpacketsdk.RPValueCallback;
import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.bean.TokenData;
import com.ralnebex.redpacketui.utils.RPRedPacketUtil;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.R;
import com.renlelia.gzb.settings.MySettingTest;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.MySettingActivity;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.redpacket.RedPacketAlipayUtil;
import com.renlelia.gzb.view.chat.ext.GzbExtMenuPagerView;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.RedPacketMessage;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;


import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Red packets, logged in as alice against the backend replacement, with bob as a plain XMPP client:
 * the token IQ, sending from the red packet entry of ChatActivity's extend menu (paid and unpaid),
 * a received packet opened in the chat (its amount shown, its sender told) and the "me" page's
 * wallet. The entry shows because the replacement's general config turns the
 * feature on (its general.redPacket.enabled setting). The payment is the SDK's stand-in; only these
 * tests set it to pay.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {

    private ChatTestSupport env;
    private ChatTestSupport.Peer bob;
    private FragmentActivity activity;
    private String bobJid;

    /** The test's payment: pays everything and keeps the credentials it was given. */
    private static final class TestPayment implements RPPayment.Payment {
        final List<TokenData> tokens = new CopyOnWriteArrayList<>();
        final List<RedPacketInfo> paid = new CopyOnWriteArrayList<>();

        @Override
        public boolean pay(TokenData token, RedPacketInfo redPacketInfo) {
            tokens.add(token);
            paid.add(redPacketInfo);
            redPacketInfo.redPacketGreeting = "Best wishes"; // typed by the sender on the payment screen
            return true;
        }

        @Override
        public String receive(TokenData token, RedPacketInfo redPacketInfo) {
            tokens.add(token);
            redPacketInfo.fromUserId = ChatTestSupport.BOB_ID; // who paid for it, as the service keeps it
            return "8.88";
        }

        @Override
        public List<String> records(TokenData token) {
            return new ArrayList<>();
        }
    }

    @Before
    public void setUp() throws Exception {
        // the replacement's general config turns the red packet feature on for these tests
        System.setProperty("gzb.server.general.redPacket.enabled", "true");
        env = new ChatTestSupport();
        env.login("alice", "Alice@123");
        bobJid = env.jid(ChatTestSupport.BOB_ID);

        RedPacketAlipayUtil.initRedPacketByAlipay(env.app, true, "");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        RPPayment.set(null);
        env.tearDown();
        System.clearProperty("gzb.server.general.redPacket.enabled");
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
        bob = env.peer(ChatTestSupport.BOB_ID, "Bob@123");
        TestPayment payment = new TestPayment();
        RPPayment.set(payment);
        tapRedPacketInChatWithBob();

        await("packet paid", () -> !payment.paid.isEmpty());
        String id = payment.paid.get(0).redPacketId;
        assertEquals(requestToken().authSign, payment.tokens.get(0).authSign);
        await("bob receives it", () -> !bob.received.isEmpty());
        Message m = bob.received.get(0);
        String xml = m.toXML().toString();
        assertTrue(xml, xml.contains("redPacket") && xml.contains(id) && xml.contains("Best wishes"));

        await("stored as sent", () -> BaseMessageHelper.getBaseMessageById(m.getStanzaId()) != null
                && BaseMessageHelper.getBaseMessageById(m.getStanzaId()).getStatus() == BaseMessage.MessageStatus.SUCCESS);
        RedPacketMessage stored = (RedPacketMessage) BaseMessageHelper.getBaseMessageById(m.getStanzaId());
        assertEquals(id, stored.getRedPacketId());
        assertEquals("Best wishes", stored.getContent());
        assertEquals(m.getStanzaId(), BaseMessageHelper.getLastMessageByChatWith(bobJid).getId());
    }

    @Test
    public void unpaidRedPacketSendsNothing() throws Exception {
        bob = env.peer(ChatTestSupport.BOB_ID, "Bob@123");
        tapRedPacketInChatWithBob();

        await("the payment answers", () -> logged(" not paid"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bob.received.isEmpty());
        assertNull(BaseMessageHelper.getLastMessageByChatWith(bobJid));
    }

    @Test
    public void receivedRedPacketIsStoredAndOpensThroughThePayment() throws Exception {
        bob = env.peer(ChatTestSupport.BOB_ID, "Bob@123");
        Message m = new Message(JidCreate.entityBareFrom(env.jid("alice")), Message.Type.chat);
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
        bob.conn.sendStanza(m);

        await("stored", () -> BaseMessageHelper.getBaseMessageById(m.getStanzaId()) != null);
        RedPacketMessage stored = (RedPacketMessage) BaseMessageHelper.getBaseMessageById(m.getStanzaId());
        assertEquals("rp-from-bob", stored.getRedPacketId());
        assertEquals("From Bob", stored.getContent());
        assertEquals(BaseMessage.MessageDirection.RECEIVE, stored.getDirection());

        Opened unpaid = open(stored);
        assertEquals(RPRedPacketUtil.ERROR_NOT_PAID, unpaid.error.get());

        // paid: alice taps bob's packet in their chat; it shows the amount and the server tells bob
        RPPayment.set(new TestPayment());
        ChatActivity chat = openChatWithBob();
        AtomicReference<View> packet = new AtomicReference<>();
        await("bob's packet in the chat", () -> packet.updateAndGet(v -> v != null ? v : shownText(chatRows(chat), "From Bob")) != null);
        View tap = packet.get();
        while (!tap.isClickable()) {
            tap = (View) tap.getParent();
        }
        tap.performClick();
        await("amount shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "8.88".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        await("bob told", () -> bob.find(null, "je:x:redpacket") != null);
        String told = bob.find(null, "je:x:redpacket").toXML().toString();
        assertTrue(told, told.contains(env.jid("alice")) && told.contains("rp-from-bob"));
    }

    @Test
    public void walletShowsWhatThePaymentHolds() {
        MySettingActivity me = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        MySettingTest.row(me, R.id.my_wallet).performClick();

        await("wallet shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog wallet = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(me.getString(R.string.my_wallet), String.valueOf(wallet.getTitle()));
        assertEquals("the unpaid service holds nothing", me.getString(R.string.empty_list), String.valueOf(wallet.getMessage()));
    }

    // ---- helpers ---------------------------------------------------------------------------

    /**
     * Opens the chat with bob and taps the red packet entry of its extend menu, as the person does;
     * the entry is there because the server's general config has the feature on.
     */
    private void tapRedPacketInChatWithBob() {
        ChatActivity chat = openChatWithBob();
        String label = chat.getString(R.string.red_packet);
        View more = chat.findViewById(R.id.btn_more);
        await("the + button on screen", () -> onScreen(more));
        ChatTestSupport.tapOnScreen(more);
        View[] entry = new View[1];
        await("red packet entry on screen in the extend menu",
                () -> onScreen(entry[0] = menuEntry(chat.getWindow().getDecorView(), label)));
        ChatTestSupport.tapOnScreen(entry[0]);
    }

    private ChatActivity openChatWithBob() {
        Conversation c = GzbIMClient.getInstance().conversationModule()
                .getOrCreateConversationBy(ChatTestSupport.BOB_ID, GzbIdType.PRIVATE, GzbConversationType.PRIVATE);
        return Robolectric.buildActivity(ChatActivity.class,
                IntentUtils.openChat(env.app, ChatActivity.class, c)).setup().get();
    }

    /** The chat's message list as the screen lays it out, a frame let pass so it shows what arrived. */
    private static View chatRows(ChatActivity chat) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
        return chat.findViewById(R.id.chat_messages_list);
    }

    /** The TextView under root with that text, shown within the screen, or null. */
    private static View shownText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())
                && root.getGlobalVisibleRect(new android.graphics.Rect())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shownText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The tile of the extend menu entry with that name as its grid lays it out, or null while there is none. */
    private static View menuEntry(View root, String label) {
        if (root instanceof GzbExtMenuPagerView) {
            List<View> pages = ReflectionHelpers.getField(root, "pageViews");
            for (View page : pages == null ? new ArrayList<View>() : pages) {
                GridView grid = (GridView) page.findViewById(R.id.gridview);
                for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                    Object item = grid.getAdapter().getItem(i);
                    if (label.contentEquals(ReflectionHelpers.<CharSequence>getField(item, "mName"))) {
                        return grid.getChildAt(i - grid.getFirstVisiblePosition());
                    }
                }
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = menuEntry(((ViewGroup) root).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether v is shown with an area within the screen, a frame let pass first. */
    private static boolean onScreen(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
        return v != null && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(new android.graphics.Rect());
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

    /** Whether the red packet SDK logged a line ending so. */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RPRedPacketUtil")) {
            if (item.msg.endsWith(text)) {
                return true;
            }
        }
        return false;
    }
}
