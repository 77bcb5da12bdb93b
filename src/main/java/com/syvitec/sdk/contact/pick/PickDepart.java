/*
 * Department pick entry with a display name. Unlike the other entries, the caller passes the Type,
 * so any Type can be used. The parcel adds the name after the base fields. The editable flag is
 * the base one, which is always true, and setting it has no effect.
 */
package com.syvitec.sdk.contact.pick;

import android.os.Parcel;
import android.os.Parcelable;

public class PickDepart extends BasePickEntity implements Parcelable {

    public PickDepart(Type type, String id) {
        super(type, id);
    }

    public PickDepart(Type type) {
        super(type);
    }

    private String mName;

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * Must read the base fields before the name, to mirror writeToParcel.
     */
    protected PickDepart(Parcel in) {
        super(in);
        mName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PickDepart> CREATOR = new Creator<PickDepart>() {
        @Override
        public PickDepart createFromParcel(Parcel in) {
            return new PickDepart(in);
        }

        @Override
        public PickDepart[] newArray(int size) {
            return new PickDepart[size];
        }
    };

    @Override
    public String toString() {
        return "PickDepart{" + "id='" + getId() +
                '\'' + ", type=" + getType() +
                "mName='" + mName + '\'' + '}';
    }
}
