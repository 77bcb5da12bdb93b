/*
 * Serializes a function message as one function item inside the rich-message x element. The item's
 * name, title, desc, url and picUrl children are read from the base message. The base message must
 * be a FunctionMessage, because toXML casts it without a check.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.FunctionMessage;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class RichFunctionMsgEvent extends RichMsgEvent {
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngleBracket();
        xml.halfOpenElement("item");
        xml.attribute("type", "function");
        xml.rightAngleBracket();
        FunctionMessage functionMessage = (FunctionMessage) getBaseMessage();
        xml.element("name", functionMessage.getFuctionName());
        xml.element("title", functionMessage.getTitle());
        xml.element("desc", functionMessage.getDesc());
        xml.element("url", functionMessage.getUrl());
        xml.element("picUrl", functionMessage.getPicUrl());
        xml.closeElement("item");
        xml.closeElement(getElementName());
        return xml.toString();
    }
}
