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
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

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
        Map<String, String> q = HttpApi.query(ex.getRequestURI().getRawQuery());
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
            body.append("<h1>Search: ").append(Xml.esc(p.getString("searchKey"))).append("</h1><ul>");
            for (Store.User u : store.users.values()) {
                if (!key.isEmpty() && (u.name.toLowerCase(Locale.ROOT).contains(key) || u.username.contains(key))) {
                    body.append("<li data-jid=\"").append(Xml.esc(store.jid(u.username))).append("\">")
                            .append(Xml.esc(u.name)).append("</li>");
                }
            }
            for (JSONObject pa : store.publicAccounts) {
                if (!key.isEmpty() && pa.getString("name").toLowerCase(Locale.ROOT).contains(key)) {
                    body.append("<li data-jid=\"").append(Xml.esc(pa.getString("id") + "@jepublic." + store.domain))
                            .append("\">").append(Xml.esc(pa.getString("name"))).append("</li>");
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
                    body.append("<h1>").append(Xml.esc(pa.getString("name"))).append("</h1><p>")
                            .append(Xml.esc(pa.getString("description"))).append("</p>");
                    if (service.endsWith("/historyMsg")) { // the messages the account pushed, newest first
                        body.append("<ul>");
                        synchronized (store) {
                            List<String> pushed = store.pushed.getOrDefault(id, Collections.<String>emptyList());
                            for (int i = pushed.size() - 1; i >= 0; i--) {
                                body.append("<li>").append(Xml.esc(pushed.get(i))).append("</li>");
                            }
                        }
                        body.append("</ul>");
                    }
                }
            }
            if (body.length() == 0) {
                send(ex, 404, "Not found", "<p>no such public account</p>");
                return;
            }
        } else if (service.equals("ext.client/online")) { // the "me" page's devices: those the user's clients announced
            body.append("<h1>").append(Xml.esc(user.name)).append("</h1><ul>");
            synchronized (store) {
                for (String d : store.devices.getOrDefault(store.jid(user.username), Collections.<String, String>emptyMap()).values()) {
                    body.append("<li>").append(Xml.esc(d)).append("</li>");
                }
            }
            body.append("</ul>");
        } else {
            body.append("<h1>").append(Xml.esc(service)).append("</h1>");
            for (Map.Entry<String, Object> e : p.entrySet()) {
                body.append("<p data-key=\"").append(Xml.esc(e.getKey())).append("\">").append(Xml.esc(String.valueOf(e.getValue())))
                        .append("</p>");
            }
        }
        send(ex, 200, service, body.toString());
    }

    /** Keeps the device a client announces in its status presence (client-info: deviceId, device, deviceName, system). */
    static void deviceSeen(Store store, String user, Xml.El presence) {
        Xml.El info = presence.child("jeExtension", "http://ejiahe.com/eim/client-info");
        String id = info == null ? null : Objects.toString(info.childText("deviceId"), info.childText("device"));
        if (id != null) {
            StringBuilder d = new StringBuilder();
            for (String k : new String[]{"device", "deviceName", "system"}) {
                d.append(info.childText(k) == null ? "" : info.childText(k) + " ");
            }
            synchronized (store) {
                store.devices.computeIfAbsent(user, k -> new LinkedHashMap<>()).put(id, d.toString().trim());
            }
        }
    }

    /** A web app's page: the app of the data file's "apps" whose id is the first path segment. */
    private void appPage(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        for (JSONObject a : store.apps) {
            if (path.length > 2 && a.getString("id").equals(path[2])) {
                send(ex, 200, Objects.toString(a.getString("name"), ""), "<h1>" + Xml.esc(a.getString("name")) + "</h1><p>"
                        + Xml.esc(a.getString("desc")) + "</p>");
                return;
            }
        }
        for (JSONObject ci : store.configItems) { // the "me" page's entries (help)
            if (ex.getRequestURI().getPath().equals(ci.getString("url"))) {
                String name = Objects.toString(ci.getString("name_en-US"), ci.getString("name"));
                send(ex, 200, name, "<h1>" + Xml.esc(name) + "</h1><p>"
                        + Xml.esc(ci.getString("desc")) + "</p>");
                return;
            }
        }
        send(ex, 404, "Not found", "<p>no such app</p>");
    }

    /** An HTML page; without a title (null) it has no head. */
    static void send(HttpExchange ex, int status, String title, String body) throws IOException {
        byte[] b = ("<!DOCTYPE html><html>" + (title == null ? "" : "<head><meta charset=\"utf-8\"><title>" + Xml.esc(title)
                + "</title></head>") + "<body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
