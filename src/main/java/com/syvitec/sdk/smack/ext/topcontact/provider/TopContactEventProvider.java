/*
 * Turns a top-contact jeEvent extension into a TopContactAddOrDelEvent. parse walks events until
 * the jeEvent end tag and passes each addTopContacts or deleteTopContacts block to
 * processAddOrDelTopContacts. That helper collects the jid attribute of every topContact and
 * topChatRoom child and stops on the block's own end tag. With several blocks the last one wins,
 * and with none the result is null.
 */
package com.syvitec.sdk.smack.ext.topcontact.provider;

import com.syvitec.sdk.smack.ext.topcontact.packet.TopContactAddOrDelEvent;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TopContactEventProvider extends
		ExtensionElementProvider<TopContactAddOrDelEvent> {
	
	@Override
	public TopContactAddOrDelEvent parse(XmlPullParser xmlPullParser, int depth) throws IOException,
			XmlPullParserException {
		TopContactAddOrDelEvent addOrDelTopContactsEvent = null;
		while (true) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (xmlPullParser.getName().equals("addTopContacts")) {
                	// Passing the current element name as endTagName lets the helper stop on the
                	// matching close, here addTopContacts.
                	addOrDelTopContactsEvent = processAddOrDelTopContacts(xmlPullParser, xmlPullParser.getName(), TopContactAddOrDelEvent.ADD);
                } else if (xmlPullParser.getName().equals("deleteTopContacts")) {
                	addOrDelTopContactsEvent = processAddOrDelTopContacts(xmlPullParser, xmlPullParser.getName(), TopContactAddOrDelEvent.DELETE);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only the name is checked, so any end tag called jeEvent ends the walk whatever
                // its depth.
                if (xmlPullParser.getName().equals("jeEvent")) {
                    break;
                }
            }
        }
		return addOrDelTopContactsEvent;
	}
	
	private TopContactAddOrDelEvent processAddOrDelTopContacts(XmlPullParser parser, String endTagName, int type)
	        throws IOException, XmlPullParserException {
		TopContactAddOrDelEvent addOrDelTopContactsEvent = new TopContactAddOrDelEvent(type);
	    // Advancing first skips the block's own start tag. The loop then runs until the matching
	    // end tag, or until END_DOCUMENT if that tag never appears.
	    int eventType = parser.next();
	    do {
	        if (eventType == XmlPullParser.START_TAG) {
	            if (parser.getName().equals("topContact") 
	            		|| parser.getName().equals("topChatRoom")) {
	                // A child without a jid attribute adds null to the list.
	                String jid = parser.getAttributeValue("", "jid");
	                addOrDelTopContactsEvent.addJids(jid);
	            }
	        } else if (eventType == XmlPullParser.END_TAG) {
	            // Returning on the end tag lets the outer loop's next call move past the block.
	            if (parser.getName().equals(endTagName)) {
	                // stay on the end tag so the caller can continue from here
	                return addOrDelTopContactsEvent;
	            }
	        }
	        eventType = parser.next();
	    }
	    while (eventType != XmlPullParser.END_DOCUMENT);
	    return addOrDelTopContactsEvent;
	}
}
