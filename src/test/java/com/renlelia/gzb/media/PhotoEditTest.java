package com.renlelia.gzb.media;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.PhotoEditor2Activity;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.im.GzbIMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Photo editing from the image browser's "edit": PhotoEditor2Activity opens the picture with the pen
 * (red) selected, a stroke is drawn on the board, and "save to album" writes the edited picture, or
 * "forward" sends it to the member picked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditTest extends ChatTestCase {

    @Test
    public void strokeDrawnOnPhotoIsSaved() throws Exception {
        env.login("alice", "Alice@123");
        ActivityController<PhotoEditor2Activity> c = openAndDraw();
        PhotoEditor2Activity editor = c.get();

        // "save" then "save to album"
        editor.findViewById(R.id.btn_save).performClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        MediaTestSupport.clickItem(menu, env.app.getString(R.string.save_to_album));
        await("saved and closed", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return editor.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        File[] saved = new File(PATHConstant.IMAGE_SAVE).listFiles((d, n) -> n.startsWith("PhotoEdit_"));
        assertNotNull(saved);
        assertEquals(1, saved.length);

        Bitmap edited = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(400, edited.getWidth());
        assertEquals(300, edited.getHeight());
        int red = 0;
        for (int px = 0; px < 400; px++) {
            int c0 = edited.getPixel(px, 150);
            if (Color.red(c0) > 180 && Color.blue(c0) < 120) {
                red++;
            }
        }
        assertTrue("red stroke pixels on the middle row: " + red, red > 100);
        c.pause().stop().destroy();
    }

    /** "save" then "forward": the edited picture goes as an image message to the member picked, bob. */
    @Test
    public void strokeDrawnOnPhotoIsSent() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        ActivityController<PhotoEditor2Activity> c = openAndDraw();
        PhotoEditor2Activity editor = c.get();

        editor.findViewById(R.id.btn_save).performClick();
        MediaTestSupport.clickItem((MaterialDialog) ShadowDialog.getLatestDialog(), env.app.getString(R.string.forward));
        await("saved, member picker opened", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(editor).peekNextStartedActivityForResult() != null;
        });
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        // the picker is given the edited picture, saved beside the album's
        File edited = new File(pick.intent.getBundleExtra("extra_data").getString("message_id"));
        assertEquals(new File(PATHConstant.IMAGE_SAVE), edited.getParentFile());
        assertTrue(edited.getName(), edited.getName().startsWith("PhotoEdit_") && edited.length() > 0);
        // the picker's pick: bob; it hands back the bundle it was given
        GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(ChatTestSupport.BOB_ID, true));
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_data", pick.intent.getBundleExtra("extra_data")));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        ImageMessage got = (ImageMessage) bob.awaitItem(null);
        Message m = bob.find(null, "je:x:richMsg");
        assertEquals(400, got.getWidth());
        assertEquals(300, got.getHeight());
        assertEquals(edited.length(), got.getFileSize());
        assertTrue(got.getImageUrl(), got.getImageUrl().startsWith("https://127.0.0.1:" + env.server.httpsPort() + "/"));
        await("acked", () -> ChatTestSupport.byStanza(m.getStanzaId()) != null
                && ChatTestSupport.byStanza(m.getStanzaId()).getStatus() == BaseMessage.MessageStatus.SUCCESS);
        c.pause().stop().destroy();
    }

    /**
     * A photo opened from the image browser's "edit" in PhotoEditor2Activity (the pen, red, is
     * selected), with a stroke drawn across the middle of the board.
     */
    private ActivityController<PhotoEditor2Activity> openAndDraw() throws Exception {
        File[] old = new File(PATHConstant.IMAGE_SAVE).listFiles((d, n) -> n.startsWith("PhotoEdit_"));
        for (File f : old == null ? new File[0] : old) { // an earlier test's edits
            assertTrue(f.delete());
        }
        File photo = new File(Environment.getExternalStorageDirectory(), "sky.png");
        Bitmap sky = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        sky.eraseColor(0xff2060c0);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            sky.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // ImagePagerBrowserActivity's "edit" menu entry
        ActivityController<Activity> browser = Robolectric.buildActivity(Activity.class).setup();
        PhotoEditor2Activity.startActivityForResult(browser.get(), 1, photo.getPath());
        ActivityController<PhotoEditor2Activity> c = Robolectric.buildActivity(PhotoEditor2Activity.class,
                shadowOf(browser.get()).getNextStartedActivityForResult().intent).setup();
        PhotoEditor2Activity editor = c.get();
        View board = editor.findViewById(R.id.ps_board);
        await("picture laid out on the board", () -> board.getWidth() > 0 && board.getHeight() > 0);

        View ps = editor.findViewById(R.id.ps_view);
        int[] at = new int[2];
        board.getLocationInWindow(at);
        int[] psAt = new int[2];
        ps.getLocationInWindow(psAt);
        float x0 = at[0] - psAt[0] + board.getWidth() * 0.2f;
        float x1 = at[0] - psAt[0] + board.getWidth() * 0.8f;
        float y = at[1] - psAt[1] + board.getHeight() * 0.5f;
        long t = SystemClock.uptimeMillis();
        ps.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            ps.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        ps.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        browser.pause().stop().destroy();
        return c;
    }
}
