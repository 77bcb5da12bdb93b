/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSONObject;
import com.renlelia.gzb.server.Store.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Accounts: registration by SMS code (the code is made here and the SMS it would send is logged),
 * password change, reset and forced change, SSO tickets, the offered client version and its
 * package, the account web pages (/eim/client/pages) and the corp directory relay: an HTTP
 * CONNECT proxy that leads any host the client asks for to the corp-code lookup port, so the
 * client's fixed directory host reaches this machine through the JVM's proxy settings
 * (https.proxyHost / https.proxyPort).
 */
public final class Accounts {
    /** Method of the caller's own answer, run when Accounts has nothing to add. */
    interface Next {
        Object call() throws HttpApi.RpcError;
    }

    private final Store store;
    private final XmppServer xmpp;
    private final HttpApi http;
    private final boolean debug;
    private final SecureRandom random = new SecureRandom();
    /** Phone or account -> the last code sent to it. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tickets = new HashMap<>();
    private final Set<String> forcePwd = new HashSet<>();
    private String offeredVersion;
    private String offeredControl = "default";
    private byte[] apk = new byte[0];
    private ServerSocket relay;

    Accounts(Store store, XmppServer xmpp, HttpApi http, boolean debug) {
        this.store = store;
        this.xmpp = xmpp;
        this.http = http;
        this.debug = debug;
    }

    /** Adds the account pages and the package download to the main HTTPS server (its port is known). */
    void contexts(HttpsServer main) {
        // WebPages serves /eim/client/pages and sends these two services here
        main.createContext("/eim/client/pages/resetPwd", this::pages);
        main.createContext("/eim/client/pages/bind", this::pages);
        main.createContext("/download/", this::download);
        synchronized (store) {
            store.generalConfig.put("client.resetPwd.url", http.base() + "/eim/client/pages/resetPwd?account=_account_");
        }
    }

