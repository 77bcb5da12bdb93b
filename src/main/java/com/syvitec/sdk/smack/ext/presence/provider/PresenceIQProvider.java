/*
 * Turns result IQs from the subscribe service into PresenceIQ objects. parse walks the events of
 * the jeExtension element and hands off to a helper when it meets a subscribe or subscribeVCard
 * child. Each helper consumes events up to its own end tag and returns a typed IQ: the subscribe
 * one with a map from bare jid to online status, the vCard one with jid-to-version pairs. A
 * getPresences child, or none of these children, leaves the result null.
 */
package com.syvitec.sdk.smack.ext.presence.provider;

import com.syvitec.sdk.contact.data.ClientStatus;
import com.syvitec.sdk.contact.data.UserOnLineStatus;
import com.syvitec.sdk.smack.ext.presence.packet.PresenceIQ;
import com.syvitec.sdk.smack.ext.presence.packet.PresenceSubscribeIQ;
import com.syvitec.sdk.smack.ext.presence.packet.PresenceSubscribeVcardIQ;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <iq type="result">
 * <jeExtension xmlns="http://ejiahe.com/eim/subscribe">
 * <subscribe>
 * <user jid="..." show="..."/>
 * </subscribe>
 * </jeExtension>
 * </iq>
 * <p>
 * <iq type="result">
 * <jeExtension xmlns="http://ejiahe.com/eim/subscribe">
 * <subscribeVCard>
 * <user jid="..." mainVersion="..."/>
 * </subscribeVCard>
 * </jeExtension>
 * </iq>
 */
public class PresenceIQProvider extends IQProvider<PresenceIQ> {

    private static final String TAG = PresenceIQProvider.class.getSimpleName();

    @Override
    public PresenceIQ parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        PresenceIQ presenceIQ = null;
        // Starts from the current event instead of calling next first, so the jeExtension start
        // tag is examined too; it matches no branch.
        int eventType = parser.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("subscribe")) {
                    // If several known children appear, each one replaces presenceIQ, so the last
                    // one parsed is returned.
                    presenceIQ = processSubscribePresenceIQ(parser);
                } else if (parser.getName().equals("getPresences")) {
                    // getPresences results are not parsed
                } else if (parser.getName().equals("subscribeVCard")) {
                    presenceIQ = processSubscribeVCard(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("jeExtension")) {
                    // Stopping at the jeExtension end tag leaves the parser on the end of the
                    // element, as Smack expects from providers; going on would consume the rest of
                    // the stanza.
                    return presenceIQ;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return presenceIQ;
    }

    private PresenceSubscribeVcardIQ processSubscribeVCard(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Advancing first skips the subscribeVCard start tag, so the loop sees only its children
        // and its end tag.
        int eventType = parser.next();
        PresenceSubscribeVcardIQ presenceIQ = new PresenceSubscribeVcardIQ();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("user")) {
                    String userName = parser.getAttributeValue(null, "jid");
                    // getAttributeValue gives null for a missing attribute, so a user without
                    // mainVersion is stored with a null version.
                    String version = parser.getAttributeValue(null, "mainVersion");
                    presenceIQ.addUserAndVersion(userName, version);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("subscribeVCard")) {
                    return presenceIQ;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return presenceIQ;
    }

    public PresenceSubscribeIQ processSubscribePresenceIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        Map<String, UserOnLineStatus> presenceMap = new HashMap<>();
        PresenceSubscribeIQ presenceIQ = new PresenceSubscribeIQ();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("user")) {
                    String user = parser.getAttributeValue(null, "jid");
                    String status = parser.getAttributeValue(null, "show");

                    // A user element whose show attribute is missing or empty counts as chat.
                    if (status == null || status.equals("")) {
                        status = "chat";
                    }

                    // Dropping the resource makes all resources of one user share a map entry;
                    // a@d/uc_pc and a@d/qx_iOS both map to a@d.
                    String bareUser = JidCreate.bareFrom(user).toString();

                    UserOnLineStatus userOnLineStatus = presenceMap.get(bareUser);
                    if (userOnLineStatus == null) {
                        userOnLineStatus = new UserOnLineStatus(bareUser);
                    }
                    ClientStatus.Status userStatus = ClientStatus.Status.fromString(status);
                    // client type is derived from the full jid (including resource)
                    int thirdPartyClientType = 0;
                    try {
                        // Checks run in order and the first match wins. Any jid whose resource
                        // contains "uc" gets 4, including ones that also contain a later pattern.
                        // Unmatched jids get 0.
                        int slash = user.indexOf('/');
                        String resource = slash >= 0 ? user.substring(slash + 1) : "";
                        // For example, a@d/uc_pc has resource uc_pc and gets 4. a@d/UC_Mobile does
                        // not match here, because contains is case-sensitive, and gets 1 from the
                        // next test, which searches the whole jid rather than the resource.
                        if (resource.contains("uc")) {
                            thirdPartyClientType = 4;
                        } else if (user.contains("UC_Mobile")) {
                            thirdPartyClientType = 1;
                        } else if (user.contains("qx_iOS")) {
                            thirdPartyClientType = 2;
                        } else if (user.contains("qx_and_ft")) {
                            thirdPartyClientType = 8;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // For a user listed with several resources, setStatus is called on the same
                    // entry once per element, in document order.
                    userOnLineStatus.setStatus(new ClientStatus(userStatus, thirdPartyClientType));
                    presenceMap.put(bareUser, userOnLineStatus);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("subscribe")) {
                    // The map is attached only at the subscribe end tag. If the document ends
                    // first, the returned IQ carries no map and getUserOnLineStatusMap gives an
                    // empty one.
                    presenceIQ.setUserOnLineStatusMap(presenceMap);
                    return presenceIQ;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return presenceIQ;
    }
}
