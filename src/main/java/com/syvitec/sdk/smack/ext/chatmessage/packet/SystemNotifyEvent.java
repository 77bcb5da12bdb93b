/*
 * Names a systemNotify extension in the "je:eim:im" namespace and holds the base message attached
 * to it through a plain getter and setter; toXML returns null instead of markup.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.BaseMessage;

import org.jivesoftware.smack.packet.ExtensionElement;

public class SystemNotifyEvent implements ExtensionElement {

    private BaseMessage mBaseMessage;

    public BaseMessage getBaseMessage() {
        return mBaseMessage;
    }

    public void setBaseMessage(BaseMessage mBaseMessage) {
        this.mBaseMessage = mBaseMessage;
    }

    @Override
    public String getNamespace() {
        return "je:eim:im";
    }

    @Override
    public String getElementName() {
        return "systemNotify";
    }

    @Override
    public CharSequence toXML() {
        return null;
    }
}
