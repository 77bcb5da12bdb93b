package com.syvitec.sdk.contact.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.dba.BaseEntity;

/**
 * A department of a tenement, as sent in getTenements (&lt;department id parentId name version
 * memberCount order/&gt;) and stored in the department table.
 */
public class Department extends BaseEntity implements Parcelable {

    private String tid = "";
    private String id = "";
    private String parentID = "";
    private String name = "";
    private String version = "0";
    private int count;      // member count
    private int sortnum;    // display order among siblings

    public Department(String id) {
        this.id = id;
    }

    public Department(String tid, String id, String parentID, String name, String version, int count, int sortnum) {
        this.tid = tid;
        this.id = id;
        this.parentID = parentID;
        this.name = name;
        this.version = version;
        this.count = count;
        this.sortnum = sortnum;
    }

    protected Department(Parcel in) {
        tid = in.readString();
        id = in.readString();
        parentID = in.readString();
        name = in.readString();
        version = in.readString();
        count = in.readInt();
        sortnum = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tid);
        dest.writeString(id);
        dest.writeString(parentID);
        dest.writeString(name);
        dest.writeString(version);
        dest.writeInt(count);
        dest.writeInt(sortnum);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Department> CREATOR = new Creator<Department>() {
        @Override
        public Department createFromParcel(Parcel in) {
            return new Department(in);
        }

        @Override
        public Department[] newArray(int size) {
            return new Department[size];
        }
    };

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSortnum() {
        return sortnum;
    }

    public void setSortnum(int sortnum) {
        this.sortnum = sortnum;
    }

    @Override
    public String toString() {
        return "Department{tid=" + tid + ", id=" + id + ", parentID=" + parentID + ", name=" + name
                + ", version=" + version + ", count=" + count + ", sortnum=" + sortnum + '}';
    }
}
