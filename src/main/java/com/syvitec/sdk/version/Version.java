/*
 * Holds a version string, download URL, update type and list of update notes behind getters, and
 * can be passed between components as a Parcelable. Both public constructors turn an empty update
 * type into "default". The Parcel constructor restores the fields exactly as writeToParcel wrote
 * them.
 */
package com.syvitec.sdk.version;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

public class Version implements Parcelable {

    private String mVersionStr;
    private String mDownloadUrl;
    private List<String> mUpdateItems;
    private String mUpdateType;

    /**
     * Leaves mUpdateItems null; getUpdateItems then returns an empty list.
     */
    public Version(String version, String downloadUrl, String updateType) {
        mVersionStr = version;
        mDownloadUrl = downloadUrl;
        mUpdateType = TextUtils.isEmpty(updateType) ? "default" : updateType;
    }

    public Version(String version, String downloadUrl, String updateType, List<String> updateItems) {
        mVersionStr = version;
        mDownloadUrl = downloadUrl;
        mUpdateType = TextUtils.isEmpty(updateType) ? "default" : updateType;
        mUpdateItems = updateItems;
    }

    public String getVersionStr() {
        return mVersionStr;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public List<String> getUpdateItems() {
        // Never returns null: a missing list becomes the immutable empty list, so callers must not
        // add to the result in that case.
        return mUpdateItems == null ? Collections.<String>emptyList() : mUpdateItems;
    }

    public String getUpdateType() {
        return mUpdateType;
    }

    @Override
    public String toString() {
        return "Version{" +
                "mVersionStr='" + mVersionStr + '\'' +
                ", mDownloadUrl='" + mDownloadUrl + '\'' +
                ", mUpdateItems=" + mUpdateItems +
                ", mUpdateType='" + mUpdateType + '\'' +
                '}';
    }

    /**
     * Lets Android rebuild a Version from a Parcel through the protected Parcel constructor.
     */
    public static final Creator<Version> CREATOR = new Creator<Version>() {
        @Override
        public Version createFromParcel(Parcel in) {
            return new Version(in);
        }

        @Override
        public Version[] newArray(int size) {
            return new Version[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format; the Parcel constructor reads the same four values
        // in the same order, so changing one side requires changing the other. A null item list is
        // written as a marker and read back as null.
        dest.writeString(mVersionStr);
        dest.writeString(mDownloadUrl);
        dest.writeStringList(mUpdateItems);
        dest.writeString(mUpdateType);
    }

    protected Version(Parcel in) {
        mVersionStr = in.readString();
        mDownloadUrl = in.readString();
        // createStringArrayList returns null for a list written as null, which leaves the getter's
        // empty-list fallback to handle it.
        mUpdateItems = in.createStringArrayList();
        // Unlike the public constructors, no "default" substitution happens here; the value was
        // already normalised before it was written.
        mUpdateType = in.readString();
    }
}
