/*
 * Turns a pushed jeEvent in the notice namespace into an UrgentNoticeEvent or an
 * UrgentNoticeConfirmedEvent. parse scans from the current position. An urgentNotice start tag
 * goes to UrgentNotice.fromXmlPullParser, and an urgentNoticeConfirmed start tag goes to
 * processConfirmedEvent. If neither appears before the closing jeEvent, an UrgentNoticeEvent with
 * no notice is returned. processConfirmedEvent collects the noticeId text until its own closing
 * tag.
 */
package com.syvitec.sdk.smack.ext.notice.provider;

import com.syvitec.sdk.notice.data.UrgentNotice;
import com.syvitec.sdk.smack.ext.notice.packet.NoticeBaseEvent;
import com.syvitec.sdk.smack.ext.notice.packet.UrgentNoticeConfirmedEvent;
import com.syvitec.sdk.smack.ext.notice.packet.UrgentNoticeEvent;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NoticeEventProvider extends ExtensionElementProvider<NoticeBaseEvent> {

    @Override
    public NoticeBaseEvent parse(XmlPullParser parser, int depth) throws IOException, XmlPullParserException {
        // Created up front, so every fallback return gives an empty event rather than null.
        UrgentNoticeEvent urgentNoticeEvent = new UrgentNoticeEvent();
        NoticeBaseEvent event = urgentNoticeEvent;

        int eventType = parser.getEventType();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("urgentNotice")) {
                        UrgentNotice notice = UrgentNotice.fromXmlPullParser(parser, "urgentNotice");
                        urgentNoticeEvent.setUrgentNotice(notice);
                        // Returns right after the notice is read, leaving the rest of jeEvent
                        // unconsumed by this method.
                        return event;
                    } else if (parser.getName().equals("urgentNoticeConfirmed")) {
                        return processConfirmedEvent(parser);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("jeEvent")) {
                        return event;
                    }
                    break;
            }

            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return event;
    }

    public NoticeBaseEvent processConfirmedEvent(XmlPullParser parser) throws IOException, XmlPullParserException {
        UrgentNoticeConfirmedEvent crg = new UrgentNoticeConfirmedEvent();
        // Starts on the current event, the urgentNoticeConfirmed start tag itself, which matches
        // neither case and is skipped.
        int eventType = parser.getEventType();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("noticeId")) {
                        // nextText leaves the parser on noticeId's end tag, which the loop passes
                        // over because only urgentNoticeConfirmed ends it. A second noticeId would
                        // overwrite the first.
                        crg.setId(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("urgentNoticeConfirmed")) {
                        return crg;
                    }
                    break;
            }

            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return crg;
    }
}
