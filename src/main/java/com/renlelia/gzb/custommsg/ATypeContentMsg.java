package com.renlelia.gzb.custommsg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.CustomContentMessage;
import com.syvitec.sdk.chatmessage.CustomMessage;

/**
 * Custom chat message carrying an image, link, title and text; the body is stored as fastjson
 * bytes.
 */
public class ATypeContentMsg extends CustomContentMessage {

    private ATypeContentBody content;

    @Override
    public CustomMessage createForSend(CustomMessage message, String targetId, GzbConversationType conversationType) {
        return generateSendMessage(message, targetId, conversationType);
    }

    @Override
    public void decode(byte[] content) {
        if (content != null) {
            // A null payload leaves the previous body in place, so content stays null until real
            // bytes arrive.
            this.content = JSON.parseObject(content, ATypeContentBody.class);
        }
    }

    @Override
    public byte[] encode() {
        return JSON.toJSONBytes(this.content, SerializeConfig.globalInstance);
    }

    @Override
    public CharSequence getContentDescription() {
        // String.valueOf turns a null title into "null"; a null content body gives an empty
        // description.
        return content == null ? "" : String.valueOf(content.title);
    }

    public ATypeContentMsg generateSendMessage(CustomMessage message, String targetId, GzbConversationType conversationType) {
        // The cast assumes the factory builds an instance of this class for this message.
        return (ATypeContentMsg) ChatMessageFactory.generateSendCustomMessage(message, targetId, conversationType);
    }

    public ATypeContentBody getContent() {
        return content;
    }

    protected ATypeContentMsg() {
        super(null);
    }

    /**
     * Used by CustomMessageConfig through reflection for received messages: the superclass
     * constructor decodes the raw content.
     */
    public ATypeContentMsg(byte[] content) {
        super(content);
    }

    /**
     * JSON body; the wire keys are the short names given in {@link JSONField}.
     */
    public static class ATypeContentBody {

        @JSONField(name = "a")
        public String imageUrl;
        @JSONField(name = "b")
        public String linkUrl;
        @JSONField(name = "c")
        public String title;
        @JSONField(name = "d")
        public String text;
    }

}
