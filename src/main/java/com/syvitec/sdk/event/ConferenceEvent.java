/*
 * Carries one conference notification, and its fixed event type decides which fields may be read.
 * Setters store any field whatever the type. Each guarded getter throws
 * UnsupportedOperationException, naming the type, when it is called for a type it does not serve.
 * The chat-room id is the only field without a guard. The creator must therefore set the fields
 * that match the type passed to the constructor.
 */
package com.syvitec.sdk.event;

import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.type.ConfNotifyEvent;

/**
 * @TODO : 会议通知推送event定义
 */
public class ConferenceEvent {

    public enum EventType {
        MEMBERSTATUS, // 会议成员状态
        CONFSTATUS,// 会议状态
        CONFFINISH, // 会议结束
        CONFMEMBERREFRESH // 会议成员列表
    }

    /**
     * Final, so an event cannot change type after creation; every guard below reads it.
     */
    private final EventType mEventType;

    private String mConfSN;// 会议SN只有MEMBERSTATUS, CONFSTATUS|| CONFMEMBERREFRESH时有效
    private String mConfId; //会议ID只有MEMBERSTATUS, CONFSTATUS||CONFMEMBERREFRESH时有效
    /** 会议通知信息只有CONFSTATUS时有效 **/
    private ConfNotifyEvent mNotifyEvent;
    /** 会议通话人数只有MEMBERSTATUS时有效 **/
    private String mOnLineCount;
    /** 会议成员信息只有MEMBERSTATUS时有效 **/
    private ConfMemberInfo mMemberInfo;//会议成员信息
    /** 会议结束对象只有CONFFINISH时有效 **/
    private Conference mConference;
	private String mChatRoomId;//群组ID

    public ConferenceEvent(EventType eventType){
        mEventType = eventType;
    }

    public EventType getEventType() {
        return mEventType;
    }

    public String getConfSN() {
        // Passes for MEMBERSTATUS, CONFSTATUS and CONFMEMBERREFRESH. A CONFFINISH event throws,
        // with a message ending in "eventType is CONFFINISH".
        if(mEventType !=EventType.MEMBERSTATUS &&
                mEventType !=EventType.CONFSTATUS &&
                mEventType != EventType.CONFMEMBERREFRESH){
            throw new UnsupportedOperationException("confSN is not available here, eventType is " +mEventType);
        }
        return mConfSN;
    }

    public void setConfSN(String mConfSN) {
        this.mConfSN = mConfSN;
    }

    @Deprecated
    public String getConfId() {
        // Same three-type guard as getConfSN.
        if(mEventType !=EventType.MEMBERSTATUS &&
                mEventType !=EventType.CONFSTATUS &&
                mEventType != EventType.CONFMEMBERREFRESH){
            throw new UnsupportedOperationException("confId is not available here, eventType is " +mEventType);
        }
        return mConfId;
    }

    @Deprecated
    public void setConfId(String mConfId) {
        this.mConfId = mConfId;
    }

    public ConfNotifyEvent getNotifyEvent() {
        // Only CONFSTATUS passes; the other three types throw.
        if(mEventType !=EventType.CONFSTATUS ){
            throw new UnsupportedOperationException("confStatus is not available here, eventType is " +mEventType);
        }
        return mNotifyEvent;
    }

    public void setNotifyEvent(ConfNotifyEvent mNotifyEvent) {
        this.mNotifyEvent = mNotifyEvent;
    }

    public String getOnLineCount() {
        // Only MEMBERSTATUS passes. The count is held as a String, not a number.
        if(mEventType !=EventType.MEMBERSTATUS){
            throw new UnsupportedOperationException("mOnLineCount is not available here, eventType is " +mEventType);
        }
        return mOnLineCount;
    }

    public void setOnLineCount(String mOnLineCount) {
        this.mOnLineCount = mOnLineCount;
    }

    public ConfMemberInfo getMemberInfo() {
        // Same MEMBERSTATUS-only rule as getOnLineCount.
        if(mEventType !=EventType.MEMBERSTATUS){
            throw new UnsupportedOperationException("memberInfo is not available here, eventType is " +mEventType);
        }
        return mMemberInfo;
    }

    public void setMemberInfo(ConfMemberInfo mMemberInfo) {
        this.mMemberInfo = mMemberInfo;
    }

    public Conference getConference() {
        // Only CONFFINISH passes, which is the one type where getConfSN throws.
        if(mEventType !=EventType.CONFFINISH){
            throw new UnsupportedOperationException("mConference is not available here, eventType is " +mEventType);
        }
        return mConference;
    }

    public void setConference(Conference mConference) {
        this.mConference = mConference;
    }

	public String getChatRoomId() {
		// Unguarded: returns whatever was set, or null, for every event type.
		return mChatRoomId;
	}

	public void setChatRoomId(String mChatRoomId) {
		this.mChatRoomId = mChatRoomId;
	}
}
