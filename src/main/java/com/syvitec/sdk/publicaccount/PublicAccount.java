/*
 * Holds one public account as it is kept in the local database and passed between Android
 * components. createFromCursor reads a row into an instance, and asContentValues writes one back,
 * with the admin and associate lists stored as comma-joined text. writeToParcel and the Parcel
 * constructor carry the fields in one fixed order, and CREATOR rebuilds instances through that
 * constructor. Equality and hashing go by the jid alone, while compareTo sorts by pinyin and fills
 * in missing pinyin from the name as it goes. The tenement name is not written to the database; it
 * is looked up from the tenement id whenever a row is read.
 */
package com.syvitec.sdk.publicaccount;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.syvitec.sdk.dba.BaseEntity;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.ChineseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 公众号
 */

public class PublicAccount extends BaseEntity implements Parcelable, Comparable<PublicAccount> {

    /**
     * Identity of the account. equals and hashCode use only this field, so it must be set before
     * either is called. It is stored in the jid column as the string from GzbJid.getJid.
     */
    private GzbId mJid;//公众号jid

    private String mName = "";//名称

    private String mIconUrl = "";//icon url

    private String mDescription = "";//介绍

    private String mCreationDate = "";//创建日期

    private String mModificationDate = "";//修改日期

    private String mTenementID = "";//企业Id

    private String mTenementName = "";//企业Name

    private String mType = "";//类型

    /**
     * Sort key for compareTo, which computes and stores it from the name when it is empty.
     */
    private String mPinyin = "";//名称拼音

    private String mShortPinyin = "";//首字母拼音

    /**
     * Kept as an int here but read back from the status column as text through Integer.valueOf.
     */
    private int mStatus;//状态信息

    private String mStatusUpdateTime = "";//状态 修改时间

    private boolean mIsInteractive;

    private boolean mIsPresenceEnabled;

    private boolean mIsShareEnabled;

    private boolean mIsSubscribeEnabled;

    private boolean mIsSubscribed;//是否关注


    //管理员
    private List<String> mAdminJids = new ArrayList<>();

    //被指派人
    private List<String> mSupportAssociates = new ArrayList<>();

    /**
     * Persisted in the isCompeleted column and carried in the parcel like the other flags.
     */
    private boolean mIsCompeleted;

    //mRecommendDesc 非空表示是推荐的公众号
    private String mRecommendDesc;

