/*
 * Parses replies from the top-contact service into TopContactIQ objects. parse scans from the
 * current event until the jeExtension end tag and sends queryTopContact to
 * processTopContactQueryIQ and queryVersion to processTopContactQueryVersionIQ. Each helper builds
 * a fresh IQ, reads its children, and returns on the element's own end tag, which leaves the outer
 * loop to advance past it. The result type depends on which element the reply contains, and it is
 * null when neither appears.
 */
package com.syvitec.sdk.smack.ext.topcontact.provider;

import com.syvitec.sdk.smack.ext.topcontact.packet.TopContactIQ;
import com.syvitec.sdk.smack.ext.topcontact.packet.TopContactQueryIQ;
import com.syvitec.sdk.smack.ext.topcontact.packet.TopContactQueryVersionIQ;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TopContactIQProvider extends IQProvider<TopContactIQ> {
	private static final String TAG = "TopContactIQProvider";

	public TopContactIQProvider() {
		super();
	}

	@Override
	public TopContactIQ parse(XmlPullParser parser, int initialDepth) throws IOException,
			XmlPullParserException {
		TopContactIQ returnValue = null;
		
	    // Reading getEventType instead of calling next examines the event the parser already sits
	    // on first.
	    int eventType = parser.getEventType();
	    
	    do {
	        if (eventType == XmlPullParser.START_TAG) {
	            if (parser.getName().equals("queryTopContact")) {
	                returnValue = processTopContactQueryIQ(parser, parser.getName());
	            } else if(parser.getName().equals("queryVersion")) {
	                returnValue = processTopContactQueryVersionIQ(parser, parser.getName());
	            }
	        } else if (eventType == XmlPullParser.END_TAG) {
	            // The helpers consume their own end tags, so this matches only the jeExtension
	            // close.
	            if (parser.getName().equals("jeExtension")) {
	                return returnValue;
	            }
	        }
	        eventType = parser.next();
	    }
	    while (eventType != XmlPullParser.END_DOCUMENT);

	    // Reached only when END_DOCUMENT comes before a jeExtension end tag.
	    return returnValue;
	}

	private TopContactIQ processTopContactQueryVersionIQ(XmlPullParser parser,
			String endTagName) throws IOException, XmlPullParserException {
		// Uses the no-argument constructor, so the version stays the empty string unless a version
		// element is found.
		TopContactQueryVersionIQ topContactVersionIQ = new TopContactQueryVersionIQ();
	    int eventType = parser.next();
	    
	    do {
	        if (eventType == XmlPullParser.START_TAG) {
	            if (parser.getName().equals("version")) {
	            	// nextText moves the parser to the version end tag, and the loop's next call
	            	// continues from there.
	            	topContactVersionIQ.setQueryVersion(parser.nextText());
	            }
	        } else if (eventType == XmlPullParser.END_TAG) {
	            if (parser.getName().equals(endTagName)) {
	                return topContactVersionIQ;
	            }
	        }
	        eventType = parser.next();
	    }
	    while (eventType != XmlPullParser.END_DOCUMENT);

	    return topContactVersionIQ;
	}

	/**
	 * Public, unlike the version helper, but it is driven the same way: parse calls it with the
	 * parser sitting on queryTopContact.
	 */
	public TopContactQueryIQ processTopContactQueryIQ(XmlPullParser parser,
			String endTagName) throws IOException, XmlPullParserException {
		TopContactQueryIQ topContactQueryIQ = new TopContactQueryIQ();
		// Creating both lists up front means a reply with no children yields empty lists rather
		// than null.
		topContactQueryIQ.topContacts = new ArrayList<String>();
		topContactQueryIQ.topChatRooms = new ArrayList<String>();
	    int eventType = parser.next();
	    
	    do {
	        if (eventType == XmlPullParser.START_TAG) {
	        	// Children are sorted into chat rooms or contacts by element name; a missing jid
	        	// attribute adds null.
	        	if (parser.getName().equals("topChatRoom")) {
	        		String jid = parser.getAttributeValue("", "jid");
	        		topContactQueryIQ.topChatRooms.add(jid);
	        	} else if (parser.getName().equals("topContact")) {
	        		String jid = parser.getAttributeValue("", "jid");
					topContactQueryIQ.topContacts.add(jid);
				}
	        } else if (eventType == XmlPullParser.END_TAG) {
	            if (parser.getName().equals(endTagName)) {
	                return topContactQueryIQ;
	            }
	        }
	        eventType = parser.next();
	    }
	    while (eventType != XmlPullParser.END_DOCUMENT);

	    return topContactQueryIQ;
	}
}
