/*
 * Turns a jeExtension IQ reply into one of several chat-room result packets. parse scans tags
 * until the closing jeExtension and hands the parser to a sub-parser chosen by the child element
 * name it meets. Each sub-parser steps past its own start tag, reads children in a loop and stops
 * on its matching end tag, so the shared parser cursor is left where the caller's loop can resume.
 * Room lists reuse processChatRoom for every chatRoom element, while the shared-file parsers fill
 * file messages and a count. The date formatter is a field reused across calls and set to UTC
 * before timestamps are parsed.
 */
package com.syvitec.sdk.smack.ext.chatroom.provider;

import android.text.TextUtils;

import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomGetAllIQ;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomGetByIdsIQ;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomIQ;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomSharedCountGet;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomSharedGet;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoomProvider extends IQProvider<RoomIQ> {

    /**
     * The pattern has a literal Z, so no zone is read from the text; processRoomSharedGetIQ sets
     * the zone to UTC so parsed values become epoch milliseconds in UTC.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public RoomProvider() {}

    /**
     * Starts from the parser's current event rather than advancing, so the opening jeExtension tag
     * itself is examined. If several recognised children appear, the last one parsed wins; if none
     * appear, null is returned.
     */
    @Override
    public RoomIQ parse(XmlPullParser parser, int initialDepth) throws IOException, ParseException, XmlPullParserException {
        RoomIQ roomIQ = null;
        int eventType = parser.getEventType();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("getById")) {
                    roomIQ = processRoomGetByIdsIQ(parser);
                } else if (!parser.getName().equals("applySendChatRoomShared")) {
                    if (parser.getName().equals("getChatRoomSharedCount")) {
                        roomIQ = processRoomSharedCountGetIQ(parser);
                    } else if (parser.getName().equals("getChatRoomShared")) {
                        roomIQ = processRoomSharedGetIQ(parser);
                    } else if (!parser.getName().equals("getOwnChatRoomShared")) {
                        if (parser.getName().equals("getChatRooms")) {
                            roomIQ = this.processRoomGetAllIQ(parser);
                        }
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("jeExtension")) {
                // Stopping at the closing jeExtension keeps the parser from reading past this IQ's
                // own element.
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return roomIQ;
    }

    /**
     * Collects every chatRoom child until the closing getById, and each room is flagged as needing
     * an update; an empty getById gives an IQ with no rooms.
     */
    public RoomGetByIdsIQ processRoomGetByIdsIQ(XmlPullParser parser) throws IOException, XmlPullParserException {

        RoomGetByIdsIQ roomGetByIdsIQ = new RoomGetByIdsIQ();
        // Advancing first skips the getById start tag the caller is on.
        int eventType = parser.next();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("chatRoom")) {
                    String roomJid = parser.getAttributeValue("", "jid");
                    ChatRoom room = this.processChatRoom(parser, roomJid, true);
                    roomGetByIdsIQ.rooms.add(room);
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("getById")) {
                break;
            }
            eventType = parser.next();

        } while (eventType != XmlPullParser.END_DOCUMENT);

        return roomGetByIdsIQ;
    }

    /**
     * Works like processRoomGetByIdsIQ, but each room's update flag comes from its isNeedUpdate
     * attribute, and its jid is also kept in a separate list.
     */
    public RoomGetAllIQ processRoomGetAllIQ(XmlPullParser parser) throws IOException, XmlPullParserException {

        RoomGetAllIQ roomGetAllIQ = new RoomGetAllIQ();
        int eventType = parser.next();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("chatRoom")) {
                    String roomJid = parser.getAttributeValue("", "jid");
                    String isNeedUpdate = parser.getAttributeValue("", "isNeedUpdate");
                    // A missing or empty isNeedUpdate defaults to true; otherwise Boolean.valueOf
                    // ignores case, so "TRUE" gives true and "no" or "1" give false.
                    ChatRoom room = this.processChatRoom(parser, roomJid, TextUtils.isEmpty(isNeedUpdate) ? true : Boolean.valueOf(isNeedUpdate));
                    roomGetAllIQ.addChatRoom(room);
                    roomGetAllIQ.addChatRoomJid(roomJid);
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("getChatRooms")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return roomGetAllIQ;
    }

    /**
     * Reads the children of one chatRoom element into a new ChatRoom and returns with the parser
     * on that element's end tag, which the caller's loop then steps past. Unknown child tags are
     * skipped, and each nextText call leaves the parser on the child's end tag.
     */
    public ChatRoom processChatRoom(XmlPullParser parser, String chatRoomJid, boolean needUpdate) throws IOException, XmlPullParserException {

        ChatRoom chatRoom = new ChatRoom(new GzbId(chatRoomJid));
        chatRoom.setNeedToUpdate(needUpdate);
        int eventType = parser.next();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("subject")) {
                    chatRoom.setSubject(parser.nextText());
                } else if (parser.getName().equals("icon")) {
                    chatRoom.setAvatarUrl(parser.nextText());
                } else if (parser.getName().equals("description")) {
                    chatRoom.setDescription(parser.nextText());
                } else if (parser.getName().equals("creationDate")) {
                    chatRoom.setCreationDate(parser.nextText());
                } else if (parser.getName().equals("modificationDate")) {
                    chatRoom.setModificationDate(parser.nextText());
                } else if (parser.getName().equals("user")) {
                    // The user element's own attributes carry jid, name and role; its content is
                    // not read.
                    String userJidStr = parser.getAttributeValue("", "jid");
                    ChatRoomMember member = new ChatRoomMember(new GzbId(userJidStr));
                    String userName = parser.getAttributeValue("", "name");
                    String userRole = parser.getAttributeValue("", "role");

                    // Only a role of exactly "admin" marks the user as the room admin; a null or
                    // empty role takes the other branch.
                    if (!TextUtils.isEmpty(userRole) && userRole.equals("admin")) {
                        chatRoom.setAdmin(new GzbId(userJidStr));
                    } else {
                        chatRoom.addRoomMember(member);
                    }
                    // Whatever the role, the member is added below with its name set.
                    member.setMemberName(userName);
                    chatRoom.addRoomMember(member);
                }

                // 租户id
                else if (parser.getName().equals("tenement")){
                    // Taken from the id attribute, not from the element text.
                    chatRoom.setTenementId(parser.getAttributeValue("", "id"));
                }

                // 是否为特权账号创建的
                else if (parser.getName().equals("certified")){
                    // Boolean.valueOf gives false for empty text or for anything other than "true"
                    // in any case; the three flag elements below follow the same rule.
                    chatRoom.setCertified(Boolean.valueOf(parser.nextText()));
                }

                // 是否允许所有成员邀请他人进入到群
                else if (parser.getName().equals("isMemberInviteEnabled")){
                    chatRoom.setMemberInviteFlag(Boolean.valueOf(parser.nextText()));
                }

                // 是否允许群成员自行退出群
                else if (parser.getName().equals("isMemberExitEnabled")){
                    chatRoom.setMemberExitFlag(Boolean.valueOf(parser.nextText()));
                }

                // 是否允许群成员自行发起会议
                else if (parser.getName().equals("isCreateConfEnabled")){
                    chatRoom.setCreateConfEnabled(Boolean.valueOf(parser.nextText()));
                }

                else if (parser.getName().equals("agentId")){
                    String agentId = parser.nextText();
                    // A non-empty agentId makes the room a discussGroup and an empty one makes it
                    // a plain chatRoom; the agentId is stored either way.
                    if (!TextUtils.isEmpty(agentId)) {
                        chatRoom.setType(ChatRoom.type.discussGroup);
                    } else {
                        chatRoom.setType(ChatRoom.type.chatRoom);
                    }
                    chatRoom.setAgentId(agentId);
                }
                else if (parser.getName().equals("url")) {
                    chatRoom.setAgentUrl(parser.nextText());
                }

                //群名称短拼音和全拼音
                else if (parser.getName().equals("short_py")) {
                    chatRoom.setShortPinyin(parser.nextText());
                }
                else if (parser.getName().equals("full_py")) {
                    chatRoom.setPinyin(parser.nextText());
                }

            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("chatRoom")) {
                // Only the chatRoom end tag ends the room, so end tags of nested children such as
                // user do not stop the loop.
                break;
            }
            eventType = parser.next();

        } while (eventType != XmlPullParser.END_DOCUMENT);

        return chatRoom;
    }

    /**
     * Reads the count child into a total. The loop stops at the closing getChatRoomSharedCount or,
     * if that is absent, at the closing jeExtension.
     */
    private RoomSharedCountGet processRoomSharedCountGetIQ(XmlPullParser xpp) throws IOException, XmlPullParserException {

        RoomSharedCountGet roomSharedCountGet = new RoomSharedCountGet();
        int eventType = xpp.next();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if ((xpp.getName()).equals("count")) {
                    String totalCount = xpp.nextText();
                    // Empty text gives 0 and "12" gives 12. Text that is not an int, such as "abc"
                    // or a value above Integer.MAX_VALUE, falls back to 0.
                    if (TextUtils.isEmpty(totalCount)) {
                        roomSharedCountGet.setTotalCount(0);
                    } else {
                        try {
                            roomSharedCountGet.setTotalCount(Integer.valueOf(totalCount));
                        } catch (NumberFormatException e) {
                            roomSharedCountGet.setTotalCount(0);
                        }
                    }
                }

            } else if (eventType == XmlPullParser.END_TAG && ((xpp.getName()).equals("getChatRoomSharedCount") || (xpp.getName()).equals("jeExtension"))) {
                break;
            }
            eventType = xpp.next();

        } while (eventType != XmlPullParser.END_DOCUMENT);

        return roomSharedCountGet;
    }

    /**
     * Reads one room's shared files. The chatRoom element supplies the room jid, and each
     * chatRoomShared element after it becomes one FileMessage built from its attributes alone.
     */
    private RoomSharedGet processRoomSharedGetIQ(XmlPullParser xpp) throws IOException, ParseException, XmlPullParserException {

        RoomSharedGet roomSharedGet = new RoomSharedGet();
        String chatRoomJid = null;
        // Set before the loop so every creationDate is read as UTC.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        int eventType = xpp.next();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if ((xpp.getName()).equals("chatRoom")) {
                    // Remembered so each later chatRoomShared file is attributed to this room.
                    chatRoomJid = xpp.getAttributeValue("", "jid");
                    roomSharedGet.setChatRoomJid(chatRoomJid);
                }

                if ((xpp.getName()).equals("chatRoomShared")) {
                    FileMessage fileMessage = new FileMessage();
                    fileMessage.setFileId(xpp.getAttributeValue("", "id"));
                    fileMessage.setFileName(xpp.getAttributeValue("", "name"));
                    // A missing or empty size attribute becomes 0.
                    if (!TextUtils.isEmpty(xpp.getAttributeValue("", "size"))) {
                        fileMessage.setFileSize(Integer.valueOf(xpp.getAttributeValue("", "size")));
                    } else {
                        fileMessage.setFileSize(0);
                    }

                    fileMessage.setFrom(new GzbId(chatRoomJid));
                    // parseBareJid drops any resource part, so "a@host/res" becomes "a@host".
                    fileMessage.setUploaderId(new GzbId(XmppStringUtils.parseBareJid(xpp.getAttributeValue("", "uploader"))));
                    fileMessage.setFileUrl(xpp.getAttributeValue("", "accessableURL"));
                    mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Parsed to epoch milliseconds; the pattern expects millisecond precision and
                    // a trailing literal Z.
                    fileMessage.setTimestamp(this.mDateFormat.parse(xpp.getAttributeValue("", "creationDate")).getTime());
                    fileMessage.setDigest(xpp.getAttributeValue("", "digest"));
                    // Unread is the inverse of isProcessed: "true" makes the file read, while
                    // "false" or a missing attribute makes it unread.
                    fileMessage.setUnread(!Boolean.valueOf(xpp.getAttributeValue("", "isProcessed")));
                    roomSharedGet.addSharedFiles(fileMessage);
                }

            } else if (eventType == XmlPullParser.END_TAG && ((xpp.getName()).equals("getChatRoomShared") || (xpp.getName()).equals("jeExtension"))) {
                break;
            }
            eventType = xpp.next();

        } while (eventType != XmlPullParser.END_DOCUMENT);

        return roomSharedGet;
    }
}
