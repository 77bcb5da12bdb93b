/*
 * Push event that carries a text body: toXML writes a jeEvent element in the filesystem namespace
 * containing one item of type text.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

import com.syvitec.sdk.chatmessage.TextMessage;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 增加文件推送
 */

public class OfflineFileSendEvent extends OfflineFileEvent {

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngleBracket();
        xml.halfOpenElement("item");
        xml.attribute("type","text");
        xml.rightAngleBracket();
        // The base message must be a TextMessage. For example, a body of hi gives <item
        // type='text'><content>hi</content></item> inside jeEvent.
        xml.element("content",((TextMessage) getBaseMessage()).getTextBody());
        xml.closeElement("item");
        xml.closeElement(getElementName());
        return xml.toString();
    }
}
