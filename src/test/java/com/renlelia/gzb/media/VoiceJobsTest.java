package com.renlelia.gzb.media;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.media.MediaTestSupport.byId;
import static com.renlelia.gzb.chat.ChatTestSupport.byStanza;
import static com.renlelia.gzb.media.MediaTestSupport.el;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.view.chat.GzbVoiceRecorderView;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.TransferStatus;
import com.syvitec.sdk.chatmessage.VoiceMessage;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.message.VoiceMsgAutoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Voice messages against the backend replacement: press-to-speak on GzbVoiceRecorderView with the
 * host's microphone (the test writes the AMR frames the recorder would), sent as ChatActivity's callback
 * does; bob's voice arrives, is fetched and played through VoiceMsgAutoPlayer (MediaPlayer shadow).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest extends ChatTestCase {

    private String alice;

    @Before
    public void setUp() throws Exception {
        alice = env.jid("alice");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Hold to talk for two seconds, release: the recording is sent, acked, and bob gets a 2 s voice. */
    @Test
    public void recordedVoiceIsSent() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");

        VoiceMessage sent = record(2);
        assertNotNull("the recording was not sent", sent);
        await("uploaded and acked", () -> byId(sent.getId()) != null
                && byId(sent.getId()).getStatus() == BaseMessage.MessageStatus.SUCCESS);
        VoiceMessage got = (VoiceMessage) bob.awaitItem(sent.getStanzaId());
        assertEquals(2, got.getLength());
        assertEquals(new File(sent.getFilePath()).length(), got.getFileSize());
    }

    /** Bob's voice arrives, the bubble fetches it, and tapping it plays it to the end. */
    @Test
    public void receivedVoiceIsFetchedAndPlayed() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        // a sound on the replacement: alice's own recording, which bob sends back as his
        VoiceMessage up = record(3);
        VoiceMessage link = (VoiceMessage) bob.awaitItem(up.getStanzaId());

        MediaTestSupport.sendItem(bob, alice, "bv-1", "voice", el("id", link.getVoiceId()) + el("name", "bob.amr")
                + el("length", 3) + el("size", link.getFileSize()) + el("downloadURL", link.getVoiceUrl())
                + el("digest", link.getDigest()));
        await("voice message stored", () -> byStanza("bv-1") instanceof VoiceMessage);
        VoiceMessage in = (VoiceMessage) byStanza("bv-1");
        assertEquals(3, in.getLength());

        // GzbChatAdapter's voice holder: not on disk yet, so it fetches it
        GzbIMClient.getInstance().chatMessageModule().downloadVoice(in);
        await("fetched", () -> ((VoiceMessage) byId(in.getId())).getTransferStatus() == TransferStatus.FINISH);
        VoiceMessage ready = (VoiceMessage) byId(in.getId());
        assertArrayEquals(Files.readAllBytes(new File(up.getFilePath()).toPath()),
                Files.readAllBytes(new File(ready.getFilePath()).toPath()));

        // the host's decoder: the file plays for 3 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ready.getFilePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        VoiceMsgAutoPlayer player = VoiceMsgAutoPlayer.create();
        List<String> events = new CopyOnWriteArrayList<>();
        player.setOnEachVoicePlayStateListener(new VoiceMsgAutoPlayer.OnEachVoicePlayStateListener() {
            @Override
            public void onEachStart(MediaPlayer mp, VoiceMessage curVM) {
                events.add("start " + curVM.getId());
            }

            @Override
            public void onEachStop(MediaPlayer mp, VoiceMessage curVM, boolean onCompletion) {
                events.add("stop " + curVM.getId() + " " + onCompletion);
            }

            @Override
            public boolean onEachError(MediaPlayer mp, VoiceMessage curVM, int what, int extra) {
                events.add("error " + what);
                return true;
            }

            @Override
            public void onAllCompleted(MediaPlayer mp) {
                events.add("done");
            }
        });
        player.add(ready);
        player.play(ready);
        assertTrue(events.toString(), events.contains("start " + in.getId()));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(events.toString(), events.contains("stop " + in.getId() + " true"));
        assertTrue(events.toString(), !player.isPlaying());
        player.release();
    }

    /** Released with nothing recorded: nothing is sent, the permission hint shows, no empty file is left. */
    @Test
    public void nothingRecordedShowsPermissionHint() throws Exception {
        env.login("alice", "Alice@123");
        GzbVoiceRecorderView recorder = new GzbVoiceRecorderView(env.app);
        VoiceMsgAutoPlayer autoPlayer = VoiceMsgAutoPlayer.create();
        View button = new View(env.app);
        GzbVoiceRecorderView.GzbVoiceRecorderCallback sendIt = (path, length) -> fail("sent " + path);
        long t = SystemClock.uptimeMillis();
        recorder.handleTouchEvent(button, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0),
                sendIt, autoPlayer, null, 60L, TimeUnit.SECONDS);
        recorder.handleTouchEvent(button, MotionEvent.obtain(t, t + 2000L, MotionEvent.ACTION_UP, 10, 10, 0),
                sendIt, autoPlayer, null, 60L, TimeUnit.SECONDS);
        autoPlayer.release();
        assertEquals(env.app.getString(R.string.Recording_without_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(recorder.getVoiceFilePath()).exists());
    }

    /**
     * The press-to-speak button's touch handling (ChatActivity.onPressToSpeakBtnTouch) held for the
     * given seconds while the microphone fills the recorder's file; returns the message sent, or null.
     */
    private VoiceMessage record(int seconds) throws Exception {
        GzbVoiceRecorderView recorder = new GzbVoiceRecorderView(env.app);
        VoiceMsgAutoPlayer autoPlayer = VoiceMsgAutoPlayer.create();
        View button = new View(env.app);
        AtomicReference<VoiceMessage> sent = new AtomicReference<>();
        GzbVoiceRecorderView.GzbVoiceRecorderCallback sendIt = (path, length) -> {
            // ChatActivity's callback
            if (length > 0) {
                VoiceMessage message = ChatMessageFactory.generateSendVoice(ChatTestSupport.BOB_ID, path, length,
                        GzbConversationType.PRIVATE);
                GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                sent.set(message);
            }
        };
        long t = SystemClock.uptimeMillis();
        assertTrue(recorder.handleTouchEvent(button, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0),
                sendIt, autoPlayer, null, 60L, TimeUnit.SECONDS));
        microphone(new File(recorder.getVoiceFilePath()), seconds);
        assertTrue(recorder.handleTouchEvent(button, MotionEvent.obtain(t, t + seconds * 1000L, MotionEvent.ACTION_UP, 10, 10, 0),
                sendIt, autoPlayer, null, 60L, TimeUnit.SECONDS));
        autoPlayer.release();
        return sent.get();
    }

    /** The host's microphone: AMR-NB 12.2 kbit/s frames, 20 ms each, after the AMR header. */
    private static void microphone(File out, int seconds) throws Exception {
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            o.write("#!AMR\n".getBytes("US-ASCII"));
            byte[] frame = new byte[32];
            for (int i = 0; i < seconds * 50; i++) {
                frame[0] = 0x3c; // frame type 7 (12.2 kbit/s), quality bit
                for (int j = 1; j < frame.length; j++) {
                    frame[j] = (byte) (i * 31 + j);
                }
                o.write(frame);
            }
        }
    }
}
