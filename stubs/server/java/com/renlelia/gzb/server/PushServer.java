/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renlelia.gzb.server.Xml.El;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

/**
 * The push WebSocket (plain ws on loopback, path /login?pushToken=..&deviceToken=..), the way the
 * app's PushService reaches the server while its IM connection is gone. Tokens are handed out by
 * the setPacketStrategy IQ (type gzbPush), one per user and device. Frames are JSON: a
 * {@code notification} for a chat message to a user without an XMPP session (badge = the user's
 * unread total), {@code message} of type clear once messages are read, and pong for the client's
 * ping. Notifications stay pending until the client acks them and are sent again on reconnect.
 * Close codes the client knows: 1000 (disabled), 4400 (bad request), 4401 (unknown token). The
 * handshake and framing are Java-WebSocket's.
 */
final class PushServer {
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
    private Endpoint server;
    /** Push token to device. */
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Bare JID to open sockets (each with its Device attached). */
    private final Map<String, List<WebSocket>> conns = new ConcurrentHashMap<>();
    /** Bare JID to notifications not yet acked, by msgId. */
    private final Map<String, Map<String, JSONObject>> pending = new ConcurrentHashMap<>();

    PushServer(Store store, boolean debug) {
        this.store = store;
        this.debug = debug;
    }

    /** Starts listening; returns once the port is bound. */
    void start(String host, int port) throws IOException {
        server = new Endpoint(new InetSocketAddress(host, port));
        server.setReuseAddr(true);
        server.setDaemon(true);
        server.start();
        try {
            server.started.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            stop();
            throw new IOException("push WebSocket on port " + port + " did not start", e);
        }
    }

    int port() {
        return server.getPort();
    }

    String url(String host) {
        return "ws://" + host + ":" + port() + "/login";
    }

    void stop() {
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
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
                for (WebSocket c : connsOf(user)) {
                    if (c.<Device>getAttachment() == d) {
                        c.close(CloseFrame.NORMAL, "push disabled");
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
        for (WebSocket c : connsOf(toBare)) {
            send(c, c.<Device>getAttachment().showDigest ? frame : digestless(frame));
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
        for (WebSocket c : connsOf(user)) {
            send(c, control("clear", extras));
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
        JSONObject n = frame.getJSONObject("notification").clone();
        n.put("alert", "You have a new message");
        return new JSONObject().fluentPut("notification", n);
    }

    private static JSONObject control(String type, JSONObject extras) {
        return new JSONObject().fluentPut("message", new JSONObject(true).fluentPut("type", type)
                .fluentPut("msgId", UUID.randomUUID().toString()).fluentPut("sound", "none")
                .fluentPut("timestamp", System.currentTimeMillis()).fluentPut("extras", extras));
    }

    private List<WebSocket> connsOf(String user) {
        List<WebSocket> l = conns.get(user);
        return l == null ? new ArrayList<WebSocket>() : l;
    }

    private void send(WebSocket c, JSONObject frame) {
        String s = frame.toJSONString();
        if (debug) {
            System.out.println("[push] >> " + c.<Device>getAttachment().user + " " + s);
        }
        try {
            c.send(s);
        } catch (WebsocketNotConnectedException e) {
            // closed meanwhile: a notification stays pending for the next socket
        }
    }

    // ---- the sockets -----------------------------------------------------------------------

    /** The WebSocket server: the path is /login, the tokens come in the query. */
    private final class Endpoint extends WebSocketServer {
        final CompletableFuture<Void> started = new CompletableFuture<>();

        Endpoint(InetSocketAddress address) {
            super(address);
            setConnectionLostTimeout(0); // the client's own ping keeps the socket alive
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                ClientHandshake request) throws InvalidDataException {
            if (!request.getResourceDescriptor().split("\\?")[0].equals("/login")) {
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no such path");
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        /** Checks the tokens: a socket of a known device gets the notifications pending for its user. */
        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String target = handshake.getResourceDescriptor();
            Map<String, String> q = new HashMap<>();
            for (String kv : target.contains("?") ? target.substring(target.indexOf('?') + 1).split("&") : new String[0]) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String token = q.get("pushToken");
            String deviceToken = q.get("deviceToken");
            if (token == null || token.isEmpty() || deviceToken == null || deviceToken.isEmpty()) {
                conn.close(4400, "pushToken and deviceToken required");
                return;
            }
            Device d = devices.get(token);
            if (d == null || !d.deviceToken.equals(deviceToken)) {
                conn.close(4401, "invalid push token");
                return;
            }
            conn.setAttachment(d);
            List<WebSocket> mine = conns.computeIfAbsent(d.user, k -> new CopyOnWriteArrayList<WebSocket>());
            for (WebSocket old : mine) {
                if (old.getAttachment() == d) {
                    old.closeConnection(CloseFrame.ABNORMAL_CLOSE, "replaced"); // the same device came back: its old socket is stale
                    mine.remove(old);
                }
            }
            mine.add(conn);
            if (debug) {
                System.out.println("[push] open " + d.user);
            }
            Map<String, JSONObject> p = pending.get(d.user);
            if (p != null) {
                synchronized (p) {
                    for (JSONObject f : p.values()) {
                        send(conn, d.showDigest ? f : digestless(f));
                    }
                }
            }
        }

        /** A text frame from the client: ping (answered with pong) or ack (ends a pending notification). */
        @Override
        public void onMessage(WebSocket conn, String s) {
            Device device = conn.getAttachment();
            if (device == null || !conn.isOpen()) {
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
                send(conn, control("pong", new JSONObject().fluentPut("reqId", m.getString("msgId"))));
            } else if ("ack".equals(m.getString("type")) && extras != null) {
                Map<String, JSONObject> p = pending.get(device.user);
                if (p != null) {
                    synchronized (p) {
                        p.remove(extras.getString("reqId"));
                    }
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Device device = conn.getAttachment();
            if (device != null) {
                connsOf(device.user).remove(conn);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                started.completeExceptionally(ex); // the port could not be bound
            } else if (debug) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            started.complete(null);
        }
    }
}
