package com.renlelia.gzb.media;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.media.MediaTestSupport.byId;
import static com.renlelia.gzb.chat.ChatTestSupport.byStanza;
import static com.renlelia.gzb.media.MediaTestSupport.el;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.FileManagerActivity;
import com.renlelia.gzb.ui.activity.MySettingActivity;
import com.renlelia.gzb.ui.activity.MySwipeRefreshFileActivity;
import com.renlelia.gzb.adapter.myfile.MySendRecvFileListAdapter;
import com.renlelia.gzb.ui.fragment.myfile.MyRecvFileListFragment;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.im.GzbIMClient;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chat's file list (FileManagerActivity) and my files (MySwipeRefreshFileActivity) against the
 * backend replacement, with forward to carol and delete. Its own class (own JVM, fresh store).
 */
@RunWith(RobolectricTestRunner.class)
public class FileListTest extends ChatTestCase {

    /**
     * Bob's file is listed; selected, it is forwarded to carol through the member picker; deleting it
     * (delArchive to the replacement) takes it off the list and out of the store.
     */
    @Test
    public void chatFileListForwardsAndDeletesAFile() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        ChatTestSupport.Peer carol = env.peer("carol", "Carol@123");
        File original = MediaTestSupport.randomFile(new File(Environment.getExternalStorageDirectory(), "out2"), "minutes.txt", 20000);
        FileMessage up = ChatMessageFactory.generateSendFile(ChatTestSupport.BOB_ID, original.getPath(), GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(up, null);
        FileMessage link = (FileMessage) bob.awaitItem(up.getStanzaId());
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
        View[] row = new View[1];
        await("listed", () -> (row[0] = row(a.getWindow().getDecorView(), "shared-minutes.txt")) != null);

        ((CheckBox) row[0].findViewById(R.id.check_file_select)).setChecked(true);

        // the bottom bar's forward: picker, then ForwardMessageUtils' confirm dialog
        ((View) a.findViewById(R.id.file_manager_txt_file_forward).getParent()).performClick();
        forwardThroughPicker(a, "carol");
        assertForwarded(carol, link, "shared-minutes.txt");

        ((View) a.findViewById(R.id.file_manager_txt_file_delete).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await("deleted", () -> byId(id) == null
                && !ChatTestSupport.showsText(a.getWindow().getDecorView(), "shared-minutes.txt"));
        c.pause().stop().destroy();
    }

    /**
     * My files (MySwipeRefreshFileActivity, as the "me" page's my files entry starts it): dave's file is
     * in the received tab; ticked, it is forwarded to carol through the member picker, then deleted.
     * (The file comes from dave, so the chat list test's chat with bob keeps only its own files.)
     */
    @Test
    public void myFilesForwardsAndDeletesAReceivedFile() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer dave = env.peer("dave", "Dave@123");
        ChatTestSupport.Peer carol = env.peer("carol", "Carol@123");
        File original = MediaTestSupport.randomFile(new File(Environment.getExternalStorageDirectory(), "out3"), "budget.xlsx", 30000);
        FileMessage up = ChatMessageFactory.generateSendFile("dave", original.getPath(), GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(up, null);
        FileMessage link = (FileMessage) dave.awaitItem(up.getStanzaId());
        MediaTestSupport.sendItem(dave, env.jid("alice"), "bf-3", "sessionFile", el("id", link.getFileId())
                + el("name", "budget-2027.xlsx") + el("size", link.getFileSize()) + el("downloadURL", link.getFileUrl())
                + el("digest", link.getDigest()));
        await("file message stored", () -> byStanza("bf-3") instanceof FileMessage);
        String id = byStanza("bf-3").getId();

        // the "me" page's my files entry
        ActivityController<MySettingActivity> me = Robolectric.buildActivity(MySettingActivity.class).setup();
        com.renlelia.gzb.settings.MySettingTest.row(me.get(), R.id.my_files).performClick();
        Intent open = shadowOf(me.get()).getNextStartedActivity();
        assertEquals(MySwipeRefreshFileActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MySwipeRefreshFileActivity> c = Robolectric.buildActivity(MySwipeRefreshFileActivity.class, open).setup();
        MySwipeRefreshFileActivity a = c.get();
        View[] row = new View[1];
        await("listed in the received tab", () -> (row[0] = row(a.getWindow().getDecorView(), "budget-2027.xlsx")) != null);

        CheckBox tick = row[0].findViewById(R.id.check_file_select);
        assertTrue(tick.isEnabled());
        tick.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) a.findViewById(R.id.txt_choose_count)).getText().toString());

