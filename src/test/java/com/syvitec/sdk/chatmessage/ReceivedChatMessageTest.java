package com.syvitec.sdk.chatmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;

import android.app.Application;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A chat message from the server lands in the store and counts as unread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReceivedChatMessageTest {

    private static final String ALICE = SdkTestSupport.APP_KEY + "_alice@" + SdkTestSupport.DOMAIN;

    private Application app;

    @Before
    public void setUp() {
        app = SdkTestSupport.loggedIn();
        SdkTestSupport.registerProviders();
    }

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    private void receive(String id, String body) throws Exception {
        Message msg = (Message) PacketParserUtils.parseStanza(
                "<message xmlns='jabber:client' type='chat' id='" + id + "' from='" + ALICE + "/UC_Mobile' to='"
                        + SdkTestSupport.ME_JID + "/UC_Mobile'>"
                        + "<x xmlns='je:x:richMsg'><item type='text'><content>" + body + "</content></item></x>"
                        + "</message>");
        ChatMessageFilterImpl filter = new ChatMessageFilterImpl();
        assertTrue(filter.accept(msg));
        new ChatMessageListenerImpl().onReceive(msg);
    }

    @Test
    public void receivedTextIsStoredAndUnread() throws Exception {
        receive("m1", "hello");
        BaseMessage stored = BaseMessageHelper.getBaseMessageById("m1");
        System.out.println("STORED=" + stored);
        assertEquals("hello", ((TextMessage) stored).getTextBody());
        assertEquals(1L, BaseMessageHelper.getUnreadMessageCountByChatWith(ALICE));
    }
}
