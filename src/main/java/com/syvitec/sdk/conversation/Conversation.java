/*
 * Represents one chat-list conversation: its id, type, target, sender and peer, latest message,
 * draft, pin flag, unread count, timestamps, notification status and a lazily created map of
 * extras. Instances come from the two obtain factories (fresh, or a field-by-field copy) or from a
 * Parcel, and writeToParcel must emit fields in exactly the order the Parcel constructor reads
 * them. Equality and hashing use only the conversation id. compareTo sorts by a weight (pinned
 * adds 10, a non-empty draft adds 5), highest first, and then by latest activity time, newest
 * first.
 */
package com.syvitec.sdk.conversation;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.dba.BaseEntity;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.utils.ParcelUtils;

import java.util.HashMap;
import java.util.UUID;

public class Conversation extends BaseEntity implements Parcelable, Comparable<Conversation>
{
    /**
     * Extra keys for putExtraData/getExtraData; nothing in this class reads them, so the stored
     * value types are up to callers.
     */
    public static final String EXTRA_IS_CERTIFIED_CHATROOM = "extra_is_certified_chatroom";

    public static final String EXTRA_SEX = "extra_sex";

    public static final String EXTRA_CONTENT_DESCRIPTION = "extra_content_description";

    private UUID mConversationId;

    private GzbConversationType mConversationType;

    private GzbId mTargetId;

    private String mConversationTitle;

    private boolean mIsTop;

    private String mObjectName;

    private GzbId mSenderUserId;

    private String mSenderUserName;

    private GzbId mChatWithId;

    private String mChatWithName;

    private BaseMessage mLatestMessage;

    /**
     * Defaults to empty so a freshly obtained conversation counts as having no draft;
     * TextUtils.isEmpty also treats a null draft read from a Parcel as empty.
     */
    private String mDraft = "";

    private String mPortraitUrl;

    private long mModifiedTimestamp;

    /**
     * Not written to the Parcel, so it is 0 after a round trip.
     */
    private long mUnreadMessageCount;

    /**
     * Stays null until the first putExtraData call and is not parcelled, so extras are lost across
     * a Parcel round trip.
     */
    private HashMap<String,Object> extraData;

    private String mComment;

    private ConversationNotificationStatus notificationStatus;

    /**
     * Private so that callers build instances through obtain or the Parcel constructor.
     */
    private Conversation()
    {

    }

    /**
     * Reads fields in the same order writeToParcel writes them; any reordering on one side shifts
     * every later field. The latest message, unread count and extras are not read and keep their
     * defaults.
     */
    public Conversation(Parcel in)
    {
        setRowId(ParcelUtils.readLong(in));
        setRowCount(ParcelUtils.readLong(in));
        // The id travels as its UUID string form, matching getConversationId().toString() in
        // writeToParcel.
        setConversationId(UUID.fromString(ParcelUtils.readString(in)));
        setConversationType(GzbConversationType.fromInt(ParcelUtils.readInt(in)));
        setTargetId(ParcelUtils.readParcelable(in, GzbId.class));
        setConversationTitle(ParcelUtils.readString(in));
        // The pin flag is encoded as 1 for true and any other int as false.
        setTop(ParcelUtils.readInt(in) == 1);
        setObjectName(ParcelUtils.readString(in));
        setSenderUserId(ParcelUtils.readParcelable(in, GzbId.class));
        setSenderUserName(ParcelUtils.readString(in));
        setChatWithId(ParcelUtils.readParcelable(in, GzbId.class));
        setChatWithName(ParcelUtils.readString(in));
        setDraft(ParcelUtils.readString(in));
        setPortraitUrl(ParcelUtils.readString(in));
        setModifiedTimestamp(ParcelUtils.readLong(in));
        setComment(ParcelUtils.readString(in));
        // An unrecognised stored int falls back to NOTIFY through setValue.
        setNotificationStatus(ConversationNotificationStatus.setValue(ParcelUtils.readInt(in)));
    }

    /**
     * Replaces any earlier value under the same key; the map is created on first use.
     */
    public void putExtraData(String key, Object o)
    {
        if (extraData == null)
        {
            extraData = new HashMap<>();
        }

        extraData.put(key, o);
    }

