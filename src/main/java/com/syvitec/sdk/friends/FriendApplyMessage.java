/*
 * Holds one friend application: applicant id, operator, request text, time, from and to addresses,
 * selection flag, unread count and status. It extends BaseEntity and implements Parcelable so it
 * can move between Android components. ApplyStatus links each state to a name string and an
 * integer, with lookups in both directions. The pin-to-top flag is not kept on the object: isTop
 * and setTop read and write one user preference through UserPreHelper, so every instance gives the
 * same answer for the same Context. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.syvitec.sdk.friends;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.dba.BaseEntity;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.preference.UserPreHelper;

/**
 * 好友申请信息
 */
public class FriendApplyMessage extends BaseEntity implements Parcelable, Comparable<FriendApplyMessage> {

    private boolean isTop;

    /**
     * Starts empty rather than null; the received-application path in FriendsMessageHandler sets
     * it to the applicant's JID.
     */
    private String applyId = "";//申请发起者JID

    private String from;//From字段

    private String to;//To字段


    private GzbId operatorId;//申请发起者

    private String applyDesc = "";//申请消息

    private long timeStamp;//申请时间

    private boolean isChecked;//是否选择


    private ApplyStatus applyStatus;//申请消息状态

    /**
     * Not written to the Parcel, so an unparcelled copy starts at 0.
     */
    private int mUnreadMessageCount;

    public FriendApplyMessage() {
    }


    /**
     * Each constant's value equals its ordinal. Parcelling uses ordinal(), while fromInt uses
     * value, so reordering the constants changes Parcel decoding but not fromInt.
     */
    public enum ApplyStatus {
        ALL("ALL", 0),
        APPLYING("applying", 1),
        REFUSE("refuse", 2),
        ACCEPT("accept", 3);

        private final String name;
        private final int value;

        ApplyStatus(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }
        /**
         * Scans values() linearly and matches getValue(). For example, fromInt(3) gives ACCEPT,
         * and any number with no match, such as 4, gives null.
         */
        public static ApplyStatus fromInt(int value) {
            ApplyStatus[] types = values();
            ApplyStatus[] all = types;
            int length = types.length;

            for(int i = 0; i < length; ++i) {
                ApplyStatus type = all[i];
                if(type.getValue() == value) {
                    return type;
                }
            }

            return null;
        }

        /**
         * Exact, case-sensitive match on the name. fromString("accept") gives ACCEPT, while
         * "Accept" or a null argument gives null.
         */
        public static ApplyStatus fromString(String name) {
            ApplyStatus[] types = values();
            ApplyStatus[] all = types;
            int length = types.length;

            for(int i = 0; i < length; ++i) {
                ApplyStatus type = all[i];
                if(type.getName().equals(name)) {
                    return type;
                }
            }

            return null;
        }

        @Override
        public String toString() {
            return "ApplyStatus{value=" + this.value + ", name=\'" + this.name + '\'' + '}';
        }

    }


    /**
     * Reports every pair as equal, so a stable sort on natural order keeps the list in its current
     * order.
     */
    @Override
    public int compareTo(FriendApplyMessage another) {
        return 0;
    }

    public void setUnreadMessageCount(int messageCount) {
        mUnreadMessageCount = messageCount;
    }

    public int getUnreadMessageCount() {
        return mUnreadMessageCount;
    }

    public String getApplyId() {
        return applyId;
    }

    public void setApplyId(String registerId) {
        this.applyId = registerId;
    }

    public GzbId getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(GzbId operatorId) {
        this.operatorId = operatorId;
    }

    public String getApplyDesc() {
        return applyDesc;
    }

    public void setApplyDesc(String applyDesc) {
        this.applyDesc = applyDesc;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public ApplyStatus getApplyStatus() {
        return applyStatus;
    }

    public void setApplyStatus(ApplyStatus applyStatus) {
        this.applyStatus = applyStatus;
    }

    /**
     * The answer depends only on the preference stored for ctx, not on this object.
     */
    public boolean isTop(Context ctx) {
        return UserPreHelper.getFriendApplyTop(ctx);
    }

    public void setTop(Context ctx,boolean isTop) {
        UserPreHelper.setFriendApplyTop(ctx,isTop);
    }


    /**
     * Sets only the addresses. applyStatus and operatorId stay null, and applyId and applyDesc
     * stay empty.
     */
    public FriendApplyMessage(String from,String to) {
        this.from = from;
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * No file descriptors are written, so no flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is applyId, operatorId, applyDesc, timeStamp, from, to, checked byte, then status. A
     * null status is written as -1 and any other status as its ordinal; for example, REFUSE is
     * written as 2.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.applyId);
        dest.writeParcelable(this.operatorId, flags);
        dest.writeString(this.applyDesc);
        dest.writeLong(this.timeStamp);
        dest.writeString(this.from);
        dest.writeString(this.to);
        dest.writeByte(this.isChecked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.applyStatus == null ? -1 : this.applyStatus.ordinal());
    }

    /**
     * Reads in exactly the order writeToParcel wrote. A status int of -1 restores null, and any
     * other number outside 0 to 3 would throw ArrayIndexOutOfBoundsException.
     */
    protected FriendApplyMessage(Parcel in) {
        this.applyId = in.readString();
        this.operatorId = in.readParcelable(GzbId.class.getClassLoader());
        this.applyDesc = in.readString();
        this.timeStamp = in.readLong();
        this.from = in.readString();
        this.to = in.readString();
        this.isChecked = in.readByte() != 0;
        int tmpApplyStatus = in.readInt();
        this.applyStatus = tmpApplyStatus == -1 ? null : ApplyStatus.values()[tmpApplyStatus];
    }

    /**
     * Android looks up this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<FriendApplyMessage> CREATOR = new Creator<FriendApplyMessage>() {
        @Override
        public FriendApplyMessage createFromParcel(Parcel source) {
            return new FriendApplyMessage(source);
        }

        @Override
        public FriendApplyMessage[] newArray(int size) {
            return new FriendApplyMessage[size];
        }
    };
}
