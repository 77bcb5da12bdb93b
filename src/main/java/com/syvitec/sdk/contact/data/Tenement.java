/*
 * Holds one tenant's profile, admin user ids, departments and two version strings, can be stored
 * as a BaseEntity, and can be passed through an Android Parcel. writeToParcel and the Parcel
 * constructor must write and read the same fields in the same order, because Parcel data carries
 * no field names. A new field has to go in at matching positions in both. Lists are handed out
 * directly, so callers change the held list.
 */
package com.syvitec.sdk.contact.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.dba.BaseEntity;

import java.util.ArrayList;
import java.util.List;

public class Tenement extends BaseEntity implements Parcelable
{
    private String tid;
    private String name;
    private String shortName;
    private String icon;
    private String sipCode;
    private boolean isVoiceGatewayEnable;
    private int userCount;
    private String status;
    private String superAdmin;
    /**
     * Starts empty rather than null, but setAdminList or a Parcel written with a null list can
     * leave it null, and addAdmin handles that.
     */
    private List<String> adminList = new ArrayList<>();
    private String creationDate;

    /**
     * Defaults to true for objects built in code. The Parcel constructor overwrites it with the
     * written value.
     */
    private boolean isShowTopDepart = true;

    private boolean isFetchChild = true;

    /**
     * False unless set, and carried through the Parcel like the other flags.
     */
    private boolean mIsMainCorp = false;

    private String r_version;
    private String l_version;

    /**
     * Departments are parcelled with Department.CREATOR, so Department must stay Parcelable.
     */
    private List<Department> departList = new ArrayList<>();

    public Tenement()
    {

    }

    /**
     * Only the id is set, and every other field keeps its default.
     */
    public Tenement(String tid)
    {
        this.tid = tid;
    }

    public String getTid()
    {
        return tid;
    }

    public void setTid(String tid)
    {
        this.tid = tid;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getShortName()
    {
        return shortName;
    }

    public void setShortName(String shortName)
    {
        this.shortName = shortName;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public String getSipCode()
    {
        return sipCode;
    }

    public void setSipCode(String sipCode)
    {
        this.sipCode = sipCode;
    }

    public boolean isVoiceGatewayEnable()
    {
        return isVoiceGatewayEnable;
    }

    public void setVoiceGatewayEnable(boolean voiceGatewayEnable)
    {
        isVoiceGatewayEnable = voiceGatewayEnable;
    }

    public int getUserCount()
    {
        return userCount;
    }

    public void setUserCount(int userCount)
    {
        this.userCount = userCount;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getSuperAdmin()
    {
        return superAdmin;
    }

    public void setSuperAdmin(String superAdmin)
    {
        this.superAdmin = superAdmin;
    }

    /**
     * Returns the held list, not a copy, so adding to it changes this tenant.
     */
    public List<String> getAdminList()
    {
        return adminList;
    }

    public void setAdminList(List<String> adminList)
    {
        this.adminList = adminList;
    }

    /**
     * Creates the list on demand if it was set to null. Duplicates are not checked, so the same id
     * can be added twice.
     */
    public void addAdmin(String userId)
    {
        if (this.adminList == null)
        {
            this.adminList = new ArrayList<>();
        }
        this.adminList.add(userId);
    }

    public String getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(String creationDate)
    {
        this.creationDate = creationDate;
    }

    public boolean isShowTopDepart() {
        return isShowTopDepart;
    }

    public void setShowTopDepart(boolean showTopDepart) {
        isShowTopDepart = showTopDepart;
    }

    public boolean isFetchChild() {
        return isFetchChild;
    }

    public void setFetchChild(boolean fetchChild) {
        isFetchChild = fetchChild;
    }

    public boolean isMainCorp() {
        return mIsMainCorp;
    }

    public void setMainCorp(boolean mainCorp) {
        mIsMainCorp = mainCorp;
    }

    public String getRVersion()
    {
        return r_version;
    }

    public void setRVersion(String version)
    {
        this.r_version = version;
    }

    public String getLVersion()
    {
        return l_version;
    }

    public void setLVersion(String version)
    {
        this.l_version = version;
    }

    public List<Department> getDepartList() {
        return departList;
    }

    public void setDepartList(List<Department> departList) {
        this.departList = departList;
    }

    /**
     * Creates the list on demand the same way addAdmin does, also with no duplicate check.
     */
    public void addDepartment(Department depart) {
        if (this.departList == null)
        {
            this.departList = new ArrayList<Department>();
        }
        this.departList.add(depart);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them, since one mismatch shifts every
     * later field. Each boolean comes back from a single byte, where any non-zero byte means true.
     */
    protected Tenement(Parcel in)
    {
        tid = in.readString();
        name = in.readString();
        shortName = in.readString();
        icon = in.readString();
        sipCode = in.readString();
        isVoiceGatewayEnable = in.readByte() != 0;
        userCount = in.readInt();
        status = in.readString();
        superAdmin = in.readString();
        // createStringArrayList returns null when a null list was written, so adminList can be
        // null after unparcelling.
        adminList = in.createStringArrayList();
        creationDate = in.readString();
        isShowTopDepart = in.readByte() != 0;
        isFetchChild = in.readByte() != 0;
        mIsMainCorp = in.readByte() != 0;
        this.r_version = in.readString();
        this.l_version = in.readString();
        departList = in.createTypedArrayList(Department.CREATOR);
    }

    @Override
    public int describeContents()
    {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(tid);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeString(icon);
        dest.writeString(sipCode);
        // Each boolean is stored as one byte, 1 for true and 0 for false, to match readByte() != 0
        // on the way in.
        dest.writeByte((byte) (isVoiceGatewayEnable ? 1 : 0));
        dest.writeInt(userCount);
        dest.writeString(status);
        dest.writeString(superAdmin);
        dest.writeStringList(adminList);
        dest.writeString(creationDate);
        dest.writeByte((byte) (isShowTopDepart ? 1 : 0));
        dest.writeByte((byte) (isFetchChild ? 1 : 0));
        dest.writeByte((byte) (mIsMainCorp ? 1 : 0));
        dest.writeString(this.r_version);
        dest.writeString(this.l_version);
        // writeTypedList writes each Department through its own writeToParcel, and a null list
        // comes back as null.
        dest.writeTypedList(departList);
    }

    /**
     * Used by Android to rebuild Tenement objects from Parcel data through the protected Parcel
     * constructor.
     */
    public static final Creator<Tenement> CREATOR = new Creator<Tenement>()
    {
        @Override
        public Tenement createFromParcel(Parcel in)
        {
            return new Tenement(in);
        }

        @Override
        public Tenement[] newArray(int size)
        {
            // The Parcelable contract requires this array factory, and its elements start null.
            return new Tenement[size];
        }
    };
}