        ((View) a.findViewById(R.id.file_manager_txt_file_forward).getParent()).performClick();
        forwardThroughPicker(a, "carol");
        assertForwarded(carol, link, "budget-2027.xlsx");

        ((View) a.findViewById(R.id.file_manager_txt_file_delete).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await("deleted", () -> byId(id) == null
                && !ChatTestSupport.showsText(a.getWindow().getDecorView(), "budget-2027.xlsx"));
        c.pause().stop().destroy();
        me.pause().stop().destroy();
    }

    /**
     * My files' received tab shows the newest 50 files under their date rows; pulling it down loads the
     * older ones from the 50th file on, so all 55 received files are listed.
     */
    @Test
    public void myFilesPullLoadsTheOlderReceivedFiles() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer dave = env.peer("dave", "Dave@123");
        File original = MediaTestSupport.randomFile(new File(Environment.getExternalStorageDirectory(), "out4"), "notes.txt", 10000);
        FileMessage up = ChatMessageFactory.generateSendFile("dave", original.getPath(), GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(up, null);
        FileMessage link = (FileMessage) dave.awaitItem(up.getStanzaId());
        MediaTestSupport.sendItem(dave, env.jid("alice"), "bf-4", "sessionFile", el("id", link.getFileId())
                + el("name", "notes-0.txt") + el("size", link.getFileSize()) + el("downloadURL", link.getFileUrl())
                + el("digest", link.getDigest()));
        await("file message stored", () -> byStanza("bf-4") instanceof FileMessage);
        // 54 more received from dave, a minute apart
        FileMessage received = (FileMessage) byStanza("bf-4");
        for (int i = 1; i < 55; i++) {
            received.setId("bf-4-" + i);
            received.setStanzaId("bf-4-" + i);
            received.setFileName("notes-" + i + ".txt");
            received.setTimestamp(received.getTimestamp() - 60000L);
            BaseMessageHelper.insertBaseMessage(env.app, received);
        }

        ActivityController<MySwipeRefreshFileActivity> c = Robolectric.buildActivity(MySwipeRefreshFileActivity.class).setup();
        MyRecvFileListFragment tab = null;
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MyRecvFileListFragment) {
                tab = (MyRecvFileListFragment) f;
            }
        }
        MySendRecvFileListAdapter adapter = ReflectionHelpers.getField(tab, "mFileListAdapter");
        await("the newest 50 listed", () -> adapter.getFileCount() == 50);
        SwipeRefreshLayout pull = tab.getView().findViewById(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        await("all 55 listed", () -> adapter.getFileCount() == 55);
        c.pause().stop().destroy();
    }

    /**
     * The member picker the screen opened returns the user picked there (the picker hands back the
     * bundle it was given); ForwardMessageUtils' confirm dialog is then confirmed.
     */
    private static void forwardThroughPicker(Activity screen, String user) {
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("member picker opened", pick);
        GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(user, true));
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_data", pick.intent.getBundleExtra("extra_data")));
        await("confirm dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The peer gets a file message for the same stored file, under the name alice's copy has. */
    private static void assertForwarded(ChatTestSupport.Peer peer, FileMessage link, String name) {
        FileMessage got = (FileMessage) peer.awaitItem(null);
        assertEquals(name, got.getFileName());
        assertEquals(link.getFileId(), got.getFileId());
        assertEquals(link.getFileSize(), got.getFileSize());
        assertTrue(got.getFileUrl(), !got.getFileUrl().isEmpty());
    }

    /** The list row (the view holding the checkbox) that shows that text, the screen's file list scrolled to it. */
    private static View row(View root, String text) {
        if (root instanceof RecyclerView) {
            return root.isShown() ? ChatTestSupport.scrollToRow((RecyclerView) root,
                    r -> r.findViewById(R.id.check_file_select) != null && ChatTestSupport.showsText(r, text)) : null;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View r = row(((ViewGroup) root).getChildAt(i), text);
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}
