/*
 * Serializes an emoticon message into the rich-message x element as one emoticon item carrying the
 * emoticon id, package id and content, in that order. toXML casts the base message to
 * EmoticonMessage, so the base message must be set to that type first.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.EmoticonMessage;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class RichEmoticonMsgEvent extends RichMsgEvent {
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngleBracket();
        xml.halfOpenElement("item");
        xml.attribute("type", "emoticon");
        xml.rightAngleBracket();
        EmoticonMessage emoticonMessage = (EmoticonMessage) getBaseMessage();
        xml.element("id", emoticonMessage.getEmoticonId());
        xml.element("pId", emoticonMessage.getEmoticonPkgId());
        xml.element("content", emoticonMessage.getContent());
        xml.closeElement("item");
        xml.closeElement(getElementName());
        return xml.toString();
    }
}
