/*
 * Acts both as the request for a page of urgent notices and as the holder of the notices a reply
 * carries. The request side writes four filter and paging values as children of getUrgentNotices.
 * The list side is filled by the notice IQ provider through addUrgentNoticeItem and read with
 * getUrgentNotices.
 */
package com.syvitec.sdk.smack.ext.notice.packet;

import com.syvitec.sdk.notice.data.UrgentNotice;

import java.util.ArrayList;
import java.util.List;

public class GetUrgentNoticeIQ extends BaseIQ {

    private List<UrgentNotice> mUrgentNotices;
    private boolean mOnlyUnProcessed;
    private boolean mIsASC; // 是否升序
    private int mStartIndex; // 代表message的起始位置id，根据id的大小顺序确定数据的起始位置，是从0开始
    private int mMaxNumber; // 一次获取的数据量上限


    public GetUrgentNoticeIQ() {
        super();

        // Defaults ask for unprocessed notices from index 0, at most 10000 at once; mIsASC stays
        // false.
        this.mOnlyUnProcessed = true;
        this.mStartIndex = 0;
        this.mMaxNumber = 10000;
        this.mUrgentNotices = new ArrayList<UrgentNotice>();
    }

    public void addUrgentNoticeItem(UrgentNotice notice) {
        mUrgentNotices.add(notice);
    }

    /**
     * Returns the live list, so a caller's changes alter this IQ's contents.
     */
    public List<UrgentNotice> getUrgentNotices() {
        return mUrgentNotices;
    }

    public void clearUrgentNotices() {
        this.mUrgentNotices.clear();
    }

    public boolean isOnlyUnProcessed()
    {
        return mOnlyUnProcessed;
    }

    public void setOnlyUnProcessed(boolean mOnlyUnProcessed) {
        this.mOnlyUnProcessed = mOnlyUnProcessed;
    }

    public boolean isIsASC() {
        return mIsASC;
    }

    public void setIsASC(boolean isASC) {
        this.mIsASC = isASC;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public void setStartIndex(int startIndex) {
        this.mStartIndex = startIndex;
    }

    public int getMaxNumber() {
        return mMaxNumber;
    }

    public void setMaxNumber(int maxNumber) {
        this.mMaxNumber = maxNumber;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buff) {
        // With the defaults, the child reads onlyUnProcessed true, isASC false, startIndex 0 and
        // maxNumber 10000.
        buff.rightAngleBracket();
        buff.openElement("getUrgentNotices");
        buff.openElement("onlyUnProcessed").append(String.valueOf(mOnlyUnProcessed)).closeElement("onlyUnProcessed");
        buff.openElement("isASC").append(String.valueOf(mIsASC)).closeElement("isASC");
        buff.openElement("startIndex").append(String.valueOf(mStartIndex)).closeElement("startIndex");
        buff.openElement("maxNumber").append(String.valueOf(mMaxNumber)).closeElement("maxNumber");
        buff.closeElement("getUrgentNotices");
        return buff;
    }
}
