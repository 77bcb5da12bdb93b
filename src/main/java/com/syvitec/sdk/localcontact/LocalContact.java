package com.syvitec.sdk.localcontact;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.dba.BaseEntity;
import com.syvitec.sdk.utils.GzbIdUtils;

import org.jxmpp.util.XmppStringUtils;

/**
 * 本地联系人对象
 */

public class LocalContact extends BaseEntity implements Parcelable {

    /**
     * 联系人ID
     */
    private String mConcactId;

    public String getConcactId() {
        return mConcactId;
    }

    public void setConcactId(String mConcactId) {
        this.mConcactId = mConcactId;
    }

    /**
     * Jid
     */
    private String mJid;

    /**
     * 名称
     */
    private String mName;
    /**
     * 拼音
     */
    private String mPinYin;
    /**
     * 短拼音
     */
    private String mShortPinYin;

    /**
     * 电话号码
     */
    private String mPhoneNum;
    /**
     * 是否是注册用户
     */
    private boolean mIsRegistered = false;

    /**
     * 是否是我邀请的用户
     */
    private boolean mIsInvited = false;

    /**
     * 与其他本地联系人关系 0-未注册 1-注册非好友 2-注册好友
     */
    private int mRelationShip;

    /**
     * Values stored in mRelationShip: 0 not registered, 1 registered but not a friend, 2
     * registered friend.
     */
    public static final int NOTREGISTERED = 0;
    public static final int REGISTERED_NOTFRIEND = 1;
    public static final int REGISTERED_ISFRIEND = 2;

    public String getShortPinYin() {
        return mShortPinYin;
    }

    public void setShortPinYin(String pinYin) {
        this.mShortPinYin = pinYin;
    }

    /**
     * 创建空的本地联系人
     */
    public LocalContact() {
    }

    public LocalContact(String jid) {
        this.mJid = jid;
        // With only a JID, the JID doubles as the display name.
        this.mName = mJid;
    }

    public LocalContact(String jid, String name) {
        this.mJid = jid;
        this.mName = name;
    }

    public LocalContact(String name, String jid, String pinyin, String sPinyin, String phoneNum, Boolean isRegistered, Boolean isInvited) {
        mName = name;
        mJid = jid;
        mPhoneNum = phoneNum;
        // Unboxing: passing null for isRegistered or isInvited throws a NullPointerException.
        mIsRegistered = isRegistered;
        mIsInvited = isInvited;
        this.mPinYin = pinyin;
        this.mShortPinYin = sPinyin;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; both must change together.
     */
    public LocalContact(Parcel in) {
        mJid = in.readString();
        mConcactId = in.readString();
        mName = in.readString();
        mPinYin = in.readString();
        mShortPinYin = in.readString();
        mPhoneNum = in.readString();
        // Each flag is a one-element boolean array, matching how writeToParcel writes it.
        boolean[] tmpBoolean = new boolean[1];
        in.readBooleanArray(tmpBoolean);
        mIsRegistered = tmpBoolean[0];
        in.readBooleanArray(tmpBoolean);
        mIsInvited = tmpBoolean[0];
        mRelationShip = in.readInt();
    }

    public static final Creator<LocalContact> CREATOR = new Creator<LocalContact>() {
        @Override
        public LocalContact createFromParcel(Parcel source) {
            return new LocalContact(source);
        }

        @Override
        public LocalContact[] newArray(int size) {
            return new LocalContact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeString(mConcactId);
        dest.writeString(mName);
        dest.writeString(mPinYin);
        dest.writeString(mShortPinYin);
        dest.writeString(mPhoneNum);
        dest.writeBooleanArray(new boolean[] {mIsRegistered});
        dest.writeBooleanArray(new boolean[] {mIsInvited});
        dest.writeInt(mRelationShip);
    }

    /**
     * Builds "xmpp:" + the JID's local part, '@' if it has one, and its domain, then '/' and the
     * type if the type is not empty.
     */
    public Uri toUri(String type) {
        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append("xmpp:");
        uriBuilder.append(XmppStringUtils.parseLocalpart(mJid));
        if (!"".equals(XmppStringUtils.parseLocalpart(mJid))) {
            uriBuilder.append('@');
        }
        uriBuilder.append(XmppStringUtils.parseDomain(mJid));

        if (!"".equals(type)) {
            uriBuilder.append('/');
            uriBuilder.append(type);
        }

        return Uri.parse(uriBuilder.toString());
    }

    /**
     * 获取Jid
     *
     * @return Jid
     */
    public String getJid() {
        return mJid;
    }

    public String getUserId() {
        return GzbIdUtils.generateUserId(mJid);
    }

    /**
     * 设置Jid
     *
     * @param jid Jid
     */
    public void setJID(String jid) {
        this.mJid = jid;
    }

    /**
     * 获取名称
     *
     * @return 名称
     */
    public String getName() {
        return mName;
    }

    /**
     * 设置名称
     *
     * @param name 名称
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * 获取联系人拼音
     */
    public String getPinYin() {
        return mPinYin;
    }

    /**
     * 拼音
     */
    public void setPinYin(String pinYin) {
        this.mPinYin = pinYin;
    }

    /**
     * 获取电话号码
     */
    public String getPhoneNum() {
        return mPhoneNum;
    }

    /**
     * 设置电话号码
     */
    public void setPhoneNum(String phoneNum) {
        this.mPhoneNum = phoneNum;
    }

    /**
     * 是否是注册用户
     */
    public boolean isRegistered() {
        return mIsRegistered;
    }

    /**
     * 设置是否是注册用户
     */
    public void setRegistered(boolean registered) {
        this.mIsRegistered = registered;
    }

    /**
     * 获取是否是我邀请的用户
     */
    public boolean getIsInvited() {
        return mIsInvited;
    }

    /**
     * 设置是否是我邀请的用户
     */
    public void setInvited(boolean invited) {
        this.mIsInvited = invited;
    }

    /**
     * 获取与其他联系人关系 0-未注册 1-注册非好友 2-注册好友
     */
    public int getRelationShip() {
        return mRelationShip;
    }

    public void setRelationShip(int relationShip) {
        this.mRelationShip = relationShip;
    }

    /**
     * Hash and equality use only the JID, so contacts with the same JID count as equal whatever
     * their number or name; a null JID throws here.
     */
    @Override
    public int hashCode() {
        return mJid.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalContact)) return false;
        if (o == this) return true;

        // The other contact's JID is dereferenced, so it must not be null.
        return ((LocalContact)o).getJid().equals(this.getJid());
    }
}
