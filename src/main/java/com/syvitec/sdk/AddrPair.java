/*
 * Carries a pair of source and destination strings across Android Parcel boundaries; writeToParcel
 * and the Parcel constructor must keep the same field order, and CREATOR is how the platform
 * rebuilds instances.
 */
package com.syvitec.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class AddrPair implements Parcelable{
    public String src = "";
    public String dst = "";

    /**
     * Reads src then dst, the same order writeToParcel writes them; swapping either side would
     * swap the two values.
     */
    public AddrPair(Parcel in) {
        this.src = in.readString();
        this.dst = in.readString();
    }

    public AddrPair() {

    }

    public static final Creator<AddrPair> CREATOR = new Creator<AddrPair>() {
        @Override
        public AddrPair createFromParcel(Parcel source) {
            return new AddrPair(source);
        }

        @Override
        public AddrPair[] newArray(int size) {
            // A negative size yields an empty array instead of a NegativeArraySizeException.
            return new AddrPair[Math.max(size, 0)];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.src);
        dest.writeString(this.dst);
    }

    public AddrPair(String src, String dst) {
        this.src = src;
        this.dst = dst;
    }

    @Override
    public String toString() {
        return "{" +
                "src='" + src + '\'' +
                ", dst='" + dst + '\'' +
                '}';
    }


}
