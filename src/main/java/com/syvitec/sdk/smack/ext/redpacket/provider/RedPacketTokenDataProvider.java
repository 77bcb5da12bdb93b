/*
 * Parses a red-packet reply into a RedPacketTokenDataIQ. It scans the pull parser's events until
 * the getToken element appears, then hands the parser to a helper that reads the partner,
 * timestamp and sign children up to the matching end tag. The helper consumes events from the
 * shared parser, so the outer loop resumes after </getToken>.
 */
package com.syvitec.sdk.smack.ext.redpacket.provider;

import com.syvitec.sdk.smack.ext.redpacket.packet.BaseRedPacketIQ;
import com.syvitec.sdk.smack.ext.redpacket.packet.RedPacketTokenData;
import com.syvitec.sdk.smack.ext.redpacket.packet.RedPacketTokenDataIQ;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RedPacketTokenDataProvider extends IQProvider<BaseRedPacketIQ> {

    @Override
    public BaseRedPacketIQ parse(XmlPullParser parser, int initialDepth)
            throws IOException, XmlPullParserException {
        // Starts from the current event rather than advancing, so a parser already on a start tag
        // is examined first.
        int eventType = parser.getEventType();
        // Stays null when no getToken element occurs before </jeExtension> or the end of the
        // document; if several occur, the last one wins.
        RedPacketTokenDataIQ redPacketTokenDataIQ = null;

        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("getToken")) {
                    redPacketTokenDataIQ = processRedPacketTokenDataIQ(parser, parser.getName());
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(BaseRedPacketIQ.ELEMENT)) {
                    break;
                }
            }

            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        return redPacketTokenDataIQ;
    }

    /**
     * Children other than partner, timestamp and sign are skipped; the loop ends at the end tag
     * named by tag, so the caller passes getToken.
     */
    public RedPacketTokenDataIQ processRedPacketTokenDataIQ(XmlPullParser parser, String tag)
            throws IOException, XmlPullParserException {
        RedPacketTokenDataIQ redPacketTokenDataIQ = new RedPacketTokenDataIQ();
        RedPacketTokenData redPacketTokenData = new RedPacketTokenData();
        redPacketTokenDataIQ.setGetToken(redPacketTokenData);

        int eventType = parser.next();
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("partner")) {
                    // Advances one event and keeps the value only if it is text, so an empty
                    // <partner/> leaves the field unset; timestamp and sign follow the same rule.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        redPacketTokenData.setPartner(parser.getText());
                    }
                } else if (parser.getName().equals("timestamp")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        redPacketTokenData.setTimestamp(parser.getText());
                    }
                } else if (parser.getName().equals("sign")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        redPacketTokenData.setSign(parser.getText());
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(tag)) {
                    break;
                }
            }

            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return redPacketTokenDataIQ;
    }
}
