/*
 * Serializes a file message into the rich-message x element as one sessionFile item. toXML reads
 * the FileMessage from the base message and writes id, name, size, downloadURL and digest in that
 * order. size is the numeric file size turned into text. A base message of another type fails the
 * cast.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.FileMessage;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class RichFileMsgEvent extends RichMsgEvent {
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngleBracket();
        xml.halfOpenElement("item");
        xml.attribute("type", "sessionFile");
        xml.rightAngleBracket();
        FileMessage fileMessage = (FileMessage) getBaseMessage();
        xml.element("id", fileMessage.getFileId());
        xml.element("name", fileMessage.getFileName());
        xml.element("size", String.valueOf(fileMessage.getFileSize()));
        xml.element("downloadURL", fileMessage.getFileUrl());
        xml.element("digest", fileMessage.getDigest());
        xml.closeElement("item");
        xml.closeElement(getElementName());
        return xml.toString();
    }
}
