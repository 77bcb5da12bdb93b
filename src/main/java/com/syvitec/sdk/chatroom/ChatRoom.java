/*
 * Holds one chat room's record: its id, subject, description, admin and creator ids, permission
 * flags, pinyin sort keys, dates, avatar, agent fields and member list. The record can be sent
 * between Android components as a Parcel: writeToParcel and the Parcel constructor must stay in
 * the same field order, and CREATOR rebuilds a room through that constructor. Member helpers
 * either append ChatRoomMember objects to the shared list or replace the list outright, and
 * getUsers maps the list back to strings. compareTo sorts rooms by pinyin, ignoring case, and puts
 * rooms with no pinyin last.
 */
package com.syvitec.sdk.chatroom;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvitec.sdk.dba.BaseEntity;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;

import java.util.ArrayList;
import java.util.List;

public class ChatRoom extends BaseEntity implements Parcelable, Comparable<ChatRoom>{
    /**
     * The room kind. Each constant carries a numeric value, but the parcel stores ordinal()
     * instead, so reordering the constants changes how stored parcels decode. For now both agree:
     * chatRoom is 0 and discussGroup is 1.
     */
    public enum type {
        chatRoom(0),
        discussGroup(1);
        int value;
        type(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    private int                 mMemberCount;
    private boolean             mMemberInviteFlag;
    private boolean             mMemberExitFlag;
    private boolean             mCreateConfEnabled;
    private boolean             mApplyAdmin;
    /**
     * Starts true, so a newly built room reports that it needs updating until
     * setNeedToUpdate(false) is called.
     */
    private boolean             isNeedToUpdate = true;
    /**
     * This flag is not written to the parcel, so a room rebuilt from a Parcel always starts with
     * false here.
     */
    private boolean             mMessageSynced;
    private GzbId                mChatRoomId;
    private String              mSubject;
    private String              mDescription;
    private GzbId                mAdminId;
    private GzbId                mCreatorId;
    private String              mPinyin;
    private String              mShortPinyin;
    /**
     * Dates, avatar and tenement id start as empty strings rather than null, unlike subject or
     * pinyin. Reading from a Parcel can still set them to null if null was written.
     */
    private String              mCreationDate = "";
    private String              mModificationDate = "";
    private String              mAvatarUrl = "";
    private String              mTenementId = "";
    private boolean             mCertified;
    /**
     * Starts empty and is mutable. getRoomMembers hands out this same list, so changes made
     * through it change the room.
     */
    private List<ChatRoomMember> mRoomMembers = new ArrayList<>();
    private String               mAgentId;
    private String               mAgentUrl;
    private type                mType = type.chatRoom;

    public ChatRoom() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field has to go in at the
     * same position in both methods, or every later field is misread.
     */
    protected ChatRoom(Parcel in) {
        mMemberCount = in.readInt();
        mMemberInviteFlag = in.readByte() != 0;
        mMemberExitFlag = in.readByte() != 0;
        mCreateConfEnabled = in.readByte() != 0;
        mApplyAdmin = in.readByte() != 0;
        isNeedToUpdate = in.readByte() != 0;
        mChatRoomId = in.readParcelable(GzbId.class.getClassLoader());
        mSubject = in.readString();
        mDescription = in.readString();
        mAdminId = in.readParcelable(GzbId.class.getClassLoader());
        mCreatorId = in.readParcelable(GzbId.class.getClassLoader());
        mPinyin = in.readString();
        mShortPinyin = in.readString();
        mCreationDate = in.readString();
        mModificationDate = in.readString();
        mAvatarUrl = in.readString();
        mTenementId = in.readString();
        mCertified = in.readByte() != 0;
        // A list written as null by writeTypedList comes back as null here, not as an empty list.
        mRoomMembers = in.createTypedArrayList(ChatRoomMember.CREATOR);
        int tmpMType = in.readInt();
        // -1 decodes to a null type. Any other value indexes the enum by ordinal; for example, 1
        // gives discussGroup.
        mType = tmpMType == -1 ? null : type.values()[tmpMType];
        mAgentId = in.readString();
        mAgentUrl = in.readString();
    }

    /**
     * Sets only the id. Every other field keeps its default: type chatRoom, needToUpdate true and
     * an empty member list.
     */
    public ChatRoom(GzbId chatRoomId) {
        mChatRoomId = chatRoomId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMemberCount);
        dest.writeByte((byte) (mMemberInviteFlag ? 1 : 0));
        dest.writeByte((byte) (mMemberExitFlag ? 1 : 0));
        dest.writeByte((byte) (mCreateConfEnabled ? 1 : 0));
        dest.writeByte((byte) (mApplyAdmin ? 1 : 0));
        dest.writeByte((byte) (isNeedToUpdate ? 1 : 0));
        dest.writeParcelable(mChatRoomId, flags);
        dest.writeString(mSubject);
        dest.writeString(mDescription);
        dest.writeParcelable(mAdminId, flags);
        dest.writeParcelable(mCreatorId, flags);
        dest.writeString(mPinyin);
        dest.writeString(mShortPinyin);
        dest.writeString(mCreationDate);
        dest.writeString(mModificationDate);
        dest.writeString(mAvatarUrl);
        dest.writeString(mTenementId);
        dest.writeByte((byte) (mCertified ? 1 : 0));
        dest.writeTypedList(mRoomMembers);
        // Writes the ordinal, not getValue(), and writes -1 when the type is null so the Parcel
        // constructor can restore null.
        dest.writeInt(mType == null ? -1 : mType.ordinal());
        dest.writeString(mAgentId);
        dest.writeString(mAgentUrl);
    }
    /**
     * Parcelable requires this static creator. It rebuilds rooms through the Parcel constructor,
     * so both depend on the same field order.
     */
    public static final Creator<ChatRoom> CREATOR = new Creator<ChatRoom>() {
        @Override
        public ChatRoom createFromParcel(Parcel in) {
            return new ChatRoom(in);
        }
        @Override
        public ChatRoom[] newArray(int size) {
            return new ChatRoom[size];
        }
    };

