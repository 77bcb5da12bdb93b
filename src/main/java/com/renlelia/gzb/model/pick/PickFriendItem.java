/*
 * Friend row of the pick list, holding an avatar URL with a fallback drawable, a jid and an extra
 * string, which only getExtra returns.
 */
package com.renlelia.gzb.model.pick;

import android.support.annotation.DrawableRes;

public class PickFriendItem extends PickItem implements IHasAvater, IHasJId {
    /**
     * Private, so create is the only way to build one, and it fixes the type at 2. The caller's
     * order decides where the friend sorts among PickDataSource's headers, whose orders are -1,
     * 1001 upward, and 2002 to 2005.
     */
    private PickFriendItem(long id, int type, String label, String avatarUrl, @DrawableRes int defaultAvatarResId, String jid, String extra,int order) {
        super(id, type, label,order);
        this.avatarUrl = avatarUrl;
        this.defaultAvatarResId = defaultAvatarResId;
        this.jid = jid;
        this.extra = extra;
    }

    /**
     * The item is created with type 2, and the label goes to the base class's getDisplayLabel.
     */
    public static PickFriendItem create(long id, String label, String avatarUrl, @DrawableRes int defaultAvatarResId, String jid, String extra,int order){
        return new PickFriendItem(id, 2, label, avatarUrl, defaultAvatarResId, jid, extra,order );
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String getJid() {
        return jid;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public int getDefaultAvatarResId() {
        return defaultAvatarResId;
    }

    private String avatarUrl;
    private int defaultAvatarResId;
    private String jid;
    private String extra;
}
