/*
 * Serializes an image message as one image item in the rich-message x element. toXML casts the
 * base message to ImageMessage and writes id, name, size, width, height, downloadURL, digest and
 * isHighQuality. Numbers and the flag are turned into text with String.valueOf, so a 640 by 480
 * image gives width 640 and height 480.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.ImageMessage;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class RichImageMsgEvent extends RichMsgEvent {
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngleBracket();
        xml.halfOpenElement("item");
        xml.attribute("type", "image");
        xml.rightAngleBracket();
        ImageMessage imageMsg = (ImageMessage) getBaseMessage();
        xml.element("id", imageMsg.getImageId());
        xml.element("name", imageMsg.getName());
        xml.element("size", String.valueOf(imageMsg.getFileSize()));
        xml.element("width", String.valueOf(imageMsg.getWidth()));
        xml.element("height", String.valueOf(imageMsg.getHeight()));
        xml.element("downloadURL", imageMsg.getImageUrl());
        xml.element("digest", imageMsg.getDigest());
        xml.element("isHighQuality", String.valueOf(imageMsg.isHighQuality()));
        xml.closeElement("item");
        xml.closeElement(getElementName());
        return xml.toString();
    }
}
