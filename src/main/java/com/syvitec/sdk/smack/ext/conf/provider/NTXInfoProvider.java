/*
 * Parses an IQ child element into an NTXInfo by reading the text of the username, password, server
 * and port child elements. It returns once it reaches a closing jeExtension tag at the depth it
 * started from. Unknown elements are skipped.
 */
package com.syvitec.sdk.smack.ext.conf.provider;

import com.syvitec.sdk.smack.ext.conf.packet.NTXInfo;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NTXInfoProvider extends IQProvider<NTXInfo> {
    @Override
    public NTXInfo parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        // Each value stays null unless its element appears, and a repeated element overwrites the
        // earlier value.
        String userName = null;
        String password = null;
        String server = null;
        String port = null;

        while(true) {
            // Every continue below restarts the outer while loop, not the switch, so each pass
            // reads exactly one more parser event.
            switch(parser.next()) {
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "username": {
                            // nextText also consumes the element's end tag, so the END_TAG branch
                            // never sees the closing tags of these four fields.
                            userName = parser.nextText();
                            continue;
                        }
                        case "password": {
                            password = parser.nextText();
                            continue;
                        }
                        case "server": {
                            server = parser.nextText();
                            continue;
                        }
                        case "port": {
                            port = parser.nextText();
                            continue;
                        }
                        default:
                            continue;
                    }

                case XmlPullParser.END_TAG:
                    // The depth check means a nested closing tag that is also named jeExtension
                    // cannot end parsing early.
                    if (parser.getDepth() == initialDepth && parser.getName().equals("jeExtension")) {
                        return new NTXInfo(userName, password, server, port);
                    }
                    continue;
                default:
                    continue;
            }
        }
    }
}
