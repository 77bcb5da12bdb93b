package com.syvitec.sdk.smack.ext;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.smack.ext.chatmessage.packet.CustomMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichMsgEvent;
import com.syvitec.sdk.smack.ext.privacy.packet.SystemPropertyIQ;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Server stanzas parsed by Smack with the providers IMLib registers (ExtensionsInitializer and
 * the project's providers file), as the connection parses them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerStanzaProvidersTest {

    private static final String ALICE = SdkTestSupport.APP_KEY + "_alice@" + SdkTestSupport.DOMAIN;

    @Before
    public void setUp() {
        // IMLib, created by the bound IM service, registers the providers.
        SdkTestSupport.initSdk();
    }

    /** Login step: the system properties reply carries the key of the user's database. */
    @Test
    public void systemPropertyReplyGivesClientKey() throws Exception {
        SystemPropertyIQ iq = (SystemPropertyIQ) PacketParserUtils.parseStanza(
                "<iq xmlns='jabber:client' type='result' id='sp1' from='jeprivacy.ips3000'>"
                        + "<jeExtension xmlns='http://ejiahe.com/eim/privacy'><getSystemProperty>"
                        + "<property key='client.secretKey' value='k-123'/>"
                        + "<property key='offline.maxUploadFile'/>"
                        + "</getSystemProperty></jeExtension></iq>");

        assertEquals("sp1", iq.getStanzaId());
        assertEquals("k-123", iq.getProperty("client.secretKey"));
        assertEquals("", iq.getProperty("offline.maxUploadFile"));
    }

    @Test
    public void richChatMessageGivesTextItem() throws Exception {
        Message msg = (Message) PacketParserUtils.parseStanza(
                "<message xmlns='jabber:client' type='chat' id='m1' from='" + ALICE + "/UC_Mobile'>"
                        + "<x xmlns='je:x:richMsg'><item type='text'>"
                        + "<content>你好</content><content lang='en-US'>Hello</content>"
                        + "</item></x></message>");

        RichMsgEvent event = (RichMsgEvent) msg.getExtension("x", "je:x:richMsg");
        assertEquals(1, event.getBaseMessageList().size());
        assertEquals("你好", ((TextMessage) event.getBaseMessageList().get(0)).getTextBody());
        assertEquals("Hello", event.getContentMap().get("en-US"));
    }

    @Test
    public void customMessageGivesTypeAndData() throws Exception {
        Message msg = (Message) PacketParserUtils.parseStanza(
                "<message xmlns='jabber:client' type='chat' id='c1' from='" + ALICE + "/UC_Mobile'>"
                        + "<x xmlns='je:x:customMsg'><data>{\"k\":\"v\"}</data><type>ATypeContent</type></x>"
                        + "</message>");

        CustomMsgEvent event = (CustomMsgEvent) msg.getExtension("x", "je:x:customMsg");
        assertEquals("ATypeContent", event.type);
        assertEquals("{\"k\":\"v\"}", event.data);
    }
}
