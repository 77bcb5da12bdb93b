/*
 * Builds the child element of an IQ that asks for a count of archived messages. The query can be
 * bounded by an end time and a peer and carries the onlyUnProcessed flag. The class also has a
 * totalCount field for holding a number.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import android.text.TextUtils;

import com.syvitec.utils.DateTimeUtils;

import org.jivesoftware.smack.packet.IQ;

public class QueryArchiveMsgCountIQ extends ArchiveMessageIQ {
    private boolean onlyUnProcessed = true;
    private int totalCount;

    public int getTotalCount() {
        return this.totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isOnlyUnProcessed() {
        return this.onlyUnProcessed;
    }

    public void setOnlyUnProcessed(boolean onlyUnProcessed) {
        this.onlyUnProcessed = onlyUnProcessed;
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        // Closes the IQ child's opening tag before the nested elements are written.
        xml.rightAngleBracket();
        xml.openElement("queryArchiveCount");
        // An end time also adds a start time formatted from 0, so the range runs from that instant
        // to endTime; without endTime neither bound is sent.
        if (!TextUtils.isEmpty(getEndTime())) {
            xml.element("startTime", DateTimeUtils.formatIsoMillis(0L));
            xml.element("endTime", getEndTime());
        }
        if (!TextUtils.isEmpty(getWith())) {
            xml.element("with", getWith());
        }
        // Renders the flag as the text true or false. It defaults to true and is always sent.
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append(isOnlyUnProcessed());
        xml.element("onlyUnProcessed", sb.toString());
        xml.closeElement("queryArchiveCount");
        return xml;
    }
}
