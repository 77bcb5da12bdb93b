package com.renlelia.gzb.publicaccount;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.utils.IntentUtils;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;

import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A public account's pushed message: bob, an admin of the customer service account, publishes a
 * news item through the replacement, which sends alice the {@code <jeEvent><pushMessage>} that
 * PublicAccountEventProvider parses; the app stores it in that account's chat, whose screen opens
 * the news link in the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountPushTest extends ChatTestCase {

    private static final String NS = "http://ejiahe.com/eim/public";
    private XMPPTCPConnection bob;

    @After
    public void tearDown() {
        if (bob != null) {
            bob.disconnect();
        }
    }

    @Test
    public void pushedNewsIsStoredInTheAccountsChat() throws Exception {
        env.login("alice", "Alice@123");
        String news = "Weekly digest: https://127.0.0.1/news/1.html";
        String id = publish("push-1", news);

        BaseMessage[] stored = new BaseMessage[1];
        await("pushed news stored", () -> (stored[0] = withText(messages(id), news)) != null);
        assertEquals(BaseMessage.MessageDirection.RECEIVE, stored[0].getDirection());
    }

    /** The news shown in the account's chat (ChatActivity): a tap on its link opens the page in the web view. */
    @Test
    public void pushedNewsOpensInTheWebView() throws Exception {
        env.login("alice", "Alice@123");
        String url = "https://127.0.0.1:" + env.server.httpsPort() + "/news/2.html";
        String id = publish("push-2", "Budget news: " + url);
        await("pushed news stored", () -> withText(messages(id), "Budget news: " + url) != null);

        Conversation c = GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(
                new GzbId(id, GzbIdType.PUBLIC), GzbConversationType.PUBLIC);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                IntentUtils.openChat(env.app, ChatActivity.class, c)).setup().get();
        TextView[] text = new TextView[1];
        await("news shown", () -> (text[0] = newsText(chat)) != null);
        Spanned shown = (Spanned) text[0].getText();
        ClickableSpan[] links = shown.getSpans(0, shown.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text[0]);

        Intent web = shadowOf(chat).getNextStartedActivity();
        assertEquals(AppWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getBundleExtra("web_bundle").getString("web_url"));
    }

    /** alice writes in the customer service account's chat: bob, its admin, gets it from the account, and his answer reaches her there. */
    @Test
    public void subscribersMessageReachesTheAdminWhoseAnswerComesBack() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer admin = env.peer("bob", "Bob@123");
        String account = "customerservice@jepublic." + env.server.domain();
        GzbId id = new GzbId(account);
        await("the subscribed account synced", () -> GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(id) != null);
        Conversation c = GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(id, GzbConversationType.PUBLIC);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                IntentUtils.openChat(env.app, ChatActivity.class, c)).setup().get();
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("Where is my order?");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        chat.findViewById(R.id.btn_send).performClick();

        assertEquals("Where is my order?", ((TextMessage) admin.awaitItem(null)).getTextBody());
        assertEquals(account, admin.find(null, "je:x:richMsg").getFrom().asBareJid().toString());
        admin.sendText(account, "answer-1", "It ships today");
        await("the answer stored in the account's chat", () -> withText(messages(id.getId()), "It ships today") != null);
    }

    /** alice asks while bob, the account's admin, is offline: once he logs in, his app finds her question in the account's chat. */
    @Test
    public void questionWaitsForTheOfflineAdmin() throws Exception {
        String account = "customerservice@jepublic." + env.server.domain();
        ChatTestSupport.Peer asker = env.peer("alice", "Alice@123");
        asker.sendText(account, "ask-1", "Is the shop open?");
        await("the server's receipt", () -> asker.find("ask-1", "urn:xmpp:receipts") != null);

        env.login("bob", "Bob@123");
        await("the question in the account's chat", () -> withText(messages(new GzbId(account).getId()), "Is the shop open?") != null);
    }

    /** The message text row of the chat's list, as the screen lays it out (a frame let pass) and shows it, or null. */
    private static TextView newsText(ChatActivity chat) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
        RecyclerView list = chat.findViewById(R.id.chat_messages_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.chat_msg_text);
            if (t != null && t.getText().toString().startsWith("Budget news") && t.getGlobalVisibleRect(new android.graphics.Rect())) {
                return t;
            }
        }
        return null;
    }

    /**
     * bob, an admin of the customer service account, publishes text through the replacement, which
     * pushes it to the subscribers; returns the account's id.
     */
    private String publish(String stanzaId, String news) throws Exception {
        String account = "customerservice@jepublic." + env.server.domain();
        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword("gzb_android_bob", "Bob@123")
                .setXmppDomain(JidCreate.domainBareFrom(env.server.domain()))
                .setHost("127.0.0.1").setPort(env.server.xmppPort()).setResource("peer")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setKeystoreType(null)
                .setHostnameVerifier(ChatTestSupport::inSubjectAltNames)
                .setSendPresence(false)
                .build());
        bob.connect().login();

        Message m = new Message(JidCreate.from(account));
        m.setStanzaId(stanzaId);
        m.addExtension(new ExtensionElement() {
            @Override
            public String getElementName() {
                return "jeEvent";
            }

            @Override
            public String getNamespace() {
                return NS;
            }

            @Override
            public CharSequence toXML() {
                return "<jeEvent xmlns='" + NS + "'><pushMessage text='news'><content>" + news
                        + "</content></pushMessage></jeEvent>";
            }
        });
        bob.sendStanza(m);
        return new GzbId(account).getId();
    }

    /** The chat's text message with that body, or null (the device database outlives each test). */
    private static BaseMessage withText(List<BaseMessage> chat, String text) {
        for (BaseMessage m : chat) {
            if (m instanceof TextMessage && text.equals(((TextMessage) m).getTextBody())) {
                return m;
            }
        }
        return null;
    }

    /** The account's chat as ChatActivity reads it. */
    private static List<BaseMessage> messages(String id) {
        return GzbIMClient.getInstance().chatMessageModule().getBaseMessageList(id, GzbConversationType.PUBLIC);
    }
}
