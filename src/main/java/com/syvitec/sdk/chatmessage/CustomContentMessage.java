/*
 * Fixes the custom type to CONTENT and makes it final, leaving decoding and encoding to
 * subclasses.
 */
package com.syvitec.sdk.chatmessage;

/**
 * 内容类型（CONTENT）的自定义消息。
 */
public abstract class CustomContentMessage extends CustomMessage {

    public CustomContentMessage(byte[] messageData) {
        super(messageData);
    }

    @Override
    public final CustomType getCustomType(){return CustomType.CONTENT;}
}
