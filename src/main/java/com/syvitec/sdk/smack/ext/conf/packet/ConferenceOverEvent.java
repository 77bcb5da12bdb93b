/*
 * Event extension that only carries a Conference object, which is set through setConference and is
 * null until then.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import com.syvitec.sdk.conf.Conference;

public class ConferenceOverEvent extends ConfEvent {

    private Conference mConference;

    public ConferenceOverEvent() {
        super();
    }

    public Conference getConference() {
        return mConference;
    }

    public void setConference(Conference mConference) {
        this.mConference = mConference;
    }

}
