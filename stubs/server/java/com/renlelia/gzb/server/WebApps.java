/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSONObject;
import com.renlelia.gzb.server.Xml.El;

/**
 * The web apps of the apps tab (jeapp.D): getAllAppInfos answers every app of the data file's
 * "apps" list as {@code <app jid="id@jeapp.D">} with the children AppAgentProvider reads. A url
 * starting with "/" is a page this server serves (WebPages), answered with the server's address.
 */
final class WebApps {
    private WebApps() {
    }

    static boolean getAllAppInfos(Store store, El out, String base) {
        int order = 0;
        for (JSONObject a : store.apps) {
            El app = El.of("app").a("jid", a.getString("id") + "@jeapp." + store.domain);
            app.e("order", a.getIntValue("order") == 0 ? order : a.getIntValue("order"));
            for (String k : new String[]{"tenementId", "name", "desc", "icon", "url"}) {
                String v = a.getString(k) == null ? "" : a.getString(k);
                app.e(k, k.equals("url") && v.startsWith("/") ? base + v : v);
            }
            app.e("showMode", a.getString("showMode") == null ? "inner" : a.getString("showMode"));
            app.e("modificationDate", a.getString("modificationDate"));
            app.add(El.of("availableClientType").add(El.of("android")).add(El.of("ios")));
            app.e("isNotify", a.getBooleanValue("isNotify")).e("isNew", a.getBooleanValue("isNew"));
            out.add(app);
            order++;
        }
        return true;
    }
}
