/*
 * Holds one user's contact card: account id, names, pinyin, sex, status, phone and SIP items,
 * company memberships, and meta notes keyed by id. The getters for sex and status substitute
 * defaults for empty values, and getTenementList and getMetaMap substitute empty collections for
 * null ones. The whole card moves between processes as a Parcel. The constructor must read each
 * field in exactly the order writeToParcel writes it, and the nested VcardItem, TenementInfo and
 * Meta objects go through their own Parcelable code.
 */
package com.syvitec.sdk.contact.vcard;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvitec.sdk.dba.BaseEntity;
import com.syvitec.sdk.utils.GzbIdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Vcard extends BaseEntity implements Parcelable {

    /**
     * Delegates to the protected Parcel constructor, which is the only path that restores a card
     * from a Parcel.
     */
    public static final Creator<Vcard> CREATOR = new Creator<Vcard>() {
        @Override
        public Vcard createFromParcel(Parcel source) {
            return new Vcard(source);
        }

        @Override
        public Vcard[] newArray(int size) {
            return new Vcard[size];
        }
    };
    String mJid;                 // 用户帐号JID
    String mNickName;            // 用户昵称
    String mEngName = "";        // 用户英文名
    /**
     * Stored as a string code matching the Sex constants.
     */
    String mSex = "0";           // 性别，默认0保密，1男，2女
    String mPinyin = "";           // 用户的拼音
    String mShortPinyin = "";      // 用户的短拼音，如张三的短拼音为ZS
    String mAvatarUrl = "";   // 用户头像Url地址
    String mVersion = "";     // 用户名片版本号
    String mMainVersion = "";
    String mStatus = Status.NORMAL;  // 用户状态，默认normal
    boolean mClientEnabled = true;  // 账号客户端启用标志
    VcardItem mWorkCell;                // 手机号码
    VcardItem mSipAccount;              // SIP号码
    ShowMode mMobileShowMode = ShowMode.SHOW;      // 显示模式
    /**
     * Wrapped as a synchronized list, so single add and clear calls from different threads do not
     * interleave; iterating over it still needs external locking on the list. Both setTenementList
     * and unparceling replace this wrapper with whatever list they receive.
     */
    List<TenementInfo> mTitleList = Collections.synchronizedList(new ArrayList<TenementInfo>());  // 企业组织架构信息
    Map<String, Meta> mMetaMap = new HashMap<>();  // 名片备注信息

    int registered;  // 用户是否注册过
    String mSignatrue;      // 用户签名
    String mCompanyEmail;   // 邮箱地址
    String mPublicAccountJid;

    public Vcard() {
    }

    public Vcard(String jid) {
        mJid = jid;
    }

    /**
     * Must mirror writeToParcel field for field: twelve strings, the registered int, the two
     * VcardItems, the show-mode ordinal, the company list, the meta map, the public-account jid
     * and the enabled flag. Adding a field means adding it at the same position in both methods.
     */
    protected Vcard(Parcel in) {
        mJid = in.readString();
        mNickName = in.readString();
        mEngName = in.readString();
        mSex = in.readString();
        mSignatrue = in.readString();
        mCompanyEmail = in.readString();
        mPinyin = in.readString();
        mShortPinyin = in.readString();
        mAvatarUrl = in.readString();
        mStatus = in.readString();
        mVersion = in.readString();
        mMainVersion = in.readString();

        registered = in.readInt();
        mWorkCell = in.readParcelable(VcardItem.class.getClassLoader());
        mSipAccount = in.readParcelable(VcardItem.class.getClassLoader());
        int showValue = in.readInt();
        // A value of -1 stands for a null mode, and any other value indexes ShowMode.values(), so
        // reordering the enum constants changes what stored parcels decode to. Example: a written
        // ordinal of 0 becomes the first declared constant.
        mMobileShowMode = showValue == -1 ? null : ShowMode.values()[showValue];

        // Yields null when a null list was written, and otherwise a plain ArrayList in place of
        // the synchronized wrapper from the field initializer.
        mTitleList = in.createTypedArrayList(TenementInfo.CREATOR);
        // The map arrives as a count followed by that many key and Meta pairs, and the count is
        // also used to presize the HashMap.
        int size = in.readInt();
        mMetaMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            Meta value = in.readParcelable(Meta.class.getClassLoader());
            mMetaMap.put(key, value);
        }

        mPublicAccountJid = in.readString();
        // The flag was written as 1 or 0, so any nonzero int reads as enabled.
        mClientEnabled = in.readInt() != 0;
    }

    public void setJid(String jid) {
        this.mJid = jid;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.mAvatarUrl = avatarUrl;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public String getMainVersion() {
        return mMainVersion;
    }

    public void setMainVersion(String version) {
        mMainVersion = version;
    }

    /**
     * 设置用户昵称
     *
     * @param nickName
     *            用户昵称
     */
    public void setNickName(String nickName) {
        this.mNickName = nickName;
    }

    /**
     * 设置用户性别
     *
     * @param sex
     *            性别，1代表男，2代表女，保密为0，或空字符串
     */
    public void setSex(String sex) {
        this.mSex = sex;
    }

    /**
     * 设置用户签名
     *
     * @param signatrue
     *            用户签名
     */
    public void setSignatrue(String signatrue) {
        this.mSignatrue = signatrue;
    }

    /**
     * 设置用户邮箱
     *
     * @param mail
     *            邮箱地址
     */
    public void setCompanyEmail(String mail) {
        // Null and empty input are both stored as an empty string, and any other value is stored
        // unchanged, so getCompanyEmail returns null only when the field was never set.
        this.mCompanyEmail = mail;
        if (TextUtils.isEmpty(mail)) {
            mCompanyEmail = "";
        } else {
            this.mCompanyEmail = mail;
        }
    }

    /**
     * 设置用户手机
     *
     * @param mobile
     *            手机信息（号码，是否私密）
     */
    public void setWorkCell(VcardItem mobile) {
        this.mWorkCell = mobile;
    }

    /**
     * 设置用户SIP号码
     *
     * @param sip
     *            SIP号码信息（号码，是否私密）
     */
    public void setSipAccount(VcardItem sip) {
        this.mSipAccount = sip;
    }

    public void setMobileShowMode(ShowMode showMode) {
        this.mMobileShowMode = showMode;
    }

    public String getJid() {
        return mJid;
    }

    /**
     * Derives the id from mJid through GzbIdUtils.generateUserId on every call; nothing is cached.
     */
    public String getUserId() {
        return GzbIdUtils.generateUserId(mJid);
    }

    public String getNickName() {
        return mNickName;
    }

    public String getSex() {
        // An empty or null sex reads as Sex.UNKNOWN, which is "0".
        return TextUtils.isEmpty(mSex) ? Sex.UNKNOWN : mSex;
    }

    public String getSignatrue() {
        return mSignatrue;
    }

    public String getCompanyEmail() {
        return mCompanyEmail;
    }

    public VcardItem getWorkCell() {
        return mWorkCell;
    }

    public VcardItem getSipAccount() {
        return mSipAccount;
    }

    public ShowMode getMobileShowMode() {
        return mMobileShowMode;
    }

    public void setPinyin(String pinyin) {
        this.mPinyin = pinyin;
    }

    public String getPinyin() {
        return mPinyin;
    }

    public void setShortPinyin(String shortPinyin) {
        this.mShortPinyin = shortPinyin;
    }

    public String getShortPinyin() {
        return mShortPinyin;
    }

    public void setEngName(String engName) {
        this.mEngName = engName;
    }

    public String getEngName() {
        return mEngName;
    }

    /**
     * Operates on the current list in place, so after setTenementList it is the caller's own list
     * that gets cleared.
     */
    public void clearTenementList() {
        mTitleList.clear();
    }

    public void addTenement(TenementInfo tenementInfo) {
        mTitleList.add(tenementInfo);
    }

    /**
     * Returns the live list when one is set, so a caller's changes reach this card; a null list
     * yields an immutable empty list.
     */
    public List<TenementInfo> getTenementList() {
        return mTitleList == null ? Collections.<TenementInfo>emptyList() : mTitleList;
    }

    public void setTenementList(List<TenementInfo> tenementInfo) {
        this.mTitleList = tenementInfo;
    }

    public void clearMetaMap() {
        mMetaMap.clear();
    }

    /**
     * Replaces any earlier Meta stored under the same id.
     */
    public void addMeta(String id, Meta memo) {
        mMetaMap.put(id, memo);
    }

    public Map<String, Meta> getMetaMap() {
        // Guards against setMetaMap(null), returning an immutable empty map; writeToParcel relies on
        // this guard.
        return mMetaMap == null ? Collections.<String, Meta>emptyMap() : mMetaMap;
    }

    public void setMetaMap(Map<String, Meta> memo) {
        this.mMetaMap = memo;
    }

    public int getRegistered() {
        return registered;
    }

    public void setRegistered(int registered) {
        this.registered = registered;
    }

    /**
     * An empty or null status reads as Status.NORMAL, matching the field's default.
     */
    public String getStatus() {
        return TextUtils.isEmpty(mStatus) ? Vcard.Status.NORMAL : mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public boolean isClientEnabled() {
        return mClientEnabled;
    }

    public void setClientEnabled(boolean enable) {
        this.mClientEnabled = enable;
    }

    public String getPublicAccountJid() {
        return mPublicAccountJid;
    }

    public void setPublicAccountJid(String publicAccountJid) {
        this.mPublicAccountJid = publicAccountJid;
    }

    @Override
    public String toString() {
        // The two phone items are appended only when non-null and the public-account jid only when
        // non-empty; all other fields print a null value as "null".
        StringBuffer sb = new StringBuffer();
        sb.append("{ mJid: ").append(mJid);
        sb.append(", mNickName: ").append(mNickName);
        sb.append(", mEngName: ").append(mEngName);
        sb.append(", mSex: ").append(mSex);
        sb.append(", mSignatrue: ").append(mSignatrue);
        sb.append(", mCompanyEmail: ").append(mCompanyEmail);
        sb.append(", mPinyin: ").append(mPinyin);
        sb.append(", mShortPinyin: ").append(mShortPinyin);
        sb.append(", mAvatarUrl: ").append(mAvatarUrl);
        sb.append(", mStatus: ").append(mStatus);
        sb.append(", mVersion: ").append(mVersion);
        sb.append(", mMainVersion: ").append(mMainVersion);
        if (mWorkCell != null) {
            sb.append(", mWorkCell: ").append(mWorkCell.toString());
        }
        if (mSipAccount != null) {
            sb.append(", mSipAccount: ").append(mSipAccount.toString());
        }
        sb.append(", mMobileShowMode: ").append(mMobileShowMode);
        sb.append(", registered: ").append(registered);
        sb.append(", mTitleList: ").append(mTitleList);
        sb.append(", mMetaMap: ").append(mMetaMap);
        if (!TextUtils.isEmpty(mPublicAccountJid)) {
            sb.append(", mPublicAccount: ").append(mPublicAccountJid.toString());
        }
        sb.append(" }");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeString(mNickName);
        dest.writeString(mEngName);
        dest.writeString(mSex);
        dest.writeString(mSignatrue);
        dest.writeString(mCompanyEmail);
        dest.writeString(mPinyin);
        dest.writeString(mShortPinyin);
        dest.writeString(mAvatarUrl);
        dest.writeString(mStatus);
        dest.writeString(mVersion);
        dest.writeString(mMainVersion);
        dest.writeInt(registered);
        dest.writeParcelable(mWorkCell, flags);
        dest.writeParcelable(mSipAccount, flags);
        // Encodes a null mode as -1 so the reader can restore it, and otherwise writes the enum's
        // ordinal.
        dest.writeInt(mMobileShowMode == null ? -1 : mMobileShowMode.ordinal());
        dest.writeTypedList(mTitleList);
        // Reads through getMetaMap, so a null map is written as size 0 and comes back as an empty
        // HashMap.
        Map<String, Meta> metaMap = getMetaMap();
        dest.writeInt(metaMap.size());
        for (Map.Entry<String, Meta> entry : metaMap.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), flags);
        }

        dest.writeString(mPublicAccountJid);
        dest.writeInt(mClientEnabled ? 1 : 0);
    }

    /**
     * String codes for mSex; getSex returns UNKNOWN when the field is empty.
     */
    public static final class Sex {
        public static final String UNKNOWN = "0";
        public static final String MALE = "1";
        public static final String FEMALE = "2";
    }

    public static final class Status {
        public static final String NORMAL = "normal";
        public static final String INACTIVE = "inactive";
        public static final String LOCK = "lock";    // 锁定
        public static final String DELETE = "delete"; // 删除
    }
}
