/*
 * Parses a callback jeEvent extension. parse scans forward for a subscribeEventModify child and
 * hands off to processSubscribeEventModify, which collects the action and attribute attributes and
 * the text of each eventType. The result is null when no such child appears.
 */
package com.syvitec.sdk.smack.ext.callback.provider;

import com.syvitec.sdk.smack.ext.callback.packet.CallbackEvent;
import com.syvitec.sdk.smack.ext.callback.packet.SubscribeEventModify;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 回调事件Event解析器
 *
 */
public class CallbackEventProvider extends ExtensionElementProvider<CallbackEvent> {
	
	@Override
	public CallbackEvent parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
		SubscribeEventModify modify = null;
		// Name of the element being parsed; the loop ends when the parser next reports this name,
		// normally at its closing tag.
		String tagName = parser.getName();
		int eventType = -1;
		while (true) {
			eventType = parser.next();
			switch (eventType) {
				case XmlPullParser.START_TAG : {
					if (parser.getName().equals("subscribeEventModify")) {
						modify = processSubscribeEventModify(parser);
					}
					break;
				}
			}
			// Checked after every event; on text events getName is null, so only a tag with this
			// name ends the loop.
			if(tagName.equals(parser.getName())) {
				break;
			}
		}
		return modify;
	}

	private SubscribeEventModify processSubscribeEventModify(XmlPullParser parser) throws IOException, XmlPullParserException {
		SubscribeEventModify modify = new SubscribeEventModify();
		int eventType = parser.next();
		while (true) {
			switch (eventType) {
				case XmlPullParser.START_TAG: {
					if (parser.getName().equals("eventType")) {
						String action = parser.getAttributeValue("", "action");
						String attribute = parser.getAttributeValue("", "attribute");
						// nextText consumes the event name and leaves the parser on the eventType
						// end tag.
						String value = parser.nextText();
						modify.addEventType(attribute, value, action);
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					if (parser.getName().equals("subscribeEventModify")) {
						return modify;
					}
				}
			}
			// nextTag skips whitespace between tags and throws if it meets other text.
			eventType = parser.nextTag();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return modify;
	}
}
