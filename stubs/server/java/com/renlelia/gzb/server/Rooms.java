/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renlelia.gzb.server.Store.Room;
import com.renlelia.gzb.server.Store.User;
import com.renlelia.gzb.server.Xml.El;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Room logic beside Services' create/update/exit/delete: the admin handing the role to another
 * member (transferAdmin at jeconference.D, and when the admin leaves), and the room's QR code that
 * the settings screen opens (WebPages' /eim/client/pages, service ext.client.chatroom, actionKey
 * showQrCode).
 */
final class Rooms {
    private final Store store;
    private final XmppServer xmpp;

    Rooms(Store store, XmppServer xmpp) {
        this.store = store;
        this.xmpp = xmpp;
    }

    /**
     * {@code <transferAdmin><chatRoom jid/><user jid/></transferAdmin>}: only the admin may hand the
     * role on, and only to a member. Every member gets the transferAdmin event; false refuses it.
     */
    boolean transferAdmin(String me, String ns, El req) {
        El c = req.child("chatRoom");
        El u = req.child("user");
        Room r = c == null ? null : store.room(c.attr("jid"));
        String to = u == null ? "" : store.jid(Store.local(u.attr("jid", "")));
        if (r == null || !me.equals(r.admin) || !r.members.contains(to) || to.equals(me)) {
            return false;
        }
        handOver(r, me, to, ns);
        return true;
    }

    /** Makes {@code to} the room's admin and sends every member the transferAdmin event. */
    void handOver(Room r, String me, String to, String ns) {
        r.admin = to;
        r.modified = System.currentTimeMillis();
        El ev = El.of("transferAdmin").add(El.of("operator").a("jid", me))
                .add(El.of("chatRoom").a("jid", r.local + "@jeconference." + store.domain))
                .e("modificationDate", Store.iso(r.modified)).add(El.of("user").a("jid", to));
        for (String m : r.members) {
            xmpp.push("jeconference." + store.domain, m, El.of("jeEvent", ns).add(ev));
        }
    }

    /** The text a room's QR code holds: the room's XMPP URI, to join it. */
    static String qrText(String roomJid) {
        return "xmpp:" + roomJid + "?join";
    }

    /**
     * The body of WebPages' page for service ext.client.chatroom, actionKey showQrCode (the
     * properties GzbSimpleServiceModule.showChatRoomQrCode sends): the room's name and its QR code
     * as a PNG, for members of the room only.
     */
    static String qrPage(Store store, User user, JSONObject p) throws IOException {
        synchronized (store) {
            Room r = store.room(p.getString("chatroomId"));
            if (r == null || !r.members.contains(store.jid(user.username))) {
                return "<p id=\"refused\">not a member of this room</p>";
            }
            String jid = r.local + "@jeconference." + store.domain;
            return "<h3 id=\"room\" data-jid=\"" + jid + "\">" + Xml.esc(r.subject) + "</h3>"
                    + "<img id=\"qr\" src=\"data:image/png;base64," + qrPng(qrText(jid)) + "\"/>";
        }
    }

    private static String qrPng(String text) throws IOException {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }
}
