/*
 * Holds the video and conference-video flags of a privacy SIP configuration update event. Both
 * flags start false until their setters are called, and toString prints both.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

public class UpdatePrivacySipConfigEvent extends ConfEvent {
    private boolean mVideoEnabled = false;
    private boolean mConferenceVideoEnabled = false;

    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.mVideoEnabled = videoEnabled;
    }

    public boolean isConferenceVideoEnabled() {
        return mConferenceVideoEnabled;
    }

    public void setConferenceVideoEnabled(boolean conferenceVideoEnabled) {
        this.mConferenceVideoEnabled = conferenceVideoEnabled;
    }

    @Override
    public String toString() {
        return "UpdatePrivacySipConfigEvent{" +
                "mVideoEnabled=" + mVideoEnabled +
                ", mConferenceVideoEnabled=" + mConferenceVideoEnabled +
                '}';
    }
}
