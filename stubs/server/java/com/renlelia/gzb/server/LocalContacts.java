/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSONObject;
import com.renlelia.gzb.server.Xml.El;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Phone-contacts sync ({@code je:x:localContacts} at jeprivacy.D): the data file's "applySync"
 * entries ({"user", "operator", "from"}) ask a user's client to upload its phone's contacts, sent
 * as the applySync event when the user comes online until a sync is kept; the client's
 * {@code <sync><operator from jid/><version/><id/><downloadURL/></sync>} after its upload is kept
 * per user.
 */
final class LocalContacts {
    static final String NS = "je:x:localContacts";

    private final Store store;
    private final XmppServer xmpp;
    /** User bare JID -> the kept syncs: {id, downloadURL, operator from, operator jid}. */
    final Map<String, List<String[]>> syncs = new ConcurrentHashMap<>();

    LocalContacts(Store store, XmppServer xmpp) {
        this.store = store;
        this.xmpp = xmpp;
    }

    /** A user came online: the data file's open requests for that user go out as applySync events. */
    void online(String bare) {
        for (JSONObject a : store.applySync) {
            if (store.jid(store.account(a.getString("user"))).equals(bare) && !syncs.containsKey(bare)) {
                xmpp.push("jeprivacy." + store.domain, bare, El.of("jeEvent", NS).add(El.of("applySync").add(
                        El.of("operator").a("from", a.getString("from")).a("jid", store.jid(store.account(a.getString("operator")))))));
            }
        }
    }

    /** Keeps a sync; one without the uploaded file's address is refused. */
    boolean sync(String me, El req) {
        String url = req.childText("downloadURL");
        El op = req.child("operator");
        if (url == null || url.isEmpty()) {
            return false;
        }
        syncs.computeIfAbsent(me, k -> new ArrayList<String[]>()).add(new String[]{req.childText("id"), url,
                op == null ? "" : op.attr("from", ""), op == null ? "" : op.attr("jid", "")});
        return true;
    }
}
