/*
 * Parses a token reply into a GetTokenIQ. parse scans the whole jeExtension element and hands each
 * getToken start tag to processGetToken. processGetToken copies the token, refreshToken, deadline
 * and timeout texts into a new GetTokenIQ and stops at the getToken end tag. The result is null
 * when the reply holds no getToken element. If several are present, the last one parsed wins.
 */
package com.syvitec.sdk.smack.ext.token.provider;

import com.syvitec.sdk.smack.ext.token.packet.GetTokenIQ;
import com.syvitec.sdk.smack.ext.token.packet.TokenIQ;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TokenIQProvider extends IQProvider<TokenIQ> {

    @Override
    public TokenIQ parse(XmlPullParser xmlPullParser, int i) throws IOException, XmlPullParserException {
        // Starts from the parser's current event rather than calling next, so a getToken start tag
        // at the current position is not skipped.
        int eventType = xmlPullParser.getEventType();
        TokenIQ getTokenIQ = null;
        while (true) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (xmlPullParser.getName().equals("getToken")) {
                        // Unlike the strategy provider, this does not return here. The loop keeps
                        // going until the jeExtension end tag, so the parser ends on the element's
                        // closing tag.
                        getTokenIQ = processGetToken(xmlPullParser);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (xmlPullParser.getName().equals("jeExtension")) {
                        return getTokenIQ;
                    }
                    break;
            }
            eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return getTokenIQ;
            }
        }
    }

    private TokenIQ processGetToken(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        GetTokenIQ getTokenIQ = new GetTokenIQ();
        // Calls next first to move past the getToken start tag. Unknown child elements are stepped
        // over because none of the name checks match them.
        int eventType = xmlPullParser.next();
        while (true) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (xmlPullParser.getName().equals("token")) {
                        getTokenIQ.setToken(xmlPullParser.nextText());
                    } else if (xmlPullParser.getName().equals("refreshToken")) {
                        getTokenIQ.setRefreshToken(xmlPullParser.nextText());
                    } else if (xmlPullParser.getName().equals("deadline")) {
                        getTokenIQ.setDeadline(xmlPullParser.nextText());
                    } else if(xmlPullParser.getName().equals("timeout")) {
                        try {
                            // Long.valueOf("600") sets 600. Text such as "abc" or "" throws
                            // NumberFormatException, which is printed, and the default 1800000 is
                            // kept.
                            getTokenIQ.setTimeOut(Long.valueOf(xmlPullParser.nextText()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    // Returning at this end tag hands control back to parse, which then moves on
                    // to the jeExtension end tag.
                    if (xmlPullParser.getName().equals("getToken")) {
                        return getTokenIQ;
                    }
                    break;
            }
            eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return getTokenIQ;
            }
        }
    }
}
