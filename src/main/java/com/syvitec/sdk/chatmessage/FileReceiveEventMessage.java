/*
 * Notification-type message holding whether a file was received or rejected, with the server file
 * id and name; it builds no stanza.
 */
package com.syvitec.sdk.chatmessage;

import org.jivesoftware.smack.packet.Stanza;

public class FileReceiveEventMessage  extends BaseMessage{


    ReceiveType receiveType;
    String serverFileId;
    String name;

    public FileReceiveEventMessage() {
        super(MessageType.NOTIFY);
    }

    @Override
    public Stanza toStanza() {
        return null;
    }


    enum  ReceiveType {
        RECEIVE,
        REJECT,
    }
}
