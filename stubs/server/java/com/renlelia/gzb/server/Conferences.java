/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.renlelia.gzb.server.Store.User;
import com.renlelia.gzb.server.Xml.El;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SIP side of the backend: the cti service ({@code cti.D}, namespace {@code NS/cti}) that hands
 * each user the SIP settings, and the SBC the app's phone engine (stubs/native/ntxsip) registers
 * with and signals calls through. Real SIP is out of scope: the SBC speaks the engine's line
 * protocol ("VERB callId [argument]", see ntxsip.c) on plain TCP, keeps the registered accounts and
 * relays the call verbs between the two parties of each call. A user's SIP account is the mobile
 * number of the data file.
 */
final class Conferences {
    static final String NS_CTI = "http://ejiahe.com/eim/cti";

    private final Store store;
    private final ServerSocket sbc;
    /** Registered SIP account to its signalling link. */
    private final Map<String, Link> registered = new ConcurrentHashMap<>();
    /** Call id to {caller link, callee link}. */
    private final Map<String, Link[]> calls = new ConcurrentHashMap<>();

    Conferences(Store store, String host) throws IOException {
        this.store = store;
        sbc = new ServerSocket();
        sbc.setReuseAddress(true);
        sbc.bind(new InetSocketAddress(host, Integer.getInteger("gzb.server.sbc-port", 0)));
        Thread t = new Thread(() -> {
            while (!sbc.isClosed()) {
                try {
                    Thread lt = new Thread(new Link(sbc.accept()), "sbc-link");
                    lt.setDaemon(true);
                    lt.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "sbc-accept");
        t.setDaemon(true);
        t.start();
    }

    /** The SBC's TCP port. */
    int sbcPort() {
        return sbc.getLocalPort();
    }

    void stop() {
        try {
            sbc.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Link l : registered.values()) {
            l.close();
        }
    }

    /** The SIP account of a user (the mobile number), or "" for none. */
    static String sipAccount(User u) {
        return u == null || u.mobile == null ? "" : u.mobile;
    }

    /** Answers a cti IQ, or returns null for service-unavailable. */
    El handle(XmppServer.Session s, El iq, El ext) {
        El req = ext.first();
        if (!ext.name.equals("jeExtension") || req == null || !NS_CTI.equals(ext.ns())) {
            return null;
        }
        El out = El.of(req.name);
        User u = store.user(s.user);
        switch (req.name) {
            case "getPrivacySipConfig":
                String acc = sipAccount(u);
                if (acc.isEmpty()) {
                    return null;
                }
                String host = sbc.getInetAddress().getHostAddress();
                out.e("sipAccount", acc).e("authAccount", acc).e("password", u.password).e("callPrefix", "")
                        .e("sipPort", sbcPort()).e("sipServer", store.domain)
                        .e("sbcServer", host + "(TLS:" + sbcPort() + ",TCP:" + sbcPort() + ")")
                        .e("state", "active").e("speechCodec", "").e("useDTMFInnerFlag", "false")
                        .e("conferenceEnabled", "true").e("conferenceVideoEnabled", "false").e("videoEnabled", "true");
                break;
            default:
                return null;
        }
        return El.of("iq").a("type", "result").a("id", iq.attr("id")).a("from", iq.attr("to"))
                .a("to", iq.attr("from")).add(El.of("jeExtension", NS_CTI).add(out));
    }

    /** A dialled number as the SBC routes it: "sip:6001@host" and "6001" both give "6001". */
    static String number(String dest) {
        String n = dest.startsWith("sip:") ? dest.substring(4) : dest;
        int at = n.indexOf('@');
        return at < 0 ? n : n.substring(0, at);
    }

    /** One engine's signalling link. */
    private final class Link implements Runnable {
        private final Socket socket;
        private String account;

        Link(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String line) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] p = line.trim().split(" ");
                    if (p.length >= 2) {
                        handle(p[0], p[1], p.length > 2 ? p[2] : "");
                    }
                }
            } catch (IOException e) {
                // link closed
            } finally {
                if (account != null) {
                    registered.remove(account, this);
                }
                close();
            }
        }

        private void handle(String verb, String id, String arg) {
            switch (verb) {
                case "REGISTER":
                    if (!knownAccount(id)) {
                        send("REG 404 0");
                        return;
                    }
                    account = id;
                    registered.put(id, this);
                    send("REG 200 3600");
                    return;
                case "UNREGISTER":
                    registered.remove(id, this);
                    send("REG 200 0");
                    return;
                case "INVITE":
                    Link callee = registered.get(number(arg));
                    if (account == null) {
                        send("REJECT " + id + " 403");
                    } else if (callee == null) {
                        send("REJECT " + id + " 480");
                    } else {
                        calls.put(id, new Link[]{this, callee});
                        send("TRYING " + id);
                        callee.send("INVITE " + id + " " + account);
                    }
                    return;
                default:
                    Link[] parties = calls.get(id);
                    if (parties == null) {
                        return;
                    }
                    Link other = parties[0] == this ? parties[1] : parties[0];
                    other.send(arg.isEmpty() ? verb + " " + id : verb + " " + id + " " + arg);
                    if (verb.equals("REJECT") || verb.equals("CANCEL") || verb.equals("BYE")) {
                        calls.remove(id);
                    }
            }
        }
    }

    private boolean knownAccount(String acc) {
        synchronized (store) {
            for (User u : store.users.values()) {
                if (acc.equals(sipAccount(u))) {
                    return true;
                }
            }
        }
        return false;
    }
}
