/*
 * Holds one chat-room member: id, role, type, name, sex, avatar, pinyin keys, work cell and
 * English name, plus a UI flag for showing a delete button. Members travel inside ChatRoom parcels
 * through writeToParcel and CREATOR, which must keep the same field order. compareTo sorts by
 * pinyin, and when a member has no pinyin it computes one from the name and stores it on that
 * member, so sorting changes the objects being sorted.
 */
package com.syvitec.sdk.chatroom;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.BaseEntity;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.utils.ChineseHelper;

public class ChatRoomMember extends BaseEntity implements Parcelable, Comparable<ChatRoomMember>{

    private GzbId          mMemberId;
    private int             mRole;
    private String          mMemberName;
    private int             mType;
    private String          mSex;
    private String          mAvatarUrl;
    private String          mPinyin;
    private String          mShortPy;
    /**
     * The work cell and English name are not written to the parcel, so after unparceling they are
     * null.
     */
    private VcardItem     mWorkCell;
    private String           mEnglishName;

    // 是否显示删除按钮
    public boolean isShowDelBtn ;

    /**
     * @param userID
     *            the user's ID
     */
    public ChatRoomMember(GzbId userID) {
        mMemberId = userID;
    }
    /**
     * Builds the id with GzbIdType.NONE, while the GzbId overload keeps whatever type the caller
     * passed.
     */
    public ChatRoomMember(String userID) {
        mMemberId = new GzbId(userID, GzbIdType.NONE);
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mMemberId, flags);
        dest.writeString(mMemberName);
        dest.writeByte((byte) (isShowDelBtn ? 1 : 0));
        dest.writeInt(mRole);
        dest.writeInt(mType);
        dest.writeString(mSex);
        dest.writeString(mAvatarUrl);
        dest.writeString(mPinyin);
        dest.writeString(mShortPy);
    }
    protected ChatRoomMember(Parcel in) {
        mMemberId = in.readParcelable(getClass().getClassLoader());
        mMemberName = in.readString();
        isShowDelBtn = in.readByte() != 0;
        mRole = in.readInt();
        mType = in.readInt();
        mSex = in.readString();
        mAvatarUrl = in.readString();
        mPinyin = in.readString();
        mShortPy = in.readString();
    }
    public static final Creator<ChatRoomMember> CREATOR = new Creator<ChatRoomMember>() {
        @Override
        public ChatRoomMember createFromParcel(Parcel in) {
            return new ChatRoomMember(in);
        }
        @Override
        public ChatRoomMember[] newArray(int size) {
            return new ChatRoomMember[size];
        }
    };
    /**
     * @param memberID
     * 		the Id to set
     */
    public void setMemberId(GzbId memberID) {
        mMemberId = memberID;
    }

    /**
     * Retrieves the id of this room member.
     *
     * @return the id of the member.
     */
    public GzbId getMemberJid() {
        return mMemberId;
    }

    public void setRole(int role) {
        mRole = role;
    }
    /**
     * Retrieves the role of the user in the room.
     *
     * @return the role of the user in the room.
     */
    public int getRole() {
        return mRole;
    }

    public String getMemberName() {
        return mMemberName;
    }

    public void setMemberName(String memberName) {
        mMemberName = memberName;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getSex() {
        return mSex;
    }

    public void setSex(String sex) {
        mSex = sex;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }

    public String getPinyin() {
        return mPinyin;
    }

    public void setPinyin(String pinyin) {
        mPinyin = pinyin;
    }

    public String getShortPy() {
        return mShortPy;
    }

    public void setShortPy(String shortPy) {
        mShortPy = shortPy;
    }

    public VcardItem getWorkCell() {
        return mWorkCell;
    }

    public void setWorkCell(VcardItem workCell) {
        mWorkCell = workCell;
    }

    public String getEnglishName() {
        return mEnglishName;
    }

    public void setEnglishName(String englishName) {
        mEnglishName = englishName;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(ChatRoomMember another) {
        String left = getPinyin();
        String right = another.getPinyin();
        if (TextUtils.isEmpty(left)) {
            left = ChineseHelper.hanziToPinyin(getMemberName());
            setPinyin(left);
        }

        if (TextUtils.isEmpty(right)) {
            right = ChineseHelper.hanziToPinyin(another.getMemberName());
            another.setPinyin(right);
        }

        if (TextUtils.isEmpty(left)) {
            return TextUtils.isEmpty(right) ? 0 : 1;
        }else if (TextUtils.isEmpty(right)) {
            return -1;
        }else {
            return String.CASE_INSENSITIVE_ORDER.compare(left, right);
        }
    }
}
