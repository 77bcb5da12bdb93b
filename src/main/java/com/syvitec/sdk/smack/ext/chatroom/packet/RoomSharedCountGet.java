/*
 * Builds the request for the count of shared files in one room, and holds the total read back for
 * it.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

public class RoomSharedCountGet extends RoomIQ {
    /**
     * Written by setTotalCount after a reply; never serialized.
     */
    private int totalCount;
    private String jid;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int total) {
        this.totalCount = total;
    }

    public String getChatRoomJid() {
        return jid;
    }

    public void setChatRoomJid(String jid) {
        this.jid = jid;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // With jid r1, the body is getChatRoomSharedCount holding one chatRoom element with jid r1
        // and no content.
        xml.rightAngleBracket();
        xml.openElement("getChatRoomSharedCount");

        xml.halfOpenElement("chatRoom");
        xml.attribute("jid", jid);
        xml.rightAngleBracket();
        xml.closeElement("chatRoom");

        xml.closeElement("getChatRoomSharedCount");
        return xml;
    }

}
