/*
 * Base for the conference event extensions. Each subclass uses the jeEvent element in the same
 * namespace as the conference IQs and carries values set through its setters.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import org.jivesoftware.smack.packet.ExtensionElement;

public class ConfEvent implements ExtensionElement {

    @Override
    public String getNamespace() {
        return "http://ejiahe.com/eim/cti";
    }

    @Override
    public String getElementName() {
        return "jeEvent";
    }

    @Override
    public CharSequence toXML() {
        return null;
    }
}
