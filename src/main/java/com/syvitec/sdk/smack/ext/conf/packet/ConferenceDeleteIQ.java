/*
 * Set-type IQ asking the conference service to delete the conference whose serial number is passed
 * to the constructor. The serial number is sent inside a delConference element.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

public class ConferenceDeleteIQ extends ConfIQ {

    private String mConfSerial;

    public ConferenceDeleteIQ(String conferenceSN) {
        super();

        setType(Type.set);

        mConfSerial = conferenceSN;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("delConference");

        xml.element("serialNumber", mConfSerial);

        xml.closeElement("delConference");

        return xml;
    }
}
