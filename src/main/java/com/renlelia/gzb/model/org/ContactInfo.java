/*
 * Plain bean for one directory contact: name, title, department, jobTitle, mobile and sortOrder,
 * each with a getter and a setter that stores the value unchecked. ProfileContactPair pairs it
 * with a UserProfile.
 */
package com.renlelia.gzb.model.org;

/**
 * 通讯录
 */

public class ContactInfo {
    private String name;
    private String title;
    private String department;
    private String jobTitle;
    private String mobile;
    /**
     * Stays 0 until setSortOrder is called, since only the implicit no-argument constructor
     * exists.
     */
    private int sortOrder;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
