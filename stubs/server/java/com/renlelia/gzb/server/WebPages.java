/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The web pages the client opens in its web view: {@code /eim/client/pages?userIdentify=...&properties=...}
 * (GzbSimpleServiceModule builds it; properties is the URL-safe Base64 of a JSON object with
 * "service" and "actionKey") and the web apps' pages under {@code /apps/<id>/}.
 */
final class WebPages {
    private final Store store;

    private WebPages(Store store) {
        this.store = store;
    }

    static void serve(HttpsServer server, Store store) {
        WebPages pages = new WebPages(store);
        server.createContext("/eim/client/pages", pages::clientPage);
        server.createContext("/apps/", pages::appPage);
    }

    /** The page a service names: ext.utils/search lists the directory's matches for searchKey. */
    private void clientPage(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JSONObject p;
        try {
            p = JSON.parseObject(new String(Base64.getUrlDecoder().decode(q.getOrDefault("properties", "")
                    .replace('+', '-').replace('/', '_').replace("=", "")), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            p = null;
        }
        String acc = p == null ? null : p.getString(p.containsKey("authKey") ? "authKey" : "account");
        if (acc != null && ("sms.utils".equals(p.getString("service")) || "ext.client.device".equals(p.getString("service")))) {
            // the password and device binding pages of Accounts (the settings' "modify password", ERROR_CLIENT_BIND)
            ex.getResponseHeaders().set("Location", "/eim/client/pages/" + ("sms.utils".equals(p.getString("service"))
                    ? "resetPwd" : "bind") + "?account=" + java.net.URLEncoder.encode(acc, "UTF-8"));
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        Store.User user = q.get("userIdentify") == null ? null : store.users.get(q.get("userIdentify"));
        if (p == null || user == null) {
            send(ex, 403, "Forbidden", "<p>unknown user or properties</p>");
            return;
        }
        String service = p.getString("service") + "/" + p.getString("actionKey");
        StringBuilder body = new StringBuilder();
        if (service.equals("ext.utils/search")) {
            String key = p.getString("searchKey") == null ? "" : p.getString("searchKey").toLowerCase(Locale.ROOT);
            body.append("<h1>Search: ").append(esc(p.getString("searchKey"))).append("</h1><ul>");
            for (Store.User u : store.users.values()) {
                if (!key.isEmpty() && (u.name.toLowerCase(Locale.ROOT).contains(key) || u.username.contains(key))) {
                    body.append("<li data-jid=\"").append(esc(store.jid(u.username))).append("\">")
                            .append(esc(u.name)).append("</li>");
                }
            }
            for (JSONObject pa : store.publicAccounts) {
                if (!key.isEmpty() && pa.getString("name").toLowerCase(Locale.ROOT).contains(key)) {
                    body.append("<li data-jid=\"").append(esc(pa.getString("id") + "@jepublic." + store.domain))
                            .append("\">").append(esc(pa.getString("name"))).append("</li>");
                }
            }
            body.append("</ul>");
        } else if (service.equals("ext.client.chatroom/showQrCode")) {
            body.append(Rooms.qrPage(store, user, p));
        } else if (service.startsWith("ext.publicAccount/")) {
            // historyMsg and vcard of the account named by publicAccountJID
            String id = Store.local(String.valueOf(p.getString("publicAccountJID")));
            for (JSONObject pa : store.publicAccounts) {
                if (pa.getString("id").equals(id)) {
                    body.append("<h1>").append(esc(pa.getString("name"))).append("</h1><p>")
                            .append(esc(pa.getString("description"))).append("</p>");
                }
            }
            if (body.length() == 0) {
                send(ex, 404, "Not found", "<p>no such public account</p>");
                return;
            }
        } else {
            body.append("<h1>").append(esc(service)).append("</h1>");
            for (Map.Entry<String, Object> e : p.entrySet()) {
                body.append("<p data-key=\"").append(esc(e.getKey())).append("\">").append(esc(String.valueOf(e.getValue())))
                        .append("</p>");
            }
        }
        send(ex, 200, service, body.toString());
    }

    /** A web app's page: the app of the data file's "apps" whose id is the first path segment. */
    private void appPage(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        for (JSONObject a : store.apps) {
            if (path.length > 2 && a.getString("id").equals(path[2])) {
                send(ex, 200, a.getString("name"), "<h1>" + esc(a.getString("name")) + "</h1><p>"
                        + esc(a.getString("desc")) + "</p>");
                return;
            }
        }
        send(ex, 404, "Not found", "<p>no such app</p>");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String title, String body) throws IOException {
        byte[] b = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
