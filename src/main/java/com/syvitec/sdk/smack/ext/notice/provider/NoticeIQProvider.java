/*
 * Parses notice-namespace jeExtension IQs into a GetUrgentNoticeIQ holding the returned notices.
 * parse looks for a getUrgentNotices start tag and hands it to processUrgentNoticeIQ. If the
 * closing jeExtension or the document end comes first, it returns null. processUrgentNoticeIQ adds
 * one UrgentNotice per item child and stops at the closing getUrgentNotices.
 */
package com.syvitec.sdk.smack.ext.notice.provider;

import com.syvitec.sdk.notice.data.UrgentNotice;
import com.syvitec.sdk.smack.ext.notice.packet.BaseIQ;
import com.syvitec.sdk.smack.ext.notice.packet.GetUrgentNoticeIQ;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NoticeIQProvider extends IQProvider<BaseIQ> {

    @Override
    public BaseIQ parse(XmlPullParser parser, int depth) throws IOException, XmlPullParserException {
        // Never assigned, so null is the result when no getUrgentNotices element is found.
        GetUrgentNoticeIQ iq = null;
        int eventType = parser.getEventType();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("getUrgentNotices")) {
                        return processUrgentNoticeIQ(parser);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("jeExtension")) {
                        return iq;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return iq;
    }

    private GetUrgentNoticeIQ processUrgentNoticeIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The new IQ keeps its constructor defaults for the filter and paging fields; only its
        // list is filled.
        GetUrgentNoticeIQ getUrgentNoticeIQ = new GetUrgentNoticeIQ();
        // Advancing first moves past the getUrgentNotices start tag, so the loop starts at its
        // children.
        int eventType = parser.next();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Only item elements become notices; any other child is passed over.
                    if (parser.getName().equals("item")) {
                        getUrgentNoticeIQ.addUrgentNoticeItem(UrgentNotice.fromXmlPullParser(parser, "item"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("getUrgentNotices")) {
                        return getUrgentNoticeIQ;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return getUrgentNoticeIQ;
    }
}
