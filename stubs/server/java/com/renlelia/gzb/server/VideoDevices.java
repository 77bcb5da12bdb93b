/*
 * Backend replacement: the video monitoring server (HuaPing devices) that the app's video engine
 * (stubs/native/avconsdk) logs in to and takes its device list from. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The monitoring server of the data file's "videoDevices" (one account, its groups, devices and
 * their channels). It speaks the video engine stand-in's line protocol (tab-separated fields, see
 * avconsdk.c) on plain TCP:
 * LOGIN account md5(password) -> LOGIN code userid (0, 20001 unknown account, 20002 wrong password);
 * GROUPS gid -> the groups under gid ("" all) as GRP rows, then GRPEND;
 * DEVICES gid -> each device of the group as a DEV row followed by its CHL rows, then DEVEND;
 * CHANNELS did -> the device's CHL rows, then CHLEND;
 * OPEN (the ten arguments of the stream request) and CLOSE are kept as the requested streams;
 * LOGOUT -> LOGOUT 0. Requests other than LOGIN before a login get no answer.
 * The app learns the server as the system property client.sdk.huaping.serverIP ("host:port") and
 * the account from custom.sdk.huaping.account / .password.
 */
public final class VideoDevices {
    private final JSONObject data;
    private final ServerSocket socket;
    private final List<String[]> streams = Collections.synchronizedList(new ArrayList<>());

    VideoDevices(Store store, String host, int port) throws IOException {
        data = store.videoDevices != null ? store.videoDevices : new JSONObject();
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        if (data.getString("account") != null) {
            store.systemProperties.putIfAbsent("client.sdk.huaping.serverIP", host + ":" + socket.getLocalPort());
            store.systemProperties.putIfAbsent("custom.sdk.huaping.account", data.getString("account"));
            store.systemProperties.putIfAbsent("custom.sdk.huaping.password", data.getString("password"));
        }
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    Thread lt = new Thread(() -> serve(s), "video-link");
                    lt.setDaemon(true);
                    lt.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "video-accept");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The stream requests received so far (the OPEN fields), in order; a CLOSE adds {"CLOSE"}. */
    public List<String[]> streams() {
        synchronized (streams) {
            return new ArrayList<>(streams);
        }
    }

    private void serve(Socket s) {
        try (Socket link = s;
             BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = link.getOutputStream();
            boolean loggedIn = false;
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                String arg = f.length > 1 ? f[1] : "";
                StringBuilder reply = new StringBuilder();
                if (f[0].equals("LOGIN")) {
                    int code = login(arg, f.length > 2 ? f[2] : "");
                    loggedIn = code == 0;
                    row(reply, "LOGIN", code, loggedIn ? data.getString("userId") : "");
                } else if (!loggedIn) {
                    continue;
                } else if (f[0].equals("GROUPS")) {
                    groups(reply, arg);
                    row(reply, "GRPEND");
                } else if (f[0].equals("DEVICES")) {
                    for (JSONObject dev : list("devices")) {
                        if (arg.equals(dev.getString("group"))) {
                            row(reply, "DEV", arg, dev.getString("id"), dev.getString("name"), dev.getString("node"),
                                    dev.getString("mcuId"), dev.getString("mcuIp"), dev.getIntValue("mcuPort"),
                                    dev.getString("natAddress"), dev.getIntValue("localAddress"),
                                    dev.getString("natPort"), dev.getIntValue("localPort"), dev.getIntValue("type"),
                                    dev.getIntValue("order"), dev.getString("mac"), dev.getIntValue("status"),
                                    dev.getString("termName"), dev.getIntValue("termType"));
                            channels(reply, dev);
                        }
                    }
                    row(reply, "DEVEND", arg, String.valueOf(System.currentTimeMillis()), 0);
                } else if (f[0].equals("CHANNELS")) {
                    for (JSONObject dev : list("devices")) {
                        if (arg.equals(dev.getString("id"))) {
                            channels(reply, dev);
                        }
                    }
                    row(reply, "CHLEND");
                } else if (f[0].equals("OPEN")) {
                    streams.add(java.util.Arrays.copyOfRange(f, 1, f.length));
                } else if (f[0].equals("CLOSE")) {
                    streams.add(new String[] {"CLOSE"});
                } else if (f[0].equals("LOGOUT")) {
                    loggedIn = false;
                    row(reply, "LOGOUT", 0);
                }
                out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // link ended
        }
    }

    private int login(String account, String passwordMd5) {
        if (account == null || !account.equals(data.getString("account"))) {
            return 20001;
        }
        return md5(data.getString("password")).equalsIgnoreCase(passwordMd5) ? 0 : 20002;
    }

    /** GRP rows of the groups under parent (all when parent is empty), parents before children. */
    private void groups(StringBuilder reply, String parent) {
        for (JSONObject g : list("groups")) {
            String p = g.getString("parent") == null ? "" : g.getString("parent");
            if (parent.isEmpty() ? p.isEmpty() : p.equals(parent)) {
                row(reply, "GRP", p, g.getString("id"), g.getString("name"), g.getIntValue("level"),
                        String.valueOf(g.getIntValue("order")));
                groups(reply, g.getString("id"));
            }
        }
    }

    private void channels(StringBuilder reply, JSONObject dev) {
        JSONArray chls = dev.getJSONArray("channels");
        for (int i = 0; chls != null && i < chls.size(); i++) {
            JSONObject c = chls.getJSONObject(i);
            row(reply, "CHL", dev.getString("id"), c.getString("id"), c.getString("name"), c.getIntValue("status"),
                    c.getIntValue("audio"), c.getIntValue("video"), dev.getString("node"));
        }
    }

    private List<JSONObject> list(String name) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.getJSONArray(name);
        for (int i = 0; a != null && i < a.size(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    private static void row(StringBuilder reply, Object... fields) {
        for (int i = 0; i < fields.length; i++) {
            reply.append(i > 0 ? "\t" : "").append(fields[i] == null ? "" : fields[i]);
        }
        reply.append('\n');
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
