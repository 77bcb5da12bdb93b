/*
 * Smack extension provider that turns a jeEvent element into one of five event objects. parse
 * walks the tokens and skips the jeEvent start tag. It hands the first known child element to a
 * process method, which reads up to that child's own end tag. The create and update handlers pass
 * each app element to processParseApp, which fills an AppAgent and sends sessionExt and msgExt
 * lists to two item readers. Every reader starts on its element's start tag and returns with the
 * parser on that element's end tag, so the caller's next() moves on to the following sibling.
 */
package com.syvitec.sdk.smack.ext.webapp.provider;

import android.graphics.Color;
import android.text.TextUtils;

import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.smack.ext.webapp.packet.BaseEvent;
import com.syvitec.sdk.smack.ext.webapp.packet.CreateAppEvent;
import com.syvitec.sdk.smack.ext.webapp.packet.DeleteAppEvent;
import com.syvitec.sdk.smack.ext.webapp.packet.UpdateAppEvent;
import com.syvitec.sdk.smack.ext.webapp.packet.UpdateNewStateEvent;
import com.syvitec.sdk.smack.ext.webapp.packet.UpdateNoticeEvent;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.webapps.AppAgent;
import com.syvitec.sdk.webapps.MsgExtItem;
import com.syvitec.sdk.webapps.SessionExtItem;
import com.syvitec.sdk.webapps.SessionType;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppAgentEventProvider extends ExtensionElementProvider<BaseEvent> {

    private static final String TAG = "AppAgentEventProvider";

    @Override
    public BaseEvent parse(XmlPullParser parser, int initialDepth)
            throws IOException, XmlPullParserException {
        BaseEvent stanza = null;

        // Starts from the parser's current event; the jeEvent start tag itself is handled by the
        // first branch below.
        int eventType = parser.getEventType();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                // The wrapper is stepped over with continue, so the do-while re-tests the event
                // just read instead of calling next() a second time.
                if (parser.getName().equals("jeEvent")) {
                    eventType = parser.next();
                    continue;
                }
                else if(parser.getName().equals("createApp")){
                    stanza = processCreateApp(parser);
                    return stanza;
                }
                else if(parser.getName().equals("updateApp")){
                    stanza = processUpdateApp(parser);
                    return stanza;
                }
                else if(parser.getName().equals("deleteApp")){
                    stanza = processDeleteApp(parser);
                    return stanza;
                }
                else if(parser.getName().equals("updateNotice")){
                    stanza = processUpdateNotice(parser);
                    return stanza;
                }
                else if(parser.getName().equals("updateNewState")){
                    stanza = processUpdateNewState(parser);
                    return stanza;
                }
                else {
                    // stanza is still null on this path, so an unknown child makes parse return
                    // null after logging its name.
                    Logger.e(TAG, "[WARNNING] got an UNKNOW Message ["
                            + parser.getName() + "]!!!");
                    return stanza;
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                // A jeEvent that closes with no known child also gives null.
                if (parser.getName().equals("jeEvent")) {
                    return stanza;
                }
            }

            eventType = parser.next();

        } while (eventType != XmlPullParser.END_DOCUMENT);

        return stanza;
    }

    /**
     * Fills appAgent from the children of the current app element. The parser must be on the app
     * start tag, and the method returns once it reaches the first end tag named app. Children with
     * unmatched names are walked over without effect.
     */
    private void processParseApp(XmlPullParser parser, AppAgent appAgent)
            throws IOException, XmlPullParserException {
        int eventType;
        eventType = parser.next();
        // Set once an availableClientType element has been read; it decides the fallback at the
        // end.
        boolean hasFinishClient = false;

        do {
            if (eventType == XmlPullParser.START_TAG) {

                if(parser.getName().equals("order")){
                    // nextText leaves the parser on the element's end tag, so the outer next()
                    // moves to the following sibling.
                    String text = parser.nextText();
                    // Non-numeric or empty text makes Integer.parseInt throw
                    // NumberFormatException, which escapes parse. For example, "3" gives sort 3.
                    appAgent.setSort(Integer.parseInt(text));
                }

                else if(parser.getName().equals("tenementId")){
                    String text = parser.nextText();
                    appAgent.setTid(text);
                }

                else if(parser.getName().equals("name")){
                    String text = parser.nextText();
                    appAgent.setName(text);
                }

                else if(parser.getName().equals("desc")){
                    String text = parser.nextText();
                    appAgent.setDesc(text);
                }

                else if(parser.getName().equals("icon")){
                    String text = parser.nextText();
                    appAgent.setIconUrl(text);
                }

                else if(parser.getName().equals("url")){
                    String text = parser.nextText();
                    appAgent.setUrl(text);
                }

                else if(parser.getName().equals("color")){
                    String text = parser.nextText();
                    // Empty text leaves the colour unchanged. A "#" is prepended only when the
                    // text has none anywhere, so "FF0000" becomes "#FF0000" before
                    // Color.parseColor, which throws IllegalArgumentException on text it cannot
                    // read.
                    if (!TextUtils.isEmpty(text)) {
                        if (!text.contains("#")) {
                            text = "#" + text;
                        }
                        appAgent.setColor(Color.parseColor(text));
                    }
                }

                else if(parser.getName().equals("showMode")){
                    String text = parser.nextText();
                    // Only the exact, case-sensitive text "inner" gives INNER; anything else,
                    // empty included, gives OUTER.
                    appAgent.setShowMode(text.equals("inner")? AppAgent.ShowMode.INNER : AppAgent.ShowMode.OUTER);
                }

                else if(parser.getName().equals("msgStyle")){
                    String text = parser.nextText();
                    appAgent.setMsgStyle(AppAgent.MsgStyle.fromName(text));
                }

                else if(parser.getName().equals("modificationDate")){
                    String text = parser.nextText();
                    appAgent.setModifyDate(text);
                }

                else if(parser.getName().equals("availableClientType")){
                    // Each child start tag's name is mapped to a client type and added. For
                    // example, <availableClientType><android/><ios/></availableClientType> adds
                    // two types. The inner break leaves the parser on </availableClientType>.
                    eventType = parser.next();

                    do {
                        if (eventType == XmlPullParser.START_TAG) {
                            appAgent.addClientType(AppAgent.ClientType.getTypeFromStr(parser.getName()));
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (parser.getName().equals("availableClientType")) {
                                hasFinishClient = true;
                                break;
                            }
                        }

                        eventType = parser.next();
                    } while (eventType != XmlPullParser.END_DOCUMENT);

                    // Set after the inner loop however it ended, so any availableClientType
                    // element, even an empty one, suppresses the fallback below.
                    hasFinishClient = true;

                }

                else if(parser.getName().equals("isNotify")){
                    String text = parser.nextText();
                    // Empty text counts as false; Boolean.parseBoolean is true only for "true" in
                    // any letter case.
                    if (TextUtils.isEmpty(text)){
                        text = "false";
                    }
                    appAgent.setIsNotify(Boolean.parseBoolean(text));
                }

                else if(parser.getName().equals("label")){
                    String text = parser.nextText();
                    // Empty text counts as a message count of 0; non-numeric text makes
                    // Integer.valueOf throw.
                    if (TextUtils.isEmpty(text)){
                        text = "0";
                    }
                    appAgent.setMsgCount(Integer.valueOf(text));
                }

                else if(parser.getName().equals("isNew")){
                    String text = parser.nextText();
                    // Here empty text means true, unlike processUpdateNewState, where an empty
                    // isNew means false.
                    if (TextUtils.isEmpty(text)){
                        text = "true";
                    }
                    appAgent.setIsNew(Boolean.parseBoolean(text));
                }

                else if(parser.getName().equals("sessionExt")) {
                    // The helper stops on </sessionExt>, so the outer loop resumes after that
                    // element.
                    processSessionExtItems(parser, appAgent, "sessionExt");
                }

                else if(parser.getName().equals("msgExt")) {
                    processMsgExtItems(parser, appAgent, "msgExt");
                }

                else if(parser.getName().equals("saasAppId")) {
                    String text = parser.nextText();
                    appAgent.setSaasAppId(text);
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                // Leaves the parser on this end tag; the caller's next() moves past it.
                if (parser.getName().equals("app")){
                    break;
                }
            }

            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        // No client type element given: fall back to client type 1
        if (appAgent.getClientType() == AppAgent.ClientType.error && hasFinishClient == false) {
            appAgent.addClientType(AppAgent.ClientType.Android);
        }
    }

    /**
     * Reads each item element up to the end tag named tagName. It builds a SessionExtItem from the
     * item's attributes, links the item back to appAgent and appends it to the list that
     * getSessionExtItems returns.
     */
    private void processSessionExtItems(XmlPullParser parser, AppAgent appAgent, String tagName)
            throws IOException, XmlPullParserException {

        int tag = parser.next();

        do {
            if (tag == XmlPullParser.START_TAG) {

                if(parser.getName().equals("item")) {

                    // The "" namespace selects unprefixed attributes; an absent attribute yields
                    // null.
                    String id = parser.getAttributeValue("", "id");
                    String name = parser.getAttributeValue("", "name");
                    // order must be present and numeric; a missing or non-numeric value makes
                    // Integer.valueOf throw NumberFormatException.
                    int order = Integer.valueOf(parser.getAttributeValue("", "order"));
                    String url = parser.getAttributeValue("", "url");
                    String availableClient = parser.getAttributeValue("", "availableClientType");
                    String availableSession = parser.getAttributeValue("", "availableSession");
                    String openMode = parser.getAttributeValue("", "openMode");

                    boolean canOnAndroid = false;
                    // A case-sensitive substring test: "android,ios" gives true, "Android" gives
                    // false, and a missing attribute gives false.
                    if (!TextUtils.isEmpty(availableClient)) {
                        canOnAndroid = availableClient.contains("android");
                    }

                    SessionExtItem ext = SessionExtItem.create(id, name, order, url, canOnAndroid, SessionType.fromCompositeStr(availableSession), openMode);
                    ext.setAppAgent(appAgent);
                    appAgent.getSessionExtItems().add(ext);

                }

            } else if (tag == XmlPullParser.END_TAG) {
                if (parser.getName().equals(tagName)){
                    break;
                }
            }

            tag = parser.next();
        } while (tag != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Same walk as processSessionExtItems, but it builds MsgExtItem objects and appends them to
     * getMsgExtItems.
     */
    private void processMsgExtItems(XmlPullParser parser, AppAgent appAgent, String tagName)
            throws IOException, XmlPullParserException {

        int tag = parser.next();

        do {
            if (tag == XmlPullParser.START_TAG) {

                if(parser.getName().equals("item")) {

                    String id = parser.getAttributeValue("", "id");
                    String name = parser.getAttributeValue("", "name");
                    int order = Integer.valueOf(parser.getAttributeValue("", "order"));
                    String url = parser.getAttributeValue("", "url");
                    String availableClient = parser.getAttributeValue("", "availableClientType");
                    String availableSession = parser.getAttributeValue("", "availableSession");
                    String openMode = parser.getAttributeValue("", "openMode");

                    boolean canOnAndroid = false;
                    if (!TextUtils.isEmpty(availableClient)) {
                        canOnAndroid = availableClient.contains("android");
                    }

                    MsgExtItem ext = MsgExtItem.create(id, name, order, url, canOnAndroid, SessionType.fromCompositeStr(availableSession), openMode);
                    ext.setAppAgent(appAgent);
                    appAgent.getMsgExtItems().add(ext);

                }

            } else if (tag == XmlPullParser.END_TAG) {
                if (parser.getName().equals(tagName)){
                    break;
                }
            }

            tag = parser.next();
        } while (tag != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Collects every app child of createApp. Each app's jid attribute becomes a GzbId-based
     * AppAgent, which processParseApp fills before it is added. Zero app elements give an empty
     * event, and repeated jids are each added.
     */
    private CreateAppEvent processCreateApp(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        CreateAppEvent event = new CreateAppEvent();
        AppAgent appAgent = null;
        int eventType;
        eventType = parser.next();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("app")){
                    String jid = parser.getAttributeValue("", "jid");
                    appAgent = new AppAgent(new GzbId(jid));
                    // Must run before the next loop step, because it consumes the whole app
                    // element up to </app>.
                    processParseApp(parser, appAgent);
                    event.addAppAgent(appAgent);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("createApp")) {
                    break;
                }
            }

            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return event;
    }

    /**
     * Works like processCreateApp, but fills an UpdateAppEvent and stops on </updateApp>.
     */
    private UpdateAppEvent processUpdateApp(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        UpdateAppEvent event = new UpdateAppEvent();
        AppAgent appAgent = null;
        int eventType;
        eventType = parser.next();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("app")){
                    String jid = parser.getAttributeValue("", "jid");
                    appAgent = new AppAgent(new GzbId(jid));
                    processParseApp(parser, appAgent);
                    event.addAppAgent(appAgent);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("updateApp")) {
                    break;
                }
            }

            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return event;
    }

    /**
     * Keeps only the jid of each app. Any children are walked past without being read, so the
     * agents hold nothing but their id, and no client-type fallback is applied.
     */
    private DeleteAppEvent processDeleteApp(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        DeleteAppEvent event = new DeleteAppEvent();
        int eventType;
        eventType = parser.next();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("app")){
                    String jid = parser.getAttributeValue("", "jid");
                    AppAgent appAgent = new AppAgent(new GzbId(jid));
                    event.addAppAgent(appAgent);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("deleteApp")) {
                    break;
                }
            }

            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return event;
    }

    /**
     * An app start tag creates an AppNotice from its jid, and a notice element fills the most
     * recent one and adds it. An app with no notice element therefore adds nothing, and two notice
     * elements under one app add the same object twice.
     */
    private UpdateNoticeEvent processUpdateNotice(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        UpdateNoticeEvent event = new UpdateNoticeEvent();
        UpdateNoticeEvent.AppNotice appNotice = null;
        int eventType;
        eventType = parser.next();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("app")){
                    String appId = parser.getAttributeValue("", "jid");
                    appNotice = event.newNotice(appId);
                }
                else if(parser.getName().equals("notice")){

                    // Reads isNotify and label until </notice>. For example, <app
                    // jid='a'><notice><isNotify>true</isNotify><label>5</label></notice></app>
                    // gives appId 'a', isNotify true and label '5'.
                    int tag = parser.next();
                    do {
                        if (tag == XmlPullParser.START_TAG) {

                            if(parser.getName().equals("isNotify")){
                                String text = parser.nextText();
                                if (TextUtils.isEmpty(text)){
                                    text = "false";
                                }
                                appNotice.setIsNotify(Boolean.parseBoolean(text));
                            }

                            else if(parser.getName().equals("label")){
                                String text = parser.nextText();
                                if (TextUtils.isEmpty(text)){
                                    // The label stays text, so "0" is stored as a string rather
                                    // than a number.
                                    text = "0";
                                }
                                appNotice.setLabel(text);
                            }

                        } else if (tag == XmlPullParser.END_TAG) {
                            if (parser.getName().equals("notice")){
                                break;
                            }
                        }

                        tag = parser.next();
                    } while (tag != XmlPullParser.END_DOCUMENT);

                    event.addNotices(appNotice);

                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("updateNotice")) {
                    break;
                }
            }

            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return event;
    }

    /**
     * For each app child, creates an AppNewState from the jid, reads isNew up to </app> and adds
     * the state once. An app with no isNew element keeps the default false.
     */
    private UpdateNewStateEvent processUpdateNewState(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        UpdateNewStateEvent event = new UpdateNewStateEvent();
        UpdateNewStateEvent.AppNewState appNewState = null;
        int eventType;
        eventType = parser.next();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("app")){
                    String agentId = parser.getAttributeValue("", "jid");
                    appNewState = event.newAppNewState(agentId);

                    int tag = parser.next();
                    do {
                        if (tag == XmlPullParser.START_TAG) {

                            if(parser.getName().equals("isNew")){
                                String text = parser.nextText();
                                if (TextUtils.isEmpty(text)){
                                    // An empty isNew counts as false here, the opposite of
                                    // processParseApp's default.
                                    text = "false";
                                }
                                appNewState.setIsNew(Boolean.parseBoolean(text));
                            }

                        } else if (tag == XmlPullParser.END_TAG) {
                            // Leaves the parser on </app>; the outer next() then moves to the next
                            // sibling.
                            if (parser.getName().equals("app")){
                                break;
                            }
                        }

                        tag = parser.next();
                    } while (tag != XmlPullParser.END_DOCUMENT);

                    event.addNewState(appNewState);

                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("updateNewState")) {
                    break;
                }
            }

            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return event;
    }

}
