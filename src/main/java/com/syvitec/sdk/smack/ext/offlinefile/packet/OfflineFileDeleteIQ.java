/*
 * Requests deletion of an offline file by writing delOfflineFile with one file element whose id
 * comes from the attached base message.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

import com.syvitec.sdk.chatmessage.FileMessage;

/**
 * 文件删除请求
 */

public class OfflineFileDeleteIQ extends OfflineFileIQ {

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("delOfflineFile");
        // The base message must be a FileMessage set through setBaseMessage. Any other type throws
        // ClassCastException, and a null message fails at getFileId.
        FileMessage baseMessage = (FileMessage) getBaseMessage();
        xml.halfOpenElement("file");
        xml.attribute("id",baseMessage.getFileId());
        xml.closeEmptyElement();
        xml.closeElement("delOfflineFile");
        return xml;
    }

}
