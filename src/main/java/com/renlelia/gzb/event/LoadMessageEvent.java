/*
 * Carries chat messages with the reason they were loaded, plus an optional message id and method
 * string for subscribers to read.
 */
package com.renlelia.gzb.event;

import android.support.annotation.NonNull;

import com.syvitec.sdk.chatmessage.BaseMessage;

import java.util.List;

public class LoadMessageEvent {

    /**
     * Why the messages were delivered: received live, loaded, synced or updated.
     */
    public enum LoadType {
        RECEIVED,
        LOAD,
        SYNC,
        UPDATE
    }

    @NonNull
    public List<BaseMessage> messages;

    public BaseMessage message;

    /**
     * Both strings start empty rather than null, so toString prints '' until a setter changes
     * them.
     */
    private String messageId = "";
    private String method = "";

    public LoadMessageEvent() {
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    private LoadType type;

    public LoadType getType() {
        return type;
    }

    public void setType(LoadType type) {
        this.type = type;
    }


    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LoadMessageEvent{");
        // toString prints only the single message and leaves out the messages list.
        sb.append("baseMessage=").append(message);
        sb.append(", messageId='").append(messageId).append('\'');
        sb.append(", method='").append(method).append('\'');
        sb.append(", type=").append(type);
        sb.append('}');
        return sb.toString();
    }
}