    /**
     * @param chatRoomId
     *            the chat room id to set
     */
    public void setChatRoomId(GzbId chatRoomId) {
        mChatRoomId = chatRoomId;
    }
    /**
     * @return the creatorId
     */
    public GzbId getCreatorId() {
        return mCreatorId;
    }

    /**
     * @param creatorId the creatorId to set
     */
    public void setCreatorId(GzbId creatorId) {
        this.mCreatorId = creatorId;
    }

    public int getMemberCount() {
        return mMemberCount;
    }

    public void setMemberCount(int mMemberCount) {
        this.mMemberCount = mMemberCount;
    }

    public String getPinyin() {
        return mPinyin;
    }

    public void setPinyin(String pinyin) {
        mPinyin = pinyin;
    }

    public String getShortPinyin() {
        return mShortPinyin;
    }

    public void setShortPinyin(String shortPinyin) {
        mShortPinyin = shortPinyin;
    }

    /**
     * Retrieves the id of this room
     *
     * @return room id
     */
    public GzbId getChatRoomId() {
        return mChatRoomId;
    }

    /**
     * Retrieves the room subject, which may be null
     *
     * @return subject of this room
     */
    public String getSubject() {
        return mSubject;
    }

    /**
     * Retrieves the room description, which may be null
     *
     * @return description of this room
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Retrieves the admin id
     *
     * @return admin id
     */
    public GzbId getAdminId() {
        return mAdminId;
    }

    /**
     * Set the subject of the room
     *
     * @param subject
     *            the subject of the room
     */
    public void setSubject(String subject) {
        mSubject = subject;
    }

    /**
     * Set the description of the room
     *
     * @param description
     *            the description of the room
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Set the admin of the room
     *
     * @param admin
     *            the admin of the room
     */
    public void setAdmin(GzbId admin) {
        mAdminId = admin;
    }

    public void setMemberInviteFlag(boolean memberInviteFlag) {
        mMemberInviteFlag = memberInviteFlag;
    }

