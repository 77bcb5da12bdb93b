/*
 * Serializes to an empty string: no element is written to the builder before toString, so no
 * markup is produced.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * <iq id="lh7XV-123" type="set">
    <userSendMsgSynchronize xmlns="jeim:iq:archiveMessage" />
    </iq>
 */
public class UserSendMsgSyncEvent extends ArchiveMessageEvent {

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        return xml.toString();
    }
}
