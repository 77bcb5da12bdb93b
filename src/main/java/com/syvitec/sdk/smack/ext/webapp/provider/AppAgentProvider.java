/*
 * Parses the payload of a custom IQ into a BaseIQ: a getAllAppInfos element becomes a
 * GetAllAppsRequest holding one AppAgent per app child, and a readApps element becomes an empty
 * ReadAppsRequest. parse walks events until the closing jeExtension tag and hands off to
 * processGetAllApps. For each app start tag, processGetAllApps creates an AppAgent from its jid
 * and passes the same parser to processParseApp, which fills fields from child elements and
 * delegates sessionExt and msgExt blocks to the two item readers. All helpers share one parser
 * cursor and return with it on the closing tag they stop at, so the caller's next() resumes right
 * after that block.
 */
package com.syvitec.sdk.smack.ext.webapp.provider;

import android.graphics.Color;
import android.text.TextUtils;

import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.smack.ext.webapp.packet.BaseIQ;
import com.syvitec.sdk.smack.ext.webapp.packet.GetAllAppsRequest;
import com.syvitec.sdk.smack.ext.webapp.packet.ReadAppsRequest;
import com.syvitec.sdk.webapps.AppAgent;
import com.syvitec.sdk.webapps.MsgExtItem;
import com.syvitec.sdk.webapps.SessionExtItem;
import com.syvitec.sdk.webapps.SessionType;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppAgentProvider extends IQProvider<BaseIQ> {
    private static final String TAG = "AppAgentProvider";

    @Override
    public BaseIQ parse(XmlPullParser parser, int initialDepth)
            throws IOException, XmlPullParserException {
        // Starts from the parser's current event rather than advancing, so the element the
        // provider is positioned on is examined first.
        int eventType = parser.getEventType();
        // Stays null when neither getAllAppInfos nor readApps appears before </jeExtension> or the
        // end of the document; if both appear, the later one wins.
        BaseIQ IQInstance = null;
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("getAllAppInfos")) {
                    IQInstance = processGetAllApps(parser);
                } else if (parser.getName().equals("readApps")) {
                    // readApps carries no fields here, so its children are not read; the loop
                    // simply walks past them.
                    IQInstance = new ReadAppsRequest();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Stopping here leaves the parser on </jeExtension>; without that tag the loop
                // runs to END_DOCUMENT.
                if (parser.getName().equals("jeExtension")) {
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return IQInstance;
    }

    /**
     * Reads the children of one app element into appAgentInstance and returns with the parser on
     * </app>. The first next() moves past the app start tag itself. Each simple field uses
     * nextText, which leaves the cursor on that child's end tag, so the following next() continues
     * with the next sibling. Elements with unknown names are not skipped as a whole, so a known
     * name nested inside them is still read.
     */
    private void processParseApp(XmlPullParser parser, AppAgent appAgentInstance)
            throws IOException, XmlPullParserException{
        boolean hasFinished = false;
        /** 标记是否存在 availableClientType 标签, 如果不存在且集合中得不到Client, 则按旧协议通过 {@link AppAgent#addClientType(int)} 方法添加 */
        boolean hasFinishClient = false;
        int eventType = parser.next();
        do{
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("order")) {
                    // order must be an integer string; any other text makes parseInt throw
                    // NumberFormatException, which aborts the whole parse.
                    appAgentInstance.setSort(Integer.parseInt(parser.nextText()));
                } else if (parser.getName().equals("tenementId")) {
                    appAgentInstance.setTid(parser.nextText());
                } else if (parser.getName().equals("name")) {
                    appAgentInstance.setName(parser.nextText());
                } else if (parser.getName().equals("desc")) {
                    appAgentInstance.setDesc(parser.nextText());
                } else if (parser.getName().equals("icon")) {
                    appAgentInstance.setIconUrl(parser.nextText());
                } else if (parser.getName().equals("url")) {
                    appAgentInstance.setUrl(parser.nextText());
                } else if (parser.getName().equals("color")) {
                    String color = parser.nextText();
                    if(!TextUtils.isEmpty(color)) {
                        // A value with no '#' anywhere gets one prepended, so ff3300 becomes
                        // #ff3300 before Color.parseColor, which throws IllegalArgumentException
                        // on text it cannot read. An empty value leaves the color unset.
                        if(!color.contains("#")){
                            color = "#" + color;
                        }
                        appAgentInstance.setColor(Color.parseColor(color));
                    }
                } else if (parser.getName().equals("showMode")) {
                    // Only the exact text inner selects INNER; every other value, including empty,
                    // gives OUTER.
                    appAgentInstance.setShowMode(parser.nextText().equals("inner") ?
                            AppAgent.ShowMode.INNER : AppAgent.ShowMode.OUTER);
                } else if (parser.getName().equals("msgStyle")) {
                    appAgentInstance.setMsgStyle(AppAgent.MsgStyle.fromName(parser.nextText()));
                } else if (parser.getName().equals("modificationDate")) {
                    appAgentInstance.setModifyDate(parser.nextText());
                } else if (parser.getName().equals("availableClientType")) {
                    // Each child start tag inside availableClientType is one client type, taken
                    // from its element name, so the loop adds one type per child until
                    // </availableClientType>.
                    int eventType1 = parser.next();
                    do {
                        if (eventType1 == XmlPullParser.START_TAG) {
                            appAgentInstance.addClientType(AppAgent.ClientType.getTypeFromStr(parser.getName()));
                        } else if (eventType1 == XmlPullParser.END_TAG) {
                            if (parser.getName().equals("availableClientType")) {
                                hasFinishClient = true;
                                break;
                            }
                        }
                        eventType1 = parser.next();
                    } while (eventType1 != XmlPullParser.END_DOCUMENT);
                    // The flag is set even when the element had no children, so an empty
                    // availableClientType still prevents the Android default added after the loop.
                    hasFinishClient = true;
                } else if(parser.getName().equals("isNotify")) {
                    String notify = parser.nextText();
                    // A missing or empty isNotify counts as false; Boolean.parseBoolean also gives
                    // false for anything but true in any letter case.
                    if(TextUtils.isEmpty(notify)) {
                        notify = "false";
                    }
                    appAgentInstance.setIsNotify(Boolean.parseBoolean(notify));
                } else if(parser.getName().equals("label")) {
                    String msgCount = parser.nextText();
                    // An empty label means a count of 0; non-numeric text makes Integer.valueOf
                    // throw NumberFormatException.
                    if(TextUtils.isEmpty(msgCount)) {
                        msgCount = "0";
                    }
                    appAgentInstance.setMsgCount(Integer.valueOf(msgCount));
                } else if(parser.getName().equals("isNew")) {
                    String isNew = parser.nextText();
                    if(TextUtils.isEmpty(isNew)) {
                        isNew = "false";
                    }
                    appAgentInstance.setIsNew(Boolean.parseBoolean(isNew));
                } else if (parser.getName().equals("sessionExt")) {
                    // The item readers consume everything up to </sessionExt> or </msgExt>, so
                    // their item children never reach this loop.
                    processSessionExtItems(parser, appAgentInstance, "sessionExt");
                } else if (parser.getName().equals("msgExt")) {
                    processMsgExtItems(parser, appAgentInstance, "msgExt");
                } else if (parser.getName().equals("saasAppId")) {
                    appAgentInstance.setSaasAppId(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only </app> ends the loop; the end tags of child fields are passed over.
                if (parser.getName().equals("app")) {
                    hasFinished = true;
                }
            }
            if (hasFinished) {
                break;
            }
            eventType = parser.next();
        }while(eventType != XmlPullParser.END_DOCUMENT);

        // 兼容旧协议, 未声明客户端类型时添加默认类型
        if(appAgentInstance.getClientType() == AppAgent.ClientType.error && !hasFinishClient) {
            appAgentInstance.addClientType(AppAgent.ClientType.Android);
        }
    }

    /**
     * Adds one SessionExtItem per item child until the end tag named by openEle, and links each
     * item back to its AppAgent. All values come from attributes of the item element in the empty
     * namespace. order is required, because a missing or non-numeric value makes Integer.valueOf
     * throw.
     */
    private void processSessionExtItems(XmlPullParser parser, AppAgent appAgentInstance, String openEle)
            throws IOException, XmlPullParserException {
        
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("item")) {
                    String id = parser.getAttributeValue("", "id");
                    String name = parser.getAttributeValue("", "name");
                    int order = Integer.valueOf(parser.getAttributeValue("", "order"));
                    String url = parser.getAttributeValue("", "url");
                    String clientType = parser.getAttributeValue("", "availableClientType");
                    String availableSession = parser.getAttributeValue("", "availableSession");
                    String openMode = parser.getAttributeValue("", "openMode");
                    // Case-sensitive substring test: availableClientType ios,android gives true,
                    // while Android or a missing attribute gives false.
                    boolean supportAndroid = !TextUtils.isEmpty(clientType) && clientType.contains("android");
                    SessionExtItem sessionExtItem = SessionExtItem.create(id,
                            name,
                            order,
                            url,
                            supportAndroid,
                            SessionType.fromCompositeStr(availableSession),
                            openMode
                    );
                    // The back-reference is set before the item is added to the agent's list.
                    sessionExtItem.setAppAgent(appAgentInstance);
                    appAgentInstance.getSessionExtItems().add(sessionExtItem);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(openEle)) {
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Same attribute rules as processSessionExtItems, but builds MsgExtItem objects and adds them
     * to the agent's msg ext list.
     */
    private void processMsgExtItems(XmlPullParser parser, AppAgent appAgentInstance, String openEle)
            throws IOException, XmlPullParserException {

        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("item")) {
                    String id = parser.getAttributeValue("", "id");
                    String name = parser.getAttributeValue("", "name");
                    int order = Integer.valueOf(parser.getAttributeValue("", "order"));
                    String url = parser.getAttributeValue("", "url");
                    String clientType = parser.getAttributeValue("", "availableClientType");
                    String availableSession = parser.getAttributeValue("", "availableSession");
                    String openMode = parser.getAttributeValue("", "openMode");
                    boolean supportAndroid = !TextUtils.isEmpty(clientType) && clientType.contains("android");
                    MsgExtItem msgExtItem = MsgExtItem.create(id,
                            name,
                            order,
                            url,
                            supportAndroid,
                            SessionType.fromCompositeStr(availableSession),
                            openMode
                    );
                    msgExtItem.setAppAgent(appAgentInstance);
                    appAgentInstance.getMsgExtItems().add(msgExtItem);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(openEle)) {
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Collects every app child into a new GetAllAppsRequest and stops on </getAllAppInfos>, which
     * is where parse resumes.
     */
    private GetAllAppsRequest processGetAllApps(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        GetAllAppsRequest extensionElement = new GetAllAppsRequest();

        int eventType = parser.next();
        do{
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("app")) {
                    String jid = parser.getAttributeValue("", "jid");
                    AppAgent appAgentInstance = new AppAgent(new GzbId(jid));
                    // processParseApp returns on </app> before addApp is called, so the agent is
                    // added fully populated and the next() below moves past that app.
                    processParseApp(parser, appAgentInstance);
                    extensionElement.addApp(appAgentInstance);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("getAllAppInfos")) {
                    break;
                }
            }
            eventType = parser.next();
        }while(eventType != XmlPullParser.END_DOCUMENT);
        return extensionElement;
    }
}
