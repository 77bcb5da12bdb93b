/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Entry point of the backend replacement. Listens on loopback only:
 * HTTPS JSON-RPC (default 9091), XMPP with STARTTLS (default 5222) and the corp-code lookup
 * (default 10086, HTTPS). Settings come from {@code --name=value} arguments or
 * {@code -Dgzb.server.name=value} system properties: host, https-port, xmpp-port, domain-port,
 * push-port (the push WebSocket, default 9093), video-port (VideoDevices, default free), sbc-port (the
 * SIP SBC, default free), domain, data,
 * work, debug, and general.&lt;key&gt;
 * for an item of the data file's generalConfig. A port of 0 picks a free port (see the getters).
 */
public final class GzbServer {
    /** Password of the generated, throw-away keystore and trust store (not a secret). */
    public static final String STORE_PASSWORD = "gzb-stand-in";

    private final Map<String, String> conf = new HashMap<>();
    private Store store;
    private XmppServer xmpp;
    private HttpApi http;
    private PushServer push;
    private Accounts accounts;
    private VideoDevices videoDevices;
    private File trustStore;
    private String host;

    public GzbServer(String... args) {
        for (String a : args) {
            if (a.startsWith("--") && a.contains("=")) {
                conf.put(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            }
        }
    }

    private String get(String key, String def) {
        String v = conf.get(key);
        if (v == null) {
            v = System.getProperty("gzb.server." + key);
        }
        return v == null ? def : v;
    }

    /** Starts all listeners; returns this. */
    public synchronized GzbServer start() throws IOException {
        host = get("host", "127.0.0.1");
        if (!java.net.InetAddress.getByName(host).isLoopbackAddress()) {
            throw new IOException("the backend replacement listens on loopback only, not " + host);
        }
        File work = new File(get("work", "target/gzb-server")).getAbsoluteFile();
        work.mkdirs();
        store = new Store(new File(get("data", "stubs/server/data/directory.json")), get("domain", null));
        // general.<key>=value sets one general config item over the data file's (e.g. general.redPacket.enabled=true)
        for (String key : store.generalConfig.keySet()) {
            store.generalConfig.put(key, get("general." + key, store.generalConfig.get(key)));
        }
        if (!Boolean.parseBoolean(get("web-tabs", "false"))) {
            store.mainTabs = null; // the main tabs of the data file, with its web tab (WebTabs), only on request
        }
        boolean debug = Boolean.parseBoolean(get("debug", "false"));
        SSLContext ssl = sslContext(work, host, store.domain);
        http = new HttpApi(store, ssl, host, work, debug);
        xmpp = new XmppServer(store, ssl, http, debug);
        xmpp.start(host, Integer.parseInt(get("xmpp-port", "5222")), Integer.parseInt(get("sbc-port", "0")));
        http.conferences = xmpp.conferences;
        try {
            push = new PushServer(store, debug);
            push.start(host, Integer.parseInt(get("push-port", "9093")));
            xmpp.push = push;
            http.pushUrl = push.url(host);
            accounts = new Accounts(store, xmpp, http, debug);
            http.accounts = accounts;
            http.start(Integer.parseInt(get("https-port", "9091")), Integer.parseInt(get("domain-port", "10086")), xmpp.port());
            accounts.startRelay(host, Integer.parseInt(get("relay-port", "0")));
            videoDevices = new VideoDevices(store, host, Integer.parseInt(get("video-port", "0")));
        } catch (IOException e) {
            push.stop();
            xmpp.stop();
            throw e;
        }
        return this;
    }

    public synchronized void stop() {
        if (accounts != null) {
            accounts.stop();
        }
        if (videoDevices != null) {
            videoDevices.stop();
        }
        if (http != null) {
            http.stop();
        }
        if (xmpp != null) {
            xmpp.stop();
        }
        if (push != null) {
            push.stop();
        }
    }

    /** The video monitoring server (HuaPing devices) of the app's video engine. */
    public VideoDevices videoDevices() {
        return videoDevices;
    }

    /** Registration, passwords, SSO, offered version, account pages and the corp directory relay. */
    public Accounts accounts() {
        return accounts;
    }

    public int httpsPort() {
        return http.port();
    }

    public int domainPort() {
        return http.domainPort();
    }

    /** Port of the push WebSocket (ws://host:port/login). */
    public int pushPort() {
        return push.port();
    }

    public int xmppPort() {
        return xmpp.port();
    }

    /** Port of the SIP SBC that carries calls between registered numbers (Conferences). */
    public int sbcPort() {
        return xmpp.conferences.sbcPort();
    }

    /** Publishes an urgent notice to a user (pushed to her sessions); returns its id (see Notices). */
    public String publishUrgentNotice(String user, String fromName, String title, String alert) {
        return xmpp.services.notices.publish(user, fromName, title, alert);
    }

    /** The log folder the diagnostics upload stores the client's logs in (see LogUploads). */
    public File logFolder() {
        return LogUploads.blackbox(new File(get("work", "target/gzb-server")).getAbsoluteFile());
    }

    /** Whether the user confirmed that urgent notice. */
    public boolean isUrgentNoticeConfirmed(String user, String noticeId) {
        return xmpp.services.notices.isConfirmed(user, noticeId);
    }

    /** The location reports the user's clients made (see Locations), as JSON: [{time, items}], or null. */
    public String locationReports(String user) {
        synchronized (store) {
            JSONArray reports = store.locationReports.get(store.account(user));
            return reports == null ? null : reports.toJSONString();
        }
    }

    /** The XMPP domain the server answers for (also sent as xmpp.domain). */
    public String domain() {
        return store.domain;
    }

    /** PKCS12 trust store (password {@link #STORE_PASSWORD}) holding the server certificate. */
    public File trustStore() {
        return trustStore;
    }

    /**
     * Loads the server key, generating a self-signed one with keytool on first start. The
     * certificate names the XMPP domain, localhost, the listening address and the corp directory hosts.
     */
    private SSLContext sslContext(File work, String host, String domain) throws IOException {
        File ks = new File(work, "server-" + domain + ".p12");
        trustStore = new File(work, "trust-" + domain + ".p12");
        File pem = new File(work, "server-" + domain + ".pem");
        File sanFile = new File(work, "server-" + domain + ".san");
        // the corp directory hosts that the login screens ask and the relay leads here; a key made for
        // other names is made again
        String san = "dns:" + domain + ",dns:localhost,ip:127.0.0.1,dns:login.example,dns:login.corp.example,dns:corp-directory.example";
        if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
            san += host.matches("[0-9.]+|.*:.*") ? ",ip:" + host : ",dns:" + host;
        }
        // Test JVMs that run side by side share the work folder: one of them makes the key, under a lock.
        try (FileChannel lockFile = FileChannel.open(new File(work, "keys.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = lockFile.lock()) {
            if (!ks.exists() || !trustStore.exists() || !sanFile.isFile()
                    || !san.equals(new String(java.nio.file.Files.readAllBytes(sanFile.toPath()), StandardCharsets.UTF_8))) {
                ks.delete();
                trustStore.delete();
                keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=" + domain, "-ext", "SAN=" + san, "-keystore", ks.getPath(), "-storetype", "PKCS12",
                        "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
                keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", ks.getPath(), "-storepass", STORE_PASSWORD,
                        "-file", pem.getPath());
                keytool("-importcert", "-noprompt", "-alias", "server", "-file", pem.getPath(), "-keystore",
                        trustStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
                java.nio.file.Files.write(sanFile.toPath(), san.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = new FileInputStream(ks)) {
            KeyStore k = KeyStore.getInstance("PKCS12");
            k.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(k, STORE_PASSWORD.toCharArray());
            // Client certificates are never asked for; an explicit trust manager keeps the default
            // one (cached by Robolectric's Conscrypt on first use) unbuilt until the test sets it.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(k);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        try {
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + new String(out));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        final GzbServer server = new GzbServer(args).start();
        final CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            done.countDown();
        }));
        System.out.println("Backend replacement running: domain " + server.domain()
                + ", HTTPS JSON-RPC " + server.host + ":" + server.httpsPort() + ", XMPP " + server.host + ":"
                + server.xmppPort() + ", corp-code lookup " + server.host + ":" + server.domainPort()
                + ", push WebSocket " + server.host + ":" + server.pushPort() + ", SIP SBC " + server.host + ":"
                + server.sbcPort());
        System.out.println("Trust store for the XMPP certificate: " + server.trustStore() + " (password "
                + STORE_PASSWORD + ")");
        done.await();
    }
}
