/*
 * Parses a callback jeExtension IQ. parse walks events until the jeExtension end tag and hands a
 * getEventTypes child to processGetEventTypes, which builds a GetEventTypesIQ from each
 * eventType's attribute and text. Null is returned when no getEventTypes child is present.
 */
package com.syvitec.sdk.smack.ext.callback.provider;

import com.syvitec.sdk.smack.ext.callback.packet.CallbackIQ;
import com.syvitec.sdk.smack.ext.callback.packet.GetEventTypesIQ;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 回调事件IQ解析器
 *
 */
public class CallbackIQProvider extends IQProvider<CallbackIQ> {
	
	@Override
	public CallbackIQ parse(XmlPullParser parser, int initalDepth) throws IOException, XmlPullParserException {
		CallbackIQ callbackIq = null;
		// Starts from the current event, not next, so the tag the parser already sits on is
		// examined too.
		int eventType = parser.getEventType();
		while (true) {
			switch (eventType) {
				case XmlPullParser.START_TAG : {
					if (parser.getName().equals("getEventTypes")) {
						callbackIq = processGetEventTypes(parser);
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					if(parser.getName().equals("jeExtension")) {
						return callbackIq;
					}
					break;
				}
			}
			eventType = parser.next();
			// If the document ends before the jeExtension end tag, whatever was built so far is
			// returned.
			if(eventType  == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return callbackIq;
	}
	
	
	private GetEventTypesIQ processGetEventTypes(XmlPullParser parser) throws IOException, XmlPullParserException {
		GetEventTypesIQ eventTypesIQ = new GetEventTypesIQ();
		int eventType = parser.next();
		while (true) {
			switch (eventType) {
				case XmlPullParser.START_TAG: {
					if (parser.getName().equals("eventType")) {
						String attribute = parser.getAttributeValue("", "attribute");
						// nextText reads the event name and leaves the parser on the eventType end
						// tag, so the following next moves past it.
						String event = parser.nextText();
						eventTypesIQ.addEventType(attribute, event);
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					if (parser.getName().equals("getEventTypes")) {
						return eventTypesIQ;
					}
				}
			}
			// Uses next rather than nextTag, so text between tags passes through the switch
			// without an exception.
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return eventTypesIQ;
	}
}
