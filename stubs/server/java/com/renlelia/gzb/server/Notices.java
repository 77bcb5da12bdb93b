/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.renlelia.gzb.server.Store.User;
import com.renlelia.gzb.server.Xml.El;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Urgent notices (je:x:notice): a notice published to a user is pushed to her sessions as a
 * jeEvent message and kept until she confirms it (checkUrgentNotice); getUrgentNotices lists
 * those she has not confirmed; a confirmation is passed on to her other sessions.
 */
final class Notices {
    static final String NS = "je:x:notice";

    private final Store store;
    private final XmppServer xmpp;
    /** Notices by user name, unconfirmed ones first in publishing order. */
    private final Map<String, List<El>> pending = new LinkedHashMap<>();
    /** Confirmed notice ids by user name. */
    private final Map<String, List<String>> confirmed = new LinkedHashMap<>();

    Notices(Store store, XmppServer xmpp) {
        this.store = store;
        this.xmpp = xmpp;
    }

    /** Publishes a notice to a user and pushes it to her sessions; returns its id. */
    String publish(String to, String fromName, String title, String alert) {
        synchronized (store) {
            return publish(store.user(to), fromName, title, alert);
        }
    }

    private String publish(User u, String fromName, String title, String alert) {
        String id = XmppServer.newId();
        El item = El.of("urgentNotice").e("noticeId", id).e("fromId", "system").e("fromType", "system")
                .e("fromName", fromName).e("title", title).e("alert", alert).e("sound", "default")
                .e("createTime", Store.iso(System.currentTimeMillis()));
        pending.computeIfAbsent(u.username, k -> new ArrayList<>()).add(item);
        xmpp.push("jemessage." + store.domain, store.jid(u.username), El.of("jeEvent", NS).add(item));
        return id;
    }

    /** Whether the user confirmed that notice. */
    boolean isConfirmed(String user, String noticeId) {
        synchronized (store) {
            return confirmed.getOrDefault(store.user(user).username, new ArrayList<String>()).contains(noticeId);
        }
    }

    /** Answers getUrgentNotices and checkUrgentNotice (under the store's lock, as Services calls it). */
    boolean handle(String me, El req, El out) {
        User u = store.user(me);
        List<El> mine = pending.computeIfAbsent(u.username, k -> new ArrayList<>());
        if (req.name.equals("getUrgentNotices")) {
            for (El n : mine) {
                El item = El.of("item");
                for (El c : n.children()) {
                    item.add(c.copy());
                }
                out.add(item);
            }
            return true;
        }
        if (!req.name.equals("checkUrgentNotice")) {
            return false;
        }
        String id = req.childText("noticeId");
        for (El n : new ArrayList<>(mine)) {
            if (n.childText("noticeId").equals(id)) {
                mine.remove(n);
                confirmed.computeIfAbsent(u.username, k -> new ArrayList<>()).add(id);
                xmpp.push("jemessage." + store.domain, store.jid(u.username), El.of("jeEvent", NS)
                        .add(El.of("urgentNoticeConfirmed").e("noticeId", id)));
                return true;
            }
        }
        return id != null && confirmed.getOrDefault(u.username, new ArrayList<String>()).contains(id);
    }
}
