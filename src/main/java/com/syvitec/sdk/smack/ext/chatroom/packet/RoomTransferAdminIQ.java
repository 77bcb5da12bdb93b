/*
 * Builds the set request that hands a room's administrator role to another user, sending the room
 * jid and the new administrator's jid.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

/**
 * 转让管理员
 */
public class RoomTransferAdminIQ extends RoomIQ {

    private String chatRoomJid;
    private String newAdminId;

    public RoomTransferAdminIQ(String chatRoomJid, String id) {
        this.setType(Type.set);
        this.chatRoomJid = chatRoomJid;
        this.newAdminId = id;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // For room r1 and user u2, the body is transferAdmin holding chatRoom jid r1 then user jid
        // u2, both empty elements.
        xml.rightAngleBracket();
        xml.openElement("transferAdmin");
        xml.halfOpenElement("chatRoom ");
        xml.attribute("jid", chatRoomJid);
        xml.closeEmptyElement();
        xml.halfOpenElement("user");
        xml.attribute("jid", newAdminId);
        xml.closeEmptyElement();
        xml.closeElement("transferAdmin");
        return xml;
    }

}
