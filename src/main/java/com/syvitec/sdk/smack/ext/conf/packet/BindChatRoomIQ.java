/*
 * Set-type IQ that sends a conference serial number inside a bindChatRoom element. The chat room
 * id is only set and read through accessors and is never written into the XML.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

public class BindChatRoomIQ extends ConfIQ {

    private String mConfSerial;
    private String mChatRoomId;

    /**
     * The no-argument form leaves the type at the IQ default and the serial number null.
     */
    public BindChatRoomIQ() {
        super();
    }

    public BindChatRoomIQ(String conferenceSN) {
        super();

        setType(Type.set);

        mConfSerial = conferenceSN;
    }

    public String getConfSerial() {
        return mConfSerial;
    }

    public void setConfSerial(String mConfSerial) {
        this.mConfSerial = mConfSerial;
    }

    public String getChatRoomId() {
        return mChatRoomId;
    }

    public void setChatRoomId(String chatRoomId) {
        this.mChatRoomId = chatRoomId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("bindChatRoom ");

        xml.element("serialNumber", mConfSerial);

        xml.closeElement("bindChatRoom ");

        return xml;
    }
}
