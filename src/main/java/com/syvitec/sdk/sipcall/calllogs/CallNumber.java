/*
 * Describes one number of a user, with that user's id, name and avatar, two attribute ids and a
 * ShowMode, and can be passed through a Parcel. Every String getter turns null into an empty
 * string, and getShowMode turns null into SHOW, so these getters never return null.
 * getShowCallNumber uses the mode to return either the real number or a run of asterisks built by
 * getMask. writeToParcel and the Parcel constructor handle the fields in one fixed order.
 */
package com.syvitec.sdk.sipcall.calllogs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.gzbId.GzbId;

public class CallNumber implements Parcelable {

    /**
     * gzbId
     */
    private GzbId mUserId;

    /**
     * 用户姓名
     */
    private String mUserName;

    /**
     * 用户头像
     */
    private String mUserAvatar;

    /**
     * 用户号码属性ID
     */
    private String mNumberTid;

    /**
     * 电话号码的属性ID
     */
    private String mNumberAttrId;

    /**
     * 电话号码
     */
    private String mCallNumber;

    /**
     * 数字的显示模式,{@link ShowMode}
     */
    private ShowMode mShowMode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mUserId, flags);
        out.writeString(this.mUserName);
        out.writeString(this.mUserAvatar);
        out.writeString(this.mNumberTid);
        out.writeString(this.mNumberAttrId);
        out.writeString(this.mCallNumber);
        // The mode is stored as its ordinal, with -1 standing for null, so sender and receiver
        // need the same ShowMode constant order.
        out.writeInt(this.mShowMode == null ? -1 : this.mShowMode.ordinal());
    }

    public CallNumber() {
    }

    protected CallNumber(Parcel in) {
        // The GzbId class loader lets readParcelable find the GzbId class when rebuilding the id.
        // A null id written above reads back as null.
        this.mUserId = in.readParcelable(GzbId.class.getClassLoader());
        this.mUserName = in.readString();
        this.mUserAvatar = in.readString();
        this.mNumberTid = in.readString();
        this.mNumberAttrId = in.readString();
        this.mCallNumber = in.readString();
        int tmpMShowMode = in.readInt();
        // -1 restores null. Any other number must be a valid ordinal, or values() throws
        // ArrayIndexOutOfBoundsException.
        this.mShowMode = tmpMShowMode == -1 ? null : ShowMode.values()[tmpMShowMode];
    }

    public static final Parcelable.Creator<CallNumber> CREATOR = new Parcelable.Creator<CallNumber>() {
        @Override
        public CallNumber createFromParcel(Parcel source) {
            return new CallNumber(source);
        }

        @Override
        public CallNumber[] newArray(int size) {
            return new CallNumber[size];
        }
    };

    public GzbId getUserId() {
        return mUserId;
    }

    public void setUserId(GzbId userId) {
        mUserId = userId;
    }

    public String getUserName() {
        return mUserName == null ? "" : mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getUserAvatar() {
        return mUserAvatar == null ? "" : mUserAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        mUserAvatar = userAvatar;
    }

    public String getNumberTid() {
        return mNumberTid == null ? "" : mNumberTid;
    }

    public void setNumberTid(String numberTid) {
        mNumberTid = numberTid;
    }

    public String getNumberAttrId() {
        return mNumberAttrId == null ? "" : mNumberAttrId;
    }

    public void setNumberAttrId(String numberAttrId) {
        mNumberAttrId = numberAttrId;
    }

    public String getCallNumber() {
        return mCallNumber == null ? "" : mCallNumber;
    }

    public void setCallNumber(String callNumber) {
        mCallNumber = callNumber;
    }

    /**
     * 获取显示的电话号码，如果显示模式为SHOW，那么始终返回明文号码，否则将电话号码脱敏。
     *
     * @return  显示的电话号码
     */
    public String getShowCallNumber() {
        // A null mode counts as SHOW, the same default getShowMode reports. Under any other mode,
        // a number "12345" is shown as "*****".
        return ((this.mShowMode == null) || (this.mShowMode == ShowMode.SHOW))
                ? this.getCallNumber()
                : getMask(this.getCallNumber());
    }

    /**
     * 获取显示模式
     *
     * @return
     *      电话号码的显示模式 {@link ShowMode} 如果未设置则默认为SHOW
     */
    public ShowMode getShowMode() {
        return mShowMode == null ? ShowMode.SHOW : mShowMode;
    }

    /**
     * 设置显示模式 {@link ShowMode}
     *
     * @param pShowMode
     *      电话号码显示模式
     */
    public void setShowMode(ShowMode pShowMode) {
        this.mShowMode = pShowMode;
    }

    /**
     * 对电话号码进行脱敏，返回与号码等长（最多11位）的星号串
     *
     * @param source
     *      未脱敏的电话号码
     *
     * @return  脱敏以后的电话号码
     */
    private static String getMask(String source) {
        // The mask length is the number's length capped at 11, cut from a 16-star literal. Empty
        // or null gives "", 5 digits give 5 stars, and 15 digits give 11 stars.
        return TextUtils.isEmpty(source)
                ? ""
                : "****************".substring(0, source.length() < 11 ? source.length() : 11);
    }

    @Override
    public String toString() {
        // Prints the raw fields, so nulls appear as "null" and the number is shown unmasked,
        // unlike the getters.
        return "CallNumber{" +
                "mUserId='" + mUserId + '\'' +
                ", mUserName='" + mUserName + '\'' +
                ", mUserAvatar='" + mUserAvatar + '\'' +
                ", mNumberTid='" + mNumberTid + '\'' +
                ", mNumberAttrId='" + mNumberAttrId + '\'' +
                ", mCallNumber='" + mCallNumber + '\'' +
                ", mShowMode=" + mShowMode +
                '}';
    }
}
