/*
 * Represents a contact from the device's local storage as a pickable entry of type localContact,
 * holding a display name, one phone item and an editable flag. It is parcelled with the base
 * fields first and its own fields after them. PickList matches it by phone through getPhoneNum.
 */
package com.syvitec.sdk.contact.pick;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.contact.vcard.VcardItem;

public class PickLocalContact extends BasePickEntity implements Parcelable {
    public static final Creator<PickLocalContact> CREATOR = new Creator<PickLocalContact>() {
        @Override
        public PickLocalContact createFromParcel(Parcel in) {
            return new PickLocalContact(in);
        }

        @Override
        public PickLocalContact[] newArray(int size) {
            return new PickLocalContact[size];
        }
    };
    private String mName;
    /**
     * May be null; getPhoneNum then reports an empty number.
     */
    private VcardItem mPhone;
    private boolean mEditable;


    public PickLocalContact(String id, String name, VcardItem phone, boolean editable) {
        super(Type.localContact, id);
        this.mName = name;
        this.mPhone = phone;
        this.mEditable = editable;
    }

    /**
     * Reads in exactly the order writeToParcel writes: base fields, then name, then phone, then
     * the editable byte, where any nonzero byte means true.
     */
    protected PickLocalContact(Parcel in) {
        super(in);
        mName = in.readString();
        mPhone = in.readParcelable(VcardItem.class.getClassLoader());
        mEditable = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mName);
        dest.writeParcelable(mPhone, flags);
        dest.writeByte((byte) (mEditable ? 1 : 0));
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Returns an empty string instead of null when no phone is set, so the TextUtils.isEmpty
     * checks in PickList treat the contact as having no number.
     */
    public String getPhoneNum() {
        return mPhone == null ? "" : mPhone.getPhoneNumber();
    }

    public VcardItem getPhone() {
        return mPhone;
    }

    public void setPhone(VcardItem phone) {
        this.mPhone = phone;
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
    public String toString() {
        return "PickLocalContact{" +
                "id='" + getId() + '\'' +
                ", type=" + getType() +
                "mName='" + mName + '\'' +
                ", mPhone=" + mPhone +
                ", mEditable=" + mEditable +
                '}';
    }
}
