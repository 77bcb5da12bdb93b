package com.syvitec.sdk.smack.ext.friends.provider;

import com.syvitec.sdk.friends.FriendApplyMessage;
import com.syvitec.sdk.smack.ext.friends.packet.CheckFriendApply;
import com.syvitec.sdk.smack.ext.friends.packet.FriendDoAcceptEvent;
import com.syvitec.sdk.smack.ext.friends.packet.FriendDoApplyEvent;
import com.syvitec.sdk.smack.ext.friends.packet.FriendDoCancelEvent;
import com.syvitec.sdk.smack.ext.friends.packet.FriendDoDeleteEvent;
import com.syvitec.sdk.smack.ext.friends.packet.FriendDoRefuseEvent;
import com.syvitec.sdk.smack.ext.friends.packet.FriendEvent;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedAcceptApplyEvent;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedApplyEvent;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedCancelApplyEvent;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedDeleteEvent;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedRefuseApplyEvent;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the friend pushes (&lt;jeEvent xmlns="je:eim:friend"&gt;); the child element picks the
 * event class. Returns null when the event holds no known element.
 */
public class FriendEventProvider extends ExtensionElementProvider<FriendEvent> {

    @Override
    public FriendEvent parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        FriendEvent event = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (CheckFriendApply.CHILD_ELEMENT.equals(name)) {
                    event = processCheckFriendApply(parser);
                } else {
                    FriendEvent userEvent = createUserEvent(name);
                    if (userEvent != null) {
                        event = processUserEvent(parser, userEvent);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (FriendEvent.ELEMENT.equals(parser.getName()) && parser.getDepth() == initialDepth) {
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return event;
    }

    private static FriendEvent createUserEvent(String name) {
        switch (name) {
            case ReceivedApplyEvent.CHILD_ELEMENT:
                return new ReceivedApplyEvent();
            case ReceivedCancelApplyEvent.CHILD_ELEMENT:
                return new ReceivedCancelApplyEvent();
            case ReceivedAcceptApplyEvent.CHILD_ELEMENT:
                return new ReceivedAcceptApplyEvent();
            case ReceivedRefuseApplyEvent.CHILD_ELEMENT:
                return new ReceivedRefuseApplyEvent();
            case ReceivedDeleteEvent.CHILD_ELEMENT:
                return new ReceivedDeleteEvent();
            case FriendDoApplyEvent.CHILD_ELEMENT:
                return new FriendDoApplyEvent();
            case FriendDoCancelEvent.CHILD_ELEMENT:
                return new FriendDoCancelEvent();
            case FriendDoAcceptEvent.CHILD_ELEMENT:
                return new FriendDoAcceptEvent();
            case FriendDoRefuseEvent.CHILD_ELEMENT:
                return new FriendDoRefuseEvent();
            case FriendDoDeleteEvent.CHILD_ELEMENT:
                return new FriendDoDeleteEvent();
            default:
                return null;
        }
    }

    /**
     * Reads &lt;user jid="..."/&gt; (and, for an application, &lt;desc&gt;) up to the event's
     * own end tag.
     */
    private FriendEvent processUserEvent(XmlPullParser parser, FriendEvent event) throws IOException, XmlPullParserException {
        String endTag = parser.getName();
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if ("user".equals(parser.getName())) {
                    event.setUserJid(parser.getAttributeValue("", "jid"));
                } else if ("desc".equals(parser.getName()) && event instanceof ReceivedApplyEvent) {
                    ((ReceivedApplyEvent) event).setApplyDesc(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG && endTag.equals(parser.getName())) {
                break;
            }
            eventType = parser.next();
        }
        return event;
    }

    private CheckFriendApply processCheckFriendApply(XmlPullParser parser) throws IOException, XmlPullParserException {
        CheckFriendApply event = new CheckFriendApply();
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && "apply".equals(parser.getName())) {
                FriendApplyMessage message = new FriendApplyMessage(parser.getAttributeValue("", "from"),
                        parser.getAttributeValue("", "to"));
                event.addFriendApply(message);
            } else if (eventType == XmlPullParser.END_TAG && CheckFriendApply.CHILD_ELEMENT.equals(parser.getName())) {
                break;
            }
            eventType = parser.next();
        }
        return event;
    }
}
