/*
 * Serializes a red-packet message as one redPacket item in the rich-message x element, holding the
 * packet id and content. toXML casts the base message to RedPacketMessage, so the base message
 * must be that type.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.RedPacketMessage;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class RichRedPacketMsgEvent extends RichMsgEvent {
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngleBracket();
        xml.halfOpenElement("item");
        xml.attribute("type", "redPacket");
        xml.rightAngleBracket();
        RedPacketMessage redPacketMessage = (RedPacketMessage) getBaseMessage();
        xml.element("id", redPacketMessage.getRedPacketId());
        xml.element("content", redPacketMessage.getContent());
        xml.closeElement("item");
        xml.closeElement(getElementName());
        return xml.toString();
    }
}
