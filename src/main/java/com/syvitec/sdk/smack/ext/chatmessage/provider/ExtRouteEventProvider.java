/*
 * Reads an extRoute element into an ExtRouteEvent by copying its fromOri and toOri attributes.
 * Parsing walks forward from the parser's current position and returns at the matching extRoute
 * end tag, so the parser is left on that tag.
 */
package com.syvitec.sdk.smack.ext.chatmessage.provider;

import com.syvitec.sdk.smack.ext.chatmessage.packet.ExtRouteEvent;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Description:extRoute 事件解析器
 */

public class ExtRouteEventProvider extends ExtensionElementProvider<ExtRouteEvent> {
    private static final String TAG = "ExtRouteEventProvider";

    @Override
    public ExtRouteEvent parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        ExtRouteEvent extRouteEvent = new ExtRouteEvent();
        // Starts from the current event instead of calling next(), so the extRoute start tag the
        // parser already sits on is examined and its attributes are read.
        int eventType = parser.getEventType();
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("extRoute")) {
                    // Attributes are looked up with no namespace; a missing one comes back as null
                    // and is stored as null.
                    String fromOri = parser.getAttributeValue("", "fromOri");
                    String toOri = parser.getAttributeValue("", "toOri");
                    extRouteEvent.setFromOri(fromOri);
                    extRouteEvent.setToOri(toOri);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("extRoute")) {
                    return extRouteEvent;
                }
            }
            eventType = parser.next();
        }
    }
}
