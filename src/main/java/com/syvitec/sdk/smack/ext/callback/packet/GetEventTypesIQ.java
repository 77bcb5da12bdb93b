/*
 * Query IQ for the list of callback event types. When sent, it writes an empty getEventTypes
 * child; CallbackIQProvider fills it from a reply with attribute and event pairs.
 */
package com.syvitec.sdk.smack.ext.callback.packet;

import com.syvitec.sdk.callback.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询所有回调事件列表IQ协议
 *
 */
public class GetEventTypesIQ extends CallbackIQ {
	
	/**
	 * Stays null until the first addEventType call, so getEventTypeList returns null when nothing
	 * was added.
	 */
	private List<EventType> mEventTypeList = null;
	public GetEventTypesIQ() {
		super();
	}
	
	public void addEventType(String attribute, String event) {
		addEventType(new EventType(attribute, event));
	}
	
	public void addEventType(EventType eventType) { 
		if(mEventTypeList == null) {
			mEventTypeList = new ArrayList<EventType>();
		}
		mEventTypeList.add(eventType);
	}
	
	public List<EventType> getEventTypeList() {
		return mEventTypeList;
	}
	

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// Closes the jeExtension start tag before the child element is written.
		xml.rightAngleBracket();
		xml.emptyElement("getEventTypes");
		return xml;
	}

}
