/*
 * Event for a received offline file; toXML returns an empty string, so it serializes to nothing.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 文件已接收推送
 */

public class OfflineFileReceivedEvent extends OfflineFileEvent {

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        return xml.toString();
    }
}
