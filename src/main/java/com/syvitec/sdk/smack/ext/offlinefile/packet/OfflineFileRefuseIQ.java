/*
 * Refuses an offline file by writing refuseOfflineFile with a file element whose id is read from
 * the attached FileMessage.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

import com.syvitec.sdk.chatmessage.FileMessage;

public class OfflineFileRefuseIQ extends OfflineFileIQ {

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("refuseOfflineFile");
        // Requires setBaseMessage with a FileMessage beforehand; any other type throws
        // ClassCastException.
        FileMessage baseMessage = (FileMessage) getBaseMessage();
        xml.halfOpenElement("file");
        xml.attribute("id",baseMessage.getFileId());
        xml.closeEmptyElement();
        xml.closeElement("refuseOfflineFile");
        return xml;
    }

}
