/*
 * Builds an empty SystemNotifyEvent for the extension element without reading its attributes or
 * children and without moving the parser, so the event carries no data from the stanza.
 */
package com.syvitec.sdk.smack.ext.chatmessage.provider;

import com.syvitec.sdk.smack.ext.chatmessage.packet.SystemNotifyEvent;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class SystemNotifyProvider extends ExtensionElementProvider<SystemNotifyEvent> {

    private static final String TAG = "SystemNotifyProvider";

    @Override
    public SystemNotifyEvent parse(XmlPullParser parser, int initialDepth) {
        return new SystemNotifyEvent();
    }
}
