/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renlelia.gzb.server.Xml.El;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The push WebSocket (plain ws on loopback, path /login?pushToken=..&deviceToken=..), the way the
 * app's PushService reaches the server while its IM connection is gone. Tokens are handed out by
 * the setPacketStrategy IQ (type gzbPush), one per user and device. Frames are JSON: a
 * {@code notification} for a chat message to a user without an XMPP session (badge = the user's
 * unread total), {@code message} of type clear once messages are read, and pong for the client's
 * ping. Notifications stay pending until the client acks them and are sent again on reconnect.
 * Close codes the client knows: 1000 (disabled), 4400 (bad request), 4401 (unknown token).
 */
final class PushServer {
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int MAX_PENDING = 100;

    /** One registered device of a user. */
    private static final class Device {
        String user;
        String deviceToken;
        String token;
        boolean showDigest = true;
    }

    private final Store store;
    private final boolean debug;
    private ServerSocket serverSocket;
    /** Push token to device. */
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Bare JID to open sockets. */
    private final Map<String, List<Conn>> conns = new ConcurrentHashMap<>();
    /** Bare JID to notifications not yet acked, by msgId. */
    private final Map<String, Map<String, JSONObject>> pending = new ConcurrentHashMap<>();
    private final Set<Conn> all = ConcurrentHashMap.newKeySet();

    PushServer(Store store, boolean debug) {
        this.store = store;
        this.debug = debug;
    }

