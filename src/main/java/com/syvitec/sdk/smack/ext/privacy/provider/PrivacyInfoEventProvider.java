/*
 * Parses a jeEvent extension into an UpdatePropertyEvent: it scans forward to an updateProperty
 * element and records the key and value attributes of each property child inside it.
 */
package com.syvitec.sdk.smack.ext.privacy.provider;

import android.text.TextUtils;

import com.syvitec.sdk.smack.ext.privacy.packet.UpdatePropertyEvent;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PrivacyInfoEventProvider extends ExtensionElementProvider<UpdatePropertyEvent> {
	
	public PrivacyInfoEventProvider(){
		
	}

	@Override
	public UpdatePropertyEvent parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
		
		UpdatePropertyEvent event = new UpdatePropertyEvent();
		int eventType = parser.getEventType();
		while(true){
			
			if(eventType == XmlPullParser.START_TAG){
				if(parser.getName().equals("updateProperty")){
					
					// Reads the children of updateProperty and returns at its end tag or at
					// document end, so nothing after updateProperty in the event is read.
					while(true){
						eventType = parser.next();
						if(eventType == XmlPullParser.START_TAG){
							if(parser.getName().equals("property")){

								String key = parser.getAttributeValue("", "key");
								// A property with a missing or empty key is skipped; continue goes
								// straight back to parser.next.
								if(TextUtils.isEmpty(key))
									continue;
 								String value = parser.getAttributeValue("", "value");
								event.addProperty(key, value);
							}
							
						}else if(eventType == XmlPullParser.END_TAG){
							if(parser.getName().equals("updateProperty")){
								return event;
							}
						}
						if(eventType == XmlPullParser.END_DOCUMENT)
							return event;
					}
				}
			}else if(eventType == XmlPullParser.END_TAG){
				// Reaching the end of jeEvent without meeting updateProperty yields an empty
				// event.
				if(parser.getName().equals("jeEvent")){
					return event;
				}
			}
			eventType = parser.next();
			if(eventType == XmlPullParser.END_DOCUMENT){
				return event;
			}
		}
	}

}
