package com.syvitec.sdk.contact.vcard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One attribute of a user inside a tenement (or of the personal part of the vCard). Type 1 marks a
 * reserved attribute with a fixed id (orgunit, position, telephone, extTelephone, workEmail,
 * jobNumber, avatar, name...), type 2 a custom one from the tenement's &lt;ext&gt; block. The meta
 * carries the display name, show mode and order.
 */
public class ExtAttr implements Parcelable {

    public static final int TYPE_RESERVED = 1;
    public static final int TYPE_EXTENSION = 2;

    public static final Creator<ExtAttr> CREATOR = new Creator<ExtAttr>() {
        @Override
        public ExtAttr createFromParcel(Parcel source) {
            return new ExtAttr(source);
        }

        @Override
        public ExtAttr[] newArray(int size) {
            return new ExtAttr[size];
        }
    };

    private String mId = "";
    private String mValue = "";
    private int mType = TYPE_EXTENSION;
    private Meta mMeta;

    /**
     * A custom (type 2) attribute with an empty value.
     */
    public ExtAttr(String id) {
        mId = id;
    }

    public ExtAttr(String id, String value, int type) {
        mId = id;
        mValue = value;
        mType = type;
    }

    protected ExtAttr(Parcel in) {
        mId = in.readString();
        mValue = in.readString();
        mType = in.readInt();
        mMeta = in.readParcelable(Meta.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mValue);
        dest.writeInt(mType);
        dest.writeParcelable(mMeta, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public Meta getMeta() {
        return mMeta;
    }

    public void setMeta(Meta meta) {
        mMeta = meta;
    }

    /**
     * The display name from the meta, "" without meta.
     */
    public String getDn() {
        return mMeta == null ? "" : mMeta.getDn();
    }

    /**
     * The show mode from the meta; SHOW without meta.
     */
    public ShowMode getShowMode() {
        return mMeta == null ? ShowMode.SHOW : mMeta.getShowMode();
    }

    public int getOrder() {
        return mMeta == null ? 0 : mMeta.getOrder();
    }

    @Override
    public String toString() {
        return "ExtAttr{id=" + mId + ", value=" + mValue + ", type=" + mType + ", meta=" + mMeta + '}';
    }
}
