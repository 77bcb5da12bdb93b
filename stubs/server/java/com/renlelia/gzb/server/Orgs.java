/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSON;
import com.renlelia.gzb.server.Store.Department;
import com.renlelia.gzb.server.Store.Tenement;
import com.renlelia.gzb.server.Store.User;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The organisation files the client downloads after loadOrg / getVCards: one JSON document packed
 * as a tar.gz, in the key layout the client's parsers read.
 */
final class Orgs {

    /** {"tenementId":T,"departments":[{id,parentId,name,order,memberCount,version}]} */
    static String departments(Store store, String tid) {
        List<Object> list = new ArrayList<>();
        for (Department g : store.departments) {
            if (g.tenementId.equals(tid)) {
                list.add(map("id", g.id, "parentId", g.parentId, "name", g.name, "order", g.order,
                        "memberCount", store.members(g.id).size(), "version", g.version));
            }
        }
        return JSON.toJSONString(map("tenementId", tid, "departments", list));
    }

    /** {"departments":[{"id":gid,"tid":T,"members":[{"u":jid,"n":name,"o":order}]}]} */
    static String dcMap(Store store, List<Department> deps) {
        List<Object> list = new ArrayList<>();
        for (Department g : deps) {
            List<Object> members = new ArrayList<>();
            for (User u : store.members(g.id)) {
                members.add(map("u", store.jid(u.username), "n", u.name, "o", u.order));
            }
            list.add(map("id", g.id, "tid", g.tenementId, "members", members));
        }
        return JSON.toJSONString(map("departments", list));
    }

    /** {"departmentIds":[..],"users":[{"u","mV","n","a","g","st","ce","f","s","sip","m","mS","en","t":[..]}]} */
    static String mainVcards(Store store, List<User> users, List<String> departmentIds) {
        List<Object> list = new ArrayList<>();
        for (User u : users) {
            Tenement t = store.tenementOf(u);
            Department g = store.department(u.department);
            List<Object> ts = new ArrayList<>();
            if (t != null) {
                ts.add(map("id", t.id, "ou", g == null ? "" : g.name, "p", u.position, "pS", "",
                        "et", "", "etS", ""));
            }
            list.add(map("u", store.jid(u.username), "mV", String.valueOf(u.version), "n", u.name, "a", u.avatar,
                    "g", u.gender, "st", u.status, "ce", true, "f", Services.fullPinyin(u.name),
                    "s", Services.shortPinyin(u.name), "sip", Conferences.sipAccount(u), "m", u.mobile, "mS", u.mobileShow, "en", u.englishName, "t", ts));
        }
        return JSON.toJSONString(map("departmentIds", departmentIds, "users", list));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** A gzip-compressed ustar archive holding one file. */
    static byte[] tgz(String name, String content) {
        return Files.tgz(Collections.singletonMap(name, content.getBytes(StandardCharsets.UTF_8)));
    }

    private Orgs() {
    }
}
