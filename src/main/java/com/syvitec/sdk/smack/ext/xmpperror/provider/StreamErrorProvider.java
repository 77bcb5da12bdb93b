/*
 * Builds a PolicyViolationExt from the element the parser is positioned on, taking that element's
 * type attribute as the reason when the element is named reason.
 */
package com.syvitec.sdk.smack.ext.xmpperror.provider;

import com.syvitec.sdk.smack.ext.xmpperror.packet.PolicyViolationExt;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StreamErrorProvider extends ExtensionElementProvider<PolicyViolationExt> {

    @Override
    public PolicyViolationExt parse(XmlPullParser parser, int initialDepth)
            throws IOException, XmlPullParserException {
        PolicyViolationExt extensionElement = new PolicyViolationExt();
        String name = parser.getName(); // 获取起始节点名称
        int eventType = parser.getEventType();

        do {
            if (eventType == XmlPullParser.START_TAG) {
                // name is the opening element's name, so for a reason element every start tag
                // inside it overwrites the reason with its own type attribute; for any other
                // element nothing is read.
                if (name.equals("reason")) {
                    extensionElement.setReason(parser.getAttributeValue("", "type"));
                }
            }
            eventType = parser.next();

        } while (!name.equals(parser.getName())); //如果下个节点的名称和第一个node节点名称相同证明已经解析结束
        return extensionElement;
    }
}
