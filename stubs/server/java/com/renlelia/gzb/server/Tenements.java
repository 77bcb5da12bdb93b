/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.renlelia.gzb.server.Store.Tenement;
import com.renlelia.gzb.server.Store.User;
import com.renlelia.gzb.server.Xml.El;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Companies users create themselves ({@code je:eim:org} at jeorganization.D): createTenement,
 * invite, cancelInvite, exitTenement and deleteTenement, in the wire form of the client's
 * organization packets (TenementCreateIQ, UserInviteIQ, ExitTenementIQ, DeleteTenementIQ) and its
 * OrgEventProvider. Members (the creator and the users invited; a data file company's users) are
 * kept per tenement in {@link Store#tenementMembers}, and getTenements lists a user's companies
 * from them; invited users and members are told through {@code <jeEvent xmlns="je:eim:org">} pushes.
 */
final class Tenements {
    static final String NS = "je:eim:org";

    private final Store store;
    private final XmppServer xmpp;

    Tenements(Store store, XmppServer xmpp) {
        this.store = store;
        this.xmpp = xmpp;
    }

    /** Answers one request of {@code me} (bare JID); false gives an error reply. */
    boolean handle(String me, String ns, El req, El out) {
        User u = store.user(me);
        if (!NS.equals(ns) || u == null) {
            return false;
        }
        switch (req.name) {
            case "createTenement":
                String name = req.childText("name") == null ? "" : req.childText("name").trim();
                if (name.isEmpty()) {
                    return false;
                }
                Tenement t = new Tenement();
                t.id = newId();
                t.name = name;
                t.shortName = name;
                t.superAdmin = u.username;
                t.admins.add(u.username);
                store.tenements.add(t);
                members(t.id).add(me);
                out.add(tenement(t));
                return true;
            case "invite":
                Tenement to = find(req);
                if (to == null || !to.admins.contains(u.username)) {
                    return false;
                }
                out.add(El.of("tenement").a("id", to.id));
                for (El c : req.children("user")) {
                    User v = c.attr("jid") != null ? store.user(c.attr("jid")) : store.byKey(c.attr("mobile"));
                    if (v == null) {
                        continue;
                    }
                    String jid = store.jid(v.username);
                    members(to.id).add(jid);
                    out.add(El.of("user").a("jid", jid));
                    xmpp.push("jeorganization." + store.domain, jid, El.of("jeEvent", NS).add(El.of("invite")
                            .add(El.of("admin").a("jid", me).a("name", u.name))
                            .add(El.of("tenement").a("id", to.id).a("name", to.name).a("creationDate", to.creationDate)
                                    .a("userCount", members(to.id).size()))));
                }
                return true;
            case "cancelInvite":
            case "exitTenement":
                Tenement left = find(req);
                User target = req.name.equals("exitTenement") ? u
                        : store.user(req.child("user") == null ? "" : req.child("user").attr("jid", ""));
                return left != null && target != null && !left.superAdmin.equals(target.username)
                        && (target == u || left.admins.contains(u.username))
                        && members(left.id).remove(store.jid(target.username));
            case "deleteTenement":
                Tenement gone = find(req);
                if (gone == null || !gone.superAdmin.equals(u.username)) {
                    return false;
                }
                store.tenements.remove(gone);
                for (String m : members(gone.id)) {
                    if (!m.equals(me)) {
                        xmpp.push("jeorganization." + store.domain, m, El.of("jeEvent", NS).add(El.of("deleteTenement")
                                .add(El.of("operator").a("jid", me)).add(El.of("tenement").a("id", gone.id))));
                    }
                }
                store.tenementMembers.remove(gone.id);
                return true;
            default:
                return false;
        }
    }

    /** The tenement a request names in its {@code <tenement id/>} child, or null. */
    private Tenement find(El req) {
        String id = req.child("tenement") == null ? null : req.child("tenement").attr("id");
        for (Tenement t : store.tenements) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** A new tenement id, unused by the data file's tenements and earlier creations. */
    private String newId() {
        long max = 300000;
        for (Tenement t : store.tenements) {
            try {
                max = Math.max(max, Long.parseLong(t.id));
            } catch (NumberFormatException e) {
                // ids that are not numbers take no part
            }
        }
        return String.valueOf(max + 1);
    }

    /** The members' bare JIDs; a data file company starts with its users. */
    Set<String> members(String tid) {
        return store.tenementMembers.computeIfAbsent(tid, k -> {
            Set<String> m = Collections.synchronizedSet(new LinkedHashSet<String>());
            for (User v : store.users.values()) {
                Tenement t = store.tenementOf(v);
                if (t != null && t.id.equals(k)) {
                    m.add(store.jid(v.username));
                }
            }
            return m;
        });
    }

    /** The tenement as getTenements writes it (the client's OrgProvider.processTenement). */
    private El tenement(Tenement t) {
        return El.of("tenement").a("id", t.id).a("version", t.version).e("name", t.name).e("shortName", t.shortName)
                .e("mainCorp", "false").e("status", "active").e("userCount", members(t.id).size())
                .e("creationDate", t.creationDate).e("icon", "").e("sipCode", "").e("showTopDepartment", "true")
                .e("fetchChild", "false").e("isVoiceGatawayEnabled", "false")
                .add(El.of("superAdmin").a("jid", store.jid(t.superAdmin)))
                .add(El.of("admin").a("jid", store.jid(t.superAdmin)));
    }
}
