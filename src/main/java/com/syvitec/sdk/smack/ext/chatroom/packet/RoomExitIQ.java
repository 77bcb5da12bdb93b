/*
 * Builds the set request by which the current user leaves one room, naming the room by the jid
 * passed to the constructor.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

/**
 * 退出讨论组
 */
public class RoomExitIQ extends RoomIQ {

    String roomId;

    public RoomExitIQ(String roomId) {
        this.setType(Type.set);
        this.roomId = roomId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the open jeExtension start tag first; every child written below sits inside it.
        xml.rightAngleBracket();
        xml.openElement("exitChatRoom");
        xml.halfOpenElement("chatRoom");
        xml.attribute("jid", roomId);
        xml.closeEmptyElement();
        xml.closeElement("exitChatRoom");
        return xml;
    }

}