    /**
     * Stored in the call_num column and written last in the parcel, after both lists.
     */
    private String mCallNum;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every write here must match a read in PublicAccount(Parcel) at the same position and
        // with the same type. A field added to only one side shifts every later read onto the
        // wrong bytes.
        dest.writeLong(getRowId());
        dest.writeLong(getRowCount());
        dest.writeParcelable(this.mJid, 0);
        dest.writeString(this.mName);
        dest.writeString(this.mIconUrl);
        dest.writeString(this.mDescription);
        dest.writeString(this.mCreationDate);
        dest.writeString(this.mModificationDate);
        dest.writeString(this.mTenementID);
        dest.writeString(this.mTenementName);
        dest.writeString(this.mType);
        dest.writeString(this.mPinyin);
        dest.writeString(this.mShortPinyin);
        dest.writeInt(this.mStatus);
        dest.writeString(this.mStatusUpdateTime);
        // Booleans travel as one byte each (1 or 0), and the reader turns any non-zero byte back
        // into true.
        dest.writeByte(this.mIsInteractive ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsPresenceEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsShareEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsSubscribeEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsSubscribed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsCompeleted ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.mAdminJids);
        dest.writeStringList(this.mSupportAssociates);
        dest.writeString(this.mCallNum);
    }

    /**
     * The cursor must already be on a row and must include every column named below.
     */
    public static PublicAccount createFromCursor(@NonNull Cursor cursor) {
        PublicAccount publicAccount = new PublicAccount(new GzbId(cursor.getString(cursor.getColumnIndex("jid"))));
        publicAccount.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        publicAccount.setRowCount(cursor.getLong(cursor.getColumnIndex("_count")));
        publicAccount.setName(cursor.getString(cursor.getColumnIndex("name")));
        publicAccount.setIconUrl(cursor.getString(cursor.getColumnIndex("icon_url")));
        publicAccount.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        publicAccount.setCreationDate(cursor.getString(cursor.getColumnIndex("creation_date")));
        publicAccount.setModificationDate(cursor.getString(cursor.getColumnIndex("modification_date")));
        publicAccount.setTenementID(cursor.getString(cursor.getColumnIndex("tenement_id")));
        // The tenement name has no column, so it is resolved from the id just set through the
        // client singleton. That singleton must be set up before rows are read.
        publicAccount.setTenementName(GzbIMClient.getInstance().contactModule().getTenementDisplayNameByTid(publicAccount.getTenementID()));
        publicAccount.setType(cursor.getString(cursor.getColumnIndex("type")));
        publicAccount.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
        publicAccount.setShortPinyin(cursor.getString(cursor.getColumnIndex("short_pinyin")));
        // The status column is read as a string and parsed. A null or non-numeric value makes
        // Integer.valueOf throw NumberFormatException, so no instance is returned.
        publicAccount.setStatus(Integer.valueOf(cursor.getString(cursor.getColumnIndex("status"))));
        publicAccount.setStatusUpdateTime(cursor.getString(cursor.getColumnIndex("status_update_time")));
        // The flag columns hold integers, and only exactly 1 counts as true. A 0, a 2 or a null
        // read as 0 all give false.
        publicAccount.setInteractive(cursor.getInt(cursor.getColumnIndex("isInteractive")) == 1);
        publicAccount.setPresenceEnabled(cursor.getInt(cursor.getColumnIndex("isPresenceEnabled")) == 1);
        publicAccount.setShareEnabled(cursor.getInt(cursor.getColumnIndex("isShareEnabled")) == 1);
        publicAccount.setSubscribeEnabled(cursor.getInt(cursor.getColumnIndex("isSubscribeEnabled")) == 1);
        publicAccount.setSubscribed(cursor.getInt(cursor.getColumnIndex("isSubscribeEnabled")) == 1);
        publicAccount.setCompeleted(cursor.getInt(cursor.getColumnIndex("isCompeleted")) == 1);
        //管理员
        String adminJids = cursor.getString(cursor.getColumnIndex("admin_jids"));
        // A null or empty column leaves the default empty list in place, so the getters never
        // return null for rows read here.
        if (!TextUtils.isEmpty(adminJids)) {
            // Copied into an ArrayList, so a later addAminJid on an account loaded here can
            // grow it. Example: "a,b" gives ["a","b"].
            publicAccount.setAdminJids(new ArrayList<>(Arrays.asList(TextUtils.split(adminJids, ","))));
        }

        //被指派的客服
        String supportAssociates = cursor.getString(cursor.getColumnIndex("support_associate"));
        if (!TextUtils.isEmpty(supportAssociates)) {
            // Copied into an ArrayList like the admin list, so addSupportAssociate can grow it
            // in the same way.
            publicAccount.setSupportAssociates(new ArrayList<>(Arrays.asList(TextUtils.split(supportAssociates, ","))));
        }
        // The recommend description has no column, so an account read from the database always has
        // getAccountType 2.
        publicAccount.setCallNum(cursor.getString(cursor.getColumnIndex("call_num")));

        return publicAccount;
    }

    /**
     * Leaves mJid null, so setJid must be called before equals, hashCode or asContentValues is
     * used.
     */
    public PublicAccount() {
    }

    public PublicAccount(GzbId jid) {
        this.mJid = jid;
    }

    /**
     * Builds a recommendation entry with no jid. getAccountType returns 1 for it when the
     * description is non-empty.
     */
    public PublicAccount(String recommendDesc) {
        this.mRecommendDesc = recommendDesc;
    }

    /**
     * Reads in exactly the order writeToParcel writes: row id, row count, jid, the strings,
     * status, the flags, both lists and then the call number.
     */
    protected PublicAccount(Parcel in) {
        setRowId(in.readLong());
        setRowCount(in.readLong());
        // The class loader lets the GzbId parcelable class be found when it is unmarshalled.
        this.mJid = in.readParcelable(getClass().getClassLoader());
        this.mName = in.readString();
        this.mIconUrl = in.readString();
        this.mDescription = in.readString();
        this.mCreationDate = in.readString();
        this.mModificationDate = in.readString();
        this.mTenementID = in.readString();
        this.mTenementName = in.readString();
        this.mType = in.readString();
        this.mPinyin = in.readString();
        this.mShortPinyin = in.readString();
        this.mStatus = in.readInt();
        this.mStatusUpdateTime = in.readString();
        this.mIsInteractive = in.readByte() != 0;
        this.mIsPresenceEnabled = in.readByte() != 0;
        this.mIsShareEnabled = in.readByte() != 0;
        this.mIsSubscribeEnabled = in.readByte() != 0;
        this.mIsSubscribed = in.readByte() != 0;
        this.mIsCompeleted = in.readByte() != 0;
        // Yields a fresh ArrayList, so the lists here can be changed, like the lists built in
        // createFromCursor.
        this.mAdminJids = in.createStringArrayList();
        this.mSupportAssociates = in.createStringArrayList();
        this.mCallNum = in.readString();
    }

    /**
     * Produces the row that createFromCursor reads back. The tenement name, the subscribed flag
     * and the recommend description are not included.
     */
    public ContentValues asContentValues() {
        ContentValues values = new ContentValues();
        values.put("jid", GzbJid.getJid(mJid));
        values.put("name", mName);
        values.put("icon_url", mIconUrl);
        values.put("description", mDescription);
        values.put("creation_date", mCreationDate);
        values.put("modification_date", mModificationDate);
        values.put("tenement_id", mTenementID);
        values.put("type", mType);
        values.put("pinyin", mPinyin);
        values.put("short_pinyin", mShortPinyin);
        values.put("status", mStatus);
        values.put("status_update_time", mStatusUpdateTime);
        // Boolean values are stored in the flag columns, and createFromCursor reads them back with
        // getInt == 1.
        values.put("isInteractive", mIsInteractive);
        values.put("isPresenceEnabled", mIsPresenceEnabled);
        values.put("isShareEnabled", mIsShareEnabled);
        values.put("isSubscribeEnabled", mIsSubscribeEnabled);
        values.put("isCompeleted", mIsCompeleted);

        // An empty or null admin list leaves the admin_jids key out of the values entirely.
        // Example: ["a","b"] is stored as "a,b".
        if (mAdminJids != null && !mAdminJids.isEmpty()) {
            values.put("admin_jids", TextUtils.join(",", mAdminJids.toArray()));
        }

        // Unlike the admin list, an empty or null associate list still writes the column, as an
        // empty string.
        if (mSupportAssociates != null && !mSupportAssociates.isEmpty()) {
            values.put("support_associate", TextUtils.join(",", mSupportAssociates.toArray()));
        } else {
            values.put("support_associate", "");
        }
        values.put("call_num", mCallNum);

        return values;
    }

    public boolean isCompeleted() {
        return mIsCompeleted;
    }

    public void setCompeleted(boolean mIsCompeleted) {
        this.mIsCompeleted = mIsCompeleted;
    }

    public boolean isInteractive() {
        return mIsInteractive;
    }

    public void setInteractive(boolean mIsInteractive) {
        this.mIsInteractive = mIsInteractive;
    }

    public boolean isPresenceEnabled() {
        return mIsPresenceEnabled;
    }

    public void setPresenceEnabled(boolean mIsPresenceEnabled) {
        this.mIsPresenceEnabled = mIsPresenceEnabled;
    }

    public boolean isShareEnabled() {
        return mIsShareEnabled;
    }

    public void setShareEnabled(boolean mIsShareEnabled) {
        this.mIsShareEnabled = mIsShareEnabled;
    }

    public boolean isSubscribeEnabled() {
        return mIsSubscribeEnabled;
    }

    public void setSubscribeEnabled(boolean mIsSubscribeEnabled) {
        this.mIsSubscribeEnabled = mIsSubscribeEnabled;
    }

    public boolean isSubscribed() {
        return mIsSubscribed;
    }

    public void setSubscribed(boolean mIsSubscribed) {
        this.mIsSubscribed = mIsSubscribed;
    }

    public List<String> getAdminJids() {
        return mAdminJids;
    }

    /**
     * Keeps the given list object itself, so later add calls change the caller's list as well.
     * null is accepted because both add methods create a list when none exists.
     */
    public void setAdminJids(List<String> mAdminJids) {
        this.mAdminJids = mAdminJids;
    }

    /**
     * Creates the list if it is null and skips duplicates. Example: adding "a" to ["a"] leaves
     * ["a"], while adding "b" gives ["a","b"].
     */
    public void addAminJid(String adminJid) {
        if (mAdminJids == null) {
            mAdminJids = new ArrayList<>();
        }
        if (!mAdminJids.contains(adminJid)) {
            mAdminJids.add(adminJid);
        }

    }

    public List<String> getSupportAssociates() {
        return mSupportAssociates;
    }

    public void setSupportAssociates(List<String> mSupportAssociates) {
        this.mSupportAssociates = mSupportAssociates;
    }

    /**
     * Same rule as addAminJid: the list is created on first use and repeated jids are ignored.
     */
    public void addSupportAssociate(String jid) {
        if (mSupportAssociates == null) {
            mSupportAssociates = new ArrayList<>();
        }
        if (!mSupportAssociates.contains(jid)) {
            mSupportAssociates.add(jid);
        }
    }

    public String getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(String mCreationDate) {
        this.mCreationDate = mCreationDate;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String mIconUrl) {
        this.mIconUrl = mIconUrl;
    }

    public GzbId getJid() {
        return mJid;
    }

    public void setJid(GzbId mJid) {
        this.mJid = mJid;
    }

    public String getModificationDate() {
        return mModificationDate;
    }

    public void setModificationDate(String mModificationDate) {
        this.mModificationDate = mModificationDate;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getPinyin() {
        return mPinyin;
    }

    public void setPinyin(String mPinyin) {
        this.mPinyin = mPinyin;
    }

    public String getShortPinyin() {
        return mShortPinyin;
    }

    public void setShortPinyin(String mShortPinyin) {
        this.mShortPinyin = mShortPinyin;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public String getStatusUpdateTime() {
        return mStatusUpdateTime;
    }

    public void setStatusUpdateTime(String mStatusUpdateTime) {
        this.mStatusUpdateTime = mStatusUpdateTime;
    }

    public String getTenementName() {
        return mTenementName;
    }

    public void setTenementName(String mTenementName) {
        this.mTenementName = mTenementName;
    }

    public String getTenementID() {
        return mTenementID;
    }

    public void setTenementID(String mTenementID) {
        this.mTenementID = mTenementID;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    /**
     * Returns 1 when a recommend description is present and 2 otherwise. For example, an account
     * built by PublicAccount("hot") gives 1, and one read from a cursor gives 2.
     */
    public int getAccountType() {
        return TextUtils.isEmpty(mRecommendDesc) ? 2 : 1;
    }

    public String getmRecommendDesc() {
        return mRecommendDesc;
    }

    public void setCallNum(String mCallNum) {
        this.mCallNum = mCallNum;
    }

    public String getCallNum() {
        return mCallNum;
    }

    /**
     * Two accounts are equal when their jids are equal, whatever the other fields hold. Both jids
     * must be non-null, and the String and no-argument constructors leave them null.
     */
    @Override
    public boolean equals (Object o) {
        if (this == o) return true;
        if (!(o instanceof PublicAccount)) return false;

        PublicAccount that = (PublicAccount) o;

        return getJid().equals(that.getJid());
    }

    /**
     * Follows equals by hashing only the jid, so accounts with the same jid go into the same hash
     * bucket.
     */
    @Override
    public int hashCode() {
        return getJid().hashCode();
    }

    /**
     * Lets Android rebuild instances and arrays of them from a Parcel, through the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<PublicAccount> CREATOR = new Parcelable.Creator<PublicAccount>() {
        @Override
        public PublicAccount createFromParcel(Parcel source) {
            return new PublicAccount(source);
        }

        @Override
        public PublicAccount[] newArray(int size) {
            return new PublicAccount[size];
        }
    };

    /**
     * Sorts by pinyin, ignoring case. It changes both accounts: an empty pinyin is replaced by the
     * pinyin of the name and stored, so later comparisons skip the conversion.
     */
    @Override
    public int compareTo(@NonNull PublicAccount another) {
        String pinyin1 = getPinyin();
        String pinyin2 = another.getPinyin();

        if (TextUtils.isEmpty(pinyin1)) {
            pinyin1 = ChineseHelper.hanziToPinyin(getName());
            setPinyin(pinyin1);
        }

        if (TextUtils.isEmpty(pinyin2)) {
            pinyin2 = ChineseHelper.hanziToPinyin(another.getName());
            another.setPinyin(pinyin2);
        }

        // Accounts that still have no pinyin after conversion sort after all others, and two such
        // accounts compare as equal. Example: "abc" against an empty pinyin gives -1, and an empty
        // pinyin against "abc" gives 1.
        if (TextUtils.isEmpty(pinyin1)) {
            if (TextUtils.isEmpty(pinyin2)) {
                return 0;
            } else {
                return 1;
            }
        } else if (TextUtils.isEmpty(pinyin2)) {
            return -1;
        } else {
            // The comparison ignores case, so "Abc" and "abc" give 0 even when the names differ.
            return String.CASE_INSENSITIVE_ORDER.compare(pinyin1, pinyin2);
        }
    }

    @Override
    public String toString() {
        // Includes mRecommendDesc, which neither the parcel nor the database carries.
        final StringBuffer sb = new StringBuffer("PublicAccount{");
        sb.append("mJid=").append(mJid);
        sb.append(", mName='").append(mName).append('\'');
        sb.append(", mIconUrl='").append(mIconUrl).append('\'');
        sb.append(", mDescription='").append(mDescription).append('\'');
        sb.append(", mCreationDate='").append(mCreationDate).append('\'');
        sb.append(", mModificationDate='").append(mModificationDate).append('\'');
        sb.append(", mTenementID='").append(mTenementID).append('\'');
        sb.append(", mTenementName='").append(mTenementName).append('\'');
        sb.append(", mType='").append(mType).append('\'');
        sb.append(", mPinyin='").append(mPinyin).append('\'');
        sb.append(", mShortPinyin='").append(mShortPinyin).append('\'');
        sb.append(", mStatus=").append(mStatus);
        sb.append(", mStatusUpdateTime='").append(mStatusUpdateTime).append('\'');
        sb.append(", mIsInteractive=").append(mIsInteractive);
        sb.append(", mIsPresenceEnabled=").append(mIsPresenceEnabled);
        sb.append(", mIsShareEnabled=").append(mIsShareEnabled);
        sb.append(", mIsSubscribeEnabled=").append(mIsSubscribeEnabled);
        sb.append(", mIsSubscribed=").append(mIsSubscribed);
        sb.append(", mIsCompeleted=").append(mIsCompeleted);
        sb.append(", mAdminJids=").append(mAdminJids);
        sb.append(", mSupportAssociates=").append(mSupportAssociates);
        sb.append(", mRecommendDesc='").append(mRecommendDesc).append('\'');
        sb.append(", mCallNum='").append(mCallNum).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
