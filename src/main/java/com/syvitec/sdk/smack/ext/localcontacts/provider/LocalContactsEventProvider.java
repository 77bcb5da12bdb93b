/*
 * Parses a pushed jeEvent in the local-contacts namespace into an ApplySyncEvent. parse walks the
 * events from the current position until it meets an applySync start tag, which it hands to
 * processApplySync. If it meets the closing jeEvent first, it returns null. processApplySync reads
 * the localVersion attribute, then the from and jid attributes of an operator child, and stops at
 * the first end tag.
 */
package com.syvitec.sdk.smack.ext.localcontacts.provider;

import com.syvitec.sdk.smack.ext.localcontacts.packet.ApplySyncEvent;
import com.syvitec.sdk.smack.ext.localcontacts.packet.LocalContactsEvent;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LocalContactsEventProvider extends ExtensionElementProvider<LocalContactsEvent> {
    @Override
    public LocalContactsEvent parse(XmlPullParser parser, int depth) throws IOException, XmlPullParserException {
        // Never assigned, so null is returned whenever no applySync element appears.
        LocalContactsEvent event = null;

        int eventType = parser.getEventType();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("applySync")) {
                        return processApplySync(parser);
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

    private ApplySyncEvent processApplySync(XmlPullParser parser) throws IOException, XmlPullParserException {
        ApplySyncEvent applySyncEvent = new ApplySyncEvent();
        // An empty namespace reads unqualified attributes; a missing localVersion gives null.
        applySyncEvent.setVersion(parser.getAttributeValue("", "localVersion"));

        // Advancing first skips the applySync start tag itself, so the loop looks at its children.
        int eventType = parser.next();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("operator")) {
                        String operatorJid = parser.getAttributeValue("", "jid");
                        String localContactsType = parser.getAttributeValue("", "from");
                        applySyncEvent.setOperatorFrom(localContactsType);
                        applySyncEvent.setOperatorJid(operatorJid);
                    }
                    break;
                // Any end tag ends parsing. For <applySync localVersion="3"><operator
                // from="client" jid="a@b"/></applySync>, the self-closing operator yields
                // START_TAG then END_TAG. The event returns with version 3, from client and jid
                // a@b, and the parser sits on operator's end tag.
                case XmlPullParser.END_TAG:
                    return applySyncEvent;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return applySyncEvent;
    }
}
