/*
 * Set-type IQ that changes one participator, chosen by numeric id, in a conference. The new role
 * and name are sent as attributes of a single participator element.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import com.syvitec.sdk.conf.type.MemberRole;

public class ModifyParticipatorIQ extends ConfIQ {

    private String mConfSerial;
    private int mParticipatorId;
    private MemberRole mRole;
    private String mName;

    public ModifyParticipatorIQ(String conferenceSN, int participatorId) {
        super();

        setType(Type.set);

        mConfSerial = conferenceSN;
        mParticipatorId = participatorId;
    }

    /**
     * Must be called before the IQ is serialized, because serialization calls getValue() on the
     * role.
     */
    public void setRole(MemberRole role) {
        this.mRole = role;
    }

    /**
     * Role and name are set only through these setters, never by the constructor.
     */
    public void setName(String name) {
        this.mName = name;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("modifyParticipator");

        xml.element("serialNumber", mConfSerial);

        xml.halfOpenElement("participator");
        xml.attribute("id", mParticipatorId);
        xml.attribute("role", mRole.getValue());
        xml.attribute("name", mName);
        xml.rightAngleBracket();

        xml.closeElement("participator");

        xml.closeElement("modifyParticipator");

        return xml;
    }
}
