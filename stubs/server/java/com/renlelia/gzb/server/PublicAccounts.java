/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renlelia.gzb.server.Xml.El;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Public account subscriptions (namespace http://ejiahe.com/eim/public). Each user starts
 * subscribed to the data file's accounts that don't say {@code "subscribed": false}; subscribe
 * and unSubscribe change that and push createPublicAccount / delPublicAccount to the user's
 * sessions, as the app's PublicAccountEventProvider reads them.
 */
final class PublicAccounts {
    static final String NS = "http://ejiahe.com/eim/public";

    private final Store store;
    private final XmppServer xmpp;
    private final Services services;
    /** Subscribed account ids by user name. */
    private final Map<String, Set<String>> subscribed = new HashMap<>();
    /** The last subscriber who wrote to each account, by account id: an admin's answer goes there. */
    private final Map<String, String> askers = new HashMap<>();

    PublicAccounts(Store store, XmppServer xmpp, Services services) {
        this.store = store;
        this.xmpp = xmpp;
        this.services = services;
    }

    private Set<String> of(String me) {
        return subscribed.computeIfAbsent(me, k -> {
            Set<String> s = new LinkedHashSet<>();
            for (JSONObject pa : store.publicAccounts) {
                if (!Boolean.FALSE.equals(pa.getBoolean("subscribed"))) {
                    s.add(pa.getString("id"));
                }
            }
            return s;
        });
    }

    /** Whether the user follows that account (getPublicAccounts lists only those). */
    boolean isSubscribed(String me, JSONObject pa) {
        return of(me).contains(pa.getString("id"));
    }

    /**
     * A message to an account. One that an admin (the data file's "admins") sends with a
     * {@code <jeEvent><pushMessage>} (news, articles) is acknowledged, kept for the account's
     * history page and sent from the account to every subscriber's sessions. Any other message is
     * a consultation (every account is interactive): a subscriber's goes from the account, with the
     * asker as resource, to the admins; an admin's goes from the account to the asker it names by
     * resource, else to the account's last asker. Both are kept and pushed as chat messages.
     */
    void publish(XmppServer.Session from, El m, String accountJid) {
        El ev = m.child("jeEvent", NS);
        String id = Store.local(accountJid);
        for (JSONObject pa : store.publicAccounts) {
            if (!pa.getString("id").equals(id)) {
                continue;
            }
            long now = System.currentTimeMillis();
            if (ev == null && isAdmin(pa, from.user)) {
                String to = m.attr("to", "");
                String asker = to.indexOf('/') > 0 ? store.jid(store.account(to.substring(to.indexOf('/') + 1))) : askers.get(id);
                if (asker != null) {
                    from.chat(m, from.stamped(m, accountJid, now).a("to", asker), accountJid, asker, now);
                    return;
                }
            } else if (ev == null && of(from.user).contains(id) && pa.getJSONArray("admins") != null) {
                askers.put(id, from.user);
                for (Object admin : pa.getJSONArray("admins")) {
                    String adminJid = store.jid(store.account((String) admin));
                    from.chat(m, from.stamped(m, accountJid + "/" + Store.local(from.user), now).a("to", adminJid), accountJid, adminJid, now);
                }
                return;
            }
            if (ev == null || ev.child("pushMessage") == null || !isAdmin(pa, from.user)) {
                break;
            }
            from.ack(m, now);
            store.pushed.computeIfAbsent(id, k -> new ArrayList<>()).add(ev.child("pushMessage").childText("content"));
            for (Store.User u : store.users.values()) {
                String jid = store.jid(u.username);
                if (!of(jid).contains(id)) {
                    continue;
                }
                for (XmppServer.Session s : xmpp.sessions(jid)) {
                    s.send(El.of("message").a("from", accountJid).a("to", s.fullJid).a("id", XmppServer.newId())
                            .add(ev.copy()));
                }
            }
            return;
        }
        from.send(XmppServer.error(m, "auth", "forbidden"));
    }

    private boolean isAdmin(JSONObject pa, String bareJid) {
        JSONArray admins = pa.getJSONArray("admins");
        for (int i = 0; admins != null && i < admins.size(); i++) {
            if (store.account(admins.getString(i)).equals(Store.local(bareJid))) {
                return true;
            }
        }
        return false;
    }

    /** searchPublicAccount: the accounts open to subscription, without the followed ones when asked. */
    boolean search(String me, El req, El out) {
        boolean filter = "true".equals(req.childText("filterSubscribed"));
        for (JSONObject pa : store.publicAccounts) {
            if (!(filter && isSubscribed(me, pa))) {
                out.add(services.publicAccount(pa));
            }
        }
        return true;
    }

    /** subscribe / unSubscribe of {@code <publicAccount jid=.../>}. */
    boolean subscribe(String me, El req, El out) {
        boolean on = req.name.equals("subscribe");
        for (El c : req.children("publicAccount")) {
            String id = Store.local(c.attr("jid", ""));
            for (JSONObject pa : store.publicAccounts) {
                if (!pa.getString("id").equals(id)) {
                    continue;
                }
                El ev = El.of("jeEvent", NS);
                if (on && of(me).add(id)) {
                    ev.add(El.of("createPublicAccount").add(services.publicAccount(pa)));
                } else if (!on && of(me).remove(id)) {
                    ev.add(El.of("delPublicAccount").add(El.of("publicAccount").a("jid", c.attr("jid"))));
                } else {
                    continue;
                }
                xmpp.push("jepublic." + store.domain, me, ev);
            }
        }
        return true;
    }
}
