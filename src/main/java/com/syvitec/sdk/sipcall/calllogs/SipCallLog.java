/*
 * Represents one call-log entry that can be parceled and used as a key in hash-based collections.
 * In equals and hashCode, identity is the peer JID when one is present and the raw number
 * otherwise. Two entries for the same peer therefore match regardless of type, time or count. The
 * TYPE_* ints reuse the CallType values 1 to 6 and add TYPE_ALL as 0, and the DATA_TYPE_* ints run
 * from 0 to 2. The Parcel constructor and writeToParcel share one fixed field order. It includes
 * the inherited mStartTime and the deprecated mCallId but not mPrefixNum.
 */
package com.syvitec.sdk.sipcall.calllogs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvitec.sdk.dba.BaseCallLogEntity;

import java.util.Objects;

public class SipCallLog extends BaseCallLogEntity implements Parcelable {

    /**
     * 全部的通讯记录
     */
    public static final int TYPE_ALL = 0;
    /**
     * 呼出
     */
    public static final int TYPE_CALL_OUT = 1;
    /**
     * 呼入
     */
    public static final int TYPE_CALL_IN = 2;
    /**
     * 接听
     */
    public static final int TYPE_CALL_ANSWER = 3;
    /**
     * 未接来电
     */
    public static final int TYPE_CALL_MISS = 4;
    /**
     * 其他方接听
     */
    public static final int TYPE_OTHER_ANSWER = 5;
    /**
     * 呼叫取消
     */
    public static final int TYPE_CALL_CANCEL = 6;

    /**
     * 数据类型，电话
     */
    public static final int DATA_TYPE_PHONE = 0;
    /**
     * 数据类型，会议
     */
    public static final int DATA_TYPE_CONF = 1;
    /**
     * 数据类型，APP内通话
     */
    public static final int DATA_TYPE_LOCALCALL = 2;

    /**
     * Null until setType is called. writeParcelable and readParcelable carry a null through as
     * null.
     */
    private CallType mCallType;
    /**
     * The String fields start as "", so getters on a new object return empty strings. Setters can
     * still store null.
     */
    private String mCallName = "";
    private String mCallNum = "";

    /**
     * 此字段已弃用
     */
    @Deprecated
    private String mPrefixNum = "";
    private String mCallAvatarId = "";
    private String mCallJid = "";
    /**
     * 此字段已弃用
     */
    @Deprecated
    private String mCallId = "";
    private String mCallDate = "";
    private String mCallDuration = "";
    private String mEndTime = "";
    private String mSerialNum = "";
    private String mNumType = "";
    private int mCallState;
    private int mCallCount;
    /**
     * Defaults to 0, which equals DATA_TYPE_PHONE.
     */
    private int mDataType;
    private int mRawId;
    private boolean mUnRead = false;
    /**
     * Null until setCallNumber is called. It is written with writeParcelable, so a null survives
     * the round trip.
     */
    private CallNumber mCallNumber;

