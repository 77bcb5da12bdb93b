/*
 * A chat room search result: besides the display fields of SearchUpshot, it records whether the
 * room is a tenement room and whether it is certified. Only the tenement flag affects ordering,
 * and instances come from the static create factory.
 */
package com.syvitec.sdk.search.upshot;

import android.graphics.drawable.Drawable;

/**
 * SearchUpshot wrapper for a chat room search result
 */

public class ChatRoomSearchUpshot extends SearchUpshot implements Comparable<ChatRoomSearchUpshot> {

    private boolean mIsTenementChatRoom;
    private boolean mIsCertifiedChatRoom;

    protected ChatRoomSearchUpshot(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                   Drawable defaultIcon, String iconUrl, boolean isTenementChatRoom, boolean isCertifiedChatRoom) {
        super(source, title, subTitle, description, defaultIcon, iconUrl);
        mIsTenementChatRoom = isTenementChatRoom;
        mIsCertifiedChatRoom = isCertifiedChatRoom;
    }

    public static ChatRoomSearchUpshot create(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                              Drawable defaultIcon, String iconUrl, boolean isTenementChatRoom, boolean isCertifiedChatRoom) {
        return new ChatRoomSearchUpshot(source, title, subTitle, description, defaultIcon, iconUrl, isTenementChatRoom, isCertifiedChatRoom);
    }


    public boolean isCertifiedChatRoom() {
        return mIsCertifiedChatRoom;
    }

    /**
     * Tenement rooms sort before other rooms, and every other pair compares equal, so a stable
     * sort such as Collections.sort keeps their earlier order. Example: tenement against
     * non-tenement gives -1, the reverse gives 1, and two tenement rooms give 0. The certified
     * flag plays no part.
     */
    @Override
    public int compareTo(ChatRoomSearchUpshot upshot) {
        int result = 0;
        if (mIsTenementChatRoom && !upshot.mIsTenementChatRoom) {
            result = -1;
        } else if (!mIsTenementChatRoom && upshot.mIsTenementChatRoom) {
            result = 1;
        }
        return result;
    }
}