    /**
     * The cast is unchecked, so a value of another type surfaces as a ClassCastException where the
     * caller uses the result. A stored null is treated like a missing key: after putExtraData("k",
     * null), getExtraData("k", 3) returns 3.
     */
    public <T> T getExtraData(String key, T defValue)
    {
        T value = null;
        if (extraData != null)
        {
            value = (T) extraData.get(key);
        }

        return value != null ? value : defValue;
    }

    /**
     * Sets only type, target and title; the id stays null, and equals, hashCode and writeToParcel
     * dereference it, so setConversationId must run before those are used.
     */
    public static Conversation obtain(GzbConversationType type, GzbId targetId, String title)
    {
        Conversation item = new Conversation();

        item.setConversationType(type);
        item.setTargetId(targetId);
        item.setConversationTitle(title);
        return item;
    }
    
    /**
     * Copies field by field through the setters. The latest message and the GzbId objects are
     * shared by reference with the source, and the modified timestamp, comment and extras are not
     * copied.
     */
    public static Conversation obtain(Conversation conversation)
    {
        Conversation item = new Conversation();
        item.setRowId(conversation.getRowId());
        item.setRowCount(conversation.getRowCount());
        item.setConversationTitle(conversation.getConversationTitle());
        item.setConversationType(conversation.getConversationType());
        item.setConversationId(conversation.getConversationId());

        item.setSenderUserId(conversation.getSenderUserId());
        item.setSenderUserName(conversation.getSenderUserName());
        item.setTargetId(conversation.getTargetId());
        item.setChatWithId(conversation.getChatWithId());
        item.setChatWithName(conversation.getChatWithName());

        item.setLatestMessage(conversation.getLatestMessage());

        item.setDraft(conversation.getDraft());

        item.setObjectName(conversation.getObjectName());

        item.setPortraitUrl(conversation.getPortraitUrl());

        item.setUnreadMessageCount(conversation.getUnreadMessageCount());
        
        item.setTop(conversation.isTop());

        item.setNotificationStatus(conversation.getNotificationStatus());
        return item;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        // Uses exact class comparison, so an instance of a subclass never equals a plain
        // Conversation.
        if (obj == null || (getClass() != obj.getClass()))
        {
            return false;
        }

        Conversation other = (Conversation) obj;
        // Only the id decides equality, so two copies with different titles or drafts but the same
        // id are equal.
        if (!mConversationId.equals(other.mConversationId))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return mConversationId.hashCode();
    }

    /**
     * Returns a negative value when this should sort first. Example: this is pinned with no draft
     * (weight 10) and another has a draft but is not pinned (weight 5), so the result is -1. Equal
     * weights fall through to the latest-activity time.
     */
    @Override
    public int compareTo(Conversation another)
    {
        int selfWeight = calculateWeights(this);
        int anotherWeight = calculateWeights(another);
        if (selfWeight > anotherWeight)
        {
            return -1;
        }
        else if (selfWeight < anotherWeight)
        {
            return 1;
        }
        else
        {
            return compareToByLastMsgTime(another);
        }
    }
    
