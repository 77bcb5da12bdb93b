/*
 * Fixed header entry that PickDataSource builds for recent, group tree, chat room, friend,
 * contacts and subscription rows. It carries an avatar URL and a default drawable alongside the
 * base id, order and display title.
 */
package com.renlelia.gzb.model.pick;

import android.support.annotation.DrawableRes;

/**
 * Header entry of type 1; getLabel returns the label key, not the display title.
 */
public class PickHeaderItem extends PickItem implements IHasAvater,IHasLabel{
    /**
     * Private, so create is the only path in. The display title goes to the base label for
     * getDisplayLabel, while labelKey is kept apart. PickDataSource always passes -1 as the id.
     */
    private PickHeaderItem(long id, int type, String label, String avatarUrl, @DrawableRes int defaultAvatarResId,int order,String labelKey) {
        super(id, type, label,order);
        this.avatarUrl = avatarUrl;
        this.defaultAvatarResId = defaultAvatarResId;
        this.labelKey=labelKey;
    }

    /**
     * labelKey is stored and returned by getLabel.
     */
    public static PickHeaderItem create(long id, String label, String avatarUrl, @DrawableRes int defaultAvatarResId, int order,String labelKey){
        return new PickHeaderItem(id, 1, label, avatarUrl, defaultAvatarResId,order,labelKey);
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public int getDefaultAvatarResId() {
        return defaultAvatarResId;
    }
    private String labelKey;
    private String avatarUrl;
    private int defaultAvatarResId;

    @Override
    public String getLabel() {
        return labelKey;
    }
}
