/*
 * Holds a parsed subscribe or unsubscribe notice. CallbackEventProvider fills it with event types
 * that carry an attribute, an event name and an action, which callers read back through
 * getEventTypeList.
 */
package com.syvitec.sdk.smack.ext.callback.packet;

import com.syvitec.sdk.callback.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * 订阅/取消订阅事件
 *
 */
public class SubscribeEventModify extends CallbackEvent {
	
	/**
	 * Created on the first add; null means no eventType children were seen, and the getter returns
	 * it as is.
	 */
	private List<EventType> mEventTypeList = null;

	public void addEventType(String attribute, String event, String action) {
		addEventType(new EventType(attribute, event, action));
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
	public String toString() {
		return "SubscribeEventModify{mEventTypeList=" + mEventTypeList + "}";
	}

	
}
