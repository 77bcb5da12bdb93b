/*
 * Contact pick entry, always of the user type, with an optional phone held as a VcardItem and a
 * stored editable flag. The three public constructors differ only in how the phone is supplied: as
 * a ready item, left out, or built from a number and a phone type. The parcel layout is the base
 * fields, then the phone as a nested parcelable, then the flag byte. The Parcel constructor reads
 * these back in the same order.
 */
package com.syvitec.sdk.contact.pick;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.contact.vcard.VcardItem;

public class PickContact extends BasePickEntity implements Parcelable {

    private static final String TAG = PickContact.class.getSimpleName();
    public static final Creator<PickContact> CREATOR = new Creator<PickContact>() {
        @Override
        public PickContact createFromParcel(Parcel in) {
            return new PickContact(in);
        }

        @Override
        public PickContact[] newArray(int size) {
            return new PickContact[size];
        }
    };
    private VcardItem mPhone;
    /**
     * The field starts as true, but every constructor shown assigns it from its argument.
     */
    private boolean mEditable = true;

    public PickContact(String userId, VcardItem mPhone, boolean isEditable) {
        super(Type.user, userId);
        this.mPhone = mPhone;
        this.mEditable = isEditable;
    }

    public PickContact(String userId, boolean isEditable) {
        super(Type.user, userId);
        this.mEditable = isEditable;
    }

    /**
     * Builds the VcardItem from the raw number and type.
     */
    public PickContact(String userId, String phone, int phoneType, boolean isEditable) {
        super(Type.user, userId);
        this.mPhone = new VcardItem(phone, phoneType);
        this.mEditable = isEditable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeParcelable also handles a null phone, so contacts made without one can still be
        // parcelled.
        dest.writeParcelable(this.mPhone, flags);
        dest.writeByte(mEditable ? (byte) 1 : (byte) 0);
    }

    public String getUserId() {
        return getId();
    }

    public void setUserId(String userId) {
        setId(userId);
    }

    /**
     * Returns "" when no phone is set; otherwise it returns the number stored in the VcardItem.
     */
    public String getPhoneNum() {
        return mPhone == null ? "" : this.mPhone.getPhoneNumber();
    }

    public VcardItem getPhone() {
        return mPhone;
    }

    public void setPhone(VcardItem phone) {
        this.mPhone = phone;
    }

    /**
     * Replaces any existing phone with a new VcardItem built from these values.
     */
    public void setPhone(String phone, int phoneType) {
        this.mPhone = new VcardItem(phone, phoneType);
    }

    @Override
    public boolean isEditable() {
        return mEditable;
    }

    @Override
    public void setEditable(boolean isEdit) {
        this.mEditable = isEdit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PickContact(Parcel in) {
        super(in);
        // VcardItem's class loader is passed so the nested parcelable can be rebuilt, including
        // when it was written as null.
        this.mPhone = in.readParcelable(VcardItem.class.getClassLoader());
        this.mEditable = in.readByte() != 0;
    }

    @Override
    public String toString() {
        return "PickContact{" +
                "id='" + getId() + '\'' +
                ", type=" + getType() +
                ", mPhone=" + mPhone +
                ", mEditable=" + mEditable +
                '}';
    }
}
