/*
 * Turns a simple-service reply into an ExternalLinkIQ or ExternalLinkCmsIQ, depending on which of
 * the two child elements appears first, and reads only the url inside it. parse scans events until
 * it meets externalLink or externalLinkCMS, hands the same parser to the matching helper and stops
 * at once. Each helper walks forward until that element's end tag.
 */
package com.syvitec.sdk.smack.ext.simple.provider;

import com.syvitec.sdk.smack.ext.simple.packet.BaseIQ;
import com.syvitec.sdk.smack.ext.simple.packet.ExternalLinkCmsIQ;
import com.syvitec.sdk.smack.ext.simple.packet.ExternalLinkIQ;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SimpleServiceIQProvider extends IQProvider<BaseIQ> {

    private static final String TAG = "SimpleServiceIQProvider";

    @Override
    public BaseIQ parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        // Returned as null when neither element appears before </jeExtension> or the end of the
        // document.
        BaseIQ baseIQ = null;
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("externalLink")) {
                    baseIQ = processExternalLinkUrl(parser);
                    // Breaks right after the helper returns, so the parser is left on
                    // </externalLink> and at most one child is parsed.
                    break;
                }
                if (parser.getName().equals("externalLinkCMS")) {
                    baseIQ = processExternalLinkCMS(parser);
                    break;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("jeExtension")) {
                    break;
                }
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

        }
        return baseIQ;
    }

    /**
     * Builds a fresh IQ, so the result also carries the recipient and get type set by the BaseIQ
     * constructor; only url is read, and other children are skipped.
     */
    public ExternalLinkIQ processExternalLinkUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        ExternalLinkIQ externalLinkIQ = new ExternalLinkIQ();
        int eventType = parser.next();

        while (true) {

            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("url")) {
                    // nextText reads the element's text and leaves the parser on </url>, so the
                    // following next() moves past it.
                    externalLinkIQ.setUrl(parser.nextText());
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("externalLink")) {
                    break;
                }
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return externalLinkIQ;
    }

    /**
     * Same walk as processExternalLinkUrl, ending at </externalLinkCMS>; publicAccountId keeps its
     * empty default.
     */
    public ExternalLinkCmsIQ processExternalLinkCMS(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        ExternalLinkCmsIQ externalLinkCmsIQ = new ExternalLinkCmsIQ();
        int eventType = parser.next();
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("url")) {
                    externalLinkCmsIQ.setUrl(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("externalLinkCMS")) {
                    break;
                }
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return externalLinkCmsIQ;
    }
}
