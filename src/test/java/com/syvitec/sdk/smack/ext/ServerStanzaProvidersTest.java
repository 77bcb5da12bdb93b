package com.syvitec.sdk.smack.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.contact.data.StatusType;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceCreateIQ;
import com.syvitec.sdk.smack.ext.chatmessage.packet.CustomMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.ExtRouteEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.QueryArchiveMsgCountIQ;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.UserSendMsgSyncEvent;
import com.syvitec.sdk.smack.ext.organization.packet.UserInvitedCancelIQ;
import com.syvitec.sdk.smack.ext.presence.packet.PresenceIQ;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicAccountCreateOrUpdateEventPublic;
import com.syvitec.sdk.smack.ext.privacy.packet.SystemPropertyIQ;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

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

    /** A message routed through a service names its original sender in extRoute. */
    @Test
    public void extRouteGivesOriginalSender() throws Exception {
        Message msg = (Message) PacketParserUtils.parseStanza(
                "<message xmlns='jabber:client' type='chat' id='r1' from='" + ALICE + "/UC_Mobile'>"
                        + "<extRoute xmlns='je:eim:msg' fromOri='" + ALICE + "' toOri='" + SdkTestSupport.ME_JID + "'/>"
                        + "</message>");

        ExtRouteEvent event = (ExtRouteEvent) msg.getExtension("extRoute", "je:eim:msg");
        assertEquals(ALICE, event.getFromOri());
        assertEquals(SdkTestSupport.ME_JID, event.getToOri());
    }

    /** Unread count replies, one a conversation: an empty count ends at its own iq, not in the next reply. */
    @Test
    public void emptyArchiveCountLeavesNextReply() throws Exception {
        XmlPullParser parser = PacketParserUtils.getParserFor(
                "<stream><iq xmlns='jabber:client' type='result' id='ac1' from='jearchive.ips3000'>"
                        + "<jeExtension xmlns='je:eim:archives'><queryArchiveCount><count/></queryArchiveCount>"
                        + "</jeExtension></iq>"
                        + "<iq xmlns='jabber:client' type='result' id='ac2' from='jearchive.ips3000'>"
                        + "<jeExtension xmlns='je:eim:archives'><queryArchiveCount><count>7</count></queryArchiveCount>"
                        + "</jeExtension></iq></stream>");
        parser.next();

        QueryArchiveMsgCountIQ first = (QueryArchiveMsgCountIQ) PacketParserUtils.parseStanza(parser);
        assertEquals(0, first.getTotalCount());
        assertEquals(XmlPullParser.START_TAG, parser.next());
        QueryArchiveMsgCountIQ second = (QueryArchiveMsgCountIQ) PacketParserUtils.parseStanza(parser);
        assertEquals("ac2", second.getStanzaId());
        assertEquals(7, second.getTotalCount());
    }

    /** Messages sent from the user's other device come back in one sync event; each is kept. */
    @Test
    public void sentMessagesSyncKeepsEveryMessage() throws Exception {
        String rich = "<message type='chat' from='" + SdkTestSupport.ME_JID + "' to='" + ALICE + "' id='%s'>"
                + "<x xmlns='je:x:richMsg'><item type='text'><content>%s</content></item></x></message>";
        Message msg = (Message) PacketParserUtils.parseStanza(
                "<message xmlns='jabber:client' id='s1' from='" + SdkTestSupport.ME_JID + "'>"
                        + "<jeEvent xmlns='http://ejiahe.com/eim/jemessage'>"
                        + "<userSendMsgSynchronize xmlns='jeim:iq:archiveMessage'>"
                        + String.format(rich, "u1", "one") + String.format(rich, "u2", "two")
                        + "</userSendMsgSynchronize></jeEvent></message>");

        UserSendMsgSyncEvent event = (UserSendMsgSyncEvent) msg.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage");
        assertEquals(2, event.getBaseMessageList().size());
        assertEquals("two", ((TextMessage) event.getBaseMessageList().get(1)).getTextBody());
    }

    /** GzbContactModule.cancelInviteUser: the server's reply to a cancelled invitation. */
    @Test
    public void cancelInviteReplyIsSuccess() throws Exception {
        UserInvitedCancelIQ iq = (UserInvitedCancelIQ) PacketParserUtils.parseStanza(
                "<iq xmlns='jabber:client' type='result' id='ci1' from='jeorganization.ips3000'>"
                        + "<jeExtension xmlns='je:eim:org'><cancelInvite/></jeExtension></iq>");

        assertTrue(iq.isSuccess());
    }

    /** A subscribe reply: a user whose name holds "uc", online on the Android client. */
    @Test
    public void subscribeReplyKeepsMobileClientOfUserNamedLucy() throws Exception {
        String lucy = SdkTestSupport.APP_KEY + "_lucy@" + SdkTestSupport.DOMAIN;
        PresenceIQ iq = (PresenceIQ) PacketParserUtils.parseStanza(
                "<iq xmlns='jabber:client' type='result' id='s1' from='jesubscribe.ips3000'>"
                        + "<jeExtension xmlns='http://ejiahe.com/eim/subscribe'><subscribe>"
                        + "<user jid='" + lucy + "/UC_Mobile' show='chat'/>"
                        + "</subscribe></jeExtension></iq>");

        assertEquals(StatusType.STATUS_MOBILE_ONLINE, iq.getUserOnLineStatusMap().get(lucy).getStatusType());
    }

    /** A create-conference reply laid out with line breaks between its participators. */
    @Test
    public void createConferenceReplyWithLineBreaksGivesMembers() throws Exception {
        ConferenceCreateIQ iq = (ConferenceCreateIQ) PacketParserUtils.parseStanza(
                "<iq xmlns='jabber:client' type='result' id='cc1' from='jeconference.ips3000'>"
                        + "<jeExtension xmlns='http://ejiahe.com/eim/cti'><createConference>\n"
                        + "<conferenceId>c1</conferenceId>\n<participators>\n"
                        + "<participator id='1' jid='" + ALICE + "' name='Alice' callNumber='8001' state='3' role='2'/>\n"
                        + "<participator id='2' jid='" + SdkTestSupport.APP_KEY + "_bob@" + SdkTestSupport.DOMAIN
                        + "' name='Bob' callNumber='8002' state='3' role='1'/>\n"
                        + "</participators>\n</createConference></jeExtension></iq>");

        assertEquals("c1", iq.getConferenceId());
        assertEquals(2, iq.getConference().getConfMemberList().size());
    }

    /** A public account created for two tenants names each in a tenementId, joined with a comma. */
    @Test
    public void publicAccountCreatedForTwoTenantsKeepsBothIds() throws Exception {
        Message msg = (Message) PacketParserUtils.parseStanza(
                "<message xmlns='jabber:client' id='p1' from='jepublic.ips3000'>"
                        + "<jeEvent xmlns='http://ejiahe.com/eim/public'><createPublicAccount>"
                        + "<publicAccount jid='pa1@jepublic.ips3000'><tenementId>t1</tenementId>"
                        + "<tenementId>t2</tenementId></publicAccount></createPublicAccount></jeEvent></message>");

        PublicAccountCreateOrUpdateEventPublic event = (PublicAccountCreateOrUpdateEventPublic)
                msg.getExtension("jeEvent", "http://ejiahe.com/eim/public");
        assertEquals("t1,t2", event.getAccounts().get(0).getTenementID());
    }

    /** GzbVersionModule: the server's answer when it offers no new version ends with its element. */
    @Test
    public void versionReplyWithoutNewVersionEndsWithItsElement() throws Exception {
        XmlPullParser parser = PacketParserUtils.getParserFor(
                "<iq xmlns='jabber:client' type='result' id='v1' from='jeversion.ips3000'>"
                        + "<jeExtension xmlns='http://vendor.example/eim/version'/></iq>");
        parser.next();
        ProviderManager.getIQProvider("jeExtension", "http://vendor.example/eim/version").parse(parser, parser.getDepth());

        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        assertEquals("jeExtension", parser.getName());
    }
}
