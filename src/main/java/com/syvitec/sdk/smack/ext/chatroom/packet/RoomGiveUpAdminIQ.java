/*
 * Builds the set request by which the caller gives up administration of one room, naming it by jid
 * inside a giveUpAdmin element.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

/**
 * 放弃管理员
 */
public class RoomGiveUpAdminIQ extends RoomIQ {

    private String chatRoomJid;

    public RoomGiveUpAdminIQ(String chatRoomJid) {
        this.setType(Type.set);
        this.chatRoomJid = chatRoomJid;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the jeExtension start tag left open by Smack before the giveUpAdmin child is
        // added.
        xml.rightAngleBracket();
        xml.openElement("giveUpAdmin");
        xml.halfOpenElement("chatRoom ");
        xml.attribute("jid", chatRoomJid);
        xml.closeEmptyElement();
        xml.closeElement("giveUpAdmin");
        return xml;
    }

}
