/*
 * Adapts a Conversation to IPortalContent so it can sit inside a Portal: identity, view type and
 * ordering all come from the wrapped conversation. Instances come from asWrapper or from the
 * Parcelable CREATOR, since the direct constructor is private, and the parcel form is just the
 * wrapped conversation.
 */
package com.syvitec.sdk.dba.portal;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.syvitec.sdk.conversation.Conversation;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * @see Conversation
 */
public class ConversationPortalWrapper<SOURCE extends Conversation> implements IPortalContent<SOURCE> {

    private SOURCE mSource;

    private ConversationPortalWrapper(SOURCE content) {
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
        if (!(obj instanceof ConversationPortalWrapper)) {
            return false;
        }
        ConversationPortalWrapper other = (ConversationPortalWrapper) obj;
        // Two wrappers are equal when their sources are equal or both null. hashCode mirrors this,
        // with 0 for null, so the wrappers can be used as hash keys.
        return null != mSource ? mSource.equals(other.mSource) : (null == other.mSource);
    }

    @Override
    public int hashCode() {
        return null != mSource ? mSource.hashCode() : 0;
    }

    public static IPortalContent asWrapper(Conversation content) {
        return new ConversationPortalWrapper<>(content);
    }

    public static List<IPortalContent> asWrapper(List<Conversation> contents) {
        List<IPortalContent> result = new LinkedList<>();
        // A null or empty list yields an empty LinkedList rather than null.
        if (null != contents && contents.size() > 0) {
            for (Conversation content : contents) {
                result.add(new ConversationPortalWrapper<>(content));
            }
        }
        return result;
    }

    @Override
    public UUID getContentUUID() {
        // This UUID becomes the Portal identity in Portal.create. It dereferences the source, so
        // the wrapper must hold a non-null conversation.
        return mSource.getConversationId();
    }

    @Override
    public int getItemViewType() {
        return mSource.getConversationType().getValue();
    }

    @Override
    public int compareTo(@NonNull IPortalContent another) {
        if (another instanceof ConversationPortalWrapper) {
            // A wrapper of any other type compares as 0, meaning equal in order.
            return mSource.compareTo(((ConversationPortalWrapper) another).getSource());
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected ConversationPortalWrapper(Parcel in) {
        // Reads back the single parcelable written by writeToParcel, using this class's loader to
        // resolve the conversation class.
        mSource = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mSource, flags);
    }

    public static final Parcelable.Creator<ConversationPortalWrapper> CREATOR = new Parcelable.Creator<ConversationPortalWrapper>() {
        @Override
        public ConversationPortalWrapper createFromParcel(Parcel in) {
            return new ConversationPortalWrapper(in);
        }

        @Override
        public ConversationPortalWrapper[] newArray(int size) {
            return new ConversationPortalWrapper[size];
        }
    };

}
