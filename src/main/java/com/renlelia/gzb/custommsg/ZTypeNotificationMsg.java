package com.renlelia.gzb.custommsg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.CustomMessage;
import com.syvitec.sdk.chatmessage.CustomNotification;

/**
 * Custom notification carrying a single text field, stored as fastjson bytes.
 */
public class ZTypeNotificationMsg extends CustomNotification {

    private ZTypeNotificationBody content;

    @Override
    public CustomMessage createForSend(CustomMessage message, String targetId, GzbConversationType conversationType) {
        return generateSendMessage(message, targetId, conversationType);
    }

    @Override
    public void decode(byte[] content) {
        if (content != null) {
            // A null payload is ignored, so content may remain null.
            this.content = JSON.parseObject(content, ZTypeNotificationBody.class);
        }
    }

    @Override
    public byte[] encode() {
        // A null content encodes as the JSON literal null.
        return JSON.toJSONBytes(this.content, SerializeConfig.globalInstance);
    }

    @Override
    public CharSequence getContentDescription() {
        // A null text yields "null"; a null body gives an empty description.
        return content == null ? "" : String.valueOf(content.text);
    }

    public ZTypeNotificationMsg generateSendMessage(CustomMessage message, String targetId, GzbConversationType conversationType) {
        // The cast relies on the factory returning this subclass.
        return (ZTypeNotificationMsg) ChatMessageFactory.generateSendCustomMessage(message, targetId, conversationType);
    }

    public ZTypeNotificationBody getContent() {
        return content;
    }

    protected ZTypeNotificationMsg() {
        super(null);
    }

    /**
     * Used by CustomMessageConfig through reflection for received messages: the superclass
     * constructor decodes the raw content.
     */
    public ZTypeNotificationMsg(byte[] content) {
        super(content);
    }

    /**
     * JSON body; the wire key is the short name given in {@link JSONField}.
     */
    public static class ZTypeNotificationBody {

        @JSONField(name = "a")
        public String text;
    }

}
