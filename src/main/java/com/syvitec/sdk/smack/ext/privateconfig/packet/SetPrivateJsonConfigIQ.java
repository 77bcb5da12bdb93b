/*
 * Sends a JSON string as the qxAndroid.config private config entry, placed as escaped text inside
 * a json element.
 */
package com.syvitec.sdk.smack.ext.privateconfig.packet;

/**
 * set private config
 */

public class SetPrivateJsonConfigIQ extends PrivateConfigIQ {
    private String mJsonString;
    public SetPrivateJsonConfigIQ(){
        // Defaults to an empty JSON object when setJsonString is never called.
        this.mJsonString = "{}";

    }

    public void setJsonString(String jStr){
        this.mJsonString = jStr;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("setConfig");
        xml.halfOpenElement("config").attribute("name", "qxAndroid.config").rightAngleBracket();
        // escape lets JSON quotes and angle brackets travel as plain text.
        xml.openElement("json").escape(this.mJsonString).closeElement("json");
        xml.closeElement("config");
        xml.closeElement("setConfig");
        return xml;
    }
}
