/*
 * Base for organization events: each instance reports namespace "je:eim:org" and element name
 * "jeEvent". Its toXML returns the text of a new XmlStringBuilder with nothing appended.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class OrgEvent implements ExtensionElement{

    @Override
    public String getNamespace() {
        return "je:eim:org";
    }

    @Override
    public String getElementName() {
        return "jeEvent";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        return xml.toString();
    }
}
