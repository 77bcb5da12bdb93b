/*
 * Holds one conference participant's identity and contact data (member id, SIP account, call
 * number, a second call number, name and email) and moves it between Android components as a
 * Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them. CREATOR joins the two so that Parcel and Bundle calls can rebuild the object.
 */
package com.syvitec.sdk.conf;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.dba.BaseEntity;

public class Participator extends BaseEntity implements Parcelable{
    /**
     * Starts at -1, so objects built by the constructors that take no member id carry -1 until
     * setMemberId is called. That -1 is also written to a Parcel and read back from it.
     */
    private int mMemberId = -1;
    private String mSipAccount;
    private String mCallNumber;
    private String mNewCallNumber;
    private String mName;
    private String mEmail;

    /**
     * The argument order puts email before newCallNumber, unlike the field and Parcel order, so
     * callers must pass them in the order declared here.
     */
    public Participator(int memberId, String sipAccount, String callNumber, String name, String email,
            String newCallNumber) {
        this.mMemberId = memberId;
        this.mSipAccount = sipAccount;
        this.mCallNumber = callNumber;
        this.mNewCallNumber = newCallNumber;
        this.mName = name;
        this.mEmail = email;
    }

    public Participator(String callNumber, String name, String email) {
        this.mCallNumber = callNumber;
        this.mName = name;
        this.mEmail = email;
    }

    public Participator(String sipAccount, String callNumber, String name, String email, String newCallNumber) {
        this.mSipAccount = sipAccount;
        this.mCallNumber = callNumber;
        this.mNewCallNumber = newCallNumber;
        this.mName = name;
        this.mEmail = email;
    }

    /**
     * Must read the same types in the same order as writeToParcel (one int, then five strings).
     * Reordering either side shifts every later field.
     */
    protected Participator(Parcel in) {
        mMemberId = in.readInt();
        mSipAccount = in.readString();
        mCallNumber = in.readString();
        mNewCallNumber = in.readString();
        mName = in.readString();
        mEmail = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMemberId);
        dest.writeString(mSipAccount);
        dest.writeString(mCallNumber);
        dest.writeString(mNewCallNumber);
        dest.writeString(mName);
        dest.writeString(mEmail);
    }

    /**
     * Android looks up this static field by name when unparcelling, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<Participator> CREATOR = new Creator<Participator>() {
        @Override
        public Participator createFromParcel(Parcel in) {
            return new Participator(in);
        }

        @Override
        public Participator[] newArray(int size) {
            return new Participator[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getMemberId() {
        return mMemberId;
    }

    public void setMemberId(int id) {
        this.mMemberId = id;
    }

    public String getSipAccount() {
        return mSipAccount;
    }

    public void setSipAccount(String sipAccount) {
        this.mSipAccount = sipAccount;
    }

    public String getCallNumber() {
        return mCallNumber;
    }

    public void setCallNumber(String callNumber) {
        this.mCallNumber = callNumber;
    }

    public String getNewCallNumber() {
        return mNewCallNumber;
    }

    public void setNewCallNumber(String newCallNumber) {
        this.mNewCallNumber = newCallNumber;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }
}
