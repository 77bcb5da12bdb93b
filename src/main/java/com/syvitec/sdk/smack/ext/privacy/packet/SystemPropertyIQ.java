/*
 * Requests system properties by key and also holds the values from the reply. Keys queued with
 * addProperty or addProperties are sent as empty property elements, and PrivacyInfoIQProvider
 * fills a new instance with the key/value pairs it parses.
 */
package com.syvitec.sdk.smack.ext.privacy.packet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取系统属性IQ
 *
 */
public class SystemPropertyIQ extends BaseIQ {
	
	private Map<String, String> mProperty;

	public SystemPropertyIQ(){
	    super();
	    mProperty = new HashMap<>();
    }
	public void addProperty(String name, String value){
	    mProperty.put(name, (value==null) ? "" : value);
    }
    public void addProperties(List<String> names){
		for(String key : names){
		    mProperty.put(key, "");
        }

    }
	/**
	 * Returns an empty string both for an unknown key and for a key with no value, so callers
	 * cannot tell the two apart.
	 */
	public String getProperty(String key){
		String value =  mProperty.get(key);
		return (value==null) ? "" : value;
	}
	public Map<String, String> getProperties(){
		return mProperty;
	}
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.openElement("getSystemProperty");
		// Only keys are written, never the stored values, and HashMap iteration gives the property
		// elements no fixed order.
		for(String key : mProperty.keySet()){
			xml.halfOpenElement("property");
			xml.attribute("key", key);
			xml.rightAngleBracket();
			xml.closeElement("property");
		}
		xml.closeElement("getSystemProperty");
		return xml;

	}
}
