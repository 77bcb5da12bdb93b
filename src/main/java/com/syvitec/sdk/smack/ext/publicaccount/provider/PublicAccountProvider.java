/*
 * Parses public-account IQ payloads into BaseIQ results by walking the pull parser from its
 * current position. parse picks the result class from the first recognized start tag. It then
 * hands the same parser to a helper that reads child elements until that tag's matching end tag or
 * the document end. processPublicAccounts and processSearchSubscribeAccounts both delegate each
 * publicAccount element to processPublicAccount, which consumes it through its own end tag before
 * returning. The methods share only the parser and keep no state between calls.
 */
package com.syvitec.sdk.smack.ext.publicaccount.provider;

import android.text.TextUtils;

import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.publicaccount.PublicSubscriber;
import com.syvitec.sdk.smack.ext.publicaccount.packet.BaseIQ;
import com.syvitec.sdk.smack.ext.publicaccount.packet.GetPublicSubscribers;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicAccountGet;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicAccountListGet;
import com.syvitec.sdk.smack.ext.publicaccount.packet.SearchPublicAccountIQ;
import com.syvitec.sdk.utils.log.Logger;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PublicAccountProvider extends IQProvider<BaseIQ> {
    @Override
    public BaseIQ parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        // The first of the four recognized start tags decides the IQ class, and the method returns
        // once its helper finishes. iq stays null until then, so reaching the jeExtension end tag
        // or the document end first returns null.
        int eventType = parser.getEventType();
        BaseIQ iq = null;
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("getPublicAccounts")) {
                    iq = new PublicAccountListGet();
                    // getPublicAccounts and getPublicAccount share one helper, which branches on
                    // the IQ class it is given.
                    processPublicAccounts(parser, iq);
                    return iq;
                } else if ( parser.getName().equals("getPublicAccount")) {
                    iq = new PublicAccountGet();
                    processPublicAccounts(parser, iq);
                    return iq;
                } else if (parser.getName().equals("searchPublicAccount")) {
                    iq = new SearchPublicAccountIQ();
                    processSearchSubscribeAccounts(parser, (SearchPublicAccountIQ)iq);
                    return iq;
                } else if (parser.getName().equals("getSubscribers")) {
                    iq = new GetPublicSubscribers();
                    processSubscribers(parser, (GetPublicSubscribers)iq);
                    return iq;
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("jeExtension")) {
                    return iq;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return iq;
    }



    /**
     * Collects every publicAccount under searchPublicAccount until that element's end tag. Each
     * account is marked not subscribed after its fields are read, before it is added to the
     * result.
     */
    public void processSearchSubscribeAccounts(XmlPullParser parser, SearchPublicAccountIQ iq) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("publicAccount")) {

                    String jid = parser.getAttributeValue("", "jid");
                    PublicAccount account = new PublicAccount(new GzbId(jid));
                    // processPublicAccount reads up to this account's end tag, so the next loop
                    // step starts after the account.
                    processPublicAccount(parser, account);
                    account.setSubscribed(false);
                    iq.addAccount(account);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("searchPublicAccount")) {
                    return;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }


    /**
     * Builds one PublicAccount per publicAccount element. Any IQ that is not a
     * PublicAccountListGet is cast to PublicAccountGet, so only those two classes may be passed
     * in. setJid runs for every account, so with several accounts the IQ keeps the last jid. For
     * example, accounts a then b leave jid b, with both accounts added.
     */
    public void processPublicAccounts(XmlPullParser parser, IQ iq) throws IOException, XmlPullParserException {

        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("publicAccount")) {
                    String jid = parser.getAttributeValue("", "jid");
                    PublicAccount account = new PublicAccount(new GzbId(jid));
                    processPublicAccount(parser, account);
                    if (iq instanceof PublicAccountListGet) {
                        ((PublicAccountListGet)iq).setJid(jid);
                        ((PublicAccountListGet)iq).addAccount(account);
                    } else {
                        ((PublicAccountGet)iq).setJid(jid);
                        ((PublicAccountGet)iq).addAccount(account);
                    }

                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Either root name ends the scan, which lets one helper serve both requests.
                if (parser.getName().equals("getPublicAccounts")
                            || parser.getName().equals("getPublicAccount")) {
                    return;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Fills an already constructed account from the children of one publicAccount element and
     * stops at its end tag. Unlike the event provider, tenementId values are only gathered during
     * the scan and set once, when the end tag is reached. For example, tenementId a then b gives
     * the account "a,b". If no tenementId appears, the builder is still empty when it is set.
     */
    public void processPublicAccount(XmlPullParser parser, PublicAccount account) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        StringBuffer tenementIDBuilder = new StringBuffer();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("name")) {
                    account.setName(parser.nextText());
                } else if (parser.getName().equals("icon")) {
                    account.setIconUrl(parser.nextText());
                } else if (parser.getName().equals("type")) {
                    account.setType(parser.nextText());
                } else if (parser.getName().equals("description")) {
                    account.setDescription(parser.nextText());
                } else if (parser.getName().equals("creationDate")) {
                    account.setCreationDate(parser.nextText());
                } else if (parser.getName().equals("modificationDate")) {
                    account.setModificationDate(parser.nextText());
                } else if (parser.getName().equals("tenementId")) {
                    String tenementID = parser.nextText();
                    // A comma goes before every value except the first.
                    if (tenementIDBuilder.toString().length() > 0) {
                        tenementIDBuilder.append(",");
                    }
                    tenementIDBuilder.append(tenementID);

                } else if (parser.getName().equals("isInteractive")) {
                    account.setInteractive(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("isPresenceEnabled")) {
                    account.setPresenceEnabled(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("shareEnabled")) {
                    account.setShareEnabled(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("subscribeEnabled")) {
                    account.setSubscribeEnabled(Boolean.valueOf(parser.nextText()));
                } else if (parser.getName().equals("admin")) {
                    account.addAminJid(parser.nextText());
                } else if (parser.getName().equals("supportAssociate")) {
                    account.addSupportAssociate(parser.nextText());
                } else if (parser.getName().equals("callNum")) {
                    account.setCallNum(parser.nextText());
                } else if (parser.getName().equals("short_py")) {
                    account.setShortPinyin(parser.nextText());
                } else if (parser.getName().equals("full_py")) {
                    account.setPinyin(parser.nextText());
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("publicAccount")) {
                    // The tenant IDs are stored only here, so if the document ends before this end
                    // tag they are never set on the account.
                    account.setTenementID(tenementIDBuilder.toString());
                    return;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }



    /**
     * Adds one PublicSubscriber per subscriber element, built entirely from that element's
     * attributes, until the getSubscribers end tag.
     */
    public void processSubscribers(XmlPullParser parser, GetPublicSubscribers iq) throws IOException, XmlPullParserException {

        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("subscriber")) {
                    PublicSubscriber publicSubscriber = new PublicSubscriber();
                    String jid = parser.getAttributeValue("", "jid");
                    // Falls back to the id attribute when jid is missing or empty;
                    // TextUtils.isEmpty treats null and zero length alike.
                    if (TextUtils.isEmpty(jid)){
                        jid = parser.getAttributeValue("", "id");
                    }
                    String name = parser.getAttributeValue("", "name");
                    String type = parser.getAttributeValue("", "type");
                    Logger.d(TAG, "subscriber name " + name + " jid " + jid + " type " + type);
                    publicSubscriber.setJid(jid);
                    publicSubscriber.setName(name);
                    publicSubscriber.setType(type);
                    iq.addPublicSubscribers(publicSubscriber);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("getSubscribers")) {
                    return;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }



    /**
     * Log tag used by processSubscribers. As a static constant, it can be used there even though
     * it is declared last.
     */
    private static final String TAG = "PublicAccountProvider";
}
