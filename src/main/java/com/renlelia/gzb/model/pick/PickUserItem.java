package com.renlelia.gzb.model.pick;

import android.support.annotation.DrawableRes;

/**
 * User pick item, always of type 8, with its own label separate from the base label.
 */
public class PickUserItem extends PickItem implements IHasAvater, IHasJId,IHasLabel{
    private PickUserItem(long id, int type, String label, String avatarUrl, @DrawableRes int defaultAvatarResId, String jid,int order,String labelKey) {
        super(id, type, label, order);
        this.avatarUrl = avatarUrl;
        this.defaultAvatarResId = defaultAvatarResId;
        this.jid = jid;
        // This label field backs getLabel; the base label, read via getDisplayLabel, is a separate
        // value.
        this.label=labelKey;
    }

    /**
     * labelKey becomes the value getLabel returns, not the display label passed to the base class.
     */
    public static PickUserItem create(long id, String label, String avatarUrl, @DrawableRes int defaultAvatarResId, String jid,int order,String labelKey){
        return new PickUserItem(id, 8, label,avatarUrl, defaultAvatarResId, jid,order,labelKey);
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String getJid() {
        return jid;
    }

    @Override
    public int getDefaultAvatarResId() {
        return defaultAvatarResId;
    }

    private String avatarUrl;
    private int defaultAvatarResId;
    private String jid;
    private String label;

    @Override
    public String getLabel() {
        return label;
    }
}