    public SipCallLog() {
        //default construction method
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. mPrefixNum is not in the
     * parcel, so after unparceling it keeps its initializer value "".
     */
    public SipCallLog(Parcel in) {
        // CallType's class loader lets readParcelable find the enum's CREATOR, which rebuilds the
        // constant from its ordinal.
        this.mCallType = in.readParcelable(CallType.class.getClassLoader());
        this.mCallName = in.readString();
        this.mCallNum = in.readString();
        this.mCallAvatarId = in.readString();
        this.mCallJid = in.readString();
        this.mCallId = in.readString();
        this.mCallDate = in.readString();
        this.mCallDuration = in.readString();
        this.mCallState = in.readInt();
        // mStartTime is inherited from BaseCallLogEntity and sits between the call state and the
        // end time in the layout.
        this.mStartTime = in.readString();
        this.mEndTime = in.readString();
        this.mCallCount = in.readInt();
        this.mDataType = in.readInt();
        this.mRawId = in.readInt();
        // The boolean travels as a byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        this.mUnRead = in.readByte() != 0;
        this.mCallNumber = in.readParcelable(CallNumber.class.getClassLoader());
        this.mSerialNum = in.readString();
        this.mNumType = in.readString();
    }

    public static final Creator<SipCallLog> CREATOR = new Creator<SipCallLog>() {
        @Override
        public SipCallLog createFromParcel(Parcel source) {
            return new SipCallLog(source);
        }

        @Override
        public SipCallLog[] newArray(int size) {
            return new SipCallLog[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(this.mCallType, flags);
        out.writeString(this.mCallName);
        out.writeString(this.mCallNum);
        out.writeString(this.mCallAvatarId);
        out.writeString(this.mCallJid);
        out.writeString(this.mCallId);
        out.writeString(this.mCallDate);
        out.writeString(this.mCallDuration);
        out.writeInt(this.mCallState);
        out.writeString(this.mStartTime);
        out.writeString(this.mEndTime);
        out.writeInt(this.mCallCount);
        out.writeInt(this.mDataType);
        out.writeInt(this.mRawId);
        // Kept at this position because the reader expects the flag between mRawId and
        // mCallNumber.
        out.writeByte(this.mUnRead ? (byte) 1 : (byte) 0);
        out.writeParcelable(this.mCallNumber, flags);
        out.writeString(this.mSerialNum);
        out.writeString(this.mNumType);
    }

    /**
     * Returns null if no type was set or the parcel carried none.
     */
    public CallType getType() {
        return mCallType;
    }

    public void setType(CallType type) {
        mCallType = type;
    }

    public String getCallName() {
        return mCallName;
    }

    public void setCallName(String callName) {
        mCallName = callName;
    }

    public String getCallNum() {
        return mCallNum;
    }

    public void setCallNum(String callNum) {
        mCallNum = callNum;
    }

    public CallNumber getCallNumber() {
        return mCallNumber;
    }

    public void setCallNumber(CallNumber mCallNumber) {
        this.mCallNumber = mCallNumber;
    }

    /**
     * 已弃用
     */
    @Deprecated
    public String getPrefixNum() {
        return mPrefixNum;
    }

    /**
     * 已弃用
     */
    @Deprecated
    public void setPrefixNum(String prefixNum) {
        mPrefixNum = prefixNum;
    }

    public String getCallAvatarId() {
        return mCallAvatarId;
    }

    public void setCallAvatarId(String callAvatarId) {
        mCallAvatarId = callAvatarId;
    }

    public String getCallJid() {
        return mCallJid;
    }

    public void setCallJid(String callJid) {
        mCallJid = callJid;
    }

    public String getCallDate() {
        return mCallDate;
    }

    public void setCallDate(String callDate) {
        mCallDate = callDate;
    }

    public int getCallCount() {
        return mCallCount;
    }

    public void setCallCount(int callCount) {
        mCallCount = callCount;
    }

    public void setNumType(String numType) {
        mNumType = numType;
    }

    public String getNumType() {
        return mNumType;
    }

    /**
     * 已弃用
     */
    @Deprecated
    public String getCallId() {
        return mCallId;
    }

    /**
     * 已弃用
     */
    @Deprecated
    public void setCallId(String callId) {
        mCallId = callId;
    }

    public String getCallDuration() {
        return mCallDuration;
    }

    public void setCallDuration(String callDuration) {
        mCallDuration = callDuration;
    }

    public int getCallState() {
        return mCallState;
    }

    public void setCallState(int callState) {
        mCallState = callState;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String endTime) {
        mEndTime = endTime;
    }

    public String getSerialNum() {
        return mSerialNum;
    }

    public void setSerialNum(String serialNum) {
        mSerialNum = serialNum;
    }

    public int getDataType() {
        return mDataType;
    }

    public void setDataType(int type) {
        mDataType = type;
    }

    public int getRawId() {
        return mRawId;
    }

    public void setRawId(int id) {
        mRawId = id;
    }

    /**
     * 是否未读
     */
    public boolean isUnRead() {
        return mUnRead;
    }

    public void setUnRead(boolean pUnRead) {
        mUnRead = pUnRead;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 双方都有JID时按JID比较，双方都没有JID时按号码比较，否则不相等
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || !(obj instanceof SipCallLog)) {
            return false;
        }

        SipCallLog oLog = (SipCallLog) obj;
        boolean isEqual = false;
        // When both JIDs are non-empty, only the JIDs are compared, so JID "a" with number 1
        // equals JID "a" with number 2.
        if (!TextUtils.isEmpty(mCallJid) && !TextUtils.isEmpty(oLog.getCallJid())) {
            isEqual = mCallJid.equals(oLog.getCallJid());
        } else if (TextUtils.isEmpty(mCallJid) && TextUtils.isEmpty(oLog.getCallJid())) {
            isEqual = getCallNum().equals(oLog.getCallNum());
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Mirrors equals: a non-empty JID hashes by JID, otherwise the number is hashed.
        // Objects.hashCode gives 0 for a null number, so equal logs always share a hash.
        return !TextUtils.isEmpty(mCallJid) ? mCallJid.hashCode() : Objects.hashCode(mCallNum);
    }

    @Override
    public String toString() {
        // Includes the deprecated fields and the nested CallNumber, but not the inherited
        // mStartTime.
        return "SipCallLog{" +
                "mCallType=" + mCallType +
                ", mCallName='" + mCallName + '\'' +
                ", mCallNum='" + mCallNum + '\'' +
                ", mCallNumber=" + mCallNumber +
                ", mPrefixNum='" + mPrefixNum + '\'' +
                ", mCallAvatarId='" + mCallAvatarId + '\'' +
                ", mCallJid='" + mCallJid + '\'' +
                ", mCallId='" + mCallId + '\'' +
                ", mCallDate='" + mCallDate + '\'' +
                ", mCallDuration='" + mCallDuration + '\'' +
                ", mCallState=" + mCallState +
                ", mEndTime='" + mEndTime + '\'' +
                ", mSerialNum='" + mSerialNum + '\'' +
                ", mNumType='" + mNumType + '\'' +
                ", mCallCount=" + mCallCount +
                ", mDataType=" + mDataType +
                ", mRawId=" + mRawId +
                ", mUnRead=" + mUnRead +
                '}';
    }
}
