/*
 * Turns a public-account event extension into one PublicBaseEvent subclass, chosen by the first
 * recognized child element and read from the parser's current position. parse dispatches on the
 * element name and sets any type constant. It then hands the same parser to a process helper,
 * which scans forward to a closing tag (publicAccount, jeEvent or pushMessage, depending on the
 * event) and returns, so parse can return right after it. Consult events and the binding-changed
 * event are built from attributes alone, with no further reading. If no known element appears
 * before the jeEvent end tag or the document end, parse yields null.
 */
package com.syvitec.sdk.smack.ext.publicaccount.provider;

import android.text.TextUtils;

import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.smack.ext.publicaccount.packet.ConsultRespEventPublic;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicAccountCompetenceEventPublic;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicAccountCreateOrUpdateEventPublic;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicAccountDeleteEventPublic;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicBaseEvent;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PushMessageEventPublic;
import com.syvitec.sdk.smack.ext.publicaccount.packet.SupportAssociateChangedEventPublic;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PublicAccountEventProvider extends ExtensionElementProvider<PublicBaseEvent> {

    private static final String TAG = "PublicAccountEventProvider";

    @Override
    public PublicBaseEvent parse(XmlPullParser parser,
                                 int initialDepth) throws IOException, XmlPullParserException {

        Map<String, String> attributes = new HashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        // Starts from the current event rather than calling next, so the tag the parser already
        // sits on is examined too. The first recognized start tag decides the event and ends the
        // method.
        int eventType = parser.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("createPublicAccount") || parser.getName().equals("updatePublicAccount")) {

                    // Both element names share one event class and one helper. Only the type
                    // constant set below differs.
                    PublicAccountCreateOrUpdateEventPublic event = new PublicAccountCreateOrUpdateEventPublic();

                    if (parser.getName().equals("createPublicAccount")) {
                        event.setType(PublicAccountCreateOrUpdateEventPublic.TYPE_CREATE);
                    } else if (parser.getName().equals("updatePublicAccount")) {
                        event.setType(PublicAccountCreateOrUpdateEventPublic.TYPE_UPDATE);
                    }
                    // The helper advances past this start tag and stops at the first publicAccount
                    // end tag, so at most one account is attached to the event.
                    processPublicAccountCreateOrUpdateEvent(parser, event);
                    return event;
                } else if (parser.getName().equals("asAdmin") ||
                        parser.getName().equals("loseAdmin") ||
                        parser.getName().equals("asSupportAssociate") ||
                        parser.getName().equals("loseSupportAssociate")) {
                    // The four names map to four type constants of one event class. The helper
                    // then reads up to the jeEvent end tag.
                    PublicAccountCompetenceEventPublic event = new PublicAccountCompetenceEventPublic();

                    if (parser.getName().equals("asAdmin")) {
                        event.setType(PublicAccountCompetenceEventPublic.TYPE_AS_ADMIN);
                    } else if (parser.getName().equals("loseAdmin")) {
                        event.setType(PublicAccountCompetenceEventPublic.TYPE_LOSE_ADMIN);
                    } else if (parser.getName().equals("asSupportAssociate")) {
                        event.setType(PublicAccountCompetenceEventPublic.TYPE_AS_ASSOCIATE);
                    } else if (parser.getName().equals("loseSupportAssociate")) {
                        event.setType(PublicAccountCompetenceEventPublic.TYPE_LOSE_ASSOCIATE);
                    }
                    processCompetenceEvent(parser, event);
                    return event;
                } else if (parser.getName().equals("delPublicAccount")) {
                    PublicAccountDeleteEventPublic event = new PublicAccountDeleteEventPublic();
                    processDeleteEvent(parser, event);
                    return event;
                }else if (parser.getName().equals("pushMessage")) {
                    PushMessageEventPublic event = new PushMessageEventPublic();
                    processPushMessage(parser, event);
                    return event;
                } else if (parser.getName().equals("consultResp")) {
                    ConsultRespEventPublic event = new ConsultRespEventPublic();
                    // When answererJID is present and non-empty, it is stored without touching the
                    // consult flag. When it is missing or empty, askerJID is stored in the same
                    // field and the event is marked as a consult. That is the same shape the plain
                    // consult element produces below.
                    if(!TextUtils.isEmpty(parser.getAttributeValue("", "answererJID"))){
                        event.setAnswererJID(parser.getAttributeValue("","answererJID"));
                    }else {
                        event.setAnswererJID(parser.getAttributeValue("","askerJID"));
                        event.setConsult(true);
                    }
                    return event;
                } else if (parser.getName().equals("consult")) {
                    ConsultRespEventPublic event = new ConsultRespEventPublic();
                    event.setAnswererJID(parser.getAttributeValue("","askerJID"));
                    event.setConsult(true);
                    return event;
                } else if (parser.getName().equals("supportAssociateBindingChanged")) {
                    // No attributes or children are read for this element; the returned event
                    // carries no data of its own.
                    return new SupportAssociateChangedEventPublic();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Reaching the wrapper's end tag before any recognized child ends parsing with no
                // event.
                if (parser.getName().equals("jeEvent")) {
                    return null;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return null;
    }

    /**
     * Reads one publicAccount child of a create or update element into a fresh PublicAccount. It
     * calls next first, so the starting create or update tag is not examined again. The jid
     * attribute goes on the account as a GzbId and on the event as text. Each known child is read
     * with nextText, which leaves the parser on that child's end tag, so the following next moves
     * on to the next sibling. The account is added only when the publicAccount end tag is reached;
     * if the document ends first, nothing is added.
     */
    public void processPublicAccountCreateOrUpdateEvent(XmlPullParser parser, PublicAccountCreateOrUpdateEventPublic event) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        PublicAccount tempAccount = new PublicAccount();
        StringBuffer tenementIDBuilder = new StringBuffer();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("publicAccount")) {
                    String jid = parser.getAttributeValue("", "jid");
                    tempAccount.setJid(new GzbId(jid));
                    event.setJid(jid);
                } else if (parser.getName().equals("name")) {
                    tempAccount.setName(parser.nextText());
                } else if (parser.getName().equals("icon")) {
                    tempAccount.setIconUrl(parser.nextText());
                } else if (parser.getName().equals("description")) {
                    tempAccount.setDescription(parser.nextText());
                } else if (parser.getName().equals("creationDate")) {
                    tempAccount.setCreationDate(parser.nextText());
                } else if (parser.getName().equals("modificationDate")) {
                    tempAccount.setModificationDate(parser.nextText());
                } else if (parser.getName().equals("tenementId")) {
                    // Every tenementId is appended with a comma between IDs, and the account is set
                    // to the joined string each time. For example, "a" then "b" gives "a,b", the
                    // same form as in PublicAccountProvider.
                    tenementIDBuilder.append(tenementIDBuilder.length() > 0 ? "," : "").append(parser.nextText());
                    tempAccount.setTenementID(tenementIDBuilder.toString());
                } else if (parser.getName().equals("isInteractive")) {
                    // Boolean.valueOf yields true only for the text "true" in any letter case. Any
                    // other text gives false, and the same holds for the three flags below.
                    tempAccount.setInteractive(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("isPresenceEnabled")) {
                    tempAccount.setPresenceEnabled(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("shareEnabled")) {
                    tempAccount.setShareEnabled(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("subscribeEnabled")) {
                    tempAccount.setSubscribeEnabled(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("admin")) {
                    // admin and supportAssociate may repeat, and each occurrence is passed to an
                    // add method rather than a setter.
                    tempAccount.addAminJid(parser.nextText());
                } else if (parser.getName().equals("supportAssociate")) {
                    tempAccount.addSupportAssociate(parser.nextText());
                } else if (parser.getName().equals("callNum")) {
                    tempAccount.setCallNum(parser.nextText());
                } else if (parser.getName().equals("type")) {
                    tempAccount.setType(parser.nextText());
                } else if (parser.getName().equals("short_py")) {
                    tempAccount.setShortPinyin(parser.nextText());
                } else if (parser.getName().equals("full_py")) {
                    tempAccount.setPinyin(parser.nextText());
                }

            }else if(eventType  == XmlPullParser.END_TAG) {
                // Only this end tag finishes the scan. The end tags of the children are never seen
                // here, because nextText consumed each one and the following next moved past it.
                if(parser.getName().equals("publicAccount")){
                    event.addAccount(tempAccount);
                    return;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }


    /**
     * Records the jid attribute of each publicAccount start tag until the jeEvent end tag,
     * skipping all other children. If several publicAccount elements appear, the last one's jid
     * remains on the event.
     */
    public void processCompetenceEvent(XmlPullParser parser, PublicAccountCompetenceEventPublic event) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("publicAccount")) {
                    String jid = parser.getAttributeValue("", "jid");
                    event.setJid(jid);
                }

            }else if(eventType  == XmlPullParser.END_TAG) {
                if(parser.getName().equals("jeEvent")){
                    return;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Same scan as processCompetenceEvent: the jid of the last publicAccount seen before the
     * jeEvent end tag is kept on the delete event.
     */
    public void processDeleteEvent(XmlPullParser parser, PublicAccountDeleteEventPublic event) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("publicAccount")) {
                    String jid = parser.getAttributeValue("", "jid");
                    event.setJid(jid);
                }

            }else if(eventType  == XmlPullParser.END_TAG) {
                if(parser.getName().equals("jeEvent")){
                    return;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Unlike the other helpers, this begins with getEventType instead of next. That is needed
     * because the type comes from an attribute of the starting pushMessage tag itself, and calling
     * next first would skip it.
     */
    public void processPushMessage(XmlPullParser parser, PushMessageEventPublic event) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                // The parser starts on the pushMessage start tag, so this matches it first. Its
                // text attribute becomes the event type.
                if (parser.getName().equals("pushMessage")) {
                    String textValue = parser.getAttributeValue("", "text");
                    event.setType(textValue);
                }else if (parser.getName().equals("content")) {
                    // nextText consumes the content element through its end tag. If content
                    // appeared twice, the later one would overwrite this value.
                    String content = parser.nextText();
                    event.setContent(content);
                }

            }else if(eventType  == XmlPullParser.END_TAG) {
                if(parser.getName().equals("pushMessage")){
                    return;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }
}
