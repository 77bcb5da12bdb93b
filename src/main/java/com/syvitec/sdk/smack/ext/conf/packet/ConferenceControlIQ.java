/*
 * Set-type IQ that sends named integer settings for one conference. Callers add name/value pairs
 * with addAttr, and serialization writes each pair as an att element after the serial number.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import java.util.HashMap;
import java.util.Map;

public class ConferenceControlIQ extends ConfIQ {

    private String mConfSN;
    private Map<String, Integer> attrs;

    public ConferenceControlIQ() {
        super();

        attrs = new HashMap<>();
        setType(Type.set);
    }

    public ConferenceControlIQ(String conferenceSN) {
        this();

        mConfSN = conferenceSN;
    }

    public void addAttr(String key, int value) {
        // A repeated key replaces the earlier value, so each name is sent at most once.
        attrs.put(key, value);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        xml.openElement("controlConference");
        xml.element("serialNumber", mConfSN);

        xml.openElement("attibutes");
        // HashMap order is unspecified, so the att elements may come out in any order. For
        // example, addAttr("k", 1) yields <att name='k'>1</att>.
        for (String key : attrs.keySet()) {
            int value = attrs.get(key);

            xml.halfOpenElement("att");
            xml.attribute("name", key);
            xml.rightAngleBracket();
            xml.escape(String.valueOf(value));
            xml.closeElement("att");
        }
        xml.closeElement("attibutes");

        xml.closeElement("controlConference");

        return xml;
    }
}
