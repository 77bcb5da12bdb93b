/*
 * Holds one entry of the "departments" array: a department id, a tenant id and its members. Each
 * member has a jid, name and order read from the short JSON keys "u", "n" and "o". String getters
 * pass values through escape, which maps null to "", trims them and doubles single quotes. This
 * lets DCMapParser place the values inside quoted SQL literals.
 */
package com.syvitec.sdk.contact.json;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class JSONDCMap {
    @JSONField(name = "id")
    private String id;
    @JSONField(name = "members")
    private ArrayList<JSONMember> members;
    @JSONField(name = "tid")
    private String tid;

    public String getId() {
        return escape(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTid() {
        return escape(tid);
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    /**
     * Returned as stored, possibly null; DCMapParser checks for null and empty before iterating.
     */
    public ArrayList<JSONMember> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<JSONMember> members) {
        this.members = members;
    }

    /**
     * For example, " O'Neil " becomes "O''Neil", and null becomes "".
     */
    private static String escape(String origin) {
        return origin == null ? "" : origin.trim().replace("'", "''");
    }
    @Override
    public String toString() {
        // Prints the raw id and members; tid is not included.
        return "JSONDCMap{" +
                "id='" + id + '\'' +
                ", members=" + members +
                '}';
    }

    static class JSONMember {
        @JSONField(name = "u")
        private String jid;
        @JSONField(name = "n")
        private String name;
        @JSONField(name = "o")
        private String order;

        public String getJid() {
            return escape(jid);
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public String getName() {
            return escape(name);
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getOrder() {
            return escape(order);
        }

        public void setOrder(String order) {
            this.order = order;
        }

        @Override
        public String toString() {
            return "JSONMember{" +
                    "jid='" + jid + '\'' +
                    ", name='" + name + '\'' +
                    ", order='" + order + '\'' +
                    '}';
        }

    }
}
