/*
 * Builds a set-type IQ that asks the conference service to add one participator to the conference
 * with the given serial number. The XML is written when Smack serializes the packet and calls
 * getIQChildElementBuilder.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import android.text.TextUtils;

import com.syvitec.sdk.conf.Participator;

public class AddParticipatorIQ extends ConfIQ {

    private String mConfSerial;
    private Participator mParticipator;

    public AddParticipatorIQ(String conferenceSN, Participator participator) {
        super();

        setType(Type.set);

        mConfSerial = conferenceSN;
        mParticipator = participator;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("addParticipator ");

        xml.element("serialNumber", mConfSerial);
        xml.halfOpenElement("participator");
        xml.attribute("sipAccount", mParticipator.getSipAccount());
        xml.attribute("callNumber", mParticipator.getCallNumber());
        // The name attribute is sent only when the participator has a SIP account. A participator
        // whose SIP account is empty or null goes out with name="" even if it has a name.
        xml.attribute("name", TextUtils.isEmpty(mParticipator.getSipAccount()) ? "" : mParticipator.getName());
        xml.attribute("email", mParticipator.getEmail());
        xml.rightAngleBracket();
        xml.closeElement("participator");

        xml.closeElement("addParticipator ");

        return xml;
    }
}
