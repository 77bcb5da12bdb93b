/*
 * Builds the set request that deletes one chat room, which it names only by its jid inside a
 * delChatRoom element.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

/**
 * 删除一个讨论组
 */
public class RoomDelIQ extends RoomIQ {

    private String chatRoomJid;

    public RoomDelIQ(String chatRoomJid) {
        this.setType(Type.set);
        this.chatRoomJid = chatRoomJid;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Smack hands over the builder with the jeExtension start tag still open, so it must be
        // closed before any child element.
        xml.rightAngleBracket();
        xml.openElement("delChatRoom");
        xml.halfOpenElement("chatRoom ");
        xml.attribute("jid", chatRoomJid);
        xml.closeEmptyElement();
        xml.closeElement("delChatRoom");
        return xml;
    }

}
