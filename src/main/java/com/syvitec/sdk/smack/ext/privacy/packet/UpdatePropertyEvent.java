/*
 * Carries a server notice that system properties changed, as a jeEvent extension element.
 * PrivacyInfoEventProvider fills it from the updateProperty content, and a null value is stored as
 * an empty string.
 */
package com.syvitec.sdk.smack.ext.privacy.packet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 系统变化通知
 *
 */
public class UpdatePropertyEvent implements ExtensionElement {

	/**
	 * Keyed by property name, so a repeated key keeps only the last value added.
	 */
	private Map<String, String> mProperty = new HashMap<>();

	public UpdatePropertyEvent(){

    }
	public void addProperty(String name, String value){
        mProperty.put(name, (value==null) ? "" : value);
    }
    public void addPropertys(List<String> names){
		for(String key : names){
            mProperty.put(key, "");
        }
    }
	public Map<String, String> getPropertys(){
		return mProperty;
	}

	@Override
	public String getNamespace() {
		return "http://ejiahe.com/eim/privacy";
	}

	@Override
	public String getElementName() {
		return "jeEvent";
	}
	@Override
	public CharSequence toXML() {
		XmlStringBuilder builder = new XmlStringBuilder();
		return builder.toString();
	}

}