    /**
     * Pinning (10) outweighs a draft (5), and both together give 15, so a pinned conversation with
     * a draft sorts above one that is only pinned.
     */
    private int calculateWeights(Conversation conversation) {
        int selfWeight = 0;
        if (conversation.isTop()) {
            selfWeight += 10;
        }
        
        if (!TextUtils.isEmpty(conversation.getDraft()))
        {
            selfWeight += 5;
        }
        return selfWeight;
    }

    
    /**
     * Orders pinned conversations before unpinned ones. Two pinned ones go by modified timestamp,
     * newest first, and two unpinned ones are decided by compareToByDraf.
     */
    private int compareToByTopFlag(Conversation another)
    {
        // 比较2个会话TopFlag
        // 没有Top标志的排后面，有Top标志的排前面
        int path = 0;
        int selfTopFlag = isTop() ? 1 : 0;
        int anotherTopFlag = another.isTop() ? 1 : 0;
        int diff = selfTopFlag - anotherTopFlag;
        if (diff > 0)
        {
            path = -1;
        }
        else if (diff < 0)
        {
            path = 1;
        }
        else
        {
            
            // After diff is zero both flags are equal, so this branch is the case where both are
            // pinned.
            if (selfTopFlag > 0 && anotherTopFlag > 0) {
                Long selfTime = getModifiedTimestamp();
                Long anothertime = another.getModifiedTimestamp();
                path = anothertime.compareTo(selfTime);
            } else {
                path = compareToByDraf(another);
            }
        }
        return path;
    }

    
    /**
     * Puts a conversation with a draft before one without. Two with drafts compare by modified
     * timestamp, newest first, and two without fall back to compareToByLastMsgTime.
     */
    private int compareToByDraf(Conversation another)
    {
        // 比较2个会话的草稿
        // 草稿相等的，按会话最后修改时间排列
        // 没有草稿的排在有草稿的后面，有草稿的按草稿的最后修改时间排列
        Long selfTime = getModifiedTimestamp();
        Long anothertime = another.getModifiedTimestamp();
        if (!TextUtils.isEmpty(getDraft()))
        {
            if (!TextUtils.isEmpty(another.getDraft()))
            {
                return anothertime.compareTo(selfTime);
            }
            else
            {
                return -1;
            }
        }
        else if (!TextUtils.isEmpty(another.getDraft()))
        {
            return 1;
        }
        else
        {
            return compareToByLastMsgTime(another);
        }
    }

    
    /**
     * Each side uses its latest message's timestamp when it has one, otherwise its modified
     * timestamp, so a conversation with no messages still sorts by when it was last changed.
     */
    private int compareToByLastMsgTime(Conversation another)
    {
        // 最终根据最新消息时间排列
        // 有最新消息时用消息时间，否则用会话的最后修改时间
        Long selfTime = getLatestMessage() != null ? (getLatestMessage().getTimestamp())
        		: (getModifiedTimestamp());
        Long anotherTime = another.getLatestMessage() != null ? (another.getLatestMessage()
                .getTimestamp()) : (another.getModifiedTimestamp());

        // The arguments are reversed to get descending order. If this side's time is 2000 and the
        // other's is 1000, the result is negative and this side sorts first.
        return anotherTime.compareTo(selfTime);
    }

    @Override
    public String toString()
    {
        return "Conversation{" +
                "mConversationId=" + mConversationId +
                ", mConversationType=" + mConversationType +
                ", mTargetId='" + mTargetId + '\'' +
                ", mConversationTitle='" + mConversationTitle + '\'' +
                ", mPortraitUrl='" + mPortraitUrl + '\'' +
                ", mIsTop=" + mIsTop +
                ", mObjectName='" + mObjectName + '\'' +
                ", mSenderUserId='" + mSenderUserId + '\'' +
                ", mSenderUserName='" + mSenderUserName + '\'' +
                ", mChatWithId='" + mChatWithId + '\'' +
                ", mChatWithName='" + mChatWithName + '\'' +
                ", mLatestMessage=" + mLatestMessage +
                ", mDraft='" + mDraft + '\'' +
                ", mModifiedTimestamp=" + mModifiedTimestamp +
                ", mComment='" + mComment + '\'' +
                ", notificationStatus=" + notificationStatus +
                '}';
    }

    public long getUnreadMessageCount()
    {
        return mUnreadMessageCount;
    }

    public void setUnreadMessageCount(long unreadMessageCount)
    {
        this.mUnreadMessageCount = unreadMessageCount;
    }

    public void setLatestMessage(BaseMessage lastMessage)
    {
        this.mLatestMessage = lastMessage;
    }

    public BaseMessage getLatestMessage()
    {
        return mLatestMessage;
    }

    public UUID getConversationId()
    {
        return mConversationId;
    }

    public void setConversationId(UUID mConversationId)
    {
        this.mConversationId = mConversationId;
    }

    public String getPortraitUrl()
    {
        return mPortraitUrl;
    }

    public void setPortraitUrl(String mPortraitUrl)
    {
        this.mPortraitUrl = mPortraitUrl;
    }

    public GzbConversationType getConversationType()
    {
        return mConversationType;
    }

    public void setConversationType(GzbConversationType mConversationType)
    {
        this.mConversationType = mConversationType;
    }

    public GzbId getTargetId()
    {
        return mTargetId;
    }

    public void setTargetId(GzbId mTargetId)
    {
        this.mTargetId = mTargetId;
    }

    public String getConversationTitle()
    {
        return mConversationTitle;
    }

    public void setConversationTitle(String mConversationTitle)
    {
        this.mConversationTitle = mConversationTitle;
    }

    public boolean isTop()
    {
        return mIsTop;
    }

