/*
 * Plain bean of personal details in which each setter stores its argument unchecked. String fields
 * stay null and int fields stay 0 until set, because only the implicit no-argument constructor
 * exists.
 */
package com.renlelia.gzb.model.org;

/**
 * 个人信息
 */

public class UserProfile {
    private String nickname;
    private String avatarUrl;
    private String signature;
    /**
     * Held as a bare int with no mapping in this class, so what each value means is up to the
     * callers of setGender.
     */
    private int gender;
    private String email;
    private String phone;
    private int age;
    private String address;
    private String city;
    private int level;
    private String zipCode;
    private String fax;
    private int rank;
    private String remark;
    private int score;
    private int count;

    /**
     * Getters return the stored references directly, so a null set earlier comes back as null.
     */
    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
