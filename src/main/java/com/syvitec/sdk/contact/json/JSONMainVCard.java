/*
 * Holds one user record from a JSON contact feed, bound by fastjson through the short key names in
 * each @JSONField annotation, with a nested type for the user's per-tenant entries. Most string
 * getters pass the stored value through escape, so callers get a trimmed string that is never
 * null. status, englishName and orgunit are only null-guarded, and the two tenant show-mode
 * getters return the raw value, which can be null. The toString methods print the raw fields
 * instead, so they can show null and untrimmed text.
 */
package com.syvitec.sdk.contact.json;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

/**
 * Setters store the value as given; any normalization happens only when a getter reads it.
 */
public class JSONMainVCard {

    /**
     * Read by the parser through getJid, which trims it; the parser appends the domain to a value
     * without "@".
     */
    @JSONField(name = "u")
    private String  jid;

    @JSONField(name = "mV")
    private String  mainVersion;

    @JSONField(name = "n")
    private String  name;

    @JSONField(name = "a")
    private String  avatar;

    @JSONField(name = "g")
    private String  gender;

    @JSONField(name = "st")
    private String  status;

    /**
     * Starts as true, so a record that has no "ce" key counts as enabled; the parser stores it as
     * 1 or 0.
     */
    @JSONField(name = "ce")
    private Boolean clientEnabled = true;

    /**
     * Together with short_py, fed through T9Utils by the parser to build the t9key column.
     */
    @JSONField(name = "f")
    private String  full_py;

    @JSONField(name = "s")
    private String  short_py;

    @JSONField(name = "sip")
    private String  sipAccount;

    @JSONField(name = "m")
    private String  mobile;

    @JSONField(name = "mS")
    private String  mobileShowMode;

    /**
     * Stays null when the "t" key is missing, and getTenements returns this list itself with no
     * null guard.
     */
    @JSONField(name = "t")
    private ArrayList<JSONTenement> tenements;

    @JSONField(name = "en")
    private String  englishName;

    public String getJid() {
        return escape(jid);
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getMainVersion() {
        return escape(mainVersion);
    }

    public void setMainVersion(String mainVersion) {
        this.mainVersion = mainVersion;
    }

    public String getName() {
        return escape(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return escape(avatar);
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGender() {
        return escape(gender);
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getStatus() {
        // Status is only null-guarded, not trimmed like the escaped fields.
        return status == null ? "" : status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getClientEnabled() {
        return clientEnabled;
    }

    public void setClientEnabled(Boolean clientEnabled) {
        this.clientEnabled = clientEnabled;
    }

    public String getFull_py() {
        return escape(full_py);
    }

    public void setFull_py(String full_py) {
        this.full_py = full_py;
    }

    public String getShort_py() {
        return escape(short_py);
    }

    public void setShort_py(String short_py) {
        this.short_py = short_py;
    }

    public String getSipAccount() {
        return escape(sipAccount);
    }

    public void setSipAccount(String sipAccount) {
        this.sipAccount = sipAccount;
    }

    public String getMobile() {
        return escape(mobile);
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMobileShowMode() {
        return escape(mobileShowMode);
    }

    public void setMobileShowMode(String mobileShowMode) {
        this.mobileShowMode = mobileShowMode;
    }

    public void setEnglishName(String englishName) { this.englishName = englishName; }

    /**
     * Unlike the escaped fields, surrounding spaces are kept, so " Bob " comes back unchanged
     * while null becomes "".
     */
    public String getEnglishName() {
        return englishName == null ? "" : englishName;
    }

    public ArrayList<JSONTenement> getTenements() {
        return tenements;
    }

    public void setTenements(ArrayList<JSONTenement> tenements) {
        this.tenements = tenements;
    }

    /**
     * Maps null to an empty string and trims, so " O'Neil " becomes
     * "O'Neil".
     */
    private static String escape(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * One tenant entry of a user; the parser writes each one into a positions row and may add
     * show-mode metadata for it.
     */
    static class JSONTenement {
        @JSONField(name = "id")
        private String id;

        @JSONField(name = "ou")
        private String orgunit;

        @JSONField(name = "p")
        private String position;

        @JSONField(name = "pS")
        private String positionShowMode;

        @JSONField(name = "et")
        private String extTel;

        @JSONField(name = "etS")
        private String extTelShowMode;

        public String getId() {
            return escape(id);
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Null becomes "", but the value is not trimmed, unlike id and position.
         */
        public String getOrgunit() {
            return orgunit == null ? "" : orgunit;
        }

        public void setOrgunit(String orgunit) {
            this.orgunit = orgunit;
        }

        public String getPosition() {
            return escape(position);
        }

        public void setPosition(String position) {
            this.position = position;
        }

        /**
         * Not guarded: returns null when "pS" is absent, which the parser checks with
         * TextUtils.isEmpty before use.
         */
        public String getPositionShowMode() {
            return positionShowMode;
        }

        public void setPositionShowMode(String positionShowMode) {
            this.positionShowMode = positionShowMode;
        }

        public String getExtTel() {
            return escape(extTel);
        }

        public void setExtTel(String extTel) {
            this.extTel = extTel;
        }

        public String getExtTelShowMode() {
            return extTelShowMode;
        }

        public void setExtTelShowMode(String extTelShowMode) {
            this.extTelShowMode = extTelShowMode;
        }

        @Override
        public String toString() {
            // Lists only id, position and positionShowMode, and prints raw values, so an absent id
            // shows as null.
            final StringBuilder sb = new StringBuilder("JSONTenement{");
            sb.append("id='").append(id).append('\'');
            sb.append(", position='").append(position).append('\'');
            sb.append(", positionShowMode='").append(positionShowMode).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    @Override
    public String toString() {
        // Leaves out status, clientEnabled and englishName; tenements is printed through the
        // list's own toString, which calls JSONTenement.toString for each entry, or as null.
        final StringBuilder sb = new StringBuilder("JSONMainVCard{");
        sb.append("jid='").append(jid).append('\'');
        sb.append(", mainVersion='").append(mainVersion).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", avatar='").append(avatar).append('\'');
        sb.append(", gender='").append(gender).append('\'');
        sb.append(", full_py='").append(full_py).append('\'');
        sb.append(", short_py='").append(short_py).append('\'');
        sb.append(", sipAccount='").append(sipAccount).append('\'');
        sb.append(", mobile='").append(mobile).append('\'');
        sb.append(", mobileShowMode='").append(mobileShowMode).append('\'');
        sb.append(", tenements=").append(tenements);
        sb.append('}');
        return sb.toString();
    }
}
