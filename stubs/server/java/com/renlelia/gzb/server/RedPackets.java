/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.renlelia.gzb.server.Xml.El;

/**
 * The red packet confirm at jeutils.D ({@code je:x:redpacket}): a user opened a packet,
 * {@code <received><user jid=sender/>[<chatRoom jid=room/>]<redPacket id=../></received>}.
 */
final class RedPackets {
    static final String NS = "je:x:redpacket";

    private RedPackets() {
    }

    /**
     * Accepts the confirm when the archives hold that packet from that sender to the user (or to
     * that room with the user in it) and tells the sender's sessions who opened it; false
     * otherwise.
     */
    static boolean received(Store store, XmppServer xmpp, String me, El req) {
        El user = req.child("user");
        El room = req.child("chatRoom");
        El packet = req.child("redPacket");
        Store.User sender = user == null ? null : store.user(user.attr("jid"));
        if (sender == null || packet == null || packet.attr("id") == null) {
            return false;
        }
        for (Store.Archive a : store.archivesOf(me)) {
            boolean where = room == null ? !a.room && a.receivers.contains(me)
                    : a.room && a.with.equals(Store.bare(room.attr("jid")));
            if (where && store.user(a.sender) == sender && carries(a.stanza, packet.attr("id"))) {
                El told = El.of("received").add(El.of("user").a("jid", me));
                if (room != null) {
                    told.add(El.of("chatRoom").a("jid", a.with));
                }
                told.add(El.of("redPacket").a("id", packet.attr("id")));
                xmpp.push("jeutils." + store.domain, a.sender, El.of("jeEvent", NS).add(told));
                return true;
            }
        }
        return false;
    }

    /** Whether a chat message carries the red packet item with that id. */
    private static boolean carries(El message, String id) {
        El x = message == null ? null : message.child("x", "je:x:richMsg");
        for (El item : x == null ? java.util.Collections.<El>emptyList() : x.children("item")) {
            if ("redPacket".equals(item.attr("type")) && id.equals(item.childText("id"))) {
                return true;
            }
        }
        return false;
    }
}
