/*
 * Builds the get request for the user's room list and carries results back. Only the query type
 * and the last local timestamp are written to XML. The jid list and the ChatRoom list are filled
 * through their own add and set methods.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import android.text.TextUtils;

import com.syvitec.sdk.chatroom.ChatRoom;

import java.util.ArrayList;
import java.util.List;

public class RoomGetAllIQ extends RoomIQ {

    /**
     * Defaults give a full query with an empty timestamp when the setters are never called.
     */
    private QueryType queryType = QueryType.ALL;
    private String localTimeStamp = "";
    private List<String> chatRoomJids = new ArrayList<>();
    private List<ChatRoom> mChatRooms = new ArrayList<>();

    public RoomGetAllIQ() {
        this.setType(Type.get);
    }

    public void setQueryType(QueryType type) {
        this.queryType = type;
    }

    public void setChatRoomJid(List<String> jids) {
        // Replaces the list object itself, so later addChatRoomJid calls add to the caller's list.
        this.chatRoomJids = jids;
    }

    public void addChatRoomJid(String jid) {
        // Null or empty jids are skipped, so the list holds only non-empty entries.
        if (!TextUtils.isEmpty(jid)) {
            this.chatRoomJids.add(jid);
        }
    }

    public void addChatRoom(ChatRoom chatRoom) {
        mChatRooms.add(chatRoom);
    }

    /**
     * Returns the live list, not a copy, so rooms added later through addChatRoom show up in it.
     */
    public List<ChatRoom> getChatRooms() {
        return this.mChatRooms;
    }

    public void setLocalTimeStamp(String timestamp) {
        this.localTimeStamp = timestamp;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // With REFRESH and timestamp 123, the body becomes getChatRooms with attribute type
        // refresh, containing lastLocalTimestamp 123.
        xml.rightAngleBracket();
        xml.halfOpenElement("getChatRooms");
        xml.attribute("type", queryType.getName());
        xml.rightAngleBracket();
        xml.element("lastLocalTimestamp", localTimeStamp);
        xml.closeElement("getChatRooms");
        return xml;
    }

    public enum QueryType {
        /**
         * The string name is what goes into the XML type attribute; the int value is used only by
         * fromInt.
         */
        ALL("all", 0), REFRESH("refresh", 1), INCREMENTAL("incremental", 2);
        private final String name;
        private final int value;

        QueryType(String mName, int mValue) {
            this.name = mName;
            this.value = mValue;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Scans the values in order: fromInt(2) returns INCREMENTAL, and any value outside 0 to 2
         * returns null.
         */
        public static QueryType fromInt(int value) {
            for (QueryType item : QueryType.values()) {
                if (item.getValue() == value) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "RoomGetAllIQ.QueryType{" +
                    "value=" + value +
                    ", name='" + name + '\'' +
                    '}';
        }
    }
}
