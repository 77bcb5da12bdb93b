/*
 * Represents one contact entry in one of two shapes: a phone-style item with a number, a privacy
 * flag and a Type code, or an id/tid/value triple. The two constructors fill disjoint fields and
 * leave the others null, false or zero, yet the Parcel code writes and reads all six fields in one
 * fixed order. SIP numbers are stored in the form produced by GzbIdUtils.generateFullSipAcc, and
 * getPhoneNumber passes them through parseSipAcc.
 */
package com.syvitec.sdk.contact.vcard;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.dba.BaseEntity;
import com.syvitec.sdk.utils.GzbIdUtils;

public class VcardItem extends BaseEntity implements Parcelable {

    public static final Creator<VcardItem> CREATOR = new Creator<VcardItem>() {
        @Override
        public VcardItem createFromParcel(Parcel source) {
            return new VcardItem(source);
        }

        @Override
        public VcardItem[] newArray(int size) {
            return new VcardItem[size];
        }
    };
    private String mPhoneNum;   // 电话号码
    private boolean mIsPrivacy = false;  // 是否私密
    private int mType;

    private String id;
    private String tid;
    private String value;

    /**
     * Only TYPE_SIP input is rewritten before storage, and every other type keeps phoneNum as
     * given; privacy starts as false.
     */
    public VcardItem(String phoneNum, int type) {
        this.mType = type;
        if (type == VcardItem.Type.TYPE_SIP) {
            mPhoneNum = GzbIdUtils.generateFullSipAcc(phoneNum);
        } else {
            mPhoneNum = phoneNum;
        }
    }

    /**
     * Leaves mType at 0, which matches no Type constant, and mPhoneNum as null.
     */
    public VcardItem(String tid, String id, String value) {
        this.tid = tid;
        this.id = id;
        this.value = value;
    }

    /**
     * Reads in the order writeToParcel writes: id, tid, value, phone number, privacy byte, type.
     * Both methods must change together.
     */
    public VcardItem(Parcel in) {
        id = in.readString();
        tid = in.readString();
        value = in.readString();
        mPhoneNum = in.readString();
        mIsPrivacy = in.readByte() != 0;
        mType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(tid);
        dest.writeString(value);
        dest.writeString(mPhoneNum);
        // Privacy goes out as a single byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte((byte) (mIsPrivacy ? 1 : 0));
        dest.writeInt(mType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the stored number, which for SIP items is the generateFullSipAcc form.
     */
    public String getPhoneNum() {
        return mPhoneNum;
    }

    /**
     * For SIP items the stored form is passed through GzbIdUtils.parseSipAcc; other types return
     * the stored number unchanged.
     */
    public String getPhoneNumber() {
        if (mType == VcardItem.Type.TYPE_SIP) {
            return GzbIdUtils.parseSipAcc(mPhoneNum);
        }
        return mPhoneNum;
    }

    public boolean isPrivacy() {
        return mIsPrivacy;
    }

    public void setPrivacy(boolean privacy) {
        this.mIsPrivacy = privacy;
    }

    public int getType() {
        return mType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "VcardItem{" +
                "mPhoneNum='" + mPhoneNum + '\'' +
                ", mIsPrivacy=" + mIsPrivacy +
                ", mType=" + mType +
                ", id=" + id +
                ", tid=" + tid +
                ", value=" + value +
                '}';
    }

    /**
     * Integer codes kept in mType; only TYPE_SIP changes how the number is stored and read in this
     * class.
     */
    public static final class Type {

        public static final int TYPE_SIP = 1;
        public static final int TYPE_WORK_CELL = 2;
        public static final int TYPE_MOBILE_SHORT = 3;
        public static final int TYPE_WORK_VOICE = 4;
        public static final int TYPE_WORK_FAX = 5;
        public static final int TYPE_HOME_CELL = 6;
        public static final int TYPE_HOME_VOICE = 7;
        public static final int TYPE_WORK_PAGER = 8;
        public static final int TYPE_TELEPHONE = 9;
        public static final int TYPE_EXTTELEPHONE = 10;
        public static final int TYPE_JOB_NUMBER = 11;
        public static final int TYPE_WORK_EMAIL = 12;
        public static final int TYPE_HOME_EMAIL = 13;
        public static final int TYPE_EN_NAME = 14;
        public static final int TYPE_NOTE = 15;
        public static final int TYPE_EXTATTR = 16;
    }
}
