/*
 * Builds a set IQ that removes one participator, named by its numeric id, from the conference with
 * the given serial number.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

public class RemoveParticipatorIQ extends ConfIQ {

    private String mConfSerial ;
    private int mParticipatorId ;

    public RemoveParticipatorIQ(String serial, int id) {
        this.setType(Type.set);
        mConfSerial = serial ;
        mParticipatorId = id ;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();
        buf.openElement("removeParticipator");
        buf.element("serialNumber", mConfSerial);
        // The participator element has no children; its int id goes in an attribute, so the body
        // reads serialNumber then participator id.
        buf.halfOpenElement("participator");
        buf.attribute("id", mParticipatorId);
        buf.rightAngleBracket();
        buf.closeElement("participator");
        buf.closeElement("removeParticipator");
        return buf;
    }
}
