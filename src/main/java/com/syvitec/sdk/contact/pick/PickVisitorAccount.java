package com.syvitec.sdk.contact.pick;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked visitor session (an external visitor talking to the enterprise); its session/account
 * id is stored as the base entity id.
 */
public class PickVisitorAccount extends BasePickEntity implements Parcelable {

    public static final Parcelable.Creator<PickVisitorAccount> CREATOR = new Parcelable.Creator<PickVisitorAccount>() {
        @Override
        public PickVisitorAccount createFromParcel(Parcel source) {
            return new PickVisitorAccount(source);
        }

        @Override
        public PickVisitorAccount[] newArray(int size) {
            return new PickVisitorAccount[size];
        }
    };
    private String mName;
    private String mAvatar = "";
    private boolean mEditable;

    public PickVisitorAccount(String accountId, String name, boolean editable) {
        super(Type.visitor, accountId);
        this.mName = name;
        this.mEditable = editable;
    }

    /**
     * Reads in the same order writeToParcel writes: base fields, name, avatar, then the editable
     * byte.
     */
    protected PickVisitorAccount(Parcel in) {
        super(in);
        this.mName = in.readString();
        this.mAvatar = in.readString();
        this.mEditable = in.readByte() != 0;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Alias for getId, so PickList deduplicates visitors by account id.
     */
    public String getAccountId() {
        return getId();
    }

    /**
     * @return the avatar URL, "" when none was set
     */
    public String getAvatar() {
        return mAvatar == null ? "" : mAvatar;
    }

    public void setAvatar(String avatar) {
        this.mAvatar = avatar;
    }

    @Override
    public boolean isEditable() {
        return mEditable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.mEditable = editable;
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

    @Override
    public String toString() {
        return "PickVisitorAccount{id=" + getId() + ", name=" + mName + '}';
    }
}
