/*
 * toXML produces an empty string, so this element writes no XML.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class RichMultiContentMsgEvent extends RichMsgEvent {
    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder().toString();
    }
}
