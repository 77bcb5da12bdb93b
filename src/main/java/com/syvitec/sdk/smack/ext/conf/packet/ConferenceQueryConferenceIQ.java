/*
 * Get-type IQ that asks for one conference's details by serial number and conference SIP account.
 * The Conference field is never serialized and is only set and read through its accessors.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import com.syvitec.sdk.conf.Conference;

public class ConferenceQueryConferenceIQ extends ConfIQ {

    private String mConfSerial;
    private String mConfSip;
    private Conference mConference;

    /**
     * The no-argument form sets neither the type nor the two identifiers, leaving all of them at
     * their defaults.
     */
    public ConferenceQueryConferenceIQ() {
        super();
    }

    public ConferenceQueryConferenceIQ(String conferenceSN, String conferenceSip) {
        super();

        setType(Type.get);

        mConfSerial = conferenceSN;
        mConfSip = conferenceSip;
    }

    public Conference getConference() {
        return mConference;
    }

    public void setConference(Conference conference) {
        this.mConference = conference;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("queryConference");

        xml.element("serialNumber", mConfSerial);
        xml.element("conferenceSipAccount", mConfSip);

        xml.closeElement("queryConference");

        return xml;
    }
}
