package com.renlelia.gzb.media;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.media.MediaTestSupport.byId;
import static com.renlelia.gzb.media.MediaTestSupport.byStanza;
import static com.renlelia.gzb.media.MediaTestSupport.el;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.FileManagerActivity;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichMsgEvent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chat's file list (FileManagerActivity) against the backend replacement. Its own class (own JVM,
 * fresh store), so the list holds only this chat's two files.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {

    private ChatTestSupport env;

    @Before
    public void setUp() throws Exception {
        env = new ChatTestSupport();
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    /** Bob's file is listed; selecting it and deleting it (delArchive to the replacement) takes it off the list and out of the store. */
    @Test
    @Config(qualifiers = "w360dp-h1600dp") // a screen tall enough to show the chat's sent and received files
    public void chatFileListShowsAndDeletesAFile() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        File original = MediaTestSupport.randomFile(new File(Environment.getExternalStorageDirectory(), "out2"), "minutes.txt", 20000);
        FileMessage up = ChatMessageFactory.generateSendFile(ChatTestSupport.BOB_ID, original.getPath(), GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(up, null);
        await("bob has the link", () -> bob.find(up.getStanzaId(), "je:x:richMsg") != null);
        FileMessage link = (FileMessage) ((RichMsgEvent) bob.find(up.getStanzaId(), "je:x:richMsg")
                .getExtension("x", "je:x:richMsg")).getBaseMessageList().get(0);
        MediaTestSupport.sendItem(bob, env.jid("alice"), "bf-2", "sessionFile", el("id", link.getFileId())
                + el("name", "shared-minutes.txt") + el("size", link.getFileSize()) + el("downloadURL", link.getFileUrl())
                + el("digest", link.getDigest()));
        await("file message stored", () -> byStanza("bf-2") instanceof FileMessage);
        String id = byStanza("bf-2").getId();

        // the chat settings' "files" entry
        Intent open = new Intent(env.app, FileManagerActivity.class).putExtra("chat_with_id", ChatTestSupport.BOB_ID)
                .putExtra("conversation", env.conversationWith(env.jid("bob")));
        ActivityController<FileManagerActivity> c = Robolectric.buildActivity(FileManagerActivity.class, open).setup();
        FileManagerActivity a = c.get();
        await("listed", () -> MediaTestSupport.showsText(a.getWindow().getDecorView(), "shared-minutes.txt"));

        View row = row(a.getWindow().getDecorView(), "shared-minutes.txt");
        ((CheckBox) row.findViewById(R.id.check_file_select)).setChecked(true);
        ((View) a.findViewById(R.id.file_manager_txt_file_delete).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await("deleted", () -> byId(id) == null
                && !MediaTestSupport.showsText(a.getWindow().getDecorView(), "shared-minutes.txt"));
        c.pause().stop().destroy();
    }

    /** The list row (the view holding the checkbox) that shows that text. */
    private static View row(View root, String text) {
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            if (g.findViewById(R.id.check_file_select) != null && MediaTestSupport.showsText(g, text)
                    && g.getParent() instanceof RecyclerView) {
                return g;
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = row(g.getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }
}
