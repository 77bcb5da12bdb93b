package com.syvitec.sdk.smack.ext.friends.provider;

import android.text.TextUtils;

import com.syvitec.sdk.friends.FriendApplyMessage;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.smack.ext.friends.packet.AcceptFriendIQ;
import com.syvitec.sdk.smack.ext.friends.packet.AddFriendsIQ;
import com.syvitec.sdk.smack.ext.friends.packet.CancelAddFriendIQ;
import com.syvitec.sdk.smack.ext.friends.packet.DeleteFriendsIQ;
import com.syvitec.sdk.smack.ext.friends.packet.FriendIQ;
import com.syvitec.sdk.smack.ext.friends.packet.GetFriendApplyListIQ;
import com.syvitec.sdk.smack.ext.friends.packet.GetFriendsListIQ;
import com.syvitec.sdk.smack.ext.friends.packet.RefuseFriendIQ;
import com.syvitec.sdk.smack.ext.friends.packet.UserFriendIQ;
import com.syvitec.sdk.utils.log.Logger;

import java.io.IOException;
import java.text.ParseException;

import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the replies to the friend requests (&lt;jeExtension xmlns="je:eim:friend"&gt;). The
 * request element repeated in the reply picks the IQ class, so each reply comes back as the class
 * of its request. Returns null when the reply holds no known element.
 */
public class FriendIQProvider extends IQProvider<FriendIQ> {
    private static final String TAG = "FriendIQProvider";

    @Override
    public FriendIQ parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        FriendIQ iq = null;
        // The parser may already stand on the jeExtension start tag, so the current event is
        // examined before next() is called.
        int eventType = parser.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (AddFriendsIQ.CHILD_ELEMENT.equals(name)) {
                    iq = processAddFriends(parser);
                } else if (AcceptFriendIQ.CHILD_ELEMENT.equals(name)) {
                    iq = processUserIQ(parser, new AcceptFriendIQ());
                } else if (RefuseFriendIQ.CHILD_ELEMENT.equals(name)) {
                    iq = processUserIQ(parser, new RefuseFriendIQ());
                } else if (CancelAddFriendIQ.CHILD_ELEMENT.equals(name)) {
                    iq = processUserIQ(parser, new CancelAddFriendIQ());
                } else if (DeleteFriendsIQ.CHILD_ELEMENT.equals(name)) {
                    iq = processDeleteFriends(parser);
                } else if (GetFriendsListIQ.CHILD_ELEMENT.equals(name)) {
                    iq = processGetFriends(parser);
                } else if (GetFriendApplyListIQ.CHILD_ELEMENT.equals(name)) {
                    iq = processGetFriendApplies(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (FriendIQ.ELEMENT.equals(parser.getName())) {
                    return iq;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return iq;
    }

    private AddFriendsIQ processAddFriends(XmlPullParser parser) throws IOException, XmlPullParserException {
        AddFriendsIQ iq = new AddFriendsIQ();
        iq.setReturnDetail(Boolean.parseBoolean(parser.getAttributeValue("", "returnDetail")));
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && "user".equals(parser.getName())) {
                iq.addResult(new AddFriendsIQ.AddFriendResult(parser.getAttributeValue("", "jid"),
                        Boolean.parseBoolean(parser.getAttributeValue("", "isDone"))));
            } else if (eventType == XmlPullParser.END_TAG && AddFriendsIQ.CHILD_ELEMENT.equals(parser.getName())) {
                break;
            }
            eventType = parser.next();
        }
        return iq;
    }

    private <T extends UserFriendIQ> T processUserIQ(XmlPullParser parser, T iq) throws IOException, XmlPullParserException {
        String endTag = parser.getName();
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && "user".equals(parser.getName())) {
                iq.setUserId(parser.getAttributeValue("", "jid"));
            } else if (eventType == XmlPullParser.END_TAG && endTag.equals(parser.getName())) {
                break;
            }
            eventType = parser.next();
        }
        return iq;
    }

    private DeleteFriendsIQ processDeleteFriends(XmlPullParser parser) throws IOException, XmlPullParserException {
        DeleteFriendsIQ iq = new DeleteFriendsIQ();
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && "user".equals(parser.getName())) {
                iq.addUserId(parser.getAttributeValue("", "jid"));
            } else if (eventType == XmlPullParser.END_TAG && DeleteFriendsIQ.CHILD_ELEMENT.equals(parser.getName())) {
                break;
            }
            eventType = parser.next();
        }
        return iq;
    }

    private GetFriendsListIQ processGetFriends(XmlPullParser parser) throws IOException, XmlPullParserException {
        GetFriendsListIQ iq = new GetFriendsListIQ();
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && "user".equals(parser.getName())) {
                String jid = parser.getAttributeValue("", "jid");
                // A user without jid is skipped rather than listed as null.
                if (!TextUtils.isEmpty(jid)) {
                    iq.addFriendId(jid);
                }
            } else if (eventType == XmlPullParser.END_TAG && GetFriendsListIQ.CHILD_ELEMENT.equals(parser.getName())) {
                break;
            }
            eventType = parser.next();
        }
        return iq;
    }

    private GetFriendApplyListIQ processGetFriendApplies(XmlPullParser parser) throws IOException, XmlPullParserException {
        GetFriendApplyListIQ iq = new GetFriendApplyListIQ();
        FriendApplyMessage current = null;
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if ("apply".equals(parser.getName())) {
                    current = createApply(parser);
                } else if ("desc".equals(parser.getName()) && current != null) {
                    current.setApplyDesc(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("apply".equals(parser.getName())) {
                    if (current != null) {
                        iq.addFriendApply(current);
                    }
                    current = null;
                } else if (GetFriendApplyListIQ.CHILD_ELEMENT.equals(parser.getName())) {
                    break;
                }
            }
            eventType = parser.next();
        }
        return iq;
    }

    /**
     * Builds an application from the attributes of an &lt;apply&gt; start tag; null (entry
     * skipped) when the applicant is not a valid jid.
     */
    static FriendApplyMessage createApply(XmlPullParser parser) {
        String from = parser.getAttributeValue("", "from");
        String to = parser.getAttributeValue("", "to");
        if (TextUtils.isEmpty(from)) {
            return null;
        }
        FriendApplyMessage message = new FriendApplyMessage(from, to);
        try {
            message.setOperatorId(new GzbId(from));
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "bad applicant jid: " + from);
            return null;
        }
        message.setApplyId(from);
        FriendApplyMessage.ApplyStatus status = FriendApplyMessage.ApplyStatus.fromString(parser.getAttributeValue("", "status"));
        message.setApplyStatus(status == null ? FriendApplyMessage.ApplyStatus.APPLYING : status);
        message.setChecked(Boolean.parseBoolean(parser.getAttributeValue("", "checked")));
        long time = System.currentTimeMillis();
        String stamp = parser.getAttributeValue("", "time");
        if (!TextUtils.isEmpty(stamp)) {
            try {
                time = XmppDateTime.parseDate(stamp).getTime();
            } catch (ParseException e) {
                Logger.e(TAG, "bad apply time: " + stamp);
            }
        }
        message.setTimeStamp(time);
        return message;
    }
}
