/*
 * Parses incoming jeExtension IQs in the local-contacts namespace. When a sync child appears it
 * yields a fresh LocalContactsSyncIQ; otherwise it returns null once the closing jeExtension tag
 * or the document end is reached.
 */
package com.syvitec.sdk.smack.ext.localcontacts.provider;

import com.syvitec.sdk.smack.ext.localcontacts.packet.LocalContactsIQ;
import com.syvitec.sdk.smack.ext.localcontacts.packet.LocalContactsSyncIQ;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LocalContactsIQProvider  extends IQProvider<LocalContactsIQ> {
    @Override
    public LocalContactsIQ parse(XmlPullParser parser, int depth) throws IOException, XmlPullParserException {
        LocalContactsIQ iq = null;
        int eventType = parser.getEventType();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("sync")) {
                        return processApplySync(parser);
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

    /**
     * The returned IQ carries only constructor defaults: empty version, id and URL, from "client"
     * and the current user's JID. The parser position is not advanced here.
     */
    private LocalContactsIQ processApplySync(XmlPullParser parser) {
        return new LocalContactsSyncIQ();
    }
}
