package com.syvitec.sdk.chatmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.portal.ConversationPortalWrapper;
import com.syvitec.sdk.dba.portal.IPortal;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * A chat message from the server, parsed by the providers IMLib registers and handed to the
 * filter and listener the chat module registers on the connection: it is stored, the chat's
 * unread count follows it, and the conversation list shows the chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReceivedChatMessageTest {

    private static final String ALICE = SdkTestSupport.APP_KEY + "_alice@" + SdkTestSupport.DOMAIN;

    @Before
    public void setUp() {
        SdkTestSupport.loggedIn();
    }

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    /** A rich text message as the server delivers it; from and to carry their resources. */
    private static void receive(String id, String from, String to, String body) throws Exception {
        Message msg = (Message) PacketParserUtils.parseStanza(
                "<message xmlns='jabber:client' type='chat' id='" + id + "' from='" + from + "' to='" + to + "'>"
                        + "<x xmlns='je:x:richMsg'><item type='text'><content>" + body + "</content></item></x>"
                        + "</message>");
        assertTrue(new ChatMessageFilterImpl().accept(msg));
        new ChatMessageListenerImpl().onReceive(msg);
    }

    private static void receiveFromAlice(String id, String body) throws Exception {
        receive(id, ALICE + "/UC_Mobile", SdkTestSupport.ME_JID + "/UC_Mobile", body);
    }

    @Test
    public void receivedTextIsStoredAsUnread() throws Exception {
        receiveFromAlice("m1", "hello");

        TextMessage stored = (TextMessage) BaseMessageHelper.getBaseMessageById("m1");
        assertEquals("hello", stored.getTextBody());
        assertEquals(BaseMessage.MessageDirection.RECEIVE, stored.getDirection());
        assertEquals(ALICE, GzbJid.getJid(stored.getChatWithId()));
        assertEquals(1L, BaseMessageHelper.getUnreadMessageCountByChatWith(ALICE));
    }

    @Test
    public void redeliveredMessageCountsOnce() throws Exception {
        receiveFromAlice("m1", "hello");
        receiveFromAlice("m1", "hello");

        assertEquals(1L, BaseMessageHelper.getUnreadMessageCountByChatWith(ALICE));
    }

    @Test
    public void unreadCountSurvivesRelogin() throws Exception {
        receiveFromAlice("m1", "hello");
        SdkTestSupport.logout();

        SdkTestSupport.openUserDatabase();

        assertEquals(1L, BaseMessageHelper.getUnreadMessageCountByChatWith(ALICE));
    }

    @Test
    public void readingTheChatClearsItsUnreadCount() throws Exception {
        receiveFromAlice("m1", "hello");

        GzbIMClient.getInstance().chatMessageModule().readWith(ALICE, GzbConversationType.PRIVATE);

        assertEquals(0L, BaseMessageHelper.getUnreadMessageCountByChatWith(ALICE));
    }

    @Test
    public void ownMessageFromAnotherDeviceIsStoredAsSentAndRead() throws Exception {
        receive("s1", SdkTestSupport.ME_JID + "/uc", ALICE, "sent elsewhere");

        BaseMessage stored = BaseMessageHelper.getBaseMessageById("s1");
        assertEquals(BaseMessage.MessageDirection.SEND, stored.getDirection());
        assertFalse(stored.isUnread());
        assertEquals(ALICE, GzbJid.getJid(stored.getChatWithId()));
        assertEquals(0L, BaseMessageHelper.getUnreadMessageCountByChatWith(ALICE));
    }

    @Test
    public void receivedMessageShowsInConversationList() throws Exception {
        receiveFromAlice("m1", "hello");

        // The list is written in the background; the UI reloads it from the portal module.
        Conversation found = null;
        for (int i = 0; i < 30 && found == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (IPortal portal : GzbIMClient.getInstance().portalModule().getPortalList()) {
                if (portal.getContent() instanceof ConversationPortalWrapper) {
                    Conversation c = ((ConversationPortalWrapper<?>) portal.getContent()).getSource();
                    if (ALICE.equals(GzbJid.getJid(c.getChatWithId()))) {
                        found = c;
                    }
                }
            }
            if (found == null) {
                Thread.sleep(100);
            }
        }
        assertTrue("no conversation with " + ALICE + " in the list", found != null);
        assertEquals(1L, found.getUnreadMessageCount());
    }

    /** A copy of a custom message this user sent from another device, without a state event. */
    @Test
    public void syncedCustomMessageWithoutStateEventIsRead() throws Exception {
        Message msg = (Message) PacketParserUtils.parseStanza(
                "<message xmlns='jabber:client' type='chat' id='c1' from='" + SdkTestSupport.ME_JID + "/uc' to='" + ALICE + "'/>");
        CustomMessage custom = new CustomContentMessage(new byte[0]) {
            @Override
            public CharSequence getContentDescription() {
                return "";
            }

            @Override
            public void decode(byte[] data) {
            }

            @Override
            public byte[] encode() {
                return new byte[0];
            }

            @Override
            public <M extends CustomMessage> M createForSend(CustomMessage message, String senderJid, GzbConversationType type) {
                return null;
            }
        };
        custom.setIsSync(true);

        CustomMessage received = CustomMessage.createForRecv(msg, custom);

        assertEquals(BaseMessage.MessageDirection.SEND, received.getDirection());
        assertFalse(received.isUnread());
    }

    /** An account's stanza as history returns it, with an html text and a pushed news item. */
    @Test
    public void htmlTextAndPushInOneStanzaGetTheirOwnIds() throws Exception {
        Message msg = (Message) PacketParserUtils.parseStanza(
                "<message xmlns='jabber:client' type='chat' id='h1' from='news@jepublic." + SdkTestSupport.DOMAIN
                        + "' to='" + SdkTestSupport.ME_JID + "'>"
                        + "<jeEvent xmlns='http://ejiahe.com/eim/jeim'>&lt;body&gt;hello&lt;/body&gt;</jeEvent>"
                        + "<jeEvent xmlns='http://ejiahe.com/eim/public'><pushMessage text='news'><content>news</content></pushMessage></jeEvent>"
                        + "</message>");

        List<BaseMessage> parsed = new HtmlMessageHandler().handlerMessageList(msg);

        assertEquals(2, parsed.size());
        assertNotEquals(parsed.get(0).getId(), parsed.get(1).getId());
        assertTrue(parsed.get(1).getTimestamp() > parsed.get(0).getTimestamp());
    }
}