    public boolean getMemberInviteFlag() {
        return mMemberInviteFlag;
    }

    public void setMemberExitFlag(boolean memberExitFlag) {
        mMemberExitFlag = memberExitFlag;
    }

    public boolean getMemberExitFlag() {
        return mMemberExitFlag;
    }

    public boolean isCreateConfEnabled() {
        return mCreateConfEnabled;
    }

    public void setCreateConfEnabled(boolean createConfEnabled) {
        mCreateConfEnabled = createConfEnabled;
    }

    public boolean isApplyAdmin() {
        return mApplyAdmin;
    }

    public void setApplyAdmin(boolean applyAdmin) {
        mApplyAdmin = applyAdmin;
    }

    public boolean isNeedToUpdate() {
        return isNeedToUpdate;
    }

    public void setNeedToUpdate(boolean needToUpdate) {
        isNeedToUpdate = needToUpdate;
    }

    public boolean isMessageSynced() {
        return mMessageSynced;
    }

    public void setMessageSynced(boolean messageSynced) {
        mMessageSynced = messageSynced;
    }

    public void setCreationDate(String creationDate) {
        mCreationDate = creationDate;
    }

    public String getCreationDate() {
        return mCreationDate;
    }

    public void setModificationDate(String modificationDate) {
        mModificationDate = modificationDate;
    }

    public String getModificationDate() {
        return mModificationDate;
    }

    public String getAgentId() {
        return mAgentId;
    }

    public void setAgentId(String agentId) {
        mAgentId = agentId;
    }

    public String getAgentUrl() {
        return mAgentUrl;
    }

    public void setAgentUrl(String agentUrl) {
        mAgentUrl = agentUrl;
    }

    public List<ChatRoomMember> getRoomMembers() {
        return mRoomMembers;
    }

    /**
     * Appends to whatever list the room holds right now. After addRoomMembers, that is the
     * caller's list.
     */
    public void addRoomMember(ChatRoomMember member) {
        mRoomMembers.add(member);
    }

    /**
     * Replaces the member list instead of appending to it. The room keeps the caller's list by
     * reference, so later changes on either side are seen by both. Passing null makes
     * addRoomMember and getUsers throw.
     */
    public void addRoomMembers(List<ChatRoomMember> roomMembers) {
        mRoomMembers = roomMembers;
    }

    /**
     * Builds a new list on each call, with one string per member in list order, taken from
     * GzbJid.getJid on the member's id. Duplicate members give duplicate strings.
     */
    public List<String> getUsers() {
        List<String> users = new ArrayList<>();
        for(ChatRoomMember roomMember : mRoomMembers) {
            users.add(GzbJid.getJid(roomMember.getMemberJid()));
        }
        return users;
    }

    /**
     * Wraps the id with the one-argument GzbId constructor, while ChatRoomMember(String) builds
     * its id with GzbIdType.NONE.
     */
    public void addUser(String userId) {
        addRoomMember(new ChatRoomMember(new GzbId(userId)));
    }

    /**
     * Adds one member per string in input order and does not check for duplicates. A null list
     * throws before any member is added.
     */
    public void addUsers(List<String> users) {
        for(String userId : users) {
            addRoomMember(new ChatRoomMember(new GzbId(userId)));
        }
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }

    public String getTenementId() {
        return mTenementId;
    }

    public void setTenementId(String tenementId) {
        mTenementId = tenementId;
    }

    public boolean isCertified() {
        return mCertified;
    }

    public void setCertified(boolean certified) {
        mCertified = certified;
    }

    public type getType() {
        return mType;
    }

    public void setType(type mType) {
        this.mType = mType;
    }

    @Override
    public int compareTo(ChatRoom another) {
        String left = getPinyin();
        String right = another.getPinyin();
        if (TextUtils.isEmpty(left)) {
            return TextUtils.isEmpty(right) ? 0 : 1;
        }else if (TextUtils.isEmpty(right)) {
            return -1;
        }else {
            return String.CASE_INSENSITIVE_ORDER.compare(left, right);
        }
    }

}
