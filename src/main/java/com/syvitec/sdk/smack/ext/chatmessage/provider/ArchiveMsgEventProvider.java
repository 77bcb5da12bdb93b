/*
 * Parses an archive-message extension into one of three event objects by walking the XML pull
 * parser forward from the element it starts on. parse looks for a delArchive, cancelArchive or
 * userSendMsgSynchronize child and hands the parser to the matching process method, which consumes
 * events up to that child's end tag and returns a filled event. The two archive processors turn
 * each archive child into an ArchiveMessage. processUserSendMsg parses each embedded chat stanza
 * into BaseMessage objects through a handler chosen by its extensions. All of them share the one
 * parser, so each leaves it on its own end tag for the caller's loop to check.
 */
package com.syvitec.sdk.smack.ext.chatmessage.provider;

import android.text.TextUtils;

import com.syvitec.sdk.chatmessage.ArchiveMessage;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.HtmlMessageHandler;
import com.syvitec.sdk.chatmessage.MessageWithBodyHandler;
import com.syvitec.sdk.chatmessage.NonTextMessageHandler;
import com.syvitec.sdk.chatmessage.RichMessageHandler;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatmessage.packet.ArchiveMessageEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.CancelArchiveMessageEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.DelArchiveMessageEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.HtmlMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.MsgStateEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.NonTextMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.UserSendMsgSyncEvent;
import com.syvitec.utils.CollectionUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 离线消息体
 * <p>
 *     <iq type="set">
 *         <delArchive xmlns="jeim:iq:archiveMessage">
 *             <archive id="xxxxxxxxxx" type="Chat" with="xxxxxxxxxx" delLocalFile="true/false"/>
 *             <archive id="xxxxxxxxxx" type="GroupChat" with="xxxxxxxxxx" delLocalFile="true/false"/>
 *         </delArchive>
 *     </iq>
 * </p>
 * <p>
 * <iq type="set">
 * <cancelArchive xmlns="jeim:iq:archiveMessage">
 * <archive id="xxxxxxxxxx" type="Chat" with="xxxxxxxxxx" delLocalFile="true/false" />
 * <archive id="xxxxxxxxxx" type="GroupChat" with="xxxxxxxxxx" delLocalFile="true/false" />
 * </cancelArchive>
 * </iq>
 * </p>
 * <p>
 * <iq type="set">
 * <userSendMsgSynchronize xmlns="jeim:iq:archiveMessage">
 * <message id="xxxxxxxxx" type="chat">
 * <body>xxx</body>
 * </message>
 * <message id="xxxxxxxxx" type="chat">
 * <x xmlns="je:x:richMsg">
 * <item type="text">
 * <content>
 * Hello world!
 * </content>
 * </item>
 * </x>
 * </message>
 * <message id="xxxxxxxxx" type="chat">
 * <x xmlns="non-textmessage-temp:x:non-textmessage">
 * <attr>
 * <content>
 * ...
 * </content>
 * </attr>
 * </x>
 * </message>
 * </userSendMsgSynchronize>
 * </iq>
 * </p>
 * <p>
 * <iq type="set">
 * <userSendMsgSynchronize xmlns="jeim:iq:archiveMessage" />
 * </iq>
 * </p>
 */
public class ArchiveMsgEventProvider extends ExtensionElementProvider<ArchiveMessageEvent> {
    private static final String TAG = "ArchiveMsgEventProvider";

    /**
     * Advances from the element the parser starts on until the current name matches that starting
     * name again. Along the way, a delArchive, cancelArchive or userSendMsgSynchronize start tag
     * is passed to its processor, which leaves the parser on its own end tag. If several appear,
     * the last one wins; if none appears, the result is null.
     */
    @Override
    public ArchiveMessageEvent parse(XmlPullParser parser, int i) throws Exception {
        ArchiveMessageEvent archiveMessageEvent = null;
        String elementName = parser.getName();
        do {
            // Advancing before the comparison keeps the loop from exiting on the starting tag
            // itself; an element with no children ends the loop at once on its own end tag.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("delArchive")) {
                archiveMessageEvent = processDelArchiveMessage(parser);
            } else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("cancelArchive")) {
                archiveMessageEvent = processCancelArchiveMessage(parser);
            }

