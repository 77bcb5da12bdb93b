/*
 * Holds a full jid string with its GzbIdType, and parcels and compares on both. The string
 * constructor infers the type from the input, then rebuilds the jid for that type through
 * GzbIdUtils; the two-argument constructor uses the given type. Static helpers read the jid or
 * type out of a GzbId, whose accessor is package-private, and return an empty string or PRIVATE
 * when the GzbId or its jid is null.
 */
package com.syvitec.sdk.gzbId;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.utils.ParcelUtils;

public class GzbJid implements Parcelable {
    private String mJid = "";
    private GzbIdType mType;

    public GzbJid(Parcel in) {
        mJid = ParcelUtils.readNullableString(in);
        // The type travels as its int code and is restored with fromInt, which round-trips because
        // every constant has a distinct value.
        mType = GzbIdType.fromInt(ParcelUtils.readNullableInteger(in));
    }

    public GzbJid(String jid) {
        mType = GzbIdUtils.parseIdType(jid);
        mJid = GzbIdUtils.generateJid(jid, mType);
    }

    public GzbJid(String user, GzbIdType type) {
        mType = type;
        mJid = GzbIdUtils.generateJid(user, mType);
    }

    public static GzbJid obtain(GzbId gzbId) {
        return gzbId.getGzbJid();
    }

    public static String getJid(GzbId gzbId) {
        return gzbId == null || gzbId.getGzbJid() == null ? "" : gzbId.getGzbJid().getJid();
    }

    public String getJid() {
        return mJid;
    }

    public static GzbIdType getType(GzbId gzbId) {
        return gzbId == null || gzbId.getGzbJid() == null ? GzbIdType.PRIVATE : gzbId.getGzbJid().getType();
    }

    public GzbIdType getType() {
        return mType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeNullableString(dest, mJid);
        ParcelUtils.writeNullableInt(dest, mType.getValue());
    }

    public static final Creator<GzbJid> CREATOR = new Creator<GzbJid>() {
        @Override
        public GzbJid createFromParcel(Parcel source) {
            return new GzbJid(source);
        }

        @Override
        public GzbJid[] newArray(int size) {
            return new GzbJid[size];
        }
    };

    @Override
    public int hashCode() {
        int result = mJid.hashCode();
        // Combines jid and type in the same way equals compares them, so equal instances hash
        // alike.
        result = 31 * result + mType.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof GzbJid))
            return false;
        GzbJid gzbJid = (GzbJid) obj;
        if (!this.mJid.equals(gzbJid.mJid))
            return false;
        if (this.mType != gzbJid.mType)
            return false;
        return true;
    }
}
