/*
 * Base for offline-file push events: a Smack extension element named jeEvent in the filesystem
 * namespace. It carries the related BaseMessage for subclasses to read when they serialize.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

import com.syvitec.sdk.chatmessage.BaseMessage;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * Nofity 根节点
 */

public class OfflineFileEvent implements ExtensionElement {
    private BaseMessage mBaseMessage;

    public BaseMessage getBaseMessage() {
        return mBaseMessage;
    }

    public void setBaseMessage(BaseMessage baseMessage) {
        this.mBaseMessage = baseMessage;
    }

    @Override
    public String getNamespace() {
        return "http://ejiahe.com/eim/filesystem";
    }

    @Override
    public String getElementName() {
        return "jeEvent";
    }

    /**
     * Returns null here; each subclass overrides toXML to produce its own markup.
     */
    @Override
    public CharSequence toXML() {
        return null;
    }
}
