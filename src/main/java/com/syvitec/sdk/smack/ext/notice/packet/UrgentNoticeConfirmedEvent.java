package com.syvitec.sdk.smack.ext.notice.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Push saying an urgent notice was confirmed (urgentNoticeConfirmed), e.g. on another client of
 * the same user; carries the notice id.
 */
public class UrgentNoticeConfirmedEvent extends NoticeBaseEvent {

    private String mId;

    public UrgentNoticeConfirmedEvent() {
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * Empty serialization; this event is only received.
     */
    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder().toString();
    }
}
