/*
 * Builds the get request for specific rooms by jid, with an optional shared last local timestamp
 * per room. The public rooms list is left for results and is not written to XML.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import android.text.TextUtils;

import com.syvitec.sdk.chatroom.ChatRoom;

import java.util.ArrayList;
import java.util.List;

public class RoomGetByIdsIQ extends RoomIQ {

    public String lastLocalTimestamp;
    /**
     * Plain string field; it is separate from the IQ type set through setType.
     */
    public String type;

    public ArrayList<ChatRoom> rooms = new ArrayList<>();

    private List<String> ids = new ArrayList<>();

    /**
     * Leaves the type at Smack's default and ids empty, so the request holds an empty getById
     * element.
     */
    public RoomGetByIdsIQ() {
    }

    public RoomGetByIdsIQ(List<String> jids) {
        this.setType(Type.get);
        this.ids = jids;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("getById");
        // For ids [a, b] and timestamp 5, two chatRoom elements are written, each holding
        // lastLocalTimestamp 5.
        for (String id : ids) {
            xml.halfOpenElement("chatRoom");
            xml.attribute("jid", id);
            xml.rightAngleBracket();
            // A null or empty timestamp omits the child, leaving each chatRoom element empty.
            if (!TextUtils.isEmpty(lastLocalTimestamp)) {
                xml.element("lastLocalTimestamp", lastLocalTimestamp);
            }
            xml.closeElement("chatRoom");
        }
        xml.closeElement("getById");
        return xml;
    }


}
