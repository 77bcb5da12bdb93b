/*
 * Parses a jeExtension client-config reply. parse looks for a getMainTabs element, builds a
 * GetMainTabsIQ and lets processPkgs fill its update flag and value, then stops. If no such
 * element appears, it stops at the closing jeExtension and returns null.
 */
package com.syvitec.sdk.smack.ext.client.config.provider;

import com.syvitec.sdk.smack.ext.client.config.packet.BaseIQ;
import com.syvitec.sdk.smack.ext.client.config.packet.GetMainTabsIQ;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ClientConfigProvider extends IQProvider<BaseIQ> {
    private static final String TAG = "ClientConfigProvider";
    public ClientConfigProvider() {
    }

    /**
     * Begins at the current event without advancing, so the enclosing start tag is checked first.
     */
    @Override
    public BaseIQ parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {

        BaseIQ baseIQ = null;
        int eventType = parser.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("getMainTabs")) {
                    GetMainTabsIQ iq = new GetMainTabsIQ();
                    processPkgs(parser, iq);
                    baseIQ = iq;
                    // processPkgs has left the parser on the getMainTabs end tag, so breaking here
                    // returns without reading further.
                    break;
                }
            }

            else if (eventType == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if ((name).equals("jeExtension")) {
                    break;
                }
            }

            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return baseIQ;
    }

    public void processPkgs(XmlPullParser parser, GetMainTabsIQ iq) throws IOException, XmlPullParserException {
        //是否需要更新
        try {
            // The flag is read from the getMainTabs attribute; Boolean.valueOf gives false when it
            // is missing or not "true" in any case.
            iq.setIsNeedUpdate(Boolean.valueOf(parser.getAttributeValue("", "isNeedUpdate")));
        } catch (Exception e) {
        }
        //body

        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if ((parser.getName()).equals("value")) {
                    // Only text that comes straight after the value start tag is kept; an empty
                    // value element leaves the value unset.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        iq.setValue(parser.getText());
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG && (parser.getName()).equals("getMainTabs")) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }
}
