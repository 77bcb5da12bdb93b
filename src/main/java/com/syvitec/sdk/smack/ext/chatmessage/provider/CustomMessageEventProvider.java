/*
 * Parses a custom message extension into a CustomMsgEvent, copying the text of its data and type
 * children until an element with the opening element's name is reached.
 */
package com.syvitec.sdk.smack.ext.chatmessage.provider;

import com.syvitec.sdk.smack.ext.chatmessage.packet.CustomMsgEvent;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @Description 描述:自定义消息provider
 */

public class CustomMessageEventProvider extends ExtensionElementProvider<CustomMsgEvent> {
    public static final String TAG = "CustomMessageEventProvider";
    @Override
    public CustomMsgEvent parse(XmlPullParser parser, int initialDepth) throws IOException,
            XmlPullParserException {
        CustomMsgEvent customMsgEvent = new CustomMsgEvent();
        String elementName = parser.getName();
        do {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // A child is read only when its text follows at once; an empty data or type
                // element leaves that field unset.
                if ("data".equals(tag) && (parser.next() == XmlPullParser.TEXT)) {
                    customMsgEvent.data = parser.getText();
                }
                if ("type".equals(tag) && (parser.next() == XmlPullParser.TEXT)) {
                    customMsgEvent.type = parser.getText();
                }
            }
        } while (!elementName.equals(parser.getName()));
        return customMsgEvent;
    }
}
