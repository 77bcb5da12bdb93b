/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renlelia.gzb.server.Store.User;
import com.renlelia.gzb.server.Xml.El;

/**
 * The server-requested location report: getEventTypes (callback.D, je:eim:callback) lists the
 * event "location" to the users that the data file's "locationReport" names; callback.reportEvent
 * (JSON-RPC, the access token in x-access-token) keeps the items its token's owner reports and logs them.
 */
final class Locations {
    private Locations() {
    }

    private static boolean asked(Store store, User u) {
        JSONArray users = store.locationReport == null ? null : store.locationReport.getJSONArray("users");
        for (int i = 0; u != null && users != null && i < users.size(); i++) {
            if (store.account(users.getString(i)).equals(u.username)) {
                return true;
            }
        }
        return false;
    }

    static boolean eventTypes(Store store, User u, El out) {
        if (asked(store, u)) {
            out.add(El.of("eventType").t("location"));
        }
        return true;
    }

    /** Keeps the report; its id is the result. An unknown token is refused (401), an event not asked of the user is stale (603). */
    static JSONObject report(Store store, JSONObject p, String accessToken) throws HttpApi.RpcError {
        User u = store.user(String.valueOf(store.tokenUser(accessToken, "access")));
        if (u == null) {
            throw new HttpApi.RpcError(401, "unauthorized");
        }
        if (!"location".equals(p.getString("eventType")) || !asked(store, u)) {
            throw new HttpApi.RpcError(603, "report event stale");
        }
        JSONArray items;
        try {
            items = JSON.parseArray(p.getString("items"));
        } catch (RuntimeException e) {
            items = null;
        }
        if (items == null || items.isEmpty()) {
            throw new HttpApi.RpcError(400, "no items");
        }
        store.locationReports.computeIfAbsent(u.username, k -> new JSONArray()).add(new JSONObject(true)
                .fluentPut("time", Store.iso(System.currentTimeMillis())).fluentPut("items", items));
        String id = u.username + "-" + store.locationReports.get(u.username).size();
        System.out.println("[location] " + u.username + " reported " + items);
        return new JSONObject(true).fluentPut("result", id).fluentPut("id", id);
    }
}
