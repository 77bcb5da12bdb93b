/*
 * A chat message search result that carries the message id, chat-with GzbId, message type and
 * timestamp beside the display fields of SearchUpshot. Two constructor and create pairs exist,
 * identical except that the second also passes a sex value to the base class. Results built
 * through the first pair return null from getSex. Every message field is set once at construction,
 * and no setters exist, so they stay as given.
 */
package com.syvitec.sdk.search.upshot;

import android.graphics.drawable.Drawable;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.gzbId.GzbId;

/**
 * SearchUpshot wrapper for a message search result
 */

public class MessageSearchUpshot extends SearchUpshot {

    private String mMessageId;
    private GzbId mChatWithId;
    private BaseMessage.MessageType mMessageType;
    private long mMessageTimestamp;

    /**
     * Goes through the six-argument SearchUpshot constructor, so the sex field stays null.
     */
    protected MessageSearchUpshot(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                  Drawable defaultIcon, String iconUrl, String messageId, GzbId chatWithId, BaseMessage.MessageType messageType,
                                  long messageTimestamp) {
        super(source, title, subTitle, description, defaultIcon, iconUrl);
        mMessageId = messageId;
        mChatWithId = chatWithId;
        mMessageType = messageType;
        mMessageTimestamp = messageTimestamp;
    }

    /**
     * This overload and the one below differ only in the trailing sex argument, so the argument
     * count decides which constructor runs.
     */
    public static MessageSearchUpshot create(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                             Drawable defaultIcon, String iconUrl, String messageId, GzbId chatWithId, BaseMessage.MessageType messageType,
                                             long messageTimestamp) {
        return new MessageSearchUpshot(source, title, subTitle, description, defaultIcon, iconUrl, messageId, chatWithId, messageType, messageTimestamp);
    }


    /**
     * Takes the same fields as the constructor above plus sex, which goes to the seven-argument
     * SearchUpshot constructor. That is the only way a message result gets a non-null getSex.
     */
    protected MessageSearchUpshot(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                  Drawable defaultIcon, String iconUrl, String messageId, GzbId chatWithId, BaseMessage.MessageType messageType,
                                  long messageTimestamp, String sex) {
        super(source, title, subTitle, description, defaultIcon, iconUrl, sex);
        mMessageId = messageId;
        mChatWithId = chatWithId;
        mMessageType = messageType;
        mMessageTimestamp = messageTimestamp;
    }

    public static MessageSearchUpshot create(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                             Drawable defaultIcon, String iconUrl, String messageId, GzbId chatWithId, BaseMessage.MessageType messageType,
                                             long messageTimestamp, String sex) {
        return new MessageSearchUpshot(source, title, subTitle, description, defaultIcon, iconUrl, messageId, chatWithId, messageType, messageTimestamp, sex);
    }


    public String getMessageId() {
        return mMessageId;
    }

    public GzbId getChatWithId() {
        return mChatWithId;
    }

    public BaseMessage.MessageType getMessageType() {
        return mMessageType;
    }

    public long getMessageTimestamp() {
        return mMessageTimestamp;
    }
}
