/*
 * Identifies a chat party by a plain id plus a GzbJid that holds the full jid and its GzbIdType,
 * and can be passed between Android components as a Parcelable. Some constructors take the id as
 * given with an explicit type; others derive both the id and the jid from a jid string through
 * GzbIdUtils. Equality and hash depend on the GzbJid alone, so two instances with different ids
 * but the same jid and type are equal.
 */
package com.syvitec.sdk.gzbId;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.utils.ParcelUtils;

public class GzbId implements Parcelable {

    private static final String TAG = "GzbId";

    private String mId = "";
    private GzbJid mGzbJid;

    public GzbId(Parcel in) {
        mId = ParcelUtils.readNullableString(in);
        mGzbJid = ParcelUtils.readNullableParcelable(in, GzbJid.class);
    }

    public GzbId(String user) {
        // Rejects the input only when it has neither an "@" nor the client's current domain;
        // either one alone is enough to pass.
        if (!user.contains("@") && !user.contains(GzbIMClient.getInstance().getDomain())) {
            throw new IllegalArgumentException("This is not jid [" + user + "], not contains domain " + GzbIMClient.getInstance().getDomain());
        }
        mId = GzbIdUtils.generateUserId(user);
        mGzbJid = new GzbJid(user);
    }

    public GzbId(String user, GzbConversationType type) {
        // Maps by int value, so a conversation type whose value matches no GzbIdType becomes
        // PRIVATE.
        GzbIdType idType = GzbIdType.fromInt(type.getValue());
        mId = user;
        mGzbJid = new GzbJid(mId, idType);
    }

    public GzbId(String user, GzbIdType type) {
        mId = user;
        mGzbJid = new GzbJid(user, type);
    }

    public GzbId(GzbJid gzbJid) {
        // The type is parsed again from the jid string rather than copied from gzbJid.
        this(gzbJid.getJid());
    }

    public String getId() {
        return mId;
    }

    public GzbIdType getGzbIdType() {
        return mGzbJid != null ? mGzbJid.getType() : GzbIdType.PRIVATE;
    }

    public GzbConversationType getGzbConversationType() {
        return mGzbJid == null ? GzbConversationType.PRIVATE : GzbConversationType.fromInt(mGzbJid.getType().getValue());
    }

    GzbJid getGzbJid() {
        return mGzbJid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor: id first, then jid.
        ParcelUtils.writeNullableString(dest, getId());
        ParcelUtils.writeNullableParcelable(dest, this.getGzbJid());
    }

    public static final Creator<GzbId> CREATOR = new Creator<GzbId>() {
        @Override
        public GzbId createFromParcel(Parcel source) {
            return new GzbId(source);
        }

        @Override
        public GzbId[] newArray(int size) {
            return new GzbId[size];
        }
    };

    @Override
    public String toString() {
        return new StringBuffer("GzbId{")
                .append(mGzbJid.getJid())
                .append('}')
                .toString();
    }

    @Override
    public int hashCode() {
        return mGzbJid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof GzbId))
            return false;
        GzbId gzbId = (GzbId) obj;
        return this.mGzbJid.equals(gzbId.mGzbJid);
    }
}
