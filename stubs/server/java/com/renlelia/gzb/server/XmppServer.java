/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.renlelia.gzb.server.Xml.El;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * XMPP over TCP: STARTTLS (required), SASL PLAIN, resource binding, session, empty roster, ping,
 * presence, and routing of chat messages with the server receipts the client expects. Custom IQs
 * go to {@link Services}.
 */
final class XmppServer {
    static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String NS_TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String NS_STREAMS = "urn:ietf:params:xml:ns:xmpp-streams";
    static final String NS_RECEIPTS = "urn:xmpp:receipts";
    static final String NS_DELAY = "urn:xmpp:delay";
    static final String NS_STATE = "http://ejiahe.com/eim/jemessage/state";

    final Store store;
    final Services services;
    /** The cti service and the SBC of the phone engine (started with the XMPP port). */
    Conferences conferences;
    /** The push WebSocket, for users without a session (set by GzbServer). */
    PushServer push;
    private final SSLContext ssl;
    private final boolean debug;
    private ServerSocket serverSocket;
    /** Bare JID to the bound sessions of that user. */
    final Map<String, List<Session>> online = new ConcurrentHashMap<>();
    private final Set<Session> all = ConcurrentHashMap.newKeySet();

    XmppServer(Store store, SSLContext ssl, HttpApi http, boolean debug) {
        this.store = store;
        this.ssl = ssl;
        this.debug = debug;
        this.services = new Services(store, this, http);
    }

