/*
 * Holds one conference participant's contact details, role, state and video flags, and moves them
 * between Android components as a Parcelable. The parcel constructor and writeToParcel must read
 * and write the fields in exactly the same order, with enums carried as ordinals and the
 * main-video flag as one byte. The four-argument constructor fills the English-name field through
 * ChineseHelper.hanziToPinyin, picks a phone entry and builds the SIP string from the mobile
 * argument. setName keeps that converted name in step afterwards.
 */
package com.syvitec.sdk.conf;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvitec.sdk.conf.type.MemberRole;
import com.syvitec.sdk.conf.type.MemberState;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.BaseEntity;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.utils.ChineseHelper;
import com.syvitec.sdk.utils.GzbIdUtils;

public class ConfMemberInfo extends BaseEntity implements Parcelable
{
    /**
     * Derived from mName by ChineseHelper.hanziToPinyin in the four-argument constructor and in
     * setName; it has no setter of its own.
     */
    private String         mName    = "";
    private String         mEngName = "";
    private String         mAvatar  = "";
    /**
     * Null by default; only the four-argument constructor always sets a non-null phone item.
     */
    private VcardItem      mPhone   = null;
    private String         mSip     = "";
    private String         mMail    = "";
    private String         mMobile  = "";
    private MemberRole     mRole    = MemberRole.ROLE_UNKNOW;     //成员角色
    private MemberState    mState   = MemberState.STATE_UNKNOWN;  //成员状态
    private int  mVState    = -1;    //视频状态
    /**
     * Defaults to -1, like the other int fields here, until its setter runs.
     */
    private int  mSVState   = -1;
    private int  mErrorCode = -1;
    private int  mMemberId  = -1;   //成员id
    private int  mVersion   = -1;   //版本号
    private boolean mIsMainVideo = false; //是否打开选定的主视频

    private GzbId mGzbId;

    public ConfMemberInfo() {
    }

    /**
     * Field order here must mirror writeToParcel exactly; adding or moving a field in one place
     * without the other shifts every later read.
     */
    protected ConfMemberInfo(Parcel in) {
        this.mName = in.readString();
        this.mEngName = in.readString();
        this.mAvatar = in.readString();
        this.mPhone = in.readParcelable(VcardItem.class.getClassLoader());
        this.mSip = in.readString();
        this.mMail = in.readString();
        this.mGzbId = in.readParcelable(GzbId.class.getClassLoader());
        this.mMobile = in.readString();
        // Enums come back by ordinal, so reordering or inserting MemberRole or MemberState
        // constants changes what stored parcels mean, and an ordinal past the end throws
        // ArrayIndexOutOfBoundsException.
        this.mRole = MemberRole.values()[in.readInt()];
        this.mState = MemberState.values()[in.readInt()];
        this.mVState = in.readInt();
        this.mSVState = in.readInt();
        this.mErrorCode = in.readInt();
        this.mMemberId = in.readInt();
        this.mVersion = in.readInt();
        this.mIsMainVideo = in.readByte() != 0;
    }

