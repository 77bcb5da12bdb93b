/*
 * Builds a set IQ that creates a video conference. It names the conference serial number, a
 * participator and a monitored participator by id, and a controlVideo integer that stays 0 unless
 * setControlVideo is called before serialization. The four-argument constructor first chains to
 * the no-argument one, which applies the set type, then fills the fields.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

public class VideoConferenceCreateIQ extends ConfIQ {
    private int controlVideo = 0 ;
    /**
     * Both ids default to -1 and are written unchanged, so an instance made with the no-argument
     * constructor sends id values of -1.
     */
    private int participatorId = -1 ;
    private int participatorMonitoredId = -1 ;


    private String mSerialNumber ;
    private String mConferenceId ;

    private int mSSRC ;

    public VideoConferenceCreateIQ() {
        setType(Type.set);
    }

    public VideoConferenceCreateIQ(String serial, String confId, int participatorId,
            int participatorMonitoredId) {
        this();
        mSerialNumber = serial ;
        mConferenceId = confId ;
        this.participatorId = participatorId ;
        this.participatorMonitoredId = participatorMonitoredId ;
    }

    public void setControlVideo(int controlVideo) {
        this.controlVideo = controlVideo;
    }

    public int getSSRC() {
        return mSSRC;
    }

    public void setSSRC(int mSSRC) {
        this.mSSRC = mSSRC;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();
        buf.openElement("createVideoConference");
        // controlVideo is sent as element text, so the int is turned into a string, for example 1
        // becomes "1".
        buf.element("controlVideo", String.valueOf(controlVideo));
        buf.element("serialNumber", mSerialNumber);
        buf.halfOpenElement("participator");
        buf.attribute("id", participatorId);
        // Each participator element is closed as empty right after its id attribute, so it carries
        // no child content.
        buf.closeEmptyElement();
        buf.halfOpenElement("participatorMonitored");
        buf.attribute("id", participatorMonitoredId);
        buf.closeEmptyElement();
        buf.closeElement("createVideoConference");
        return buf;
    }
}
