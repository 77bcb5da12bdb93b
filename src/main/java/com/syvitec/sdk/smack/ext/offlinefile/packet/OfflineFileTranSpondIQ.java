/*
 * Asks the service to forward an existing offline file to another user by writing
 * transpondOfflineFile with the source file id and the receiver JID.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.gzbId.GzbJid;

/**
 * 转发离线文件
 */
public class OfflineFileTranSpondIQ extends OfflineFileIQ {
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("transpondOfflineFile");
        FileMessage baseMessage = (FileMessage) getBaseMessage();
        xml.halfOpenElement("file");
        xml.attribute("srcId", baseMessage.getFileId());
        // The receiver comes from the FileMessage's receiver id through GzbJid.getJid, not from
        // this IQ's own receiver field. The attached message must be a FileMessage.
        xml.attribute("receiver", GzbJid.getJid(baseMessage.getReceiverId()));
        xml.closeEmptyElement();
        xml.closeElement("transpondOfflineFile");
        return xml;
    }

}