    public ConfMemberInfo(String name, GzbId userId, String mobile, VcardItem phone)
    {
        mName = name;
        mEngName = ChineseHelper.hanziToPinyin(mName);
        // Falls back to the mobile argument stored with type 1 when no phone item or an empty
        // number is given; e.g. phone null and mobile "8001" gives a VcardItem of "8001" with type
        // 1.
        if (phone == null || TextUtils.isEmpty(phone.getPhoneNum())) {
            mPhone = new VcardItem(mobile, 1);
        } else {
            mPhone = phone;
        }
        // mMobile is filled only for a type 2 item, so the type 1 fallback above leaves it as the
        // empty string.
        if (mPhone.getType() == 2)
            mMobile = mPhone.getPhoneNum();
        // The SIP string always comes from the mobile argument, even when a different phone item
        // was supplied.
        mSip = GzbIdUtils.generateFullSipAcc(mobile);
        mGzbId = userId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mName);
        dest.writeString(this.mEngName);
        dest.writeString(this.mAvatar);
        dest.writeParcelable(this.mPhone, flags);
        dest.writeString(this.mSip);
        dest.writeString(this.mMail);
        dest.writeParcelable(this.mGzbId, flags);
        dest.writeString(this.mMobile);
        dest.writeInt(this.mRole.ordinal());
        dest.writeInt(this.mState.ordinal());
        dest.writeInt(this.mVState);
        dest.writeInt(this.mSVState);
        dest.writeInt(this.mErrorCode);
        dest.writeInt(this.mMemberId);
        dest.writeInt(this.mVersion);
        // Written as one byte, 1 or 0; the parcel constructor treats any non-zero byte as true.
        dest.writeByte(this.mIsMainVideo ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances and typed lists, as Conference does for its member
     * list.
     */
    public static final Creator<ConfMemberInfo> CREATOR = new Creator<ConfMemberInfo>() {
        @Override
        public ConfMemberInfo createFromParcel(Parcel source) {
            return new ConfMemberInfo(source);
        }

        @Override
        public ConfMemberInfo[] newArray(int size) {
            return new ConfMemberInfo[size];
        }
    };

    public void setName(String name) {
        mName = name;
        mEngName = ChineseHelper.hanziToPinyin(mName);
    }

    public String getName() {
        return mName;
    }
    public String getEngName()
    {
        return mEngName;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String avatar) {
        this.mAvatar = avatar;
    }

    public void setPhone(VcardItem phone) {
        this.mPhone = phone;
    }

    public VcardItem getPhone() {
        return this.mPhone;
    }
    public void setMail(String mail) {
        mMail = mail;
    }
    public String getMail() {
        return mMail;
    }

    /**
     * Stores the string unchanged, whereas setSipAccount passes its argument through
     * GzbIdUtils.generateFullSipAcc first.
     */
    public void setFullSip(String sip) {
        mSip = sip;
    }

    public String getFullSip() {
        return mSip;
    }

    public void setSipAccount(String account) {
        mSip = GzbIdUtils.generateFullSipAcc(account);
    }

    /**
     * Returns mSip passed through GzbIdUtils.parseSipAcc, not the stored string itself.
     */
    public String getSipAccount() {
        return GzbIdUtils.parseSipAcc(mSip);
    }

    public void setGzbId(GzbId id) {
        mGzbId = id;
    }

    public GzbId getGzbId() {
        return mGzbId;
    }

    public void setRole(MemberRole role) {
        mRole = role;
    }

    public MemberRole getRole() {
        return mRole;
    }

    public void setStatus(MemberState status) {
        mState = status;
    }

    public MemberState getStatus() {
        return mState;
    }

    public void setVState(int vstate)
    {
        this.mVState = vstate;
    }

    public int getVState() {
        return mVState;
    }

    public int getSVState() {
        return mSVState;
    }

    public void setSVState(int svstate) {
        mSVState = svstate;
    }

    public boolean isMainVideo() {
        return mIsMainVideo;
    }

    public void setMainVideo(boolean mainVideo) {
        mIsMainVideo = mainVideo;
    }

    public int getErrorCode() {
        return this.mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }
    public void setMemberId(int memberId)
    {
        this.mMemberId = memberId;
    }
    public int getMemberId()
    {
        return this.mMemberId;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        mMobile = mobile;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    /**
     * Leaves out the English-name field and the avatar.
     */
    @Override
    public String toString() {
        return "ConfMemberInfo{" +
                "mName='" + mName + '\'' +
                ", mPhone=" + mPhone +
                ", mSip='" + mSip + '\'' +
                ", mMail='" + mMail + '\'' +
                ", mGzbId='" + mGzbId + '\'' +
                ", mMobile='" + mMobile + '\'' +
                ", mRole=" + mRole +
                ", mState=" + mState +
                ", mVState=" + mVState +
                ", mSVState=" + mSVState +
                ", mErrorCode=" + mErrorCode +
                ", mMemberId=" + mMemberId +
                ", mVersion=" + mVersion +
                ", mIsMainVideo=" + mIsMainVideo +
                '}';
    }
}
