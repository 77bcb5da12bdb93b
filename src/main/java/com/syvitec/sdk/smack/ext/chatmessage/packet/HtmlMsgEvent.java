/*
 * jeEvent extension in the jeim namespace that holds one BaseMessage and a list of BaseMessages,
 * with toXML returning an empty string.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.BaseMessage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;

public class HtmlMsgEvent implements ExtensionElement {
    private BaseMessage mBaseMessage;
    /**
     * The constructor initializes this to an empty list, and addBaseMessage appends to it
     * directly, so an add after setBaseMessageList(null) throws NullPointerException.
     */
    private List<BaseMessage> mBaseMessageList;

    public HtmlMsgEvent() {
        super();
        mBaseMessageList = new ArrayList<BaseMessage>();
    }

    public BaseMessage getBaseMessage() {
        return mBaseMessage;
    }

    public void setBaseMessage(BaseMessage mBaseMessage) {
        this.mBaseMessage = mBaseMessage;
    }

    public void addBaseMessage(BaseMessage baseMessage) {
        this.mBaseMessageList.add(baseMessage);
    }

    public List<BaseMessage> getBaseMessageList() {
        // Returns the live list, and unlike ArchiveMessageEvent it never substitutes an empty list
        // for null.
        return mBaseMessageList;
    }

    public void setBaseMessageList(List<BaseMessage> mBaseMessageList) {
        this.mBaseMessageList = mBaseMessageList;
    }


    @Override
    public String getNamespace() {
        return "http://ejiahe.com/eim/jeim";
    }

    @Override
    public String getElementName() {
        return "jeEvent";
    }

    @Override
    public CharSequence toXML() {
        return "";
    }
}
