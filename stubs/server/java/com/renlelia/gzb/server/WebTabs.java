/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renlelia.gzb.server.Xml.El;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

/**
 * The main tabs of the client (getMainTabs): the data file's "mainTabs" ({"version", "items"}),
 * kept only when the server runs with web-tabs=true. A client whose localVersion differs gets
 * {@code <getMainTabs isNeedUpdate="true"><value>} with the Base64 of {"tabs": ...}; a tab's url
 * starting with "/" is a page this server serves under /tabs/ (the web tabs, GzbMainWebFragment).
 * Also the licence pages the general config names (web.serviceLicense.url, web.privacyLicense.url),
 * which the registration and settings screens open in the web view.
 */
final class WebTabs {
    private WebTabs() {
    }

    static boolean getMainTabs(Store store, El req, El out, String base) {
        JSONObject tabs = store.mainTabs;
        if (tabs == null || tabs.getString("version").equals(req.attr("localVersion"))) {
            out.a("isNeedUpdate", "false");
            return true;
        }
        JSONObject sent = JSON.parseObject(tabs.toJSONString());
        sent.remove("_comment");
        for (Object o : sent.getJSONArray("items")) {
            JSONObject item = (JSONObject) o;
            String url = item.getString("url");
            if (url != null && url.startsWith("/")) {
                item.put("url", base + url);
            }
        }
        String json = new JSONObject().fluentPut("tabs", sent).toJSONString();
        out.a("isNeedUpdate", "true").e("value", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        return true;
    }

    static void serve(HttpsServer server, Store store) {
        server.createContext("/tabs/", ex -> page(ex, store));
        server.createContext("/licence/", ex -> licence(ex, store));
        String base = "https://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        synchronized (store) {
            store.generalConfig.putIfAbsent("web.serviceLicense.url", base + "/licence/service.html");
            store.generalConfig.putIfAbsent("web.privacyLicense.url", base + "/licence/privacy.html");
        }
    }

    private static void licence(HttpExchange ex, Store store) throws IOException {
        String path = ex.getRequestURI().getPath();
        String title = path.equals("/licence/service.html") ? "Service agreement"
                : path.equals("/licence/privacy.html") ? "Privacy policy" : null;
        send(ex, title, title == null ? "<p>no such page</p>"
                : "<h1>" + title + "</h1><p>The terms of " + Xml.esc(store.corpName) + "'s messenger service.</p>");
    }

    /** A web tab's page: the tab of "mainTabs" whose url is this path. */
    private static void page(HttpExchange ex, Store store) throws IOException {
        String path = ex.getRequestURI().getPath();
        String title = null;
        synchronized (store) {
            for (Object o : store.mainTabs == null ? Collections.emptyList() : store.mainTabs.getJSONArray("items")) {
                JSONObject tab = (JSONObject) o;
                if (path.equals(tab.getString("url"))) {
                    title = tab.getString(tab.containsKey("nameEN") ? "nameEN" : "name");
                }
            }
        }
        send(ex, title, title == null ? "<p>no such tab</p>" : "<h1>" + Xml.esc(title) + "</h1>");
    }

    /** An HTML page; a null title answers 404. */
    private static void send(HttpExchange ex, String title, String body) throws IOException {
        WebPages.send(ex, title == null ? 404 : 200, title == null ? "Not found" : title, body);
    }
}
