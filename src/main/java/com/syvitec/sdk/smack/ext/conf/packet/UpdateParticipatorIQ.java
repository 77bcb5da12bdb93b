/*
 * Builds a set IQ that edits one participator of the conference with the given serial number. It
 * copies the participator's id, SIP account, old and new call numbers, name and email into
 * attributes of one participator element. The participator object is read only at serialization,
 * so changes made to it after construction appear in the packet.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import android.text.TextUtils;

import com.syvitec.sdk.conf.Participator;

import org.jivesoftware.smack.packet.IQ;

public class UpdateParticipatorIQ extends ConfIQ {

    private String mConfSerial ;
    private Participator mParticipator ;

    public UpdateParticipatorIQ(String serial, Participator participator) {
        this.setType(IQ.Type.set);
        mConfSerial = serial ;
        mParticipator = participator ;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();
        buf.openElement("updateParticipator");
        buf.element("serialNumber", mConfSerial);
        buf.halfOpenElement("participator");
        buf.attribute("id", mParticipator.getMemberId());
        buf.attribute("sipAccount", mParticipator.getSipAccount());
        // The current number from getCallNumber goes out as oldCallNumber, next to the replacement
        // from getNewCallNumber.
        buf.attribute("oldCallNumber", mParticipator.getCallNumber());
        buf.attribute("newCallNumber", mParticipator.getNewCallNumber());
        // The name is only sent along for participators that have a SIP account
        buf.attribute("name", TextUtils.isEmpty(mParticipator.getSipAccount())? "": mParticipator.getName());
        buf.attribute("email", mParticipator.getEmail());
        buf.rightAngleBracket();
        buf.closeElement("participator");
        buf.closeElement("updateParticipator");
        return buf;
    }
}
