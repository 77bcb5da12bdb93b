package com.renlelia.gzb.media;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.media.MediaTestSupport.byId;
import static com.renlelia.gzb.chat.ChatTestSupport.byStanza;
import static com.renlelia.gzb.media.MediaTestSupport.el;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.model.MenuEntry;
import com.renlelia.gzb.ui.activity.FileSelectActivity;
import com.renlelia.gzb.ui.activity.MyFileActivity;
import com.renlelia.gzb.ui.activity.PlayVideoActivity;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.TransferStatus;
import com.syvitec.sdk.chatmessage.VideoMessage;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.dba.chatmessage.VideoMessageHelper;
import com.syvitec.sdk.im.GzbIMClient;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * Files in a 1:1 chat against the backend replacement: picked in FileSelectActivity from the SD card
 * the host offers, sent as ChatActivity does with the picker's result, uploaded and relayed to bob; bob's
 * file comes back and is downloaded, interrupted and resumed with a Range request, and listed in my files;
 * a received short video is kept under a file of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest extends ChatTestCase {

    private String alice;
    private File sdCard;

    @Before
    public void setUp() throws Exception {
        alice = env.jid("alice");
        // The host's removable SD card, where the picker starts
        sdCard = new File(Environment.getExternalStorageDirectory(), "sdcard1");
        sdCard.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageManager sm = (StorageManager) env.app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd1", sdCard, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
    }

    /** The picker's confirmation sends the file: uploaded to the replacement, ACKed, and bob gets its link. */
    @Test
    public void pickedFileIsUploadedAndReachesThePeer() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        File file = MediaTestSupport.randomFile(new File(sdCard, "docs"), "plan.pdf", 150000);

        String picked = pick(file, true);
        assertEquals(file.getPath(), picked);

        // ChatActivity.onActivityResult(FILE_WITH_DATA) for a file that is no mp4
        FileMessage sent = ChatMessageFactory.generateSendFile(ChatTestSupport.BOB_ID, picked, GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(sent, null);

        await("uploaded and acked", () -> byId(sent.getId()) != null
                && byId(sent.getId()).getStatus() == BaseMessage.MessageStatus.SUCCESS);
        assertEquals(TransferStatus.FINISH, FileMessageHelper.getFileMessage(sent.getId()).getTransferStatus());
        FileMessage got = (FileMessage) bob.awaitItem(sent.getStanzaId());
        assertEquals("plan.pdf", got.getFileName());
        assertEquals(150000, got.getFileSize());
        assertTrue(got.getFileUrl(), got.getFileUrl().startsWith("https://127.0.0.1:" + env.server.httpsPort() + "/"));
    }

    /** A file over the server's offline-file limit is refused by the picker: a notice, no result. */
    @Test
    public void fileOverTheSizeLimitIsRefused() throws Exception {
        env.login("alice", "Alice@123");
        long limit = Long.parseLong(com.syvitec.sdk.preference.SharePreHelper.getGeneralConfig(env.app,
                "plugin.eim.virtualFS.offline.maxUploadFileSize"));
        File big = new File(new File(sdCard, "big"), "huge.iso");
        big.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.setLength(limit + 1); // sparse: no disk used
        }
        assertNull(pick(big, false));
    }

    /** Bob's file arrives, downloads; a download cut off half way resumes from its bytes; cancelled, it downloads again; my files lists it. */
    @Test
    public void receivedFileDownloadsResumesAndIsListed() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        // a file on the replacement: alice's own upload, which bob then sends back as his
        File original = MediaTestSupport.randomFile(new File(sdCard, "out"), "data.bin", 300000);
        FileMessage up = ChatMessageFactory.generateSendFile(ChatTestSupport.BOB_ID, original.getPath(), GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(up, null);
        FileMessage link = (FileMessage) bob.awaitItem(up.getStanzaId());

        MediaTestSupport.sendItem(bob, alice, "bf-1", "sessionFile", el("id", link.getFileId())
                + el("name", "report.bin") + el("size", link.getFileSize()) + el("downloadURL", link.getFileUrl())
                + el("digest", link.getDigest()));
        await("file message stored", () -> byStanza("bf-1") instanceof FileMessage);
        String id = byStanza("bf-1").getId();
        assertEquals(BaseMessage.MessageDirection.RECEIVE, byStanza("bf-1").getDirection());

        // the file bubble's download button
        GzbIMClient.getInstance().chatMessageModule().receiveFileMessage(id);
        await("downloaded", () -> FileMessageHelper.getFileMessage(id).getTransferStatus() == TransferStatus.FINISH);
        File local = new File(FileMessageHelper.getFilePath(id));
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(local.toPath()));

        // paused half way: the transfer is cancelled and half of the bytes are on disk
        GzbIMClient.getInstance().chatMessageModule().cancelFileMessage(id);
        assertEquals(TransferStatus.CANCEL, FileMessageHelper.getFileMessage(id).getTransferStatus());
        try (RandomAccessFile raf = new RandomAccessFile(local, "rw")) {
            raf.setLength(original.length() / 2);
        }
        GzbIMClient.getInstance().chatMessageModule().resumeFileMessage(id);
        await("resumed", () -> FileMessageHelper.getFileMessage(id).getTransferStatus() == TransferStatus.FINISH);
        // the replacement honoured Range: the second half was written after the first
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(local.toPath()));

        // cancelled, then downloaded again from the start (the bubble's retry): a new copy beside the old one
        GzbIMClient.getInstance().chatMessageModule().cancelFileMessage(id);
        assertEquals(TransferStatus.CANCEL, FileMessageHelper.getFileMessage(id).getTransferStatus());
        GzbIMClient.getInstance().chatMessageModule().reDownloadFileMessage(id);
        await("downloaded again", () -> FileMessageHelper.getFileMessage(id).getTransferStatus() == TransferStatus.FINISH);
        File again = new File(FileMessageHelper.getFilePath(id));
        assertFalse(again.equals(local));
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(again.toPath()));

        // my files, received tab
        ActivityController<MyFileActivity> files = Robolectric.buildActivity(MyFileActivity.class).setup();
        RecyclerView list = files.get().findViewById(R.id.list_file_manager);
        String shownName = FileMessageHelper.getFileMessage(id).getFileName(); // the new copy's name
        await("listed in my files", () -> ChatTestSupport.showsText(list, shownName));
        files.pause().stop().destroy();
    }

    /** A file that arrives while my files is open is listed beside the one already shown. */
    @Test
    public void fileReceivedWhileMyFilesIsOpenIsListed() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        MediaTestSupport.sendItem(bob, alice, "bf-1", "sessionFile", el("id", "f1") + el("name", "first.bin")
                + el("size", 10) + el("downloadURL", "https://127.0.0.1/f1"));
        await("first stored", () -> byStanza("bf-1") instanceof FileMessage);
        ActivityController<MyFileActivity> files = Robolectric.buildActivity(MyFileActivity.class).setup();
        RecyclerView list = files.get().findViewById(R.id.list_file_manager);
        await("first listed", () -> ChatTestSupport.showsText(list, "first.bin"));

        MediaTestSupport.sendItem(bob, alice, "bf-2", "sessionFile", el("id", "f2") + el("name", "second.bin")
                + el("size", 10) + el("downloadURL", "https://127.0.0.1/f2"));
        await("second listed", () -> ChatTestSupport.showsText(list, "second.bin"));
        files.pause().stop().destroy();
    }

    /**
     * A received short video (its item carries no name) gets a file in the video folder as its path, not
     * the folder itself: the same clip received twice, the second bubble's tap (PlayVideoActivity.startActivity)
     * finds the first one's download and plays that file, where the folder would pass as the video.
     */
    @Test
    public void receivedShortVideoGetsAFileNotTheFolder() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        // a clip on the replacement: alice's own upload, which bob then sends back as a short video, twice
        File clip = MediaTestSupport.randomFile(new File(sdCard, "clips"), "clip.mp4", 80000);
        FileMessage up = ChatMessageFactory.generateSendFile(ChatTestSupport.BOB_ID, clip.getPath(), GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(up, null);
        FileMessage link = (FileMessage) bob.awaitItem(up.getStanzaId());
        String item = el("id", link.getFileId()) + el("size", link.getFileSize()) + el("downloadURL", link.getFileUrl())
                + el("length", 3) + el("digest", link.getDigest()) + el("thumbnailId", link.getFileId())
                + el("thumbnailURL", link.getFileUrl()) + el("thumbnailSize", link.getFileSize())
                + el("thumbnailWidth", 320) + el("thumbnailHeight", 240);
        MediaTestSupport.sendItem(bob, alice, "bv-1", "shortvideo", item);
        MediaTestSupport.sendItem(bob, alice, "bv-2", "shortvideo", item);
        await("both stored", () -> byStanza("bv-1") instanceof VideoMessage && byStanza("bv-2") instanceof VideoMessage);
        String first = byStanza("bv-1").getId();
        String second = byStanza("bv-2").getId();
        assertFalse(new File(VideoMessageHelper.getVideoPath(second)).isDirectory());

        // the first bubble's download
        GzbIMClient.getInstance().chatMessageModule().receiveVideoMessage(first);
        await("downloaded", () -> VideoMessageHelper.getVideoMessage(first).getVideoTransferStatus() == TransferStatus.FINISH);
        File local = new File(VideoMessageHelper.getVideoPath(first));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(local.toPath()));

        // the second bubble's tap
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        PlayVideoActivity.startActivity(host.get(), VideoMessageHelper.getVideoMessage(second), false);
        Intent play = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(local.getPath(), play.getStringExtra(PlayVideoActivity.VIDEO_PATH));
        assertFalse(play.getBooleanExtra(PlayVideoActivity.ISNEEDDOWNLOAD, false));
        host.pause().stop().destroy();
    }

    /**
     * Opens FileSelectActivity as ChatActivity's "file" menu does, goes into the SD card and the
     * file's folder, taps the file and confirms: the returned path, or null if the picker refused.
     */
    private String pick(File file, boolean expectConfirm) {
        Intent intent = new Intent(env.app, FileSelectActivity.class).putExtra("chat_with_id", ChatTestSupport.BOB_ID);
        ActivityController<FileSelectActivity> c = Robolectric.buildActivity(FileSelectActivity.class, intent).setup();
        FileSelectActivity a = c.get();
        ListView list = a.findViewById(R.id.file_list);
        tap(list, sdCard);
        tap(list, file.getParentFile());
        tap(list, file);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        if (!expectConfirm) {
            String text = dialog.getContentView().getText().toString();
            assertTrue(text, text.contains(com.renlelia.gzb.utils.FileManageUtils.convertSize(file.length() - 1)));
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent result = shadowOf(a).getResultIntent();
        boolean finished = a.isFinishing();
        c.pause().stop().destroy();
        if (!expectConfirm) {
            assertFalse(finished);
        }
        return result == null ? null : result.getStringExtra(FileSelectActivity.FILE_PATH);
    }

    /** The list scrolled to target's row, and a finger pressed and lifted on the row's middle on the window. */
    private static void tap(ListView list, File target) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (target.getPath().equals(((MenuEntry) list.getAdapter().getItem(i)).getSubtitle())) {
                android.view.View row = ChatTestSupport.scrollToRow(list, i);
                assertTrue("on screen: " + target, row != null);
                ChatTestSupport.tapOnScreen(row);
                return;
            }
        }
        throw new AssertionError("not listed: " + target);
    }
}
