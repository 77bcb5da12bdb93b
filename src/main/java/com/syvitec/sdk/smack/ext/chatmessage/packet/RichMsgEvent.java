/*
 * Shared base for the rich-message extension elements. It fixes the element name x and its
 * namespace and holds the BaseMessage that each subclass's toXML reads; subclasses supply only
 * toXML. The message list and the content map are exposed through getters. The map has no setter,
 * so it is filled through getContentMap.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.BaseMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;

public abstract class RichMsgEvent implements ExtensionElement {
    private BaseMessage mBaseMessage;
    private List<BaseMessage> mBaseMessageList = new ArrayList();
    private Map<String, String> contentMap = new HashMap();

    public BaseMessage getBaseMessage() {
        return this.mBaseMessage;
    }

    public void setBaseMessage(BaseMessage baseMessage) {
        this.mBaseMessage = baseMessage;
    }

    public List<BaseMessage> getBaseMessageList() {
        return this.mBaseMessageList;
    }

    public void setBaseMessageList(List<BaseMessage> baseMessageList) {
        this.mBaseMessageList = baseMessageList;
    }

    public Map<String, String> getContentMap() {
        return this.contentMap;
    }

    @Override
    public String getNamespace() {
        return "je:x:richMsg";
    }

    @Override
    public String getElementName() {
        return "x";
    }
}
