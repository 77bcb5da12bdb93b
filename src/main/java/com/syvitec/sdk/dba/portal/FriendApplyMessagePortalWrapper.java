/*
 * Adapts a FriendApplyMessage to IPortalContent for use in a Portal, but unlike the conversation
 * wrapper it takes none of its portal data from the message. Every instance reports the same
 * constant UUID, view type 0 and an ordering of 0, so only equals, hashCode and parcelling look at
 * the wrapped message.
 */
package com.syvitec.sdk.dba.portal;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.syvitec.sdk.friends.FriendApplyMessage;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * @see FriendApplyMessage
 */
public class FriendApplyMessagePortalWrapper<SOURCE extends FriendApplyMessage> implements IPortalContent<SOURCE> {

    private SOURCE mSource;

    private FriendApplyMessagePortalWrapper(SOURCE content) {
        mSource = content;
    }

    @Override
    public SOURCE getSource() {
        return mSource;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FriendApplyMessagePortalWrapper)) {
            return false;
        }
        FriendApplyMessagePortalWrapper other = (FriendApplyMessagePortalWrapper) obj;
        // Equality and hashCode depend only on the wrapped message: two null sources are equal,
        // and a null source hashes to 0.
        return null != mSource ? mSource.equals(other.mSource) : (null == other.mSource);
    }

    @Override
    public int hashCode() {
        return null != mSource ? mSource.hashCode() : 0;
    }

    public static IPortalContent asWrapper(FriendApplyMessage content) {
        return new FriendApplyMessagePortalWrapper<>(content);
    }

    public static List<IPortalContent> asWrapper(List<FriendApplyMessage> contents) {
        List<IPortalContent> result = new LinkedList<>();
        // A null or empty input list yields an empty list, never null.
        if (null != contents && contents.size() > 0) {
            for (FriendApplyMessage content : contents) {
                result.add(new FriendApplyMessagePortalWrapper<>(content));
            }
        }
        return result;
    }

    @Override
    public UUID getContentUUID() {
        // Portal.create takes this UUID as the portal's content ID, and Portal.equals compares
        // only that ID, so every portal made from one of these wrappers equals every other.
        return UUID.fromString("5ab1933d-5e7a-45a3-9ec8-6e7ae2aec517");
    }

    @Override
    public int getItemViewType() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected FriendApplyMessagePortalWrapper(Parcel in) {
        // Mirrors writeToParcel, which writes the message as its only value.
        mSource = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mSource, flags);
    }

    public static final Parcelable.Creator<FriendApplyMessagePortalWrapper> CREATOR = new Parcelable.Creator<FriendApplyMessagePortalWrapper>() {
        @Override
        public FriendApplyMessagePortalWrapper createFromParcel(Parcel in) {
            return new FriendApplyMessagePortalWrapper(in);
        }

        @Override
        public FriendApplyMessagePortalWrapper[] newArray(int size) {
            return new FriendApplyMessagePortalWrapper[size];
        }
    };

    @Override
    public int compareTo(@NonNull IPortalContent another) {
        // Returns 0 for any argument, so a stable sort leaves these wrappers in their existing
        // relative order.
        return 0;
    }
}
