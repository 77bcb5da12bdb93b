/*
 * Reports an offline file as received by writing receivedOfflineFile with a file element. Its id
 * comes from getFileId, which is empty unless setFileId was called.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

/**
 * 文件已接收
 */

public class OfflineFileReceivedIQ extends OfflineFileIQ {

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("receivedOfflineFile");
        xml.halfOpenElement("file");
        xml.attribute("id",getFileId());
        xml.closeEmptyElement();
        xml.closeElement("receivedOfflineFile");
        return xml;
    }

}
