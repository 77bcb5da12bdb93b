/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.renlelia.gzb.server.Store.FriendApply;
import com.renlelia.gzb.server.Store.User;
import com.renlelia.gzb.server.Xml.El;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Friends and friend applications, {@code <jeExtension xmlns="je:eim:friend">} at
 * jeprivatecontact.D, in the wire form of the client's com.syvitec.sdk.smack.ext.friends packets.
 * Every change is pushed as {@code <jeEvent xmlns="je:eim:friend">}: the Received* form
 * (applyFriend, acceptFriend, ...) to the other user, the Do* form (doApplyFriend, ...) to all
 * sessions of the acting user, whose clients store the outcome from it.
 */
final class Friends {
    static final String NS = "je:eim:friend";

    private final Store store;
    private final XmppServer xmpp;

    Friends(Store store, XmppServer xmpp) {
        this.store = store;
        this.xmpp = xmpp;
    }

    /** Answers one friend request of {@code me} (bare JID); false gives an error reply. */
    boolean handle(String me, El req, El out) {
        switch (req.name) {
            case "addFriends":
                out.a("returnDetail", req.attr("returnDetail"));
                for (El u : req.children("user")) {
                    User v = store.user(u.attr("jid", ""));
                    boolean done = v != null && !store.jid(v.username).equals(me) && apply(me, store.jid(v.username));
                    out.add(El.of("user").a("jid", v == null ? u.attr("jid") : store.jid(v.username)).a("isDone", done));
                }
                for (El m : req.children("mobile")) {
                    User v = store.byKey(m.text());
                    if (v != null && !store.jid(v.username).equals(me)) {
                        apply(me, store.jid(v.username));
                    }
                }
                return true;
            case "cancelApplyFriend":
            case "acceptFriend":
            case "refuseFriend":
                User other = store.user(req.child("user") == null ? "" : req.child("user").attr("jid", ""));
                if (other == null) {
                    return false;
                }
                String jid = store.jid(other.username);
                boolean cancel = req.name.equals("cancelApplyFriend");
                FriendApply a = cancel ? find(me, jid) : find(jid, me);
                if (a == null || !a.status.equals("applying")) {
                    return false;
                }
                if (cancel) {
                    store.friendApplies.remove(a);
                } else {
                    a.status = req.name.equals("acceptFriend") ? "accept" : "refuse";
                    if (a.status.equals("accept")) {
                        friendsOf(me).add(jid);
                        friendsOf(jid).add(me);
                    }
                }
                notify(me, jid, req.name, "do" + Character.toUpperCase(req.name.charAt(0)) + req.name.substring(1), "");
                return true;
            case "deleteFriends":
                for (El u : req.children("user")) {
                    User f = store.user(u.attr("jid", ""));
                    if (f != null && friendsOf(me).remove(store.jid(f.username))) {
                        friendsOf(store.jid(f.username)).remove(me);
                        notify(me, store.jid(f.username), "deleteFriend", "doDeleteFriend", "");
                    }
                }
                return true;
            case "getFriends":
                List<String> all = new ArrayList<>(friendsOf(me));
                int start = intOr(req.attr("startIndex"), 0);
                int rows = intOr(req.attr("resultRows"), 1000);
                out.a("startIndex", start).a("resultRows", rows);
                for (String f : all.subList(Math.min(start, all.size()), Math.min(start + rows, all.size()))) {
                    out.add(El.of("user").a("jid", f));
                }
                return true;
            case "getFriendApplies":
                long since = Store.parseTime(req.attr("startTime"));
                String status = req.attr("applyStatus", "applying");
                for (FriendApply f : store.friendApplies) {
                    if (f.to.equals(me) && f.status.equals(status) && f.time >= since) {
                        out.add(El.of("apply").a("from", f.from).a("to", f.to).a("status", f.status)
                                .a("time", Store.iso(f.time)).a("checked", f.checked).e("desc", f.desc));
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * A check report (checkFriendApply) sent by a client to jeprivatecontact.D: the applications
     * are marked checked and the report goes on to the user's other sessions.
     */
    void checked(XmppServer.Session from, El event) {
        El check = event.child("checkFriendApply");
        if (check == null) {
            return;
        }
        synchronized (store) {
            for (El c : check.children("apply")) {
                FriendApply a = find(Store.bare(c.attr("from", "")), from.user);
                if (a != null) {
                    a.checked = true;
                }
            }
        }
        for (XmppServer.Session s : xmpp.sessions(from.user)) {
            if (s != from) {
                s.send(El.of("message").a("from", "jeprivatecontact." + store.domain).a("to", s.fullJid)
                        .a("id", XmppServer.newId()).add(El.of("jeEvent", NS).add(check.copy())));
            }
        }
    }

    /** Records an application from {@code me} to {@code to}; false when they are friends already. */
    private boolean apply(String me, String to) {
        if (friendsOf(me).contains(to)) {
            return false;
        }
        FriendApply a = find(me, to);
        if (a != null) {
            store.friendApplies.remove(a);
        }
        a = new FriendApply();
        a.from = me;
        a.to = to;
        store.friendApplies.add(a);
        notify(me, to, "applyFriend", "doApplyFriend", a.desc);
        return true;
    }

    /** The received event to the other user, the do-event to every session of the actor. */
    private void notify(String me, String other, String received, String done, String desc) {
        El toOther = El.of(received).add(El.of("user").a("jid", me));
        if (received.equals("applyFriend")) {
            toOther.e("desc", desc);
        }
        xmpp.push("jeprivatecontact." + store.domain, other, El.of("jeEvent", NS).add(toOther));
        xmpp.push("jeprivatecontact." + store.domain, me,
                El.of("jeEvent", NS).add(El.of(done).add(El.of("user").a("jid", other))));
    }

    private FriendApply find(String from, String to) {
        for (FriendApply a : store.friendApplies) {
            if (a.from.equals(from) && a.to.equals(to)) {
                return a;
            }
        }
        return null;
    }

    private Set<String> friendsOf(String bare) {
        return store.friends.computeIfAbsent(bare, k -> Collections.synchronizedSet(new LinkedHashSet<String>()));
    }

    private static int intOr(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
