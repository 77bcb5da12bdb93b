package com.syvitec.sdk.smack.ext.chatroom.packet;

import com.syvitec.sdk.chatroom.ChatRoom;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Base class for chat-room notices, exposed to Smack as an extension element named jeEvent in the
 * chat-room namespace. Subclass constructors fill the shared room or chatRoomJid fields and add
 * their own operator or member data.
 */
public class RoomEvent implements ExtensionElement {

    ChatRoom room;
    /**
     * Starts as an empty string rather than null, so subclasses that never set it return an empty
     * string.
     */
    String chatRoomJid = "";

    public ChatRoom getChatRoom() {
        return room;
    }

    public void setChatRoom(ChatRoom room) {
        this.room = room;
    }

    public String getChatRoomJid() {
        return chatRoomJid;
    }

    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    @Override
    public String getNamespace() {
        return "http://ejiahe.com/eim/chatRoom";
    }

    @Override
    public String getElementName() {
        return "jeEvent";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        return xml.toString();
    }
}
