/*
 * Builds the request that asks the server to make the caller administrator of one room, sending
 * only that room's jid inside an applyAdmin element.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

/**
 * 申请管理员
 */
public class RoomApplyAdminIQ extends RoomIQ {

    private String chatRoomJid;

    /**
     * No IQ type is set here, so this request keeps Smack's default get type, unlike the other
     * administrator requests.
     */
    public RoomApplyAdminIQ(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("applyAdmin");
        xml.halfOpenElement("chatRoom ");
        xml.attribute("jid", chatRoomJid);
        xml.closeEmptyElement();
        xml.closeElement("applyAdmin");
        return xml;
    }

}
