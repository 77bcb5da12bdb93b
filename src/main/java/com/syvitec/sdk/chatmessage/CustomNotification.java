/*
 * Base for pass-through notification messages: its custom type is fixed to NOTIFICATION, and it
 * offers a fallback factory that the handler uses when the app's delegate builds no instance.
 */
package com.syvitec.sdk.chatmessage;

import com.syvitec.sdk.GzbConversationType;

/**
 * <pre>
 *     desc   :  自定义透传消息实体。这个类不是自定义消息基类。<p/>
 *               自定义消息应该使用 {@link CustomContentMessage}。
 * </pre>
 */
public abstract class CustomNotification extends CustomMessage {

    public CustomNotification(byte[] data) {
        super(data);
    }

    @Override
    public final CustomType getCustomType() {
        return CustomType.NOTIFICATION;
    }

    /**
     * 内部使用, 创建基本的自定义消息类型.
     */
    protected static final CustomNotification obtain(final byte[] data) {
        // The anonymous fallback keeps the raw data given to the constructor, but encodes to an
        // empty array, ignores decode, and returns null for its description and its send copy.
        return new CustomNotification(data) {
            @Override
            public byte[] encode() {
                return new byte[0];
            }

            @Override
            public void decode(byte[] message) {

            }

            @Override
            public CharSequence getContentDescription() {
                return null;
            }

            @Override
            public <M extends CustomMessage> M createForSend(CustomMessage message, String operatorId, GzbConversationType chatWithType) {
                return null;
            }
        };
    }

}
