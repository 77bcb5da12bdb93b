/*
 * Holds the state of one call (numeric id, string id, from and to strings, call type, call log,
 * call, video and shared-video states, extra info, mute and record flags, call number) and moves
 * it across process boundaries as an Android Parcelable. writeToParcel and the Parcel constructor
 * read and write the same fields in the same order, so each one depends on the other's sequence.
 * Enum fields travel as ordinals, and -1 stands for null. setCallNumber also pushes the number
 * into the attached call log, when there is one.
 */
package com.syvitec.sdk.voip;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.sipcall.calllogs.SipCallLog;

public class SipPhoneCall implements Parcelable {
    /**
     * Values for mCallType; the two int constructors default to SIP_CALL unless given another
     * value.
     */
    public static final int SIP_CALL = 0x00;
    public static final int SIP_CONF = 0x01;

    /**
     * Each constructor overwrites this -1 initializer, either from its argument or from the
     * parcel.
     */
    private int mCid = -1;
    private String mCallId;
    private int mType;
    private String mFrStr;
    private String mToStr;
    private int mCallType = SIP_CALL;
    private SipCallLog mSipCallLog = null;
    /**
     * These defaults apply only to the int constructors; the parcel constructor can set null here
     * when it reads -1.
     */
    private CallState mCallState = CallState.IDLE;
    private VideoState mVideoState = VideoState.VIDEO_INIT;
    private SharedVideoState mSharedVideoState = SharedVideoState.SLIDES_INIT;
    /**
     * Empty for newly built calls, but setExtInfo or a parcel that carried null can still leave
     * null here.
     */
    private String mExtInfo = "";

    private boolean mIsMuted = false;
    private boolean mIsRecording = false;

    private CallNumber mCallNumber;

    public SipPhoneCall(int mCid) {
        this.mCid = mCid;
    }

    public SipPhoneCall(int mCid, int mCallType) {
        this.mCid = mCid;
        this.mCallType = mCallType;
    }

    /**
     * Reads must mirror writeToParcel field by field; moving one read without the matching write
     * shifts every later field onto the wrong value.
     */
    public SipPhoneCall(Parcel in) {
        this.mCid = in.readInt();
        this.mCallId = in.readString();
        this.mType = in.readInt();
        this.mFrStr = in.readString();
        this.mToStr = in.readString();
        this.mCallType = in.readInt();
        this.mSipCallLog = in.readParcelable(SipCallLog.class.getClassLoader());
        int tmpMCallState = in.readInt();
        // A stored ordinal indexes values(), so reordering the enum constants changes what
        // existing parcels decode to; for example, 1 read back here is values()[1], whatever
        // constant sits second.
        this.mCallState = tmpMCallState == -1 ? null : CallState.values()[tmpMCallState];
        int tmpMVideoState = in.readInt();
        this.mVideoState = tmpMVideoState == -1 ? null : VideoState.values()[tmpMVideoState];
        int tmpMSharedVideoState = in.readInt();
        this.mSharedVideoState = tmpMSharedVideoState == -1 ? null : SharedVideoState.values()[tmpMSharedVideoState];
        this.mCallNumber = in.readParcelable(CallNumber.class.getClassLoader());
        this.mExtInfo = in.readString();
        // Each boolean is one byte, and any nonzero byte reads as true.
        this.mIsMuted = in.readByte() != 0;
        this.mIsRecording = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild instances; it delegates to the parcel
     * constructor.
     */
    public static final Creator<SipPhoneCall> CREATOR = new Creator<SipPhoneCall>() {
        @Override
        public SipPhoneCall createFromParcel(Parcel in) {
            return new SipPhoneCall(in);
        }

        @Override
        public SipPhoneCall[] newArray(int size) {
            return new SipPhoneCall[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mCid);
        dest.writeString(this.mCallId);
        dest.writeInt(this.mType);
        dest.writeString(this.mFrStr);
        dest.writeString(this.mToStr);
        dest.writeInt(this.mCallType);
        // Both nested objects may be null; writeParcelable records that, and readParcelable with
        // the matching class loader returns null for it.
        dest.writeParcelable(this.mSipCallLog, flags);
        // A null state is written as -1, which the parcel constructor maps back to null.
        dest.writeInt(this.mCallState == null ? -1 : this.mCallState.ordinal());
        dest.writeInt(this.mVideoState == null ? -1 : this.mVideoState.ordinal());
        dest.writeInt(this.mSharedVideoState == null ? -1 : this.mSharedVideoState.ordinal());
        dest.writeParcelable(this.mCallNumber, flags);
        dest.writeString(this.mExtInfo);
        dest.writeByte(this.mIsMuted ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsRecording ? (byte) 1 : (byte) 0);
    }

    public int getCid() {
        return mCid;
    }

    public void setCid(int mCid) {
        this.mCid = mCid;
    }

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String mCallId) {
        this.mCallId = mCallId;
    }

    public String getFrStr() {
        return mFrStr;
    }

    public void setFrStr(String mFrStr) {
        this.mFrStr = mFrStr;
    }

    public String getToStr() {
        return mToStr;
    }

    public void setToStr(String mToStr) {
        this.mToStr = mToStr;
    }

    public int getCallType() {
        return mCallType;
    }

    public void setCallType(int mCallType) {
        this.mCallType = mCallType;
    }

    public CallState getCallState() {
        return mCallState;
    }

    public void setCallState(CallState mCallState) {
        this.mCallState = mCallState;
    }

    public VideoState getVideoState() {
        return mVideoState;
    }

    public void setVideoState(VideoState mVideoState) {
        this.mVideoState = mVideoState;
    }

    public SharedVideoState getSharedVideoState() {
        return mSharedVideoState;
    }

    public void setSharedVideoState(SharedVideoState mSharedVideoState) {
        this.mSharedVideoState = mSharedVideoState;
    }

    public String getExtInfo() {
        return mExtInfo;
    }

    public void setExtInfo(String mExtInfo) {
        this.mExtInfo = mExtInfo;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    public void setMuted(boolean mIsMuted) {
        this.mIsMuted = mIsMuted;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public void setRecording(boolean mIsRecording) {
        this.mIsRecording = mIsRecording;
    }

    public SipCallLog getSipCallLog() {
        return mSipCallLog;
    }

    public void setSipCallLog(SipCallLog mSipCallLog) {
        this.mSipCallLog = mSipCallLog;
    }

    public CallNumber getCallNumber() {
        return mCallNumber;
    }

    /**
     * This keeps an already-attached log in step with the call. If no log is attached yet, only
     * this object is updated, and setSipCallLog does not copy the number into a log set later.
     */
    public void setCallNumber(CallNumber mCallNumber) {
        this.mCallNumber = mCallNumber;
        if (mSipCallLog != null) {
            this.mSipCallLog.setCallNumber(mCallNumber);
        }
    }
}
