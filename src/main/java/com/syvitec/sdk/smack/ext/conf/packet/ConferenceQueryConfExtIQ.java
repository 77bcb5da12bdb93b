/*
 * Get-type IQ that queries extra state of one conference by its serial number and conference SIP
 * account. Only those two values go into the queryConfExt request. The creation and real start
 * times, the mute and record flags and the main video user are plain fields filled through setters
 * and are never serialized.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

public class ConferenceQueryConfExtIQ extends ConfIQ {

    /**
     * The no-argument form leaves the type at the IQ default and both identifiers null.
     */
    public ConferenceQueryConfExtIQ() {
        super();
    }

    private String mConfSerial;
    private String mConfSip;

    /**
     * The UTC times are longs that stay 0 until set, while mRealStartTime is a String that stays
     * null.
     */
    private long mCreateTimeUTC;
    private String mRealStartTime;
    private long mRealStartTimeUTC;

    private boolean muteStatus;     private boolean recordStatus;
    /**
     * Starts at -1 until setMainVideoUser is called, whereas ConferenceStateEvent starts its field
     * of the same name at 0.
     */
    private int mMainVideoUser = -1;

    public ConferenceQueryConfExtIQ(String conferenceSN, String conferenceSip) {
        super();

        setType(Type.get);

        mConfSerial = conferenceSN;
        mConfSip = conferenceSip;
    }

    public String getConfSerial() {
        return mConfSerial;
    }

    public void setConfSerial(String mConfSerial) {
        this.mConfSerial = mConfSerial;
    }

    public String getConfSip() {
        return mConfSip;
    }

    public void setConfSip(String mConfSip) {
        this.mConfSip = mConfSip;
    }

    public long getCreateTimeUTC() {
        return mCreateTimeUTC;
    }

    public void setCreateTimeUTC(long createTimeUTC) {
        this.mCreateTimeUTC = createTimeUTC;
    }

    public String getRealStartTime() {
        return mRealStartTime;
    }

    public void setRealStartTime(String realStartTime) {
        this.mRealStartTime = realStartTime;
    }

    public long getRealStartTimeUTC() {
        return mRealStartTimeUTC;
    }

    public void setRealStartTimeUTC(long realStartTimeUTC) {
        this.mRealStartTimeUTC = realStartTimeUTC;
    }

    public boolean isMuteStatus() {
        return muteStatus;
    }

    public void setMuteStatus(boolean muteStatus) {
        this.muteStatus = muteStatus;
    }

    public boolean isRecordStatus() {
        return recordStatus;
    }

    public void setRecordStatus(boolean recordStatus) {
        this.recordStatus = recordStatus;
    }

    public int getMainVideoUser() {
        return mMainVideoUser;
    }

    public void setMainVideoUser(int mainVideoUser) {
        this.mMainVideoUser = mainVideoUser;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("queryConfExt");

        xml.element("serialNumber", mConfSerial);
        xml.element("conferenceSipAccount", mConfSip);

        xml.closeElement("queryConfExt");

        return xml;
    }
}
