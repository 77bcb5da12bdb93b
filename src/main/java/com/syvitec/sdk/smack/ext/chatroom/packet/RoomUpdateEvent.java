/*
 * Notice that a room's membership changed, carrying the operator's jid, the invited members and
 * the jids of removed users.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;

import java.util.List;

public class RoomUpdateEvent extends RoomEvent {

    protected String operatorJid;
    private List<ChatRoomMember> inviteUsers;
    private List<String> removeUsers;

    public String getOperatorJid() {
        return operatorJid;
    }

    public List<ChatRoomMember> getInviteUsers() {
        return inviteUsers;
    }

    public List<String> getRemoveUsers() {
        return removeUsers;
    }

    /**
     * Stores the room in RoomEvent's field and keeps both lists as passed, without copying or null
     * checks.
     */
    public RoomUpdateEvent(ChatRoom chatRoom, String operatorJid,
                           List<ChatRoomMember> inviteUsers, List<String> removeUsers) {
        this.room = chatRoom;
        this.operatorJid = operatorJid;
        this.inviteUsers = inviteUsers;
        this.removeUsers = removeUsers;
    }
}
