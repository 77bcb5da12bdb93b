/*
 * Pairs a chat-room event type with the affected room and the operatorJid of the user who acted;
 * only the type is set at construction.
 */
package com.syvitec.sdk.event;

import com.syvitec.sdk.chatroom.ChatRoom;

/**
 * @TODO : chatRoom相关event，包括创建、解散、主动退出、被动退出等
 */
public class ChatRoomEvent {

    public enum EventType {
        CREATE, DISBAND, QUIT, ADD_MEMBER, RMV_MEMBER, ADMIN_TRANSFER, AVATAR_CHANGE, ROOM_CHANGE, DESCRIPTION_CHANGE
    }

    private EventType mEvent;
    private ChatRoom mChatRoom;
    private String operatorJid;

    /**
     * The room and operatorJid stay null until their setters are called, so readers must check
     * them.
     */
    public ChatRoomEvent(EventType event) {
        this.mEvent = event;
    }

    public ChatRoom getChatRoom() {
        return mChatRoom;
    }

    public void setChatRoom(ChatRoom chatRoom) {
        this.mChatRoom = chatRoom;
    }

    public String getOperatorJid() {
        return operatorJid;
    }

    public void setOperatorJid(String operatorJid) {
        this.operatorJid = operatorJid;
    }

    public EventType getEvent() {
        return mEvent;
    }

    public void setEvent(EventType event) {
        this.mEvent = event;
    }

}
