/*
 * Serializes a rich-text message as an x element in the rich-message namespace, holding one
 * richText item with the message content. The base message must be set and must be a
 * RichContentMessage before toXML is called, or the cast fails.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.RichContentMessage;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class RichContentMsgEvent extends RichMsgEvent {
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngleBracket();
        xml.halfOpenElement("item");
        xml.attribute("type", "richText");
        xml.rightAngleBracket();
        xml.element("content", ((RichContentMessage) getBaseMessage()).getContent());
        xml.closeElement("item");
        xml.closeElement(getElementName());
        return xml.toString();
    }
}
