package com.renlelia.gzb.media;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jxmpp.jid.impl.JidCreate;

/** Helpers the media tests share: the peer's rich items, stored messages, test files. */
final class MediaTestSupport {

    private MediaTestSupport() {
    }

    /** The peer sends one rich item (the inner XML of {@code <item type=..>}) as the app's packet classes do. */
    static void sendItem(ChatTestSupport.Peer peer, String toJid, String id, String type, String inner) throws Exception {
        Message m = new Message(JidCreate.from(toJid));
        m.setStanzaId(id);
        m.setType(Message.Type.chat);
        m.addExtension(new ChatTestSupport.Raw("x", "je:x:richMsg", "<item type='" + type + "'>" + inner + "</item>"));
        m.addExtension(new ChatTestSupport.Raw("request", "urn:xmpp:receipts", ""));
        m.addExtension(new ChatTestSupport.Raw("jeEvent", "http://ejiahe.com/eim/jemessage/state",
                "<request/><isShowInRecent>true</isShowInRecent>"));
        peer.conn.sendStanza(m);
    }

    /** An element with escaped text. */
    static String el(String name, Object value) {
        return "<" + name + ">" + StringUtils.escapeForXml(String.valueOf(value)) + "</" + name + ">";
    }

    /** The stored message with that id, or null. */
    static BaseMessage byId(String id) {
        return BaseMessageHelper.getBaseMessageById(id);
    }

    /** Taps the list dialog's row with that title. */
    static void clickItem(MaterialDialog dialog, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < dialog.getItems().size(); i++) {
            if (title.contentEquals(dialog.getItems().get(i))) {
                View row = ChatTestSupport.scrollToRow(dialog.getRecyclerView(), i);
                if (row == null) {
                    throw new AssertionError("menu item " + title + " not shown");
                }
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title + " in " + dialog.getItems());
    }

    /** Writes size random bytes to dir/name. */
    static File randomFile(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }
}
