package com.renlelia.gzb.publicaccount;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;

import com.renlelia.gzb.chat.ChatTestSupport;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;

import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A public account's pushed message: bob, an admin of the customer service account, publishes a
 * news item through the replacement, which sends alice the {@code <jeEvent><pushMessage>} that
 * PublicAccountEventProvider parses; the app stores it in that account's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountPushTest {

    private static final String NS = "http://ejiahe.com/eim/public";
    private ChatTestSupport env;
    private XMPPTCPConnection bob;

    @Before
    public void setUp() throws Exception {
        env = new ChatTestSupport();
    }

    @After
    public void tearDown() {
        if (bob != null) {
            bob.disconnect();
        }
        env.tearDown();
    }

    @Test
    public void pushedNewsIsStoredInTheAccountsChat() throws Exception {
        env.login("alice", "Alice@123");
        String account = "customerservice@jepublic." + env.server.domain();
        String id = new GzbId(account).getId();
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

        String news = "Weekly digest: https://127.0.0.1/news/1.html";
        Message m = new Message(JidCreate.from(account));
        m.setStanzaId("push-1");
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

        await("pushed news stored", () -> !messages(id).isEmpty());
        List<BaseMessage> chat = messages(id);
        assertEquals(1, chat.size());
        assertEquals(news, ((TextMessage) chat.get(0)).getTextBody());
        assertEquals(BaseMessage.MessageDirection.RECEIVE, chat.get(0).getDirection());
    }

    /** The account's chat as ChatActivity reads it. */
    private static List<BaseMessage> messages(String id) {
        return GzbIMClient.getInstance().chatMessageModule().getBaseMessageList(id, GzbConversationType.PUBLIC);
    }
}
