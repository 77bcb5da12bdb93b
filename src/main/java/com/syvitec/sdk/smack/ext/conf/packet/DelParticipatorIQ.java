/*
 * Set-type IQ that removes participators from a conference. It writes the serial number, then one
 * participator element per list entry carrying its member id, SIP account and call number.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import com.syvitec.sdk.conf.Participator;

import java.util.List;

public class DelParticipatorIQ extends ConfIQ {

    private String mSerialNumber;

    private List<Participator> mParticipatorList;

    public DelParticipatorIQ(String conferenceSN, List<Participator> participators) {
        super();

        setType(Type.set);

        mSerialNumber = conferenceSN;
        // The list is stored as given, not copied, so changes made to it before sending appear in
        // the request. An empty list yields a participators element with no children.
        mParticipatorList = participators;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        xml.openElement("delParticipator");

        xml.element("serialNumber", mSerialNumber);

        xml.openElement("participators");

        for (Participator participator : mParticipatorList) {
            xml.halfOpenElement("participator");
            xml.attribute("id", participator.getMemberId());
            xml.attribute("sipAccount", participator.getSipAccount());
            xml.attribute("callNumber", participator.getCallNumber());
            xml.rightAngleBracket();
            xml.closeElement("participator");
        }

        xml.closeElement("participators");

        xml.closeElement("delParticipator");

        return xml;
    }
}
