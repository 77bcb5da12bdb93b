/*
 * Set-type IQ that chooses the main video of one conference. It sends the serial number, a
 * participator element carrying only an id attribute, and a video type.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

public class ConferenceSetMainVideoIQ extends ConfIQ {

    private String mConfSN;

    private int mParticipatorId;
    private int mVideoType;

    public ConferenceSetMainVideoIQ() {
        super();

        // When the setters are not called, participator id -1 and video type 0 are sent, giving
        // for example <participator id='-1'/> and <videoType>0</videoType>.
        mParticipatorId = -1;
        mVideoType = 0;
        setType(Type.set);
    }

    public ConferenceSetMainVideoIQ(String conferenceSN) {
        this();

        mConfSN = conferenceSN;
    }

    public void setParticipatorId(int participatorId) {
        this.mParticipatorId = participatorId;
    }

    public void setVideoType(int videoType) {
        this.mVideoType = videoType;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        xml.openElement("setMainVideo");
        xml.element("serialNumber", mConfSN);

        // closeEmptyElement ends the tag with />, so this participator element has no body.
        xml.halfOpenElement("participator").attribute("id", mParticipatorId).closeEmptyElement();

        xml.element("videoType", String.valueOf(mVideoType));
        xml.closeElement("setMainVideo");

        return xml;
    }
}
