/*
 * Holds one call's caller details (JID, date, number, name, mCid and call time) plus its mute and
 * speaker flags, and carries them through a Parcel. The Parcel constructor and writeToParcel must
 * handle the same fields in the same order, since a Parcel stores no field names.
 */
package com.syvitec.sdk.sipcall;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.dba.BaseEntity;

public class CallerInfo extends BaseEntity implements Parcelable{

    private static String TAG = CallerInfo.class.getSimpleName();

    private String mCallJid;
    private String mCallDate;
    private String mCallNum;
    private String mCallName;
    /**
     * Starts at -1 until setCid is called, and the value survives parceling unchanged.
     */
    private int mCid = -1;
    private long mCallTime;

    private boolean isSpeakerOn;
    private boolean isMute;

    public CallerInfo() {
    }

    public CallerInfo(Parcel pIn) {
        mCallJid = pIn.readString();
        mCallDate = pIn.readString();
        mCallNum = pIn.readString();
        mCallName = pIn.readString();
        mCid = pIn.readInt();
        mCallTime = pIn.readLong();

        // Each flag travels as a one-element boolean array. readBooleanArray needs an array of
        // exactly the written length, so the size 1 here must match the writer.
        boolean[] muteArray = new boolean[1];
        pIn.readBooleanArray(muteArray);
        isMute = muteArray[0];
        boolean[] speakerOnArray = new boolean[1];
        pIn.readBooleanArray(speakerOnArray);
        isSpeakerOn = speakerOnArray[0];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCallJid);
        dest.writeString(mCallDate);
        dest.writeString(mCallNum);
        dest.writeString(mCallName);
        dest.writeInt(mCid);
        dest.writeLong(mCallTime);

        // Mute is written before speaker, matching the read order. Swapping only one side would
        // exchange the two flags on the receiving end.
        dest.writeBooleanArray(new boolean[]{isMute});
        dest.writeBooleanArray(new boolean[]{isSpeakerOn});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild CallerInfo objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<CallerInfo> CREATOR = new Parcelable.Creator<CallerInfo>() {

        @Override
        public CallerInfo[] newArray(int pSize) {
            return new CallerInfo[pSize];
        }

        @Override
        public CallerInfo createFromParcel(Parcel pIn) {
            return new CallerInfo(pIn);
        }
    };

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

    public String getCallNum() {
        return mCallNum;
    }

    public void setCallNum(String callNum) {
        mCallNum = callNum;
    }

    public String getCallName() {
        return mCallName;
    }

    public void setCallName(String callName) {
        mCallName = callName;
    }

    public boolean isSpeakerOn() {
        return isSpeakerOn;
    }

    public void setIsSpeakerOn(boolean isSpeakerOn) {
        this.isSpeakerOn = isSpeakerOn;
    }

    public boolean isMute() {
        return isMute;
    }

    public void setIsMute(boolean isMute) {
        this.isMute = isMute;
    }

    public long getCallTime() {
        return mCallTime;
    }

    public void setCallTime(long pCallTime) {
        this.mCallTime = pCallTime;
    }

    public int getCid() {
        return mCid;
    }

    public void setCid(int mCid) {
        this.mCid = mCid;
    }
}
