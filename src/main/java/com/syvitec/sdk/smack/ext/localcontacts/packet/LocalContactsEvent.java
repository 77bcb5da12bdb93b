/*
 * Defines the extension matched as a jeEvent element in the je:x:localContacts namespace, used to
 * receive sync notices pushed by the server.
 */
package com.syvitec.sdk.smack.ext.localcontacts.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 用于接收服务器推送的同步通知
 */
public class LocalContactsEvent implements ExtensionElement {

    @Override
    public String getNamespace() {
        return "je:x:localContacts";
    }

    @Override
    public String getElementName() {
        return "jeEvent";
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder().toString();
    }
}
