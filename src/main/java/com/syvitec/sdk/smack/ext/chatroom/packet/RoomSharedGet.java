/*
 * Builds a paged get request for one room's shared files and holds the results: the file messages,
 * a room jid list and a total count. Only jid, startIndex and maxNumber are written.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import com.syvitec.sdk.chatmessage.FileMessage;

import java.util.ArrayList;
import java.util.List;

public class RoomSharedGet extends RoomIQ {
    /**
     * startIndex 0 is left out of the XML; maxNumber is kept as text and defaults to 60.
     */
    private int startIndex = 0;
    private String maxNumber = "60";
    private String jid;
    /**
     * Filled through addSharedFiles; getSharedFiles returns this same list.
     */
    private ArrayList<FileMessage> sharedFiles = new ArrayList<>();
    private List<String> chatRoomJids = new ArrayList<>();
    private int totalCount;

    public RoomSharedGet() {
    }

    public RoomSharedGet(String jid) {
        this.jid = jid;
    }

    public String getChatRoomJid() {
        return jid;
    }

    public void setChatRoomJid(String jid) {
        this.jid = jid;
    }

    public void setMaxNumber(String maxNumber) {
        this.maxNumber = maxNumber;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public ArrayList<FileMessage> getSharedFiles() {
        return sharedFiles;
    }

    public void addSharedFiles(FileMessage message) {
        sharedFiles.add(message);
    }

    public List<String> getChatRoomJids() {
        return chatRoomJids;
    }

    public void setChatRoomJids(List<String> chatRoomJids) {
        this.chatRoomJids = chatRoomJids;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int total) {
        this.totalCount = total;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("getChatRoomShared");

        xml.halfOpenElement("chatRoom");
        xml.attribute("jid", jid);
        xml.rightAngleBracket();
        xml.closeElement("chatRoom");
        // Only a positive index is sent: startIndex 60 writes startIndex 60, while 0 or a negative
        // value omits the element.
        if (startIndex > 0) {
            xml.element("startIndex", String.valueOf(startIndex));
        }
        // Always written; a null maxNumber would be sent as the text null, since String.valueOf is
        // applied to an object.
        xml.element("maxNumber", String.valueOf(maxNumber));

        xml.closeElement("getChatRoomShared");
        return xml;
    }
}
