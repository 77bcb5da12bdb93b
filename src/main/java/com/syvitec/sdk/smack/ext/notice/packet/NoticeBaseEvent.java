/*
 * Provides the common base for pushed notice events: every subclass is matched as a jeEvent
 * element in the je:x:notice namespace.
 */
package com.syvitec.sdk.smack.ext.notice.packet;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * 用于接收服务器推送的通知事件
 */
public abstract class NoticeBaseEvent implements ExtensionElement {

    @Override
    public String getNamespace() {
        return "je:x:notice";
    }

    @Override
    public String getElementName() {
        return "jeEvent";
    }
}