    public void setTop(boolean mIsTop)
    {
        this.mIsTop = mIsTop;
    }

    public String getDraft()
    {
        return mDraft;
    }

    public void setDraft(String mDraft)
    {
        this.mDraft = mDraft;
    }

    public long getModifiedTimestamp()
    {
        return mModifiedTimestamp;
    }

    public void setModifiedTimestamp(long mModifiedTimestamp)
    {
        this.mModifiedTimestamp = mModifiedTimestamp;
    }

    public String getComment()
    {
        return mComment;
    }

    public void setComment(String mComment)
    {
        this.mComment = mComment;
    }

    public String getObjectName()
    {
        return mObjectName;
    }

    public void setObjectName(String mObjectName)
    {
        this.mObjectName = mObjectName;
    }

    public GzbId getSenderUserId()
    {
        return mSenderUserId;
    }

    public void setSenderUserId(GzbId mSenderUserId)
    {
        this.mSenderUserId = mSenderUserId;
    }

    public String getSenderUserName()
    {
        return mSenderUserName;
    }

    public void setSenderUserName(String mSenderUserName)
    {
        this.mSenderUserName = mSenderUserName;
    }

    public GzbId getChatWithId()
    {
        return mChatWithId;
    }

    public void setChatWithId(GzbId mChatWithId)
    {
        this.mChatWithId = mChatWithId;
    }

    public String getChatWithName()
    {
        return mChatWithName;
    }

    public void setChatWithName(String mChatWithName)
    {
        this.mChatWithName = mChatWithName;
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>()
            {
                @Override
                public Conversation createFromParcel(Parcel in)
                {
                    return new Conversation(in);
                }

                @Override
                public Conversation[] newArray(int size)
                {
                    return new Conversation[size];
                }
            };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor. The conversation id, type and notification
     * status are dereferenced here, so they must all be set before parcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        ParcelUtils.writeLong(dest, getRowId());
        ParcelUtils.writeLong(dest, getRowCount());
        ParcelUtils.writeString(dest, getConversationId().toString());
        ParcelUtils.writeInt(dest, getConversationType().getValue());
        ParcelUtils.writeParcelable(dest, getTargetId());
        ParcelUtils.writeString(dest, getConversationTitle());
        // Writes the pin flag as 1 or 0 to match the read in the Parcel constructor.
        ParcelUtils.writeInt(dest, isTop() ? 1 : 0);
        ParcelUtils.writeString(dest, getObjectName());
        ParcelUtils.writeParcelable(dest, getSenderUserId());
        ParcelUtils.writeString(dest, getSenderUserName());
        ParcelUtils.writeParcelable(dest, getChatWithId());
        ParcelUtils.writeString(dest, getChatWithName());
        ParcelUtils.writeString(dest, getDraft());
        ParcelUtils.writeString(dest, getPortraitUrl());
        ParcelUtils.writeLong(dest, getModifiedTimestamp());
        ParcelUtils.writeString(dest, getComment());
        // Stored as the enum's int value, and setValue maps it back on read.
        ParcelUtils.writeInt(dest, getNotificationStatus().getValue());
    }


    public ConversationNotificationStatus getNotificationStatus()
    {
        return notificationStatus;
    }

    public void setNotificationStatus(ConversationNotificationStatus notificationStatus)
    {
        this.notificationStatus = notificationStatus;
    }
    
    /**
     * 会话消息通知状态
     */
    public enum ConversationNotificationStatus
    {
        /** 免打扰 */
        DO_NOT_DISTURB(0),
        /** 提醒 */
        NOTIFY(1);

        /**
         * The constructor always overwrites this initial value with the constant's own value.
         */
        private int value = 1;

        private ConversationNotificationStatus(int value)
        {
            this.value = value;
        }

        /**
         * 获取类型值 0:免打扰, 1:提醒
         */
        public int getValue()
        {
            return value;
        }

        /**
         * 通过类型值查找对应的通知状态，找不到时返回NOTIFY
         *
         * @param v 类型值
         * @return 对应的通知状态
         */
        public static ConversationNotificationStatus setValue(int v)
        {
            // Linear scan over the two constants, returning the one whose value equals v.
            for (ConversationNotificationStatus c : ConversationNotificationStatus.values())
            {
                if (v == c.getValue())
                {
                    return c;
                }
            }
            return NOTIFY;
        }
    }
}
