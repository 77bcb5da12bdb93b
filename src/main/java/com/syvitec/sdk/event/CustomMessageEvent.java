/*
 * Wraps one CustomMessage for delivery; the field is package-private and null until
 * setCustomMessage is called.
 */
package com.syvitec.sdk.event;

import com.syvitec.sdk.chatmessage.CustomMessage;

/**
 * @TODO : 自定义消息通知event
 */
public class CustomMessageEvent {
    CustomMessage customMessage;

    public CustomMessage getCustomMessage() {
        return customMessage;
    }

    public void setCustomMessage(CustomMessage customMessage) {
        this.customMessage = customMessage;
    }
}
