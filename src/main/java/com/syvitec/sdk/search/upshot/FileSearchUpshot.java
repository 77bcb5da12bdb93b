/*
 * A file search result that carries a message id, a chat-with GzbId and a message timestamp beside
 * the display fields of SearchUpshot. All three are fixed at construction and are only read
 * through getters.
 */
package com.syvitec.sdk.search.upshot;

import android.graphics.drawable.Drawable;

import com.syvitec.sdk.gzbId.GzbId;

/**
 * SearchUpshot wrapper for a file search result
 */

public class FileSearchUpshot extends SearchUpshot {

    private String mMessageId;
    private GzbId mChatWithId;
    private long mMessageTimestamp;

    /**
     * Uses the base constructor without sex, so getSex returns null for file results. Outside this
     * package and its subclasses, create is the way to build one.
     */
    protected FileSearchUpshot(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                               Drawable defaultIcon, String iconUrl, String messageId, GzbId chatWithId, long messageTimestamp) {
        super(source, title, subTitle, description, defaultIcon, iconUrl);
        mMessageId = messageId;
        mChatWithId = chatWithId;
        mMessageTimestamp = messageTimestamp;
    }

    public static FileSearchUpshot create(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                          Drawable defaultIcon, String iconUrl, String messageId, GzbId chatWithId, long messageTimestamp) {
        return new FileSearchUpshot(source, title, subTitle, description, defaultIcon, iconUrl, messageId, chatWithId, messageTimestamp);
    }

    public String getMessageId() {
        return mMessageId;
    }

    public GzbId getChatWithId() {
        return mChatWithId;
    }

    public long getMessageTimestamp() {
        return mMessageTimestamp;
    }
}
