package com.syvitec.sdk.smack.ext.friends.packet;

import com.syvitec.sdk.friends.FriendApplyMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取好友申请列表 since a time, filtered by status (applying|refuse|accept):
 * <pre>
 * &lt;getFriendApplies startTime="2024-05-01T08:00:00.000Z" applyStatus="applying"/&gt;
 * </pre>
 * The reply holds one &lt;apply from="applicant@D" to="me@D" status="applying"
 * time="2024-05-01T08:00:00.000Z"&gt;&lt;desc&gt;text&lt;/desc&gt;&lt;/apply&gt; per application.
 */
public class GetFriendApplyListIQ extends FriendIQ {

    public static final String CHILD_ELEMENT = "getFriendApplies";

    private String mStartTime;
    private String mApplyStatus = FriendApplyMessage.ApplyStatus.APPLYING.getName();
    private final List<FriendApplyMessage> mFriendApplyList = new ArrayList<>();

    public GetFriendApplyListIQ() {
        super();
        setType(Type.get);
    }

    public String getStartTime() {
        return mStartTime;
    }

    /**
     * @param startTime ISO-8601 UTC time; applications from then on are returned
     */
    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    public String getApplyStatus() {
        return mApplyStatus;
    }

    public void setApplyStatus(String applyStatus) {
        mApplyStatus = applyStatus;
    }

    public List<FriendApplyMessage> getFriendApplyList() {
        return mFriendApplyList;
    }

    public void addFriendApply(FriendApplyMessage message) {
        mFriendApplyList.add(message);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement(CHILD_ELEMENT);
        xml.optAttribute("startTime", mStartTime);
        xml.optAttribute("applyStatus", mApplyStatus);
        xml.closeEmptyElement();
        return xml;
    }
}
