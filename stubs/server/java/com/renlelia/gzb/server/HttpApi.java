/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renlelia.gzb.server.Store.FileEntry;
import com.renlelia.gzb.server.Store.Tenement;
import com.renlelia.gzb.server.Store.User;
import com.renlelia.gzb.server.Xml.El;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * HTTPS side: the JSON-RPC calls of the login sequence and the account pages (GET
 * /plugins/eimplugin/jsonrpc?jsonStr=..., /jsonrpc), the corp-code lookup (GET
 * /api/client/getDomain on its own port), file upload/download and the generated org files.
 */
final class HttpApi {
    private final Store store;
    private final SSLContext ssl;
    private final String host;
    private final File fileDir;
    private final boolean debug;
    private final List<HttpsServer> servers = new ArrayList<>();
    private final Map<String, byte[]> published = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > 200;
        }
    });
    private int port;
    private int domainPort;
    private int xmppPort;
    /** The push WebSocket's URL, sent as pushUrl (set before start). */
    String pushUrl;
    /** Registration, passwords, SSO, version and account pages (set before start). */
    Accounts accounts;
    /** The SBC, whose calls callContinue asks after (set before start). */
    Conferences conferences;

    HttpApi(Store store, SSLContext ssl, String host, File workDir, boolean debug) {
        this.store = store;
        this.ssl = ssl;
        this.host = host;
        this.fileDir = new File(workDir, "files");
        this.debug = debug;
        fileDir.mkdirs();
    }

    void start(int httpsPort, int domainPort, int xmppPort) throws IOException {
        this.xmppPort = xmppPort;
        HttpsServer main = server(httpsPort);
        main.createContext("/plugins/eimplugin/jsonrpc", this::rpc);
        main.createContext("/jsonrpc", this::rpc);
        main.createContext("/eimfs/", this::files);
        main.createContext(LogUploads.PATH, new LogUploads(store, fileDir.getParentFile())::handle);
        main.createContext("/api/client/getDomain", this::getDomain);
        WebPages.serve(main, store);
        WebTabs.serve(main, store);
        port = main.getAddress().getPort();
        this.domainPort = port;
        if (accounts != null) {
            accounts.contexts(main); // the account pages under /eim/client/pages/ and the package download
        }
        if (domainPort != httpsPort || domainPort == 0) {
            HttpsServer lookup = server(domainPort);
            lookup.createContext("/api/client/getDomain", this::getDomain);
            this.domainPort = lookup.getAddress().getPort();
        }
        for (HttpsServer s : servers) {
            s.start();
        }
    }

    private HttpsServer server(int p) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(host, p), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "https");
            t.setDaemon(true);
            return t;
        }));
        servers.add(s);
        return s;
    }

    void stop() {
        for (HttpsServer s : servers) {
            s.stop(0);
        }
    }

    int port() {
        return port;
    }

    int domainPort() {
        return domainPort;
    }

    String base() {
        return "https://" + host + ":" + port;
    }

    // ---- JSON-RPC ------------------------------------------------------------------------------

    private void rpc(HttpExchange ex) throws IOException {
        String json = "GET".equals(ex.getRequestMethod()) ? query(ex).get("jsonStr")
                : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject req;
        try {
            req = JSON.parseObject(json);
        } catch (RuntimeException e) {
            req = null;
        }
        if (req == null) {
            send(ex, 400, "{\"error\":{\"code\":400,\"message\":\"bad request\"}}");
            return;
        }
        JSONObject params = req.getJSONObject("params") == null ? new JSONObject() : req.getJSONObject("params");
        JSONObject body = new JSONObject(true).fluentPut("jsonrpc", "2.0").fluentPut("id", req.get("id"));
        try {
            synchronized (store) {
                final JSONObject p = params;
                final String method = req.getString("method");
                final String token = ex.getRequestHeaders().getFirst("x-access-token");
                body.put("result", accounts == null ? call(method, p, token) : accounts.call(method, p, () -> call(method, p, token)));
            }
        } catch (RpcError e) {
            body.put("error", new JSONObject(true).fluentPut("code", e.code).fluentPut("message", e.getMessage())
                    .fluentPut("message_en-US", e.getMessage()).fluentPut("message_zh-TW", e.getMessage()));
        }
        send(ex, 200, body.toJSONString());
    }

    static final class RpcError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Object call(String method, JSONObject p, String accessToken) throws RpcError {
        JSONObject r = new JSONObject(true);
        switch (method == null ? "" : method) {
            case "utils.client.getGeneralConfig":
                JSONArray props = new JSONArray();
                JSONArray names = p.getJSONArray("propNames");
                for (int i = 0; names != null && i < names.size(); i++) {
                    String v = store.generalConfig.get(names.getString(i));
                    if (v != null) {
                        props.add(new JSONObject(true).fluentPut("name", names.getString(i)).fluentPut("value", v));
                    }
                }
                return r.fluentPut("properties", props);
            case "utils.client.getServerAddrConfig":
                return r.fluentPut("eimfs.baseUrl", base() + "/eimfs/").fluentPut("eimfs.baseUrlSafe", base() + "/eimfs/")
                        .fluentPut("xmpp.login.ip", host).fluentPut("xmpp.login.port", String.valueOf(xmppPort))
                        .fluentPut("xmpp.domain", store.domain).fluentPut("eim.http.port", String.valueOf(port))
                        .fluentPut("adjustUrlList", new JSONArray()).fluentPut("pushUrl", pushUrl);
            case "utils.client.preLogin":
            case "utils.client.searchUsername":
                User u = store.byKey(p.getString("key"));
                if (u == null) {
                    throw new RpcError(1028, "account or password incorrect");
                }
                Tenement t = store.tenementOf(u);
                String tid = t == null ? "" : t.id;
                r.fluentPut("username", u.username).fluentPut("name", u.name).fluentPut("status", u.status)
                        .fluentPut("tenementId", tid);
                return r.fluentPut("tenementIds", method.endsWith("preLogin") ? Collections.singletonList(tid) : tid);
            case "utils.client.getLangConfig":
                return r.fluentPut("langConfig", Languages.list(store, this));
            case "auth.getToken":
                String owner = store.tokenUser(p.getString("refreshToken"), "refresh");
                if (owner == null) {
                    throw new RpcError(1035, "token invalid");
                }
                store.tokens.remove(p.getString("refreshToken"));
                return r.fluentPut("accessToken", store.newToken(owner, "access"))
                        .fluentPut("refreshToken", store.newToken(owner, "refresh"))
                        .fluentPut("deadline", String.valueOf(System.currentTimeMillis() + 1800000L))
                        .fluentPut("timeOut", "1800000");
            case "utils.client.checkPassword":
                String pw = p.getString("password");
                if (pw == null || pw.length() < 6) {
                    throw new RpcError(1112, "weak password");
                }
                return r;
            case "utils.client.callContinue": // a call announced on the push socket: still up at the SBC for the user
                User party = store.user(String.valueOf(p.getString("userId")));
                if (party == null || conferences == null || !conferences.inCall(p.getString("callId"), Conferences.sipAccount(party))) {
                    throw new RpcError(404, "no such call");
                }
                return r;
            case "callback.reportEvent":
                if (debug) {
                    System.out.println("[https] reportEvent " + p);
                }
                return Locations.report(store, p, accessToken);
            default:
                throw new RpcError(501, "not implemented by this server: " + method);
        }
    }

    // ---- corp code lookup ----------------------------------------------------------------------

    private void getDomain(HttpExchange ex) throws IOException {
        String code = query(ex).get("corpCode");
        JSONObject r = new JSONObject(true);
        if (code == null || !store.corpCodes.contains(code.toUpperCase())) {
            r.fluentPut("resp_code", "404").fluentPut("resp_msg", "unknown corp code");
        } else {
            JSONObject d = new JSONObject(true).fluentPut("corpCode", code).fluentPut("corpName", store.corpName)
                    .fluentPut("inner_ip", host).fluentPut("outer_ip", host)
                    .fluentPut("https_inner_port", String.valueOf(port)).fluentPut("https_out_port", String.valueOf(port));
            r.fluentPut("resp_code", "200").fluentPut("resp_msg", "ok").fluentPut("encryptType", "raw").fluentPut("data", d);
        }
        send(ex, 200, r.toJSONString());
    }

    // ---- files ---------------------------------------------------------------------------------

    /** Answers appFileUpload / applyUploadTempFile: reuse by digest or hand out an upload URL. */
    boolean applyUpload(String user, El req, El out) {
        El f = req.child("file");
        if (f == null) {
            return false;
        }
        String digest = f.attr("digest", "");
        String url = f.attr("url", ""); // a forward names the stored file by its download URL
        if (!digest.isEmpty() || !url.isEmpty()) {
            for (FileEntry e : store.files.values()) {
                if (e.complete && (digest.isEmpty() ? url.endsWith("/eimfs/download/" + e.id) : digest.equals(e.digest))) {
                    out.a("isNeedUpload", "false").add(El.of("file").a("id", e.id).a("name", f.attr("name"))
                            .a("size", e.size).a("digest", e.digest).a("downloadUrl", download(e))
                            .a("accessableURL", download(e)));
                    return true;
                }
            }
        }
        FileEntry e = new FileEntry();
        e.id = XmppServer.newId() + XmppServer.newId();
        e.name = f.attr("name", e.id);
        e.owner = user;
        e.digest = digest;
        try {
            e.size = Long.parseLong(f.attr("size", "0"));
        } catch (NumberFormatException ex) {
            return false;
        }
        e.data = new File(fileDir, e.id);
        store.files.put(e.id, e);
        out.a("isNeedUpload", "true").add(El.of("file").a("id", e.id).a("name", e.name).a("size", e.size)
                .a("digest", digest).a("uploadUrl", base() + "/eimfs/upload?fileId=" + e.id)
                .a("downloadUrl", download(e)).a("accessableURL", download(e)));
        return true;
    }

    String download(FileEntry e) {
        return base() + "/eimfs/download/" + e.id;
    }

    /** Keeps generated content for download and returns its URL. */
    String publish(String kind, byte[] data) {
        String name = kind + "-" + XmppServer.newId() + ".tgz";
        published.put(name, data);
        return base() + "/eimfs/org/" + name;
    }

    private void files(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        if (path.equals("/eimfs/upload")) {
            upload(ex, q);
            return;
        }
        byte[] data = null;
        if (path.startsWith("/eimfs/org/")) {
            // org files are fetched before the first download token exists; their names are random
            data = published.get(path.substring("/eimfs/org/".length()));
        } else if (store.tokenUser(q.get("token"), "download") == null) {
            send(ex, 401, "{\"error\":\"token\"}");
            return;
        } else if (path.startsWith("/eimfs/download/")) {
            FileEntry e = store.files.get(path.substring("/eimfs/download/".length()));
            if (e != null && e.complete) {
                File thumb = new File(fileDir, e.id + "-" + q.get("thumbnail"));
                data = Files.readAllBytes((q.get("thumbnail") != null && thumb.exists() ? thumb : e.data).toPath());
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + e.name.replace("\"", "") + "\"");
            }
        }
        if (data == null) {
            send(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        long from = rangeStart(ex);
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        if (from > 0 && from < data.length) {
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            byte[] part = new byte[(int) (data.length - from)];
            System.arraycopy(data, (int) from, part, 0, part.length);
            send(ex, 206, part);
        } else {
            send(ex, 200, data);
        }
    }

    private void upload(HttpExchange ex, Map<String, String> q) throws IOException {
        FileEntry e = store.files.get(q.getOrDefault("fileId", ""));
        if (e == null) {
            send(ex, 404, "{\"error\":\"no such upload\"}");
            return;
        }
        File target = q.get("thumbnail") != null ? new File(fileDir, e.id + "-" + q.get("thumbnail")) : e.data;
        if ("GET".equals(ex.getRequestMethod()) && "getUploadedBytes".equals(q.get("action"))) {
            send(ex, 200, "{\"uploadedBytes\":" + (target.exists() ? target.length() : 0) + "}");
            return;
        }
        if (!"PUT".equals(ex.getRequestMethod()) && !"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "{\"error\":\"method\"}");
            return;
        }
        long from = Math.max(0, rangeStart(ex));
        byte[] body = ex.getRequestBody().readAllBytes();
        synchronized (e) {
            writeAt(target, from, body);
            if (target == e.data && e.data.length() >= e.size) {
                e.complete = true;
                if (e.digest.isEmpty()) {
                    e.digest = Store.sha256Hex(e.id);
                }
            }
        }
        send(ex, 200, new JSONObject(true).fluentPut("id", e.id).fluentPut("downloadURL", download(e)).toJSONString());
    }

    // ---- plumbing ------------------------------------------------------------------------------

    /** Stores body into target from offset from, cutting off what was stored beyond it. */
    static void writeAt(File target, long from, byte[] body) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(target, "rw")) {
            raf.setLength(Math.min(raf.length(), from));
            raf.seek(from);
            raf.write(body);
        }
    }

    /** The start of the request's Range header (bytes=N-...), or -1 without a readable one. */
    static long rangeStart(HttpExchange ex) {
        String r = ex.getRequestHeaders().getFirst("Range");
        if (r != null && r.startsWith("bytes=")) {
            try {
                return Long.parseLong(r.substring(6, r.indexOf('-')).trim());
            } catch (RuntimeException e) {
                return -1;
            }
        }
        return -1;
    }

    private static Map<String, String> query(HttpExchange ex) {
        return query(ex.getRequestURI().getRawQuery());
    }

    /** The decoded pairs of a raw query or form string (null for none); malformed pairs are skipped. */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                try {
                    m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                            i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                } catch (IOException | IllegalArgumentException e) {
                    // skip a malformed pair
                }
            }
        }
        return m;
    }

    private void send(HttpExchange ex, int status, String json) throws IOException {
        if (debug) {
            System.out.println("[https] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + json);
        }
        sendJson(ex, status, json);
    }

    /** Answers with a JSON body. */
    static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        send(ex, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
        ex.close();
    }
}
