/*
 * Chat room pick entry with the chatroom type, a display name and a stored editable flag. The chat
 * room id is the base id under another name. The parcel layout is the base fields, then the name,
 * then the flag as one byte. The reading constructor must follow this same order.
 */
package com.syvitec.sdk.contact.pick;

import android.os.Parcel;
import android.os.Parcelable;

public class PickChatRoom extends BasePickEntity implements Parcelable {

    public static final Creator<PickChatRoom> CREATOR = new Creator<PickChatRoom>() {
        @Override
        public PickChatRoom createFromParcel(Parcel in) {
            return new PickChatRoom(in);
        }

        @Override
        public PickChatRoom[] newArray(int size) {
            return new PickChatRoom[size];
        }
    };
    private String mName;
    private boolean mEditable;

    public PickChatRoom(String id, String name, boolean isEditable) {
        super(Type.chatroom, id);
        mName = name;
        mEditable = isEditable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mName);
        // The boolean is written as one byte, 1 or 0. The reading constructor treats any non-zero
        // byte as true.
        dest.writeByte((byte) (mEditable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the base fields first through super(in), then the name and the flag, matching
     * writeToParcel.
     */
    protected PickChatRoom(Parcel in) {
        super(in);
        this.mName = in.readString();
        this.mEditable = in.readByte() != 0;
    }

    /**
     * Reads the base id, so an unset id comes back as "".
     */
    public String getChatRoomId() {
        return getId();
    }

    public void setChatRoomId(String chatRoomId) {
        // Writes the same base field that getId and the parcel use.
        setId(chatRoomId);
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    @Override
    public boolean isEditable() {
        return mEditable;
    }

    @Override
    public void setEditable(boolean isEdit) {
        this.mEditable = isEdit;
    }

    @Override
    public String toString() {
        return "PickChatRoom{" + "id='" + getId() +
                '\'' + ", type=" + getType() +
                "mName='" + mName + '\'' + ", mEditable=" + mEditable + '}';
    }
}
