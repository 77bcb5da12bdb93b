/*
 * Extension extRoute in je:eim:msg that carries two strings, fromOri and toOri, set and read
 * through plain accessors. It produces no XML, since toXML returns null.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import org.jivesoftware.smack.packet.ExtensionElement;

public class ExtRouteEvent implements ExtensionElement {

    private String fromOri;
    private String toOri;

    public String getFromOri() {
        return fromOri;
    }

    public void setFromOri(String fromOri) {
        this.fromOri = fromOri;
    }

    public String getToOri() {
        return toOri;
    }

    public void setToOri(String toOri) {
        this.toOri = toOri;
    }

    public ExtRouteEvent() {
    }

    @Override
    public String getNamespace() {
        return "je:eim:msg";
    }

    @Override
    public String getElementName() {
        return "extRoute";
    }

    @Override
    public CharSequence toXML() {
        return null;
    }
}
