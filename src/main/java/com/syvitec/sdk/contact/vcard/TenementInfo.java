/*
 * Describes one company a contact belongs to: its id, name, membership status, icon and a list of
 * ExtAttr entries. Department, position, telephone, extension, work email and job number are not
 * fields but ExtAttr entries of type 1, found by id through getReversedAttr. Each of their getters
 * returns the entry's value or an empty string, and each setter updates the entry in place or
 * appends a new one. The object travels through Parcel, with its strings and then the attribute
 * list written and read in one fixed order.
 */
package com.syvitec.sdk.contact.vcard;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvitec.sdk.exception.NotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TenementInfo implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, so it reads exactly what writeToParcel
     * wrote.
     */
    public static final Creator<TenementInfo> CREATOR = new Creator<TenementInfo>() {
        @Override
        public TenementInfo createFromParcel(Parcel parcel) {
            return new TenementInfo(parcel);
        }

        @Override
        public TenementInfo[] newArray(int size) {
            return new TenementInfo[size];
        }
    };

    private String mTid = "";  // 企业ID
    private String mCompanyName = "";  // 企业名称
    private String mStatus = "";  // 加入企业状态
    private String mIcon = "";  // 企业头像URL
    /**
     * Starts empty rather than null, so the Parcel constructor can read into it and
     * getReversedAttr can call isEmpty; setExtAttrs can still replace it with null.
     */
    private List<ExtAttr> mExtAttrs = new ArrayList<>();  // 自定义属性

    /**
     * Leaves the company name, status and icon as empty strings.
     */
    public TenementInfo(String tid) {
        mTid = tid;
    }

    public TenementInfo(String tid, String companyName, String status){
        this.mTid = tid;
        this.mCompanyName = companyName;
        this.mStatus = status;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: tid, company name, status, icon,
     * then the attribute list. A change to one side must be mirrored on the other.
     */
    public TenementInfo(Parcel in) {
        mTid = in.readString();
        mCompanyName = in.readString();
        mStatus = in.readString();
        mIcon = in.readString();

        // readList appends to the existing empty list, using ExtAttr's class loader to rebuild the
        // elements that writeList stored.
        in.readList(mExtAttrs, ExtAttr.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mTid);
        dest.writeString(this.mCompanyName);
        dest.writeString(this.mStatus);
        dest.writeString(this.mIcon);

        dest.writeList(this.mExtAttrs);
    }

    public String getTid() {
        return mTid;
    }

    public void setTid(String tid) {
        this.mTid = tid;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String companyName) {
        this.mCompanyName = companyName;
    }

    /**
     * Returns the value of the type-1 "orgunit" attribute, or an empty string when no such
     * attribute exists; the other fixed-attribute getters below follow the same pattern with their
     * own ids.
     */
    public String getDepartment() {
        String department = "";
        try {
            department = getReversedAttr("orgunit").getValue();
        } catch (NotFoundException e) {
            department = "";
        }
        return department;
    }

    /**
     * Updates the first type-1 "orgunit" attribute in place, replacing both its value and its
     * meta; when none exists, appends a new one built with type 1 so later lookups find it.
     * Example: on an empty list, setDepartment("Sales", m) adds one entry, and getDepartment then
     * returns "Sales".
     */
    public void setDepartment(String department, Meta meta) {
        try {
            ExtAttr attr = getReversedAttr("orgunit");
            attr.setValue(department);
            attr.setMeta(meta);
        } catch (NotFoundException e) {
            ExtAttr attr = new ExtAttr("orgunit", department, 1);
            attr.setMeta(meta);
            addExtAttr(attr);
        }
    }

    public String getPosition() {
        String position = "";
        try {
            position = getReversedAttr("position").getValue();
        } catch (NotFoundException e) {
            position = "";
        }
        return position;
    }

    public void setPosition(String position, Meta meta) {
        try {
            ExtAttr attr = getReversedAttr("position");
            attr.setValue(position);
            attr.setMeta(meta);
        } catch (NotFoundException e) {
            ExtAttr attr = new ExtAttr("position", position, 1);
            attr.setMeta(meta);
            addExtAttr(attr);
        }
    }

    /**
     * Reads the "telephone" attribute that setTelePhone writes; an extension number is kept
     * separately under "extTelephone".
     */
    public String getTelePhone() {
        String phone = "";
        try {
            phone = getReversedAttr("telephone").getValue();
        } catch (NotFoundException e) {
            phone = "";
        }
        return phone;
    }

    public void setTelePhone(String linePhone, Meta meta) {
        try {
            ExtAttr attr = getReversedAttr("telephone");
            attr.setValue(linePhone);
            attr.setMeta(meta);
        } catch (NotFoundException e) {
            ExtAttr attr = new ExtAttr("telephone", linePhone, 1);
            attr.setMeta(meta);
            addExtAttr(attr);
        }
    }

    public String getExtPhone() {
        String phone = "";
        try {
            phone = getReversedAttr("extTelephone").getValue();
        } catch (NotFoundException e) {
            phone = "";
        }
        return phone;
    }

    public void setExtPhone(String extPhone, Meta meta) {
        try {
            ExtAttr attr = getReversedAttr("extTelephone");
            attr.setValue(extPhone);
            attr.setMeta(meta);
        } catch (NotFoundException e) {
            ExtAttr attr = new ExtAttr("extTelephone", extPhone, 1);
            attr.setMeta(meta);
            addExtAttr(attr);
        }
    }

    public String getWorkEmail() {
        String workEmail = "";
        try {
            workEmail = getReversedAttr("workEmail").getValue();
        } catch (NotFoundException e) {
            workEmail = "";
        }
        return workEmail;
    }

    public void setWorkEmail(String workEmail, Meta meta) {
        try {
            ExtAttr attr = getReversedAttr("workEmail");
            attr.setValue(workEmail);
            attr.setMeta(meta);
        } catch (NotFoundException e) {
            ExtAttr attr = new ExtAttr("workEmail", workEmail, 1);
            attr.setMeta(meta);
            addExtAttr(attr);
        }
    }

    public String getJobNumber() {
        String jobNumber = "";
        try {
            jobNumber = getReversedAttr("jobNumber").getValue();
        } catch (NotFoundException e) {
            jobNumber = "";
        }
        return jobNumber;
    }

    public void setJobNumber(String jobNumber, Meta meta) {
        try {
            ExtAttr attr = getReversedAttr("jobNumber");
            attr.setValue(jobNumber);
            attr.setMeta(meta);
        } catch (NotFoundException e) {
            ExtAttr attr = new ExtAttr("jobNumber", jobNumber, 1);
            attr.setMeta(meta);
            addExtAttr(attr);
        }
    }

    /**
     * An empty or null status counts as joined, so a fresh TenementInfo(tid) reports
     * MemberStatus.JOINED, while setStatus stores the raw value.
     */
    public String getStatus() {
        return TextUtils.isEmpty(mStatus) ? MemberStatus.JOINED : mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    /**
     * Returns the live list, so any change a caller makes to it changes this object.
     */
    public List<ExtAttr> getExtAttrs() {
        return mExtAttrs;
    }

    public void setExtAttrs(List<ExtAttr> extAttrs) {
        this.mExtAttrs = extAttrs;
    }

    /**
     * Recreates the list when setExtAttrs left it null, then appends without checking for
     * duplicate ids.
     */
    public void addAllExtAttrs(List<ExtAttr> attrs) {
        if (mExtAttrs == null) {
            mExtAttrs = new ArrayList<>();
        }
        mExtAttrs.addAll(attrs);
    }

    public void addExtAttr(ExtAttr attr) {
        if (mExtAttrs == null) {
            mExtAttrs = new ArrayList<>();
        }
        mExtAttrs.add(attr);
    }

    // Type 1 marks a reserved (built-in) attribute
    public ExtAttr getReversedAttr(String id) throws NotFoundException {
        // An empty list and a list with no matching entry both end in NotFoundException. Only the
        // first entry with type 1 and the given id is returned, so entries of another type with
        // the same id are ignored.
        if (mExtAttrs.isEmpty())
            throw new NotFoundException("not found");
        for (ExtAttr attr : mExtAttrs) {
            if (attr.getType() == 1 && attr.getId().equals(id))
                return attr;
        }
        throw new NotFoundException("not found");
    }

    /**
     * Orders attributes in place by ascending order value, breaking ties by id without regard to
     * case. Example: orders 2 and 1 put the order-1 entry first, and two entries with order 0 and
     * ids "position" and "Orgunit" end up as "Orgunit", "position". An empty list is left
     * untouched.
     */
    public void sort() {
        if (!mExtAttrs.isEmpty()) {
            Collections.sort(mExtAttrs, new Comparator<ExtAttr>() {
                @Override
                public int compare(ExtAttr extAttr, ExtAttr other) {
                    int orderDelta = extAttr.getOrder() - other.getOrder();
                    if (orderDelta == 0)
                        return extAttr.getId().compareToIgnoreCase(other.getId());
                    return orderDelta;
                }
            });
        }
    }

    @Override
    public String toString() {
        return "tenementId: " + mTid
                + ", Company: " + mCompanyName
                + ", memberStatus: " + mStatus
                + ", icon: " + mIcon
                + ", ext: " + mExtAttrs;
    }

    /**
     * String values for the status field; getStatus also uses JOINED as the fallback for an empty
     * value.
     */
    public static final class MemberStatus {
        public static final String JOINED = "joined";
        public static final String INVTING = "inviting"; // 邀请中，尚未接受
        public static final String REFUSED = "refused"; // 拒绝加入
    }
}
