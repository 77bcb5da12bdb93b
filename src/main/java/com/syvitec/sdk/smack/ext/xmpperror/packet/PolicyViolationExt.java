/*
 * Carries a reason string from a stream error and writes it back as an empty reason element in the
 * jabber:client namespace, with the reason as its type attribute.
 */
package com.syvitec.sdk.smack.ext.xmpperror.packet;

import org.jivesoftware.smack.packet.ExtensionElement;

public class PolicyViolationExt implements ExtensionElement {

    private String reason;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String getNamespace() {
        return "jabber:client";
    }

    @Override
    public String getElementName() {
        return "reason";
    }

    @Override
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder();
        // For the reason conflict this gives <reason xmlns='jabber:client' type='conflict'/>; the
        // value is appended as given.
        buf.append("<").append(getElementName()).append(" xmlns='").append(getNamespace())
                .append("' ").append("type='").append(reason).append("'/>");
        return buf.toString();
    }
}
