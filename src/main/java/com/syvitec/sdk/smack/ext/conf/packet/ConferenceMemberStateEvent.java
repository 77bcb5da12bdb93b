/*
 * Event extension holding one member's state change in a conference. The serial number, conference
 * id, online count and member details are filled in through setters, and toString prints all four.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import com.syvitec.sdk.conf.ConfMemberInfo;

public class ConferenceMemberStateEvent extends ConfEvent {

    /**
     * String fields start as "", so their getters return empty text rather than null until they
     * are set. The member info has no default and stays null until setConfMemberInfo is called.
     */
    private String mConfSerial = "";
    private String mConfId = "";
    /**
     * The online count is kept as text exactly as set, not as a number.
     */
    private String mOnlineCount = "";
    private ConfMemberInfo confMemberInfo;

    public ConferenceMemberStateEvent() {
        super();
    }

    public String getConfSerial() {
        return mConfSerial;
    }

    public void setConfSerial(String mConfSerial) {
        this.mConfSerial = mConfSerial;
    }

    public String getConfId() {
        return mConfId;
    }

    public void setConfId(String mConfId) {
        this.mConfId = mConfId;
    }

    public String getOnlineCount() {
        return mOnlineCount;
    }

    public void setOnlineCount(String mOnlineCount) {
        this.mOnlineCount = mOnlineCount;
    }

    public ConfMemberInfo getConfMemberInfo() {
        return confMemberInfo;
    }

    public void setConfMemberInfo(ConfMemberInfo confMemberInfo) {
        this.confMemberInfo = confMemberInfo;
    }

    @Override
    public String toString() {
        return "ConferenceMemberStateEvent{" +
                "mConfSerial='" + mConfSerial + '\'' +
                ", mConfId='" + mConfId + '\'' +
                ", mOnlineCount='" + mOnlineCount + '\'' +
                ", confMemberInfo=" + confMemberInfo +
                '}';
    }
}
