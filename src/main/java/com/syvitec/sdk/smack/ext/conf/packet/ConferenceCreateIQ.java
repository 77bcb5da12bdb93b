/*
 * Set-type IQ that asks the conference service to create the conference described by a Conference
 * object. Serialization first copies the conference's type, subject, times, duration, call type,
 * notify mode, passwords, recording flag, media and chat room into child elements. It then writes
 * one participator element per member that has a phone. The serial number, conference id and wire
 * number fields are only set and read through accessors and never go into the request.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import android.text.TextUtils;

import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.Conference;

public class ConferenceCreateIQ extends ConfIQ {

    private Conference mConference;
    private String mSerialNumber;
    private String mConferenceId;
    private String mConfWireNumber;
    private String mStartTimeUTC;

    /**
     * This form leaves mConference null. A Conference must be given with setConference before
     * serialization, because getIQChildElementBuilder dereferences it on its first line.
     */
    public ConferenceCreateIQ() {
        super();

        setType(Type.set);
    }

    public ConferenceCreateIQ(Conference conference) {
        this();

        mConference = conference;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String mSerialNumber) {
        this.mSerialNumber = mSerialNumber;
    }

    public String getConferenceId() {
        return mConferenceId;
    }

    public void setConferenceId(String mConferenceId) {
        this.mConferenceId = mConferenceId;
    }

    public String getConfWireNumber() {
        return mConfWireNumber;
    }

    public void setConfWireNumber(String mConfWireNumber) {
        this.mConfWireNumber = mConfWireNumber;
    }

    public Conference getConference() {
        return mConference;
    }

    public void setConference(Conference mConference) {
        this.mConference = mConference;
    }

    public String getStartTimeUTC() {
        return mStartTimeUTC;
    }

    public void setStartTimeUTC(String mStartTimeUTC) {
        this.mStartTimeUTC = mStartTimeUTC;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("createConference");

        // Type, notify and media are sent through getValue(), so the conference's type, notify and
        // media type must be non-null when the IQ is written.
        xml.element("type", mConference.getConfType().getValue());
        xml.element("subject", mConference.getConfTitle() == null ? "" : mConference.getConfTitle());
        xml.element("startTime", mConference.getStartTime() == null ? "" : mConference.getStartTime());
        // startTimeUTC comes from this IQ's own field (setStartTimeUTC), not from the Conference; a
        // conference started now has neither time, and both are sent empty.
        xml.element("startTimeUTC", mStartTimeUTC == null ? "" : mStartTimeUTC);
        // Numbers and flags are written as String.valueOf text. For example, a duration of 60
        // becomes "60" and a true recording flag becomes "true".
        xml.element("duration", String.valueOf(mConference.getDuration()));
        xml.element("callType", mConference.getCallType());
        xml.element("notify", mConference.getNotify().getValue());
        xml.element("chairmanIn2Active", String.valueOf(mConference.isChairManActive()));
        // A null chairman password, participator password or chat room id is replaced by "" rather
        // than skipped, so these elements are always present.
        xml.element("chairmanPWD", mConference.getPassword()==null?"":mConference.getPassword());
        xml.element("participatorPWD", mConference.getActivePassword()==null?"":mConference.getActivePassword());
        xml.element("isRecord", String.valueOf(mConference.isRecord()));
        xml.element("media", mConference.getMediaType().getValue());
        xml.element("chatRoomId", mConference.getChatRoomId()==null?"":mConference.getChatRoomId());

        xml.openElement("participators");

        for (ConfMemberInfo memberInfo : mConference.getConfMemberList()) {

            // Members without a phone object are left out of the participator list entirely, even
            // when they have a SIP account.
            if (memberInfo.getPhone() == null) {
                continue;
            }

            xml.halfOpenElement("participator");

            xml.attribute("sipAccount", memberInfo.getFullSip());
            // callNumber falls back to "" when the phone number is empty or null.
            xml.attribute("callNumber", TextUtils.isEmpty(memberInfo.getPhone().getPhoneNum()) ? "" : memberInfo.getPhone().getPhoneNum());
            // Names and emails are XML-escaped by the builder; null ones are sent as "".
            xml.attribute("name", TextUtils.isEmpty(memberInfo.getName()) ? "" : memberInfo.getName());
            xml.attribute("email", memberInfo.getMail() == null ? "" : memberInfo.getMail());
            // Each participator carries only attributes, so its start tag is closed and then
            // immediately followed by the closing tag.
            xml.rightAngleBracket();

            xml.closeElement("participator");
        }

        xml.closeElement("participators");

        xml.closeElement("createConference");
        return xml;
    }

}