    void startRelay(String host, int relayPort) throws IOException {
        relay = new ServerSocket(relayPort, 50, InetAddress.getByName(host));
        Thread t = new Thread(this::acceptRelay, "directory-relay");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try {
            if (relay != null) {
                relay.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    /** Port of the corp directory relay (an HTTP CONNECT proxy). */
    public int relayPort() {
        return relay.getLocalPort();
    }

    // ---- what a test or an operator sets --------------------------------------------------------

    /** The last verification code "sent" by SMS to that phone, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Issues a one-time SSO ticket for a directory user, as the single-sign-on portal would. */
    public String ssoTicket(String user) {
        synchronized (store) {
            String ticket = store.user(user).username + "." + UUID.randomUUID(); // "<uid>.<random>", as SplashActivity reads it
            tickets.put(ticket, store.user(user).username);
            return ticket;
        }
    }

    /** Offers a client version (preLogin installation, queryVersion) and serves its package. */
    public void offerVersion(String version, String extControl, byte[] apkBytes) {
        synchronized (store) {
            offeredVersion = version;
            offeredControl = extControl;
            apk = apkBytes.clone();
        }
    }

    /** The user must change the password at the next login (isForcePwdChange). */
    public void forcePasswordChange(String user) {
        synchronized (store) {
            forcePwd.add(store.user(user).username);
        }
    }

    /** Sets a general config value the clients fetch (utils.client.getGeneralConfig). */
    public void generalConfig(String name, String value) {
        synchronized (store) {
            store.generalConfig.put(name, value);
        }
    }

    /** The user's current password (after a change or reset). */
    public String password(String user) {
        synchronized (store) {
            return store.user(user).password;
        }
    }

    /** Drops the user's XMPP connections without a stream error, as a broken network would. */
    public void dropConnections(String user) {
        for (XmppServer.Session s : xmpp.sessions(store.jid(store.user(user).username))) {
            s.close();
        }
    }

    boolean forcePwdChange(User u) {
        return u != null && forcePwd.contains(u.username);
    }

    // ---- JSON-RPC ----------------------------------------------------------------------------

    /** Answers the account methods; the others go to next (the store lock is held). */
    Object call(String method, JSONObject p, Next next) throws HttpApi.RpcError {
        JSONObject r = new JSONObject(true);
        switch (method == null ? "" : method) {
            case "utils.client.searchUsername":
                // an unknown number may register: an empty result, as InputPhoneActivity reads it
                return store.byKey(p.getString("key")) == null ? r : next.call();
            case "utils.client.preLogin":
                JSONObject pre = (JSONObject) next.call();
                if (offeredVersion != null) {
                    pre.put("installation", new JSONObject(true).fluentPut("version", offeredVersion)
                            .fluentPut("downloadURL", http.base() + "/download/gzb-" + offeredVersion + ".apk")
                            .fluentPut("extControl", offeredControl)
                            .fluentPut("versionLog", java.util.Collections.singletonList("version " + offeredVersion)));
                }
                return pre;
            case "utils.client.applyAuthCodeByAuthKey":
                String key = p.getString("authKey");
                if (key == null || key.isEmpty()) {
                    throw new HttpApi.RpcError(612, "no phone");
                }
                sendCode(key, key);
                return r.fluentPut("sendTo", key);
            case "utils.client.authCodeByAuthKey":
                checkCode(p.getString("authKey"), p.getString("authCode"), false);
                return 1;
            case "org.user.register":
                String phone = p.getString("phone");
                checkCode(phone, p.getString("authCode"), true);
                if (store.byKey(phone) != null) {
                    throw new HttpApi.RpcError(1029, "the phone is registered");
                }
                User u = new User();
                u.username = store.account("u" + phone);
                u.mobile = phone;
                u.password = p.getString("password");
                u.name = p.getString("name");
                store.users.put(u.username, u);
                return r.fluentPut("userId", u.username).fluentPut("phone", phone).fluentPut("name", u.name);
            case "utils.client.modifyPwd":
                // reset by SMS code: authKey is the phone or account the code went to
                User m = store.byKey(p.getString("authKey"));
                checkCode(p.getString("authKey"), p.getString("authCode"), true);
                if (m == null || p.getString("password") == null || p.getString("password").length() < 6) {
                    throw new HttpApi.RpcError(1112, "weak password");
                }
                m.password = p.getString("password");
                forcePwd.remove(m.username);
                return r;
            case "utils.client.ssoLogin":
                String owner = tickets.remove(p.getString("ticket"));
                if (owner == null) {
                    throw new HttpApi.RpcError(615, "ticket invalid");
                }
                return r.fluentPut("username", owner).fluentPut("password", store.user(owner).password);
            default:
                return next.call();
        }
    }

    /** Makes a code for the key and logs the SMS that would carry it to the phone. */
    private void sendCode(String key, String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (this) {
            codes.put(key, code);
        }
        System.out.println("[sms] to " + phone + ": your verification code is " + code);
    }

    private void checkCode(String key, String code, boolean use) throws HttpApi.RpcError {
        synchronized (this) {
            String sent = key == null ? null : codes.get(key);
            if (sent == null) {
                throw new HttpApi.RpcError(612, "no code was sent");
            }
            if (!sent.equals(code)) {
                throw new HttpApi.RpcError(615, "wrong verification code");
            }
            if (use) {
                codes.remove(key);
            }
        }
    }

    /** jeversion.D queryVersion: the offered version, if any. */
    void queryVersion(Xml.El out) {
        synchronized (store) {
            if (offeredVersion != null) {
                out.e("version", offeredVersion).e("downloadURL", http.base() + "/download/gzb-" + offeredVersion + ".apk")
                        .e("extControl", offeredControl).e("item", "version " + offeredVersion);
            }
        }
    }

    // ---- web pages -----------------------------------------------------------------------------

    /**
     * The account pages /eim/client/pages/resetPwd?account=.. (client.resetPwd.url, and the settings'
     * password page sms.utils/showResetPwdPage) and /eim/client/pages/bind?account=..
     * (ext.client.device/bind), to which WebPages sends those services: GET shows a form (the reset
     * page also sends an SMS code to the account's phone); POST does it, with the code or the old password;
     * the bind result calls the app's web bridge.
     */
    private void pages(HttpExchange ex) throws IOException {
        Map<String, String> q = HttpApi.query(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(HttpApi.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String path = ex.getRequestURI().getPath();
        String action = path.endsWith("/resetPwd") ? "resetPwd" : path.endsWith("/bind") ? "bind" : "";
        String account = q.getOrDefault("account", "");
        String html;
        int status = 200;
        synchronized (store) {
            User u = store.byKey(account);
            if ("GET".equals(ex.getRequestMethod())) {
                if ("resetPwd".equals(action) && u != null && !u.mobile.isEmpty()) {
                    sendCode(account, u.mobile);
                }
                html = page(action, account);
            } else if (u == null) {
                status = 404;
                html = "<p>unknown account</p>";
            } else if ("resetPwd".equals(action) && !(q.get("authCode") != null && q.get("authCode").equals(codes.get(account)))
                    && !u.password.equals(q.get("oldPwd"))) {
                status = 403;
                html = "<p>wrong verification code</p>";
            } else if ("resetPwd".equals(action)) {
                String pw = q.getOrDefault("newPwd", "");
                if (pw.length() < 6 || !pw.equals(q.get("confirmPwd"))) {
                    status = 400;
                    html = "<p>the new passwords differ or are too short</p>";
                } else {
                    u.password = pw;
                    forcePwd.remove(u.username);
                    codes.remove(account);
                    html = "<p>password changed</p>";
                }
            } else {
                // the result tells the app through its web bridge (rpc notification.deviceBind), which goes on logging in
                html = "<p>this device is bound to " + u.username + "</p><script>_dsbridge.call(\"rpc\", JSON.stringify({\"data\": "
                        + "{\"id\": \"1\", \"method\": \"notification.deviceBind\", \"params\": {\"success\": true}}}))</script>";
            }
        }
        if (debug) {
            System.out.println("[https] page " + action + " " + ex.getRequestMethod() + " " + status);
        }
        WebPages.send(ex, status, null, html);
    }

    private static String page(String action, String account) {
        String hidden = "<input type='hidden' name='account' value='" + account.replace("'", "") + "'/>";
        switch (action) {
            case "resetPwd":
                return "<form method='post' action='/eim/client/pages/resetPwd'>" + hidden
                        + "<input name='authCode'/> or <input type='password' name='oldPwd'/><input type='password' name='newPwd'/>"
                        + "<input type='password' name='confirmPwd'/><button>OK</button></form>";
            case "bind":
                return "<form method='post' action='/eim/client/pages/bind'>" + hidden + "<button>Bind this device</button></form>";
            default:
                return "<p>no such page</p>";
        }
    }

    private void download(HttpExchange ex) throws IOException {
        byte[] b;
        synchronized (store) {
            b = offeredVersion != null && ex.getRequestURI().getPath().endsWith("gzb-" + offeredVersion + ".apk") ? apk : null;
        }
        if (b == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    // ---- corp directory relay ------------------------------------------------------------------

    private void acceptRelay() {
        while (!relay.isClosed()) {
            try {
                Socket c = relay.accept();
                Thread t = new Thread(() -> tunnel(c), "directory-relay");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One CONNECT: whatever host:port was asked for, the tunnel leads to the corp-code lookup. */
    private void tunnel(Socket c) {
        try (Socket client = c) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0 || head.length() > 8192) {
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (debug) {
                System.out.println("[relay] " + head.substring(0, head.indexOf("\r\n")) + " -> lookup port " + http.domainPort());
            }
            try (Socket lookup = new Socket(client.getLocalAddress(), http.domainPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread up = new Thread(() -> pipe(in, lookup), "directory-relay");
                up.setDaemon(true);
                up.start();
                pipe(lookup.getInputStream(), client);
            }
        } catch (IOException e) {
            // the client or the lookup closed the tunnel
        }
    }

    private static void pipe(InputStream in, Socket to) {
        byte[] buf = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }
}
