package com.syvitec.sdk.contact.json;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One entry of the "departments" array of a department list file (loadOrg type="departments").
 * The keys are the attribute names of the &lt;department&gt; element of getTenements:
 * id, parentId, name, order, memberCount, version. String getters never return null, so the
 * values can go straight to SQLiteStatement.bindString.
 */
public class JSONDepartment {
    @JSONField(name = "id")
    private String id;
    @JSONField(name = "parentId")
    private String parentId;
    @JSONField(name = "name")
    private String name;
    @JSONField(name = "order")
    private int order;
    @JSONField(name = "memberCount")
    private int memberCount;
    @JSONField(name = "version")
    private String version;

    public String getID() {
        return nonNull(id);
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getParentID() {
        return nonNull(parentId);
    }

    public void setParentID(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return nonNull(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    /**
     * A missing version reads as "0", the value used for departments never loaded.
     */
    public String getVersion() {
        return version == null ? "0" : version.trim();
    }

    public void setVersion(String version) {
        this.version = version;
    }

    private static String nonNull(String origin) {
        return origin == null ? "" : origin.trim();
    }

    @Override
    public String toString() {
        return "JSONDepartment{" +
                "id='" + id + '\'' +
                ", parentId='" + parentId + '\'' +
                ", name='" + name + '\'' +
                ", order=" + order +
                ", memberCount=" + memberCount +
                ", version='" + version + '\'' +
                '}';
    }
}