    void start(String host, int port, int sbcPort) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(host, port));
        conferences = new Conferences(store, host, sbcPort, this);
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Session s = new Session(serverSocket.accept());
                    all.add(s);
                    Thread st = new Thread(s, "xmpp-session");
                    st.setDaemon(true);
                    st.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "xmpp-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        if (conferences != null) {
            conferences.stop();
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        for (Session s : all) {
            s.close();
        }
    }

    List<Session> sessions(String bare) {
        List<Session> l = online.get(Store.bare(bare));
        return l == null ? new ArrayList<Session>() : l;
    }

    /** Sends to a full JID's session, or to every session of a bare JID. */
    void deliver(String to, El stanza) {
        boolean full = to.indexOf('/') > 0;
        for (Session s : sessions(to)) {
            if (!full || s.fullJid.equals(to)) {
                s.send(stanza);
            }
        }
    }

    /** Sends a server push (message from a service) to all sessions of a user. */
    void push(String fromService, String toBare, El child) {
        for (Session s : sessions(toBare)) {
            s.send(El.of("message").a("from", fromService).a("to", s.fullJid).a("id", newId()).add(child.copy()));
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    static El error(El stanza, String type, String condition) {
        El r = El.of(stanza.name).a("type", "error").a("id", stanza.attr("id"))
                .a("from", stanza.attr("to")).a("to", stanza.attr("from"));
        return r.add(El.of("error").a("type", type).add(El.of(condition, NS_STANZAS)));
    }

    /** The result of a jeExtension request: payload in a jeExtension of namespace ns. */
    static El extensionResult(El iq, String ns, El payload) {
        return El.of("iq").a("type", "result").a("id", iq.attr("id")).a("from", iq.attr("to"))
                .a("to", iq.attr("from")).add(El.of("jeExtension", ns).add(payload));
    }

    static El delay(String from, long ms) {
        return El.of("delay", NS_DELAY).a("from", from).a("stamp", Store.iso(ms));
    }

    /** One client connection. */
    final class Session implements Runnable {
        private Socket socket;
        private Writer out;
        private Xml.StreamReader in;
        private boolean tls;
        String user;        // bare JID once authenticated
        String fullJid;     // once bound
        El presence;        // last broadcast presence
        private volatile boolean closed;
        private final Object writeLock = new Object();
        private final java.util.concurrent.atomic.AtomicBoolean closing = new java.util.concurrent.atomic.AtomicBoolean();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            open();
        }

        private void open() throws IOException {
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            in = new Xml.StreamReader(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
        }

        void sendRaw(String s) {
            boolean failed = false;
            synchronized (writeLock) {
                if (closed) {
                    return;
                }
                try {
                    if (debug) {
                        System.out.println("[xmpp] >> " + (fullJid != null ? fullJid : "?") + " " + s);
                    }
                    out.write(s);
                    out.flush();
                } catch (IOException e) {
                    failed = true;
                }
            }
            if (failed) {
                close();
            }
        }

        void send(El e) {
            sendRaw(e.toString());
        }

        @Override
        public void run() {
            try {
                El e;
                while (!closed && (e = in.next()) != null) {
                    if (in.isOpen(e)) {
                        streamOpened();
                        continue;
                    }
                    if (debug) {
                        System.out.println("[xmpp] << " + (fullJid != null ? fullJid : "?") + " " + e);
                    }
                    handle(e);
                }
                sendRaw("</stream:stream>");
            } catch (Exception ex) {
                if (debug && !closed) {
                    ex.printStackTrace();
                }
            } finally {
                close();
            }
        }

        private void streamOpened() {
            StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
            sb.append("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='")
                    .append(newId()).append("' from='").append(Xml.esc(store.domain))
                    .append("' version='1.0' xml:lang='en'>");
            El f = El.of("stream:features");
            if (!tls) {
                f.add(El.of("starttls", NS_TLS).add(El.of("required")));
            } else if (user == null) {
                f.add(El.of("mechanisms", NS_SASL).add(El.of("mechanism").t("PLAIN")));
            } else {
                f.add(El.of("bind", NS_BIND));
                f.add(El.of("session", NS_SESSION).add(El.of("optional")));
            }
            f.write(sb);
            sendRaw(sb.toString());
        }

        private void handle(El e) throws IOException {
            if (e.name.equals("starttls") && !tls) {
                sendRaw("<proceed xmlns='" + NS_TLS + "'/>");
                SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(socket,
                        socket.getInetAddress().getHostAddress(), socket.getPort(), true);
                s.setUseClientMode(false);
                s.startHandshake();
                socket = s;
                tls = true;
                open();
            } else if (e.name.equals("auth") && tls && user == null) {
                auth(e);
            } else if (user == null || !tls) {
                streamError("not-authorized");
            } else if (e.name.equals("iq")) {
                e.a("from", fullJid != null ? fullJid : user);
                iq(e);
            } else if (fullJid == null) {
                streamError("not-authorized");
            } else if (e.name.equals("message")) {
                e.a("from", fullJid);
                message(e);
            } else if (e.name.equals("presence")) {
                e.a("from", fullJid);
                presence(e);
            }
        }

        private void auth(El e) {
            String user = null;
            if ("PLAIN".equals(e.attr("mechanism"))) {
                try {
                    String[] p = new String(Base64.getDecoder().decode(e.text()), StandardCharsets.UTF_8).split("\u0000", -1);
                    if (p.length == 3 && store.checkPassword(Store.local(p[1]), p[2])) {
                        user = store.jid(store.user(p[1]).username);
                    }
                } catch (IllegalArgumentException ignored) {
                    // bad base64: not authorized
                }
            }
            if (user == null) {
                sendRaw("<failure xmlns='" + NS_SASL + "'><not-authorized/></failure>");
            } else {
                this.user = user;
                sendRaw("<success xmlns='" + NS_SASL + "'/>");
            }
        }

        void streamError(String condition) {
            sendRaw("<stream:error><" + condition + " xmlns='" + NS_STREAMS + "'/></stream:error></stream:stream>");
            close();
        }

        void close() {
            if (!closing.compareAndSet(false, true)) {
                return;
            }
            synchronized (writeLock) {
                closed = true;
            }
            all.remove(this);
            if (fullJid != null) {
                List<Session> l = online.get(user);
                if (l != null) {
                    l.remove(this);
                }
                if (presence != null) {
                    broadcastPresence(El.of("presence").a("type", "unavailable").a("from", fullJid));
                }
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }

        // ---- IQ --------------------------------------------------------------------------

        private void iq(El iq) {
            String to = iq.attr("to");
            String type = iq.attr("type", "");
            El child = iq.first();
            if (type.equals("result") || type.equals("error")) {
                if (to != null && to.indexOf('/') > 0 && !Store.bare(to).equals(user)) {
                    deliver(to, iq);
                }
                return;
            }
            if (child == null) {
                send(error(iq, "modify", "bad-request"));
                return;
            }
            El result = El.of("iq").a("type", "result").a("id", iq.attr("id")).a("to", iq.attr("from"))
                    .a("from", to);
            if (child.name.equals("bind") && child.ns().equals(NS_BIND) && fullJid == null) {
                bind(iq, child, result);
                return;
            }
            if (fullJid == null) {
                send(error(iq, "auth", "not-authorized"));
                return;
            }
            boolean toServer = to == null || to.equals(store.domain) || Store.bare(to).equals(user);
            if (!toServer && to.endsWith("." + store.domain) && to.indexOf('@') < 0) {
                El reply = to.startsWith("cti.") && conferences != null ? conferences.handle(this, iq, child)
                        : services.handle(this, iq, child);
                send(reply != null ? reply : error(iq, "cancel", "service-unavailable"));
                return;
            }
            if (!toServer && to.indexOf('/') > 0 && !sessions(to).isEmpty()) {
                deliver(to, iq);
                return;
            }
            String ns = child.ns();
            if (toServer && (ns.equals(NS_SESSION) || ns.equals("urn:xmpp:ping"))) {
                send(result);
            } else if (toServer && ns.equals("jabber:iq:roster") && type.equals("get")) {
                send(result.add(El.of("query", "jabber:iq:roster")));
            } else if (ns.equals("http://jabber.org/protocol/disco#info") && type.equals("get")) {
                El q = El.of("query", ns).a("node", child.attr("node"));
                q.add(El.of("identity").a("category", to == null || to.equals(store.domain) ? "server" : "account")
                        .a("type", to == null || to.equals(store.domain) ? "im" : "registered"));
                for (String f : new String[]{ns, "urn:xmpp:ping", NS_RECEIPTS}) {
                    q.add(El.of("feature").a("var", f));
                }
                send(result.add(q));
            } else {
                send(error(iq, "cancel", "service-unavailable"));
            }
        }

        private void bind(El iq, El bind, El result) {
            String res = bind.childText("resource");
            if (res == null || res.isEmpty()) {
                res = "r" + newId();
            }
            String full = user + "/" + res;
            for (Session old : sessions(user)) {
                if (old.fullJid.equals(full)) {
                    old.streamError("conflict");
                }
            }
            fullJid = full;
            online.computeIfAbsent(user, k -> new CopyOnWriteArrayList<Session>()).add(this);
            send(result.a("from", null).add(El.of("bind", NS_BIND).e("jid", full)));
        }

        // ---- presence ----------------------------------------------------------------------

        private void presence(El p) {
            String to = p.attr("to");
            if (to != null && !to.equals(store.domain)) {
                deliver(to, p);
                return;
            }
            boolean coming = presence == null;
            presence = "unavailable".equals(p.attr("type")) ? null : p.copy();
            WebPages.deviceSeen(store, user, p);
            broadcastPresence(p);
            if (coming && presence != null) {
                services.localContacts.online(user);
            }
        }

        private void broadcastPresence(El p) {
            Set<String> subs = store.subscribers.get(user);
            if (subs == null) {
                return;
            }
            for (String s : subs) {
                deliver(s, p.copy().a("to", s));
            }
        }

        // ---- messages ----------------------------------------------------------------------

        private void message(El m) {
            String to = m.attr("to", "");
            if (m.attr("id") == null) {
                m.a("id", newId());
            }
            String toBare = Store.bare(to);
            if (m.child("received", NS_RECEIPTS) != null && m.child("x") == null && m.child("body") == null) {
                return; // the server itself confirms delivery
            }
            if (toBare.equals("jemessage." + store.domain)) {
                readState(m);
            } else if (toBare.endsWith("@jeconference." + store.domain)) {
                roomMessage(m, toBare);
            } else if (toBare.endsWith("@jepublic." + store.domain)) {
                synchronized (store) {
                    services.publicAccounts.publish(this, m, toBare);
                }
            } else if (toBare.endsWith("@" + store.domain) && store.user(toBare) != null) {
                chat(m, toBare);
            } else if (toBare.indexOf('@') < 0 && toBare.endsWith(store.domain)) {
                if (m.child("jeEvent", Friends.NS) != null) {
                    new Friends(store, XmppServer.this).checked(this, m.child("jeEvent", Friends.NS));
                }
                ack(m, System.currentTimeMillis()); // service messages (e.g. apply checks)
            } else {
                send(error(m, "cancel", "item-not-found"));
            }
        }

        /** The server receipt: same id, carries the archive time as delay. */
        void ack(El m, long ms) {
            send(El.of("message").a("from", store.domain).a("to", fullJid).a("id", m.attr("id"))
                    .add(El.of("received", NS_RECEIPTS).a("id", m.attr("id")))
                    .add(delay(store.domain, ms)));
        }

        El stamped(El m, String from, long ms) {
            El c = m.copy();
            El old = c.child("delay", NS_DELAY);
            if (old != null) {
                c.remove(old);
            }
            c.a("from", from);
            return c.add(delay(store.domain, ms));
        }

        private boolean hasContent(El m) {
            for (El c : m.children()) {
                if (!c.name.equals("request") && !c.name.equals("jeEvent") && !c.name.equals("delay")
                        && !c.ns().startsWith("http://jabber.org/protocol/chatstates")) {
                    return true;
                }
            }
            return false;
        }

        private void chat(El m, String toBare) {
            long now = System.currentTimeMillis();
            chat(m, stamped(m, fullJid, now), user, toBare, now);
        }

        /**
         * A message of sender (the user, or a public account in a consultation) to toBare: archived,
         * acked, sent to toBare's sessions and the sender's other ones, pushed when toBare has none.
         */
        void chat(El m, El copy, String sender, String toBare, long now) {
            if (hasContent(m)) {
                Store.Archive a = new Store.Archive();
                a.id = m.attr("id");
                a.sender = sender;
                a.with = toBare;
                a.receivers.add(toBare);
                a.time = now;
                a.stanza = copy.copy().a("xmlns", "jabber:client");
                store.archive(a);
            }
            ack(m, now);
            for (Session s : sessions(toBare)) {
                if (s != this) {
                    s.send(copy);
                }
            }
            if (!toBare.equals(user)) {
                for (Session s : sessions(sender)) {
                    if (s != this) {
                        s.send(copy);
                    }
                }
                if (push != null && hasContent(m) && sessions(toBare).isEmpty()) {
                    push.message(toBare, copy, null);
                }
            }
        }

        private void roomMessage(El m, String roomJid) {
            Store.Room room = store.room(roomJid);
            if (room == null || !room.members.contains(user)) {
                send(error(m, "cancel", "not-allowed"));
                return;
            }
            long now = System.currentTimeMillis();
            El copy = stamped(m, roomJid + "/" + Store.local(user), now).a("to", roomJid);
            if (hasContent(m)) {
                Store.Archive a = new Store.Archive();
                a.id = m.attr("id");
                a.sender = user;
                a.with = roomJid;
                a.room = true;
                a.receivers.addAll(room.members);
                a.receivers.remove(user);
                a.processed.add(user);
                a.time = now;
                a.stanza = copy.copy().a("xmlns", "jabber:client");
                store.archive(a);
            }
            ack(m, now);
            for (String member : room.members) {
                for (Session s : sessions(member)) {
                    if (s != this) {
                        s.send(copy);
                    }
                }
                if (push != null && hasContent(m) && !member.equals(user) && sessions(member).isEmpty()) {
                    push.message(member, copy, room);
                }
            }
        }

        /** Read state reported to jemessage.D: mark archives processed and tell the senders. */
        private void readState(El m) {
            long now = System.currentTimeMillis();
            El ev = m.child("jeEvent", NS_STATE);
            El p = ev == null ? null : ev.child("processed");
            if (p != null) {
                List<Store.Archive> marked = services.markProcessed(user, p);
                El sync = El.of("jeEvent", NS_STATE).add(p.copy());
                for (Session s : sessions(user)) {
                    if (s != this) {
                        s.send(El.of("message").a("from", "jemessage." + store.domain).a("to", s.fullJid)
                                .a("id", newId()).add(sync.copy()));
                    }
                }
                Map<String, El> bySender = new java.util.LinkedHashMap<>();
                for (Store.Archive a : marked) {
                    if (!a.room) {
                        bySender.computeIfAbsent(a.sender, k -> El.of("markRead")).add(El.of("message").a("id", a.id)
                                .a("type", "message").a("unRead", "0").a("timestamp", Store.iso(now)).a("with", user));
                    }
                }
                for (Map.Entry<String, El> en : bySender.entrySet()) {
                    push("jemessage." + store.domain, en.getKey(), El.of("jeEvent", NS_STATE).add(en.getValue()));
                }
                if (push != null && !marked.isEmpty()) {
                    Set<String> peers = new java.util.LinkedHashSet<>();
                    for (Store.Archive a : marked) {
                        peers.add(Store.peerOf(a, user));
                    }
                    push.read(user, peers); // the user's push sockets drop those notifications
                }
            }
            if (m.child("request", NS_RECEIPTS) != null || p != null) {
                ack(m, now);
            }
        }
    }
}