            // The three names differ, so at most one branch runs per event even though this test
            // stands apart from the chain above.
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("userSendMsgSynchronize")) {
                archiveMessageEvent = processUserSendMsg(parser);
            }

        } while (!elementName.equals(parser.getName()));
        return archiveMessageEvent;
    }


    /**
     * <message type="chat"
     * unReadNum="2"
     * id="1445485473507-3">
     * <body>test</body>
     * <priority>0</priority>
     * <jeEvent>
     * <attr key="unReadNum">2</attr> 未读消息数，如果有该字段以该字段为准；如果没有该字段和获取在线消息逻辑一样
     * </jeEvent>
     * </message>
     */
    public UserSendMsgSyncEvent processUserSendMsg(XmlPullParser parser) throws Exception {
        // Expects the parser on the userSendMsgSynchronize start tag and returns once it reaches
        // the matching end tag, so the caller's loop then sees that name. Only chat-type message
        // children are turned into BaseMessage objects; other children and other message types are
        // skipped.
        UserSendMsgSyncEvent message = new UserSendMsgSyncEvent();
        // Stays null until a handler yields a message, so an empty sync element leaves the event
        // without a list being set.
        List<BaseMessage> baseMessageList = null;
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("message")) {
                    // parseStanza reads the whole message element, so its inner tags are not seen
                    // by this loop's own name checks.
                    Message packetMessage = (Message) PacketParserUtils.parseStanza(parser);
                    if (packetMessage.getType().equals(Message.Type.chat)) {
                        //富文本消息体
                        RichMsgEvent richMsgEvent = (RichMsgEvent) packetMessage.getExtension(
                                "x", "je:x:richMsg");
                        //非文本消息体
                        NonTextMsgEvent nonTextMsgEvent = (NonTextMsgEvent) packetMessage.getExtension(
                                "x", "non-textmessage-temp:x:non-textmessage");
                        HtmlMsgEvent htmlMsgEvent = (HtmlMsgEvent) packetMessage.getExtension(
                                "jeEvent", "http://ejiahe.com/eim/jeim");
                        // The two jeEvent lookups differ only by namespace; the state one is used
                        // only in the plain-body branch below, to set the unread count.
                        MsgStateEvent msgStateEvent = (MsgStateEvent) packetMessage.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");
                        // Priority is rich, then non-text, then html, then a plain body. Each
                        // handler result is added to baseMessageList, keeping earlier entries.
                        if (null != richMsgEvent) {
                            baseMessageList = appendMessages(baseMessageList, new RichMessageHandler().handlerMessageList(packetMessage));
                        } else if (null != nonTextMsgEvent) {
                            baseMessageList = appendMessages(baseMessageList, new NonTextMessageHandler().handlerMessageList(packetMessage));
                        } else if (htmlMsgEvent != null) {
                            baseMessageList = appendMessages(baseMessageList, new HtmlMessageHandler().handlerMessageList(packetMessage));
                        } else {
                            BaseMessage baseMessage = new MessageWithBodyHandler().handlerMessage(packetMessage);
                            if (baseMessage != null) {
                                if (msgStateEvent != null) {
                                    // A count other than -1 is used as given. For -1 a default is
                                    // derived: for a chat room it is the room's member count minus
                                    // one, so 8 members gives 7; for any other chat it is 1. When
                                    // no state extension is present, the count is left untouched.
                                    if (msgStateEvent.getUnReadNum() != -1) {
                                        baseMessage.setUnReadNum(msgStateEvent.getUnReadNum());
                                    } else {
                                        if (baseMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                                            baseMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule()
                                                    .getChatRoomMemberCount(baseMessage.getChatWithId().getId()) - 1);
                                        } else {
                                            baseMessage.setUnReadNum(1);
                                        }
                                    }
                                }
                                if (baseMessageList == null) {
                                    baseMessageList = new ArrayList<>();
                                }
                                baseMessageList.add(baseMessage);
                            }
                        }
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG &&
                    parser.getName().equals("userSendMsgSynchronize")) {
                if (!CollectionUtils.isEmpty(baseMessageList)) {
                    message.setBaseMessageList(baseMessageList);
                }
                return message;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        // Reached only if the document ends before the closing userSendMsgSynchronize tag; the
        // messages collected so far are then not attached to the event.
        return message;
    }

    /**
     * Adds source to target and returns the list to keep, creating it only when there is something
     * to add. A null or empty source returns target unchanged, even if that is null. Callers must
     * store the return value, since a new list may replace a null target.
     */
    private static List<BaseMessage> appendMessages(List<BaseMessage> target, List<? extends BaseMessage> source) {
        if (source == null || source.isEmpty()) {
            return target;
        }
        if (target == null) {
            target = new ArrayList<>();
        }
        target.addAll(source);
        return target;
    }

    /**
     * Expects the parser on the delArchive start tag. Each archive child becomes an
     * ArchiveMessage, and the method returns on the delArchive end tag, leaving the parser there
     * for parse to stop on.
     */
    public DelArchiveMessageEvent processDelArchiveMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        DelArchiveMessageEvent archiveMessageEvent = new DelArchiveMessageEvent();
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("archive")) {
                    ArchiveMessage archiveMessage = new ArchiveMessage();
                    // Attributes are read without a namespace; an absent attribute comes back null
                    // and is stored as null.
                    String delLocalFile = parser.getAttributeValue("", "delLocalFile");
                    String msgId = parser.getAttributeValue("", "id");
                    String type = parser.getAttributeValue("", "type");
                    String with = parser.getAttributeValue("", "with");
                    archiveMessage.setId(msgId);
                    archiveMessage.setType(type);
                    archiveMessage.setWith(with);
                    // A missing or empty delLocalFile means false; otherwise Boolean.valueOf is
                    // true only for "true" in any letter case, so "yes" or "1" also give false.
                    archiveMessage.setDelLocalFile(TextUtils.isEmpty(delLocalFile) ? false : Boolean.valueOf(delLocalFile));

                    archiveMessageEvent.addArchiveMessageList(archiveMessage);
                }
            } else if (eventType == XmlPullParser.END_TAG &&
                    parser.getName().equals("delArchive")) {
                return archiveMessageEvent;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        // Reached only when the document ends before the delArchive end tag; the archives read so
        // far are still returned.
        return archiveMessageEvent;
    }


    /**
     * Mirrors processDelArchiveMessage for the cancelArchive element, filling a
     * CancelArchiveMessageEvent and returning on the cancelArchive end tag.
     */
    public CancelArchiveMessageEvent processCancelArchiveMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        CancelArchiveMessageEvent archiveMessageEvent = new CancelArchiveMessageEvent();

        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("archive")) {
                    ArchiveMessage archiveMessage = new ArchiveMessage();
                    String delLocalFile = parser.getAttributeValue("", "delLocalFile");
                    String msgId = parser.getAttributeValue("", "id");
                    String type = parser.getAttributeValue("", "type");
                    String with = parser.getAttributeValue("", "with");

                    archiveMessage.setId(msgId);
                    archiveMessage.setType(type);
                    archiveMessage.setWith(with);
                    // Same delLocalFile rule as for delete: absent or empty gives false, and only
                    // a case-insensitive "true" gives true.
                    archiveMessage.setDelLocalFile(TextUtils.isEmpty(delLocalFile) ? false : Boolean.valueOf(delLocalFile));
                    archiveMessageEvent.addArchiveMessageList(archiveMessage);
                }
            } else if (eventType == XmlPullParser.END_TAG &&
                    parser.getName().equals("cancelArchive")) {

                return archiveMessageEvent;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return archiveMessageEvent;
    }


}
