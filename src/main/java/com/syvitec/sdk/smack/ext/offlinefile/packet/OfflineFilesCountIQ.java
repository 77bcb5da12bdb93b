/*
 * Asks for the number of offline files in a time range, optionally limited to one contact, sent as
 * a getOfflineFilesCount element.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

import android.text.TextUtils;

/**
 * <getOfflineFilesCount> 节点
 */

public class OfflineFilesCountIQ extends OfflineFileIQ {

    private String startTime; //起始时间 必填
    private String endTime; //结束时间 必填
    private String with; //好友id
    /**
     * Not part of the request XML; it is set from outside through setTotalCount and read back
     * through getTotalCount.
     */
    private int totalCount;

    public void setStartTime(String mStarttime) {
        this.startTime = mStarttime;
    }

    public void setEndime(String mEndtime) {
        this.endTime = mEndtime;
    }

    public void setWith(String mWith) {
        this.with = mWith;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int count) {
        this.totalCount = count;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("getOfflineFilesCount");
        // startTime and endTime are written unconditionally, so both setters should be called
        // before sending.
        xml.element("startTime",startTime);
        xml.element("endTime",endTime);
        // When with is null or empty, the request carries no with element.
        if (!TextUtils.isEmpty(with))
            xml.element("with",with);
        xml.closeElement("getOfflineFilesCount");
        return xml;
    }

}
