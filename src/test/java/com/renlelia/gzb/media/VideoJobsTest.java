package com.renlelia.gzb.media;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.chat.ChatTestSupport.byStanza;
import static com.renlelia.gzb.media.MediaTestSupport.el;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.PlayVideoActivity;
import com.renlelia.gzb.ui.activity.RecordVideoActivity;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.view.PlayView;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.TransferStatus;
import com.syvitec.sdk.chatmessage.VideoMessage;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.dba.chatmessage.VideoMessageHelper;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Video messages against the backend replacement: a clip recorded in RecordVideoActivity (the host's
 * camera and recorder; its decoder supplies frame and duration) is confirmed in the preview and sent by
 * ChatActivity; bob's clip is downloaded and played in PlayVideoActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.Camcorder.class, HostCamera.Preview.class, HostCamera.Player.class})
public class VideoJobsTest extends ChatTestCase {

    private String alice;

    @Before
    public void setUp() throws Exception {
        alice = env.jid("alice");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(env.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        HostCamera.addBackCamera(env.app);
    }

    /**
     * The chat's "take video" menu item: record, confirm in the preview; the chat sends the clip, its row
     * shows, and bob gets a 4 s video with its thumbnail, both uploaded.
     */
    @Test
    public void recordedVideoIsSent() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, IntentUtils.openChat(env.app, ChatActivity.class,
                GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(ChatTestSupport.BOB_ID,
                        GzbIdType.PRIVATE, GzbConversationType.PRIVATE))).setup().get();
        ImagePickTest.tapExtendMenuItem(chat, chat.getString(R.string.take_video));
        ShadowActivity.IntentForResult record = shadowOf(chat).getNextStartedActivityForResult();
        Intent result = recordAndConfirm(record.intent, 4);
        shadowOf(chat).receiveResult(record.intent, Activity.RESULT_OK, result);
        String videoPath = result.getStringExtra(RecordVideoActivity.VIDEO_PATH);
        VideoMessage got = (VideoMessage) bob.awaitItem(null);
        String stanza = bob.find(null, "je:x:richMsg").getStanzaId();
        await("uploaded and acked", () -> byStanza(stanza) != null && byStanza(stanza).getStatus() == BaseMessage.MessageStatus.SUCCESS);
        RecyclerView list = chat.findViewById(R.id.chat_messages_list);
        assertNotNull("the video's row shows its play mark", ChatTestSupport.scrollToRow(list, row -> {
            View play = row.findViewById(R.id.video_play);
            return play != null && play.isShown() && play.getWidth() > 0 && play.getHeight() > 0;
        }));
        assertEquals(4, got.getVideoLength());
        assertEquals(new File(videoPath).length(), got.getVideoSize());
        assertEquals(640, got.getThumbnailWidth()); // the video size the fragment chose for the recorder
        assertEquals(480, got.getThumbnailHeight());
        assertTrue(got.getVideoUrl(), got.getVideoUrl().startsWith("https://127.0.0.1:" + env.server.httpsPort() + "/"));
        assertTrue(got.getThumbnailUrl(), got.getThumbnailUrl().startsWith("https://127.0.0.1:" + env.server.httpsPort() + "/"));
    }

    /** The camera permission granted, then the home key within a second: back on the screen, it records. */
    @Test
    public void leavingRightAfterGrantingTheCameraKeepsTheRecorder() throws Exception {
        env.login("alice", "Alice@123");
        shadowOf(env.app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<RecordVideoActivity> c = Robolectric.buildActivity(RecordVideoActivity.class,
                new Intent(env.app, RecordVideoActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
        shadowOf(env.app).grantPermissions(Manifest.permission.CAMERA);
        c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        c.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("recording shown", c.get().findViewById(R.id.record_btn));
        c.pause().stop().destroy();
    }

    /** The device turned while the preview shows: discarding the clip goes back to recording. */
    @Test
    public void discardingAfterRecreationGoesBackToRecording() throws Exception {
        env.login("alice", "Alice@123");
        ActivityController<RecordVideoActivity> c = record(new Intent(env.app, RecordVideoActivity.class)
                .putExtra(RecordVideoActivity.PARAM_IS_ONLY_SUPPORT_VIDEO, true), 3);
        assertNotNull("preview shown", c.get().findViewById(R.id.return_img));

        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ChatTestSupport.tapOnScreen(c.get().findViewById(R.id.return_img));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("recording shown", c.get().findViewById(R.id.record_btn));
        c.pause().stop().destroy();
    }

    /** Bob's clip: tapping it opens PlayVideoActivity, which downloads the clip and plays it. */
    @Test
    public void receivedVideoDownloadsAndPlays() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        // a clip on the replacement: alice's own, which bob sends back as his
        Intent result = recordAndConfirm(new Intent(env.app, RecordVideoActivity.class)
                .putExtra(RecordVideoActivity.PARAM_IS_ONLY_SUPPORT_VIDEO, true), 3);
        File clip = new File(result.getStringExtra(RecordVideoActivity.VIDEO_PATH));
        VideoMessage up = ChatMessageFactory.generateSendVideo(ChatTestSupport.BOB_ID, clip.getPath(),
                result.getStringExtra(RecordVideoActivity.THUMBNAIL_PATH), GzbConversationType.PRIVATE);
        up.setVideoLength(3);
        up.setThumbnailWidth(320);
        up.setThumbnailHeight(240);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(up, null);
        VideoMessage link = (VideoMessage) bob.awaitItem(up.getStanzaId());
        // alice's copy is gone from this device (as if sent from another): only the replacement has it
        byte[] original = Files.readAllBytes(clip.toPath());
        assertTrue(clip.delete());

        MediaTestSupport.sendItem(bob, alice, "bvid-1", "shortvideo", el("id", link.getVideoId())
                + el("size", link.getVideoSize()) + el("downloadURL", link.getVideoUrl()) + el("length", 3)
                + el("digest", link.getVideoDigest()) + el("thumbnailId", link.getThumbnailId())
                + el("thumbnailURL", link.getThumbnailUrl()) + el("thumbnailSize", link.getThumbnailSize())
                + el("thumbnailWidth", 320) + el("thumbnailHeight", 240));
        await("video message stored", () -> byStanza("bvid-1") instanceof VideoMessage);
        String id = byStanza("bvid-1").getId();

        // the bubble's tap: PlayVideoActivity.startActivity(activity, message, false)
        VideoMessage in = VideoMessageHelper.getVideoMessage(id);
        ActivityController<android.app.Activity> host = Robolectric.buildActivity(android.app.Activity.class).setup();
        PlayVideoActivity.startActivity(host.get(), in, false);
        Intent open = shadowOf(host.get()).getNextStartedActivity();
        assertNotNull(open);
        ActivityController<PlayVideoActivity> c = Robolectric.buildActivity(PlayVideoActivity.class, open).setup();
        await("downloaded", () -> VideoMessageHelper.getVideoMessage(id).getVideoTransferStatus() == TransferStatus.FINISH);
        VideoMessage done = VideoMessageHelper.getVideoMessage(id);
        assertArrayEquals(original, Files.readAllBytes(new File(done.getVideoPath()).toPath()));
        PlayView view = c.get().findViewById(R.id.playView);
        ShadowVideoView shadow = shadowOf(view);
        await("playing the download", () -> done.getVideoPath().equals(shadow.getVideoURIString())
                && shadow.getCurrentVideoState() == ShadowVideoView.START);
        c.pause().stop().destroy();
        host.pause().stop().destroy();
    }

    /** The record screen opens the back camera; its switch button opens the front one. */
    @Test
    public void switchButtonOpensTheOtherCamera() throws Exception {
        HostCamera.addFrontCamera(env.app);
        ActivityController<RecordVideoActivity> c = Robolectric.buildActivity(RecordVideoActivity.class,
                new Intent(env.app, RecordVideoActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", c.get().getLastCameraId());
        c.get().findViewById(R.id.switch_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", c.get().getLastCameraId());
        c.pause().stop().destroy();
    }

    /**
     * As on a phone before a person presses the shutter: the camera's thread has opened the device, then
     * configured the preview session that the open asks for.
     */
    private static void cameraReady() {
        for (int step = 0; step < 2; step++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("CameraBackground".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** Opens the record screen, holds the shutter for the given time while the camera records, releases it. */
    private static ActivityController<RecordVideoActivity> record(Intent open, int seconds) throws Exception {
        ActivityController<RecordVideoActivity> c = Robolectric.buildActivity(RecordVideoActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        cameraReady();
        new File(PATHConstant.THUMBNAIL_IMAGE_PATH).mkdirs();

        // hold the shutter: recording starts once the camera's session is configured
        View shutter = c.get().findViewById(R.id.record_btn);
        View switchCamera = c.get().findViewById(R.id.switch_camera);
        long t = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // held past a tap
        await("recording", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return switchCamera.getVisibility() == View.INVISIBLE;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        t = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle(); // the preview's player prepares the clip
        return c;
    }

    /**
     * RecordVideoActivity as ChatActivity opens it: the record fragment opens the host's camera, the
     * shutter is held for the given time while the camera records, the record fragment hands the clip
     * to the preview, the preview is confirmed: the activity's result.
     */
    private Intent recordAndConfirm(Intent open, int seconds) throws Exception {
        ActivityController<RecordVideoActivity> c = record(open, seconds);
        File clip = new File(HostCamera.Camcorder.lastClip);
        assertEquals(new File(PATHConstant.VIDEO_PATH), clip.getParentFile());
        ChatTestSupport.tapOnScreen(c.get().findViewById(R.id.ok_img));
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(c.get()).getResultIntent();
        assertNotNull(result);
        assertEquals(clip.getPath(), result.getStringExtra(RecordVideoActivity.VIDEO_PATH));
        assertEquals(seconds, result.getIntExtra(RecordVideoActivity.VIDEO_DURATION, 0));
        assertTrue(new File(result.getStringExtra(RecordVideoActivity.THUMBNAIL_PATH)).length() > 0);
        c.pause().stop().destroy();
        return result;
    }
}
