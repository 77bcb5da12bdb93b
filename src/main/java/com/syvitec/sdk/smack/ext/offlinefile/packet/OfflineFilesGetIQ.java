/*
 * Requests a page of offline files within a time range as a getOfflineFiles element. It also holds
 * the FileMessage list that addOfflineFiles fills.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

import android.text.TextUtils;

import com.syvitec.sdk.chatmessage.FileMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * <getOfflineFiles> 节点的回复
 */
public class OfflineFilesGetIQ extends OfflineFileIQ {

    /**
     * Filled only through addOfflineFiles; it is never written into the request.
     */
    private List<FileMessage> offlineFiles = new ArrayList<>(); //返回文件列表

    private String startTime; //起始时间 必填
    private String endTime; //结束时间 必填
    private String with; //好友id
    /**
     * Held as a string and written as is, defaulting to false; no setter changes it.
     */
    private String isASC = "false"; //是否升序，和startTime相比，选true意味着查出endTime到startTime的记录，默认false
    /**
     * A value of 0 or less leaves startIndex out of the request.
     */
    private int startIndex = 0; //查询起始位置 ，默认为0或小于0。
    private int maxNumber = 15; //每次最大获取条数 默认15

    public void setStartTime(String pStartTime) {
        this.startTime = pStartTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public void setMaxNumber(int maxNumber) {
        this.maxNumber = maxNumber;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public List<FileMessage> getOfflineFiles() {
        return offlineFiles;
    }

    public void addOfflineFiles(FileMessage file) {
        this.offlineFiles.add(file);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("getOfflineFiles");
        xml.element("startTime", startTime);
        xml.element("endTime", endTime);
        if (!TextUtils.isEmpty(with))
            xml.element("with", with);
        // For example, startIndex 30 adds <startIndex>30</startIndex>, while 0 or -1 omits the
        // element.
        if (startIndex > 0)//xml默认不加startIndex
            xml.element("startIndex", String.valueOf(startIndex));
        // isASC and maxNumber are always written, so a request with default values ends with isASC
        // false and maxNumber 15.
        xml.element("isASC", String.valueOf(isASC));
        xml.element("maxNumber", String.valueOf(maxNumber));
        xml.closeElement("getOfflineFiles");
        return xml;
    }
}
