/*
 * Parses a jeExtension strategy reply into a SetPacketStrategy. parse steps through events from
 * the parser's current position until it meets a setPacketStrategy start tag, then hands off to
 * processPacketStrategy. processPacketStrategy reads the pushToken text and stops at the matching
 * end tag. If the jeExtension end tag or the end of the document comes first, the result is null.
 */
package com.syvitec.sdk.smack.ext.strategy.provider;

import com.syvitec.sdk.smack.ext.strategy.packet.BaseIQ;
import com.syvitec.sdk.smack.ext.strategy.packet.SetPacketStrategy;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StrategyIQProvider extends IQProvider<BaseIQ> {

    private static final String TAG = "StrategyIQProvider";

    @Override
    public BaseIQ parse(XmlPullParser xmlPullParser, int i) throws IOException, XmlPullParserException {
        int eventType = xmlPullParser.getEventType();
        SetPacketStrategy setPacketStrategy = null;
        while (true) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Returns as soon as the setPacketStrategy element is handled. The parser is
                    // then left on that element's end tag, and the remaining events are left for
                    // the caller.
                    if (xmlPullParser.getName().equals("setPacketStrategy")) {
                        setPacketStrategy = processPacketStrategy(xmlPullParser);
                        return setPacketStrategy;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (xmlPullParser.getName().equals("jeExtension")) {
                        return setPacketStrategy;
                    }
                    break;
            }
            eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return setPacketStrategy;
            }
        }
    }

    public SetPacketStrategy processPacketStrategy(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        // Only pushToken is read from the reply; every other field keeps its constructor default.
        SetPacketStrategy setPacketStrategy = new SetPacketStrategy();
        // Moves past the setPacketStrategy start tag first, so that the end-tag check below cannot
        // match too early.
        int eventType = xmlPullParser.next();
        while (true) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (xmlPullParser.getName().equals("pushToken")) {
                        // nextText consumes the text and moves to the pushToken end tag, which the
                        // switch ignores because the name differs.
                        setPacketStrategy.setPushToken(xmlPullParser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (xmlPullParser.getName().equals("setPacketStrategy")) {
                        return setPacketStrategy;
                    }
                    break;
            }
            eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return setPacketStrategy;
            }
        }
    }
}
