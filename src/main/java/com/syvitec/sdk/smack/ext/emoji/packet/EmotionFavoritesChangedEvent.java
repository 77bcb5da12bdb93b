/*
 * Describes one change to the favorites list: which item changed, whether it was added or removed,
 * and the version sent with it. The event provider creates it, sets all three parts from a
 * doCollect element and then posts it.
 */
package com.syvitec.sdk.smack.ext.emoji.packet;

import com.syvitec.sdk.emoji.EmotionFavoriteItem;

public class EmotionFavoritesChangedEvent extends EmotionBaseEvent {
    /**
     * This field has package-private access and no default, so it stays null until it is set.
     */
    EmotionFavoriteItem mEmotionFavoriteItem;
    /**
     * These defaults make an event read as ADD with version 0 until the parsed values are applied.
     */
    private ActionType mActionType = ActionType.ADD;
    private int mVersion = 0;

    public EmotionFavoriteItem getEmotionFavoriteItem() {
        return mEmotionFavoriteItem;
    }

    public void setEmotionFavoriteItem(EmotionFavoriteItem emotionFavoriteItem) {
        mEmotionFavoriteItem = emotionFavoriteItem;
    }

    public ActionType getActionType() {
        return mActionType;
    }

    public void setActionType(ActionType actionType) {
        mActionType = actionType;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    @Override
    public String toXML() {
        StringBuilder builder = new StringBuilder();
        return builder.toString();
    }
}
