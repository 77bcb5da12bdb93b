/*
 * Queries the server time with an empty getTime element in a get IQ. date is not serialised;
 * setDate stores a value.
 */
package com.syvitec.sdk.smack.ext.utils.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * 服务器时间查询
 *
 */

public class ServerTimeQueryIQ extends UtilsIQ {
    private String date;

    public ServerTimeQueryIQ() {
        super();
        setType(IQ.Type.get);
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("getTime");
        xml.closeEmptyElement();
        return xml;
    }
}
