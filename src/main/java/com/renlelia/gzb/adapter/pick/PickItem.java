/*
 * Holds one row of the pick list: the picked entry plus the user id, display name, avatar URL,
 * phone number and optional subtitle, extra text and verified flag. Fields are package-private, so
 * the adapters' view holders read them directly, and only extra text and verified can change after
 * construction.
 */
package com.renlelia.gzb.adapter.pick;

/**
 * Item model shown by the pick list, wrapping the picked entry and its display data.
 */
public class PickItem<Entry> {

    String userId;
    String avatarUrl;

    CharSequence extraText;

    /**
     * Read only by the chat-room row, which puts a verified icon before the name when true.
     */
    boolean verified;

    CharSequence subTitle;

    String displayName;
    String phoneNum;
    Entry entry;

    public PickItem (Entry entry, String userId, String displayName, String avatarUrl, String phoneNum) {
        this.entry = entry;
        this.userId = userId;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.phoneNum = phoneNum;
    }

    public PickItem (Entry entry, String userId, String displayName, String avatarUrl, String phoneNum, CharSequence subTitle) {
        this(entry, userId, displayName, avatarUrl, phoneNum);
        this.subTitle = subTitle;
    }

    public void setExtraText(CharSequence extraText) {
        this.extraText = extraText;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Entry getEntry() {
        return entry;
    }
}
