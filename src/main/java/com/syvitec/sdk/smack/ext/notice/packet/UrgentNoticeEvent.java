/*
 * Carries one urgent notice pushed by the server. The event provider sets it after parsing, and it
 * is read back through getUrgentNotice.
 */
package com.syvitec.sdk.smack.ext.notice.packet;

import com.syvitec.sdk.notice.data.UrgentNotice;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class UrgentNoticeEvent extends NoticeBaseEvent {

    /**
     * Stays null until setUrgentNotice is called.
     */
    private UrgentNotice mUrgentNotice;

    public UrgentNoticeEvent() {

    }

    public UrgentNotice getUrgentNotice() {
        return mUrgentNotice;
    }

    public void setUrgentNotice(UrgentNotice notice) {
        mUrgentNotice = notice;
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder().toString();
    }
}