    void start(String host, int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(host, port));
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Conn c = new Conn(serverSocket.accept());
                    Thread ct = new Thread(c, "push-conn");
                    ct.setDaemon(true);
                    ct.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "push-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    String url(String host) {
        return "ws://" + host + ":" + port() + "/login";
    }

    void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        for (Conn c : all) {
            c.drop();
        }
    }

    // ---- strategy (from Services) ------------------------------------------------------------

    /**
     * Answers a setPacketStrategy: type gzbPush registers the device and returns its push token;
     * another type (normal, sent at logout) unregisters it and closes its sockets with 1000.
     */
    synchronized String strategy(String user, El req) {
        El p = req.child("push");
        String deviceToken = p == null ? null : p.childText("deviceToken");
        if (deviceToken == null || deviceToken.isEmpty()) {
            return null;
        }
        Device d = null;
        for (Device x : devices.values()) {
            if (x.user.equals(user) && x.deviceToken.equals(deviceToken)) {
                d = x;
            }
        }
        if (!"gzbPush".equals(req.attr("type"))) {
            if (d != null) {
                devices.remove(d.token);
                for (Conn c : connsOf(user)) {
                    if (c.device == d) {
                        c.close(1000, "push disabled");
                    }
                }
            }
            return null;
        }
        if (d == null) {
            d = new Device();
            d.user = user;
            d.deviceToken = deviceToken;
            d.token = UUID.randomUUID().toString().replace("-", "");
            devices.put(d.token, d);
        }
        d.showDigest = !"false".equals(p.childText("isShowMsgDigest"));
        return d.token;
    }

    // ---- events (from XmppServer) ------------------------------------------------------------

    /**
     * A chat message (or a room message, room != null) for a user without an XMPP session: a
     * notification with the user's unread total as badge.
     */
    void message(String toBare, El stanza, Store.Room room) {
        String from = stanza.attr("from", "");
        String peer = Store.bare(from); // the sender, or the room
        String sender = room == null ? peer : from.substring(from.indexOf('/') + 1);
        Store.User su = store.user(sender);
        String senderName = su == null ? Store.local(sender) : su.name;
        String text = text(stanza);
        JSONObject n = new JSONObject(true).fluentPut("msgId", stanza.attr("id"))
                .fluentPut("badge", String.valueOf(unread(toBare))).fluentPut("sound", "default")
                .fluentPut("fromId", room == null ? userId(peer) : peer)
                .fluentPut("fromType", room == null ? "chat" : "chatroom")
                .fluentPut("extras", new JSONObject().fluentPut("pid", peer));
        n.put("title", room == null ? senderName : room.subject.isEmpty() ? Store.local(peer) : room.subject);
        n.put("alert", room == null ? text : senderName + ": " + text);
        JSONObject frame = new JSONObject().fluentPut("notification", n);
        Map<String, JSONObject> p = pending.computeIfAbsent(toBare, k -> new LinkedHashMap<String, JSONObject>());
        synchronized (p) {
            p.put(stanza.attr("id"), frame);
            while (p.size() > MAX_PENDING) {
                p.remove(p.keySet().iterator().next());
            }
        }
        for (Conn c : connsOf(toBare)) {
            c.send(c.device.showDigest ? frame : digestless(frame));
        }
    }

    /**
     * Messages of a user were read (on any device): a clear for the read conversations, or a
     * clear of everything (badge 0) once nothing is unread.
     */
    void read(String user, Collection<String> peers) {
        int unread = unread(user);
        JSONArray items = new JSONArray();
        List<String> ids = new ArrayList<>();
        for (String peer : peers) {
            String id = peer.contains("@jeconference.") ? peer : userId(peer);
            ids.add(id);
            items.add(new JSONObject().fluentPut("fromId", id));
        }
        Map<String, JSONObject> p = pending.get(user);
        if (p != null) {
            synchronized (p) {
                p.values().removeIf(f -> unread == 0 || ids.contains(f.getJSONObject("notification").getString("fromId")));
            }
        }
        JSONObject extras = new JSONObject();
        if (unread > 0) {
            extras.put("items", items);
        }
        for (Conn c : connsOf(user)) {
            c.send(control("clear", extras));
        }
    }

    /** Unread total of a user: archived messages to them not yet processed. */
    private int unread(String user) {
        int n = 0;
        for (Store.Archive a : store.archivesOf(user)) {
            if (!a.sender.equals(user) && a.receivers.contains(user) && !a.processed.contains(user) && !a.canceled) {
                n++;
            }
        }
        return n;
    }

    /** The app's id of a user: the local part without the app key. */
    private String userId(String jid) {
        String local = Store.local(jid);
        String prefix = store.appKey + "_";
        return !store.appKey.isEmpty() && local.startsWith(prefix) ? local.substring(prefix.length()) : local;
    }

    /** What the notification shows of a richMsg: the text, or the kind of item. */
    private static String text(El stanza) {
        El x = stanza.child("x", "je:x:richMsg");
        StringBuilder sb = new StringBuilder();
        for (El item : x == null ? new ArrayList<El>() : x.children("item")) {
            String type = item.attr("type", "text");
            String content = item.childText("content");
            sb.append((type.equals("text") || type.equals("richText")) && content != null ? content : "[" + type + "]");
        }
        return sb.length() == 0 ? "[message]" : sb.toString();
    }

    private static JSONObject digestless(JSONObject frame) {
        JSONObject n = (JSONObject) frame.getJSONObject("notification").clone();
        n.put("alert", "You have a new message");
        return new JSONObject().fluentPut("notification", n);
    }

    private static JSONObject control(String type, JSONObject extras) {
        return new JSONObject().fluentPut("message", new JSONObject(true).fluentPut("type", type)
                .fluentPut("msgId", UUID.randomUUID().toString()).fluentPut("sound", "none")
                .fluentPut("timestamp", System.currentTimeMillis()).fluentPut("extras", extras));
    }

    private List<Conn> connsOf(String user) {
        List<Conn> l = conns.get(user);
        return l == null ? new ArrayList<Conn>() : l;
    }

    // ---- one WebSocket ----------------------------------------------------------------------

    private final class Conn implements Runnable {
        private final Socket socket;
        private final Object writeLock = new Object();
        private OutputStream out;
        private volatile boolean closed;
        /** A close frame was sent: nothing more is sent. */
        private volatile boolean closing;
        Device device;

        Conn(Socket socket) {
            this.socket = socket;
            all.add(this);
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                out = socket.getOutputStream();
                if (!handshake(in)) {
                    return;
                }
                // after a refused token the loop only waits for the client's close reply
                DataInputStream din = new DataInputStream(in);
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                while (!closed) {
                    int b0 = din.readUnsignedByte();
                    int b1 = din.readUnsignedByte();
                    long len = b1 & 0x7f;
                    if (len == 126) {
                        len = din.readUnsignedShort();
                    } else if (len == 127) {
                        len = din.readLong();
                    }
                    if (len > (1 << 20)) {
                        close(1009, "too big");
                        return;
                    }
                    byte[] mask = new byte[4];
                    if ((b1 & 0x80) != 0) {
                        din.readFully(mask);
                    }
                    byte[] data = new byte[(int) len];
                    din.readFully(data);
                    for (int i = 0; i < data.length; i++) {
                        data[i] ^= mask[i & 3];
                    }
                    int op = b0 & 0x0f;
                    if (op == 0x8) {
                        int code = data.length >= 2 ? ((data[0] & 0xff) << 8) | (data[1] & 0xff) : 1000;
                        close(code, ""); // echoes the client's close; a no-op after our own
                        return;
                    } else if (op == 0x9) {
                        frame(0xA, data);
                    } else if (op == 0x1 || op == 0x0) {
                        message.write(data);
                        if ((b0 & 0x80) != 0) {
                            text(new String(message.toByteArray(), StandardCharsets.UTF_8));
                            message.reset();
                        }
                    }
                }
            } catch (IOException e) {
                // peer gone
            } finally {
                drop();
            }
        }

        /** Reads the HTTP upgrade request, answers 101 and checks the tokens. */
        private boolean handshake(InputStream in) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (head.size() < 8192) {
                int c = in.read();
                if (c < 0) {
                    return false;
                }
                head.write(c);
                byte[] h = head.toByteArray();
                if (h.length >= 4 && h[h.length - 4] == '\r' && h[h.length - 3] == '\n' && h[h.length - 2] == '\r' && h[h.length - 1] == '\n') {
                    break;
                }
            }
            String[] lines = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
                }
            }
            String[] req = lines[0].split(" ");
            String target = req.length > 1 ? req[1] : "";
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            String key = headers.get("sec-websocket-key");
            if (!path.equals("/login") || key == null || !"websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                raw("HTTP/1.1 " + (path.equals("/login") ? "400 Bad Request" : "404 Not Found")
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                return false;
            }
            String accept;
            try {
                accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + WS_GUID).getBytes(StandardCharsets.ISO_8859_1)));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            raw("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\n\r\n");
            Map<String, String> q = new HashMap<>();
            if (target.contains("?")) {
                for (String kv : target.substring(target.indexOf('?') + 1).split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) {
                        q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String token = q.get("pushToken");
            String deviceToken = q.get("deviceToken");
            if (token == null || token.isEmpty() || deviceToken == null || deviceToken.isEmpty()) {
                close(4400, "pushToken and deviceToken required");
                return true;
            }
            Device d = devices.get(token);
            if (d == null || !d.deviceToken.equals(deviceToken)) {
                close(4401, "invalid push token");
                return true;
            }
            device = d;
            List<Conn> mine = conns.computeIfAbsent(d.user, k -> new CopyOnWriteArrayList<Conn>());
            for (Conn old : mine) {
                if (old.device == d) {
                    old.drop(); // the same device came back: its old socket is stale
                }
            }
            mine.add(this);
            if (debug) {
                System.out.println("[push] open " + d.user);
            }
            Map<String, JSONObject> p = pending.get(d.user);
            if (p != null) {
                synchronized (p) {
                    for (JSONObject f : p.values()) {
                        send(d.showDigest ? f : digestless(f));
                    }
                }
            }
            return true;
        }

        /** A text frame from the client: ping (answered with pong) or ack (ends a pending notification). */
        private void text(String s) {
            if (device == null || closing) {
                return;
            }
            if (debug) {
                System.out.println("[push] << " + device.user + " " + s);
            }
            JSONObject m;
            try {
                m = JSON.parseObject(s).getJSONObject("message");
            } catch (RuntimeException e) {
                m = null;
            }
            if (m == null) {
                return;
            }
            JSONObject extras = m.getJSONObject("extras");
            if ("ping".equals(m.getString("type"))) {
                send(control("pong", new JSONObject().fluentPut("reqId", m.getString("msgId"))));
            } else if ("ack".equals(m.getString("type")) && extras != null) {
                Map<String, JSONObject> p = pending.get(device.user);
                if (p != null) {
                    synchronized (p) {
                        p.remove(extras.getString("reqId"));
                    }
                }
            }
        }

        void send(JSONObject frame) {
            String s = frame.toJSONString();
            if (debug) {
                System.out.println("[push] >> " + device.user + " " + s);
            }
            frame(0x1, s.getBytes(StandardCharsets.UTF_8));
        }

        /** Writes one unmasked, unfragmented frame. */
        private void frame(int op, byte[] data) {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x80 | op);
            if (data.length < 126) {
                f.write(data.length);
            } else if (data.length < 65536) {
                f.write(126);
                f.write(data.length >> 8);
                f.write(data.length);
            } else {
                f.write(127);
                for (int i = 7; i >= 0; i--) {
                    f.write((int) ((long) data.length >> (8 * i)));
                }
            }
            f.write(data, 0, data.length);
            try {
                synchronized (writeLock) {
                    if (!closed && !closing) {
                        out.write(f.toByteArray());
                        out.flush();
                        closing = op == 0x8;
                    }
                }
            } catch (IOException e) {
                drop();
            }
        }

        private void raw(String s) throws IOException {
            synchronized (writeLock) {
                out.write(s.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }

        /**
         * Sends a close frame with the code (once); the socket closes when the client's close
         * reply arrives, or after 3 s without it.
         */
        void close(int code, String reason) {
            byte[] r = reason.getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[2 + r.length];
            data[0] = (byte) (code >> 8);
            data[1] = (byte) code;
            System.arraycopy(r, 0, data, 2, r.length);
            frame(0x8, data);
            try {
                socket.setSoTimeout(3000);
            } catch (IOException e) {
                drop();
            }
        }

        void drop() {
            synchronized (writeLock) {
                closed = true;
            }
            all.remove(this);
            if (device != null) {
                List<Conn> l = conns.get(device.user);
                if (l != null) {
                    l.remove(this);
                }
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
