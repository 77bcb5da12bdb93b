/*
 * Represents a public account as a pickable entry of type publicAccount, storing a name, an avatar
 * string and an editable flag. The account id is kept as the base entity id. It is parcelled with
 * the base fields first, then its own fields in a fixed order.
 */
package com.syvitec.sdk.contact.pick;

import android.os.Parcel;
import android.os.Parcelable;

public class PickPublicAccount extends BasePickEntity implements Parcelable {

    public static final Parcelable.Creator<PickPublicAccount> CREATOR = new Parcelable.Creator<PickPublicAccount>() {
        @Override
        public PickPublicAccount createFromParcel(Parcel source) {
            return new PickPublicAccount(source);
        }

        @Override
        public PickPublicAccount[] newArray(int size) {
            return new PickPublicAccount[size];
        }
    };
    private String mName;
    private String mAvatar;
    private boolean mEditable;

    public PickPublicAccount(String accountId, String name, String avatar, boolean editable) {
        super(Type.publicAccount, accountId);
        this.mName = name;
        this.mAvatar = avatar;
        this.mEditable = editable;
    }

    /**
     * Must read in the same order writeToParcel writes: base fields, then name, then avatar, then
     * the editable flag as a byte, where nonzero means true.
     */
    protected PickPublicAccount(Parcel in) {
        super(in);
        this.mName = in.readString();
        this.mAvatar = in.readString();
        this.mEditable = in.readByte() != 0;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * The account id is the base id given to the constructor, so PickList deduplicates accounts by
     * it and getEntryById finds them by it.
     */
    public String getAccountId() {
        return getId();
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String mAvatar) {
        this.mAvatar = mAvatar;
    }

    @Override
    public boolean isEditable() {
        return mEditable;
    }

    @Override
    public void setEditable(boolean mEditable) {
        this.mEditable = mEditable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mName);
        dest.writeString(this.mAvatar);
        dest.writeByte(this.mEditable ? (byte) 1 : (byte) 0);
    }
}
