/*
 * Parses privacy-extension IQ replies into the matching BaseIQ subclass. parse walks the events
 * until the first recognised child: getSystemProperty, isForcePwdChange or isForceBindMobile. It
 * then hands the parser to the matching helper, which reads children up to that element's end tag
 * and returns a filled instance. If no such child appears before jeExtension closes or the
 * document ends, parse returns null.
 */
package com.syvitec.sdk.smack.ext.privacy.provider;

import android.text.TextUtils;

import com.syvitec.sdk.smack.ext.privacy.packet.BaseIQ;
import com.syvitec.sdk.smack.ext.privacy.packet.IsForceBindMobileIQ;
import com.syvitec.sdk.smack.ext.privacy.packet.IsForcePwdChangeIQ;
import com.syvitec.sdk.smack.ext.privacy.packet.SystemPropertyIQ;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PrivacyInfoIQProvider extends IQProvider<BaseIQ> {

    public PrivacyInfoIQProvider() {

    }

    @Override
    public BaseIQ parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException {

        // Never assigned, so it is returned, as null, only when no recognised child was found.
        BaseIQ baseIQ = null;
        int eventType = parser.getEventType();
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("getSystemProperty")) {
                    // Each helper stops at its element's closing tag or at document end, and parse
                    // returns right away without reading further.
                    return processSystemPropertyIQ(parser);
                } else if (parser.getName().equals("isForcePwdChange")) {
                    return processForcePwdChangeIQ(parser);
                } else if (parser.getName().equals("isForceBindMobile")) {
                    return processForceBindMobileIQ(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("jeExtension")) {
                    break;
                }
            }
            // Advancing only after the checks lets the first pass test the parser's current event,
            // which may already be the start tag when parse is entered.
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return baseIQ;
    }

    private SystemPropertyIQ processSystemPropertyIQ(XmlPullParser parser) throws IOException, XmlPullParserException{
        SystemPropertyIQ systemPropertyIQ = new SystemPropertyIQ();
        // Steps past the getSystemProperty start tag first, so the loop sees only its children and
        // its own end tag.
        int eventType = parser.next();
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("property")) {
                    String name = parser.getAttributeValue("", "key");
                    // Properties with a missing or empty key are dropped; a missing value is
                    // stored as an empty string by addProperty.
                    if (!TextUtils.isEmpty(name)) {
                        String value = parser.getAttributeValue("", "value");
                        systemPropertyIQ.addProperty(name, value);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Property end tags also reach this branch, but only the getSystemProperty end tag
                // stops the loop.
                if (parser.getName().equals("getSystemProperty")) {
                    break;
                }
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) break;
        }
        return systemPropertyIQ;
    }

    private IsForcePwdChangeIQ processForcePwdChangeIQ(XmlPullParser parser) throws IOException, XmlPullParserException{
        IsForcePwdChangeIQ forcePwdChangeIQ = new IsForcePwdChangeIQ();
        int eventType = parser.next();
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("isForce")) {
                    boolean isForce = false;
                    try{
                        // nextText moves to the isForce end tag, and Boolean.valueOf gives true
                        // only for "true" in any letter case, so text such as "1" or "yes" gives
                        // false.
                        isForce = Boolean.valueOf(parser.nextText());
                    }catch(ClassCastException  e){
                        ;
                    }
                    forcePwdChangeIQ.setIsForce(isForce);
                } else if (parser.getName().equals("text")) {
                    // If no text element arrives, the empty string set by the constructor stays.
                    forcePwdChangeIQ.setText(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("isForcePwdChange")) {
                    break;
                }
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) break;
        }
        return forcePwdChangeIQ;
    }

    private IsForceBindMobileIQ processForceBindMobileIQ(XmlPullParser parser) throws IOException, XmlPullParserException{
        IsForceBindMobileIQ iqBindMobileIQ = new IsForceBindMobileIQ();
        int eventType = parser.next();
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("isForce")) {
                    boolean isForce = false;
                    try{
                        // Parsed the same way as for password change: "TRUE" gives true, "1" gives
                        // false.
                        isForce = Boolean.valueOf(parser.nextText());
                    }catch(ClassCastException  e){
                        ;
                    }
                    iqBindMobileIQ.setForce(isForce);
                } else if (parser.getName().equals("text")) {
                    // The three text elements hold the prompt for each locale; any that is absent
                    // leaves its field null.
                    iqBindMobileIQ.setText(parser.nextText());
                } else if (parser.getName().equals("text_zh-TW")){
                    iqBindMobileIQ.setTextTW(parser.nextText());
                } else if (parser.getName().equals("text_en-US")) {
                    iqBindMobileIQ.setTextUS(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("isForceBindMobile")) {
                    break;
                }
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) break;
        }
        return iqBindMobileIQ;
    }
}
