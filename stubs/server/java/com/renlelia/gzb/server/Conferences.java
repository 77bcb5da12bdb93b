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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SIP side of the backend: the cti service ({@code cti.D}, namespace {@code NS/cti}) that hands
 * each user the SIP settings, and the SBC the app's phone engine (stubs/native/ntxsip) registers
 * with and signals calls through. Real SIP is out of scope: the SBC speaks the engine's line
 * protocol ("VERB callId [argument]", see ntxsip.c) on plain TCP, keeps the registered accounts and
 * relays the call verbs between the two parties of each call, giving both the call's id (the callee
 * in the invite's extension data, the caller in the answer's: "cid=<id>", as the SDK reads it).
 * A user's SIP account is the mobile number of the data file.
 * <p>
 * Conferences ("createConference" and the requests that follow) are kept here with their members;
 * every change of a member or of the conference is pushed to the sessions of every member user
 * (the chairman included) as a {@code jeEvent} (conferenceMemberState, conferenceState,
 * conferenceOver) from {@code cti.D}: a member's SDK follows the conference it was called into
 * (ConfCallActivity's queryConference sets it current) and stores the finished one in its history.
 * <p>
 * Members are called in by the SBC once the conference starts: at once for a conference started
 * now, at its start time for an appointment (type 5, listed as booked, state 1, until then). A
 * member's phone (registered with its SIP account or its call number) gets an INVITE from the
 * chairman's number carrying the conference's "meet=" extension (as a conference server's invite
 * header), and its state follows the call: connected (3) on answer, hung up (4) on reject or bye.
 * A member with no phone registered yet is reached through the SBC's gateway: it stays being
 * called, and its phone is rung when it registers.
 */
final class Conferences {
    static final String NS_CTI = "http://ejiahe.com/eim/cti";

    private final Store store;
    private final XmppServer xmpp;
    private final ServerSocket sbc;
    /** Registered SIP account to its signalling link. */
    private final Map<String, Link> registered = new ConcurrentHashMap<>();
    /** Call id to {caller link, callee link}. */
    private final Map<String, Link[]> calls = new ConcurrentHashMap<>();
    /** Running conferences by serial number. */
    private final Map<String, Conf> confs = new ConcurrentHashMap<>();
    /**
     * The conferences and calls being recorded (CallRecords): this server's own objects for them
     * (compared by identity), so an ended conference or call drops out when it is let go.
     */
    private final java.util.Set<Object> recording =
            java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>()));
    /** Call id of the SBC's call-in leg to a member, to that member's leg. */
    private final Map<String, Leg> legs = new ConcurrentHashMap<>();
    /** Starts appointments at their start time. */
    private final java.util.concurrent.ScheduledExecutorService timer =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "conf-timer");
                t.setDaemon(true);
                return t;
            });
    private final AtomicInteger nextSerial = new AtomicInteger(8001);

    /** Member states and roles as the SDK numbers them (MemberState, MemberRole, ConfNotifyEvent). */
    static final int STATE_CALLING = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_HUNG_UP = 4;
    static final int STATE_DELETED = 5;
    static final int ROLE_NORMAL = 1;
    static final int ROLE_CHAIRMAN = 2;
    static final int EVENT_MUTE = 3;
    static final int EVENT_UNMUTE = 4;
    static final int EVENT_START_RECORD = 12;
    static final int EVENT_STOP_RECORD = 13;
    /** ConfType "5": a booked conference. */
    static final String TYPE_APPOINT = "5";
    /** ConfFinishStatus: a booked conference cancelled before it began, a conference ended by its chairman. */
    static final String FINISH_CANCEL = "0";
    static final String FINISH_DISSOLVE = "1";

    Conferences(Store store, String host, int sbcPort, XmppServer xmpp) throws IOException {
        this.store = store;
        this.xmpp = xmpp;
        sbc = new ServerSocket();
        sbc.setReuseAddress(true);
        sbc.bind(new InetSocketAddress(host, sbcPort));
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

    /** Whether the call is up at the SBC with the account as one of its parties. */
    boolean inCall(String callId, String account) {
        Link[] parties = callId == null ? null : calls.get(callId);
        return parties != null && !account.isEmpty() && (account.equals(parties[0].account) || account.equals(parties[1].account));
    }

    void stop() {
        try {
            sbc.close();
        } catch (IOException ignored) {
            // already closed
        }
        timer.shutdownNow();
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
            case "createConference":
                if (u == null || sipAccount(u).isEmpty()) {
                    return null;
                }
                Conf c = create(s, u, req);
                out.e("serialNumber", c.sn).e("conferenceId", c.id).e("confWireNumber", c.wire)
                        .e("chatRoomId", c.chatRoomId).add(c.participators());
                start(c);
                break;
            case "queryConference":
                Conf q = confs.get(req.childText("serialNumber"));
                for (Conf w : confs.values()) {
                    // an incoming conference call (ConfCallActivity) asks by the conference's SIP account
                    q = q == null && w.wire.equals(req.childText("conferenceSipAccount")) ? w : q;
                }
                if (q == null) {
                    return XmppServer.error(iq, "cancel", "item-not-found");
                }
                synchronized (q) {
                    out.e("serialNumber", q.sn).e("conferenceId", q.id).e("type", q.type).e("state", q.state())
                            .e("confWireNumber", q.wire).e("subject", q.subject).e("chairman", q.chairman)
                            .e("startTime", new SimpleDateFormat("yyyyMMddHHmm").format(new Date(q.start)))
                            .e("startTimeUTC", Store.iso(q.start)).e("chatRoomId", q.chatRoomId)
                            .e("version", q.version).add(q.participators());
                }
                break;
            case "queryConfExt":
                Conf x = confs.get(req.childText("serialNumber"));
                if (x == null) {
                    return XmppServer.error(iq, "cancel", "item-not-found");
                }
                out.e("serialNumber", x.sn).e("conferenceId", x.id).e("createTimeUTC", Store.iso(x.start))
                        .e("realStartTimeUTC", Store.iso(x.start)).e("muteStatus", x.muted ? 1 : 0)
                        .e("recordStatus", recording.contains(x) ? 1 : 0).e("mainVideoUser", -1);
                break;
            case "queryOwn":
                for (Conf o : confs.values()) {
                    // the chairman's conferences and those the user is invited to (a booked one
                    // shows in each member's list, with the cancel action for the chairman only)
                    if (o.chairman.equals(sipAccount(u)) || o.member(sipAccount(u)) != null) {
                        out.add(El.of("conference").e("serialNumber", o.sn).e("conferenceId", o.id)
                                .e("subject", o.subject).e("type", o.type).e("chairman", o.chairman).e("state", o.state())
                                .e("confWireNumber", o.wire).e("startTimeUTC", Store.iso(o.start))
                                .e("chatRoomId", o.chatRoomId).e("onlineCount", o.onlineCount()));
                    }
                }
                break;
            case "modifyParticipator":
            case "removeParticipator":
            case "delParticipator":
            case "controlConference":
            case "delConference":
                Conf t = confs.get(req.childText("serialNumber"));
                if (t == null || !t.chairman.equals(sipAccount(u))) {
                    return XmppServer.error(iq, "cancel", "not-allowed");
                }
                control(t, req);
                break;
            case "startCallRecord":
            case "stopCallRecord": { // the record state of a conference (its chairman's) or a call (its parties'): CallRecords
                Conf rc = confs.get(String.valueOf(req.childText("serialNumber")));
                Link[] rl = calls.get(String.valueOf(req.childText("callId")));
                return CallRecords.answer(iq, req, sipAccount(u), rc != null ? rc : rl,
                        rc != null ? rc.chairman : rl != null ? rl[0].account + " " + rl[1].account : "", recording,
                        on -> { if (rc != null) { pushState(rc, on ? EVENT_START_RECORD : EVENT_STOP_RECORD); } });
            }
            default:
                return null;
        }
        return XmppServer.extensionResult(iq, NS_CTI, out);
    }

    private Conf create(XmppServer.Session s, User chairman, El req) {
        Conf c = new Conf();
        c.sn = String.valueOf(nextSerial.getAndIncrement());
        c.id = XmppServer.newId();
        c.wire = "9" + c.sn;
        c.owner = s;
        c.chairman = sipAccount(chairman);
        c.subject = req.childText("subject") == null ? "" : req.childText("subject");
        c.type = req.childText("type") == null ? "0" : req.childText("type");
        c.chatRoomId = req.childText("chatRoomId") == null ? "" : req.childText("chatRoomId");
        c.start = System.currentTimeMillis();
        if (TYPE_APPOINT.equals(c.type)) {
            // ConfAppointmentActivity sends the start both as startTimeUTC and as local "yyyyMMdd00HHmm"
            long at = Store.parseTime(req.childText("startTimeUTC"));
            at = at < 0 ? localMinutes(req.childText("startTime")) : at;
            c.appointed = at > c.start;
            c.start = c.appointed ? at : c.start;
        }
        El ps = req.child("participators");
        for (El p : ps == null ? new ArrayList<El>() : ps.children("participator")) {
            String sip = p.attr("sipAccount", "");
            String num = sip.isEmpty() ? p.attr("callNumber", "") : unkeyed(number(sip));
            if (!num.isEmpty() && c.member(num) == null) {
                c.add(num, unkeyed(p.attr("callNumber", num)), p.attr("name", ""));
            }
        }
        if (c.member(c.chairman) == null) {
            c.add(c.chairman, c.chairman, chairman.name);
        }
        c.member(c.chairman).role = ROLE_CHAIRMAN;
        // every change counts, joining members included: the app's list (built before it had
        // member ids) sees the gap at the first state push and reloads it with queryConference
        c.version = c.members.size();
        confs.put(c.sn, c);
        return c;
    }

    /** A local "yyyyMMdd00HHmm" or "yyyyMMddHHmm" start time; -1 when empty or bad. */
    static long localMinutes(String text) {
        String t = text == null ? "" : text.trim();
        t = t.length() == 14 && t.startsWith("00", 8) ? t.substring(0, 8) + t.substring(10) : t;
        try {
            return t.matches("\\d{12}") ? new SimpleDateFormat("yyyyMMddHHmm").parse(t).getTime() : -1;
        } catch (java.text.ParseException e) {
            return -1;
        }
    }

    /** Starts a conference now, or an appointment at its start time (booked until then). */
    private void start(Conf c) {
        long wait = c.start - System.currentTimeMillis();
        if (c.appointed && wait > 0) {
            c.pending = timer.schedule(() -> {
                synchronized (c) {
                    if (!c.appointed || confs.get(c.sn) != c) {
                        return;
                    }
                    c.appointed = false;
                }
                callIn(c);
            }, wait, java.util.concurrent.TimeUnit.MILLISECONDS);
        } else {
            c.appointed = false;
            callIn(c);
        }
    }

    /** The SBC calls the members in (see ring). */
    private void callIn(Conf c) {
        for (Member m : c.members) {
            ring(c, m);
        }
    }

    /**
     * Rings a member still being called that has no call-in leg yet, when a phone is registered
     * with its SIP account or call number: an INVITE from the chairman's number with the
     * conference's "meet=" extension, which the member's state then follows.
     */
    private void ring(Conf c, Member m) {
        Link phone = registered.get(m.sip);
        phone = phone == null ? registered.get(m.callNumber) : phone;
        synchronized (c) {
            if (phone == null || c.appointed || m.state != STATE_CALLING || legs.values().stream().anyMatch(l -> l.member == m)) {
                return;
            }
            String id = "conf" + c.sn + "-" + m.id + "-" + nextSerial.getAndIncrement();
            legs.put(id, new Leg(c, m, phone));
            phone.send("INVITE " + id + " " + c.chairman + " meet=" + c.wire);
        }
    }

    /** A member's phone answered, refused or left the SBC's call-in leg. */
    private void onLeg(String id, String verb) {
        Leg leg = legs.get(id);
        if (leg == null) {
            return;
        }
        Member m = leg.member;
        if (verb.equals("ANSWER")) {
            leg.phone.send("ACK " + id);
            synchronized (leg.conf) {
                m.state = m.state == STATE_CALLING ? STATE_CONNECTED : m.state;
            }
            pushMember(leg.conf, m);
        } else if (verb.equals("REJECT") || verb.equals("BYE") || verb.equals("CANCEL")) {
            legs.remove(id);
            synchronized (leg.conf) {
                m.state = m.state == STATE_DELETED ? m.state : STATE_HUNG_UP;
            }
            pushMember(leg.conf, m);
        }
    }

    /** Ends the SBC's call-in leg to a member, if there is one: BYE once answered, else CANCEL. */
    private void hangUp(Member m) {
        for (Map.Entry<String, Leg> e : legs.entrySet()) {
            if (e.getValue().member == m && legs.remove(e.getKey()) != null) {
                e.getValue().phone.send((m.state == STATE_CONNECTED ? "BYE " : "CANCEL ") + e.getKey());
            }
        }
    }

    /** Applies a chairman's control request to a running conference and pushes the change. */
    private void control(Conf c, El req) {
        El p = req.child("participator");
        Member m = p == null ? null : c.byId(p.attr("id", ""));
        switch (req.name) {
            case "modifyParticipator":
                if (m != null) {
                    m.role = Integer.parseInt(p.attr("role", String.valueOf(ROLE_NORMAL)));
                    pushMember(c, m);
                }
                break;
            case "removeParticipator":
                if (m != null) {
                    hangUp(m);
                    m.state = STATE_HUNG_UP;
                    pushMember(c, m);
                }
                break;
            case "delParticipator":
                El ps = req.child("participators");
                for (El d : ps == null ? new ArrayList<El>() : ps.children("participator")) {
                    Member gone = c.byId(d.attr("id", ""));
                    if (gone != null) {
                        hangUp(gone);
                        gone.state = STATE_DELETED;
                        pushMember(c, gone);
                        c.members.remove(gone);
                    }
                }
                break;
            case "controlConference":
                El atts = req.child("attibutes");
                for (El a : atts == null ? new ArrayList<El>() : atts.children("att")) {
                    if ("ConfMute".equals(a.attr("name"))) {
                        c.muted = "1".equals(a.text());
                        pushState(c, c.muted ? EVENT_MUTE : EVENT_UNMUTE);
                    }
                }
                break;
            default: // delConference
                confs.remove(c.sn);
                if (c.pending != null) {
                    c.pending.cancel(false);
                }
                for (Member each : c.members) {
                    hangUp(each);
                }
                long now = System.currentTimeMillis();
                SimpleDateFormat minutes = new SimpleDateFormat("yyyyMMddHHmm");
                El over = El.of("conferenceOver").e("conferenceId", c.id).e("serialNumber", c.sn)
                        .e("chairman", c.chairman).e("confWireNumber", c.wire).e("subject", c.subject)
                        .e("startTime", minutes.format(new Date(c.start))).e("startTimeUTC", Store.iso(c.start))
                        .e("endTime", minutes.format(new Date(now))).e("durationSeconds", (now - c.start) / 1000)
                        .e("finishStatus", c.appointed ? FINISH_CANCEL : FINISH_DISSOLVE).add(c.participators());
                push(c, over);
        }
    }

    /** Conference-wide state change (mute, record ...) as conferenceState. */
    void pushState(Conf c, int event) {
        push(c, El.of("conferenceState").e("serialNumber", c.sn).e("conferenceId", c.id).e("state", event));
    }

    private void pushMember(Conf c, Member m) {
        El ev;
        synchronized (c) {
            c.version++;
            ev = El.of("conferenceMemberState").e("serialNumber", c.sn).e("conferenceId", c.id)
                    .e("onlineCount", c.onlineCount()).e("version", c.version).add(m.el());
        }
        push(c, ev);
    }

    /** Pushes a conference event to every session of the chairman and of each member user. */
    private void push(Conf c, El event) {
        java.util.Set<String> users = new java.util.LinkedHashSet<>();
        if (c.owner.user != null) {
            users.add(Store.bare(c.owner.user));
        }
        for (Member m : c.members) {
            if (m.jid != null) {
                users.add(m.jid);
            }
        }
        El ev = El.of("jeEvent", NS_CTI).add(event);
        for (String user : users) {
            xmpp.push("cti." + store.domain, user, ev);
        }
    }

    /** One conference: its chairman's SIP account and session, and its members. */
    private final class Conf {
        String sn;
        String id;
        String wire;
        String chairman;
        String subject;
        String type;
        String chatRoomId;
        long start;
        int version;
        boolean muted;
        /** A booked conference (appointment) whose start time has not come yet. */
        boolean appointed;
        java.util.concurrent.ScheduledFuture<?> pending;
        XmppServer.Session owner;
        final List<Member> members = new java.util.concurrent.CopyOnWriteArrayList<>();

        void add(String sip, String callNumber, String name) {
            Member m = new Member();
            m.id = members.size() + 1;
            m.sip = sip;
            m.callNumber = callNumber;
            m.name = name;
            synchronized (store) {
                for (User u : store.users.values()) {
                    if (sip.equals(sipAccount(u))) {
                        m.jid = store.jid(u.username);
                        m.mobile = u.mobile;
                        if (m.name.isEmpty()) {
                            m.name = u.name;
                        }
                    }
                }
            }
            members.add(m);
        }

        Member member(String sip) {
            for (Member m : members) {
                if (m.sip.equals(sip)) {
                    return m;
                }
            }
            return null;
        }

        Member byId(String id) {
            for (Member m : members) {
                if (String.valueOf(m.id).equals(id)) {
                    return m;
                }
            }
            return null;
        }

        int onlineCount() {
            int n = 0;
            for (Member m : members) {
                n += m.state == STATE_CONNECTED ? 1 : 0;
            }
            return n;
        }

        /** Conference state as ConfStatus numbers it: 1 booked, 0 started. */
        String state() {
            return appointed ? "1" : "0";
        }

        El participators() {
            El ps = El.of("participators");
            for (Member m : members) {
                ps.add(m.el());
            }
            return ps;
        }
    }

    /** A conference member, identified by its id within the conference. */
    private final class Member {
        int id;
        String sip;
        String callNumber;
        String name;
        String jid;
        String mobile = "";
        int role = ROLE_NORMAL;
        int state = STATE_CALLING;

        El el() {
            El p = El.of("participator").a("id", id).a("sipAccount", store.appKey.isEmpty() ? sip : store.appKey + "_" + sip)
                    .a("callNumber", callNumber).a("name", name).a("mobile", mobile)
                    .a("role", role).a("state", state);
            return jid == null ? p : p.a("jid", jid);
        }
    }

    /** The SBC's call-in leg of a conference member: the member's phone link. */
    private static final class Leg {
        final Conf conf;
        final Member member;
        final Link phone;

        Leg(Conf conf, Member member, Link phone) {
            this.conf = conf;
            this.member = member;
            this.phone = phone;
        }
    }

    /** A dialled number as the SBC routes it: "sip:6001@host" and "6001" both give "6001". */
    static String number(String dest) {
        String n = dest.startsWith("sip:") ? dest.substring(4) : dest;
        int at = n.indexOf('@');
        return at < 0 ? n : n.substring(0, at);
    }

    /** A number without the app key's prefix ("<appKey>_6001" gives "6001"). */
    private String unkeyed(String n) {
        String key = store.appKey + "_";
        return !store.appKey.isEmpty() && n.startsWith(key) ? n.substring(key.length()) : n;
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
                    for (Conf c : confs.values()) { // the gateway's calls to this phone
                        for (Member m : c.members) {
                            ring(c, m);
                        }
                    }
                    return;
                case "UNREGISTER":
                    registered.remove(id, this);
                    send("REG 200 0");
                    return;
                case "INVITE":
                    // the app dials a SIP account as "<appKey>_<number>" (GzbIdUtils.generateFullSipAcc), as create() reads it
                    Link callee = registered.get(unkeyed(number(arg)));
                    if (account == null) {
                        send("REJECT " + id + " 403");
                    } else if (callee == null) {
                        send("REJECT " + id + " 480");
                    } else {
                        calls.put(id, new Link[]{this, callee});
                        send("TRYING " + id);
                        // the call's id for the parties' cti requests (startCallRecord), as the invite's "cid=" item
                        callee.send("INVITE " + id + " " + account + " cid=" + id);
                    }
                    return;
                default:
                    if (legs.containsKey(id)) {
                        onLeg(id, verb);
                        return;
                    }
                    Link[] parties = calls.get(id);
                    if (parties == null) {
                        return;
                    }
                    Link other = parties[0] == this ? parties[1] : parties[0];
                    if (verb.equals("ANSWER")) { // the caller learns the call's id with the answer
                        arg = "cid=" + id;
                    }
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
