package com.renlelia.gzb.media;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.chat.ChatTestSupport.byStanza;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.chat.QueryOnlyContentProvider;
import com.renlelia.gzb.ui.activity.CameraPhotoActivity;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.MultiImageSelectorActivity;
import com.renlelia.gzb.ui.activity.RecordVideoActivity;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.view.chat.ext.GzbExtMenuPagerView;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Pictures into a 1:1 chat as the extend menu gets them: picked from the gallery in MultiImageSelectorActivity,
 * or taken in RecordVideoActivity and confirmed in CameraPhotoActivity; either way bob receives the image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickTest extends ChatTestCase {

    private static File galleryPhoto;

    /** The chat's "image" menu item: the picker lists the media store's picture, a tap and commit return it, the chat sends it. */
    @Test
    public void pictureFromGalleryIsSent() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        galleryPhoto = photo(new File(Environment.getExternalStorageDirectory(), "DCIM"), "gallery.jpg");
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        ChatActivity chat = openChatWithBob();
        tapExtendMenuItem(chat, chat.getString(R.string.image));
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick.intent).setup().get();
        GridView grid = picker.findViewById(R.id.grid);
        await("gallery listed", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return grid.getAdapter().getCount() == 2;
        });
        // position 0 is the camera tile, 1 the picture
        grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
        picker.findViewById(R.id.btn_commit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        List<String> picked = shadowOf(picker).getResultIntent().getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
        assertEquals(1, picked.size());
        assertEquals(galleryPhoto.getPath(), picked.get(0));

        // the picker's result back to the chat: under the size limits ChatActivity sends it as an image
        shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertBobGets(bob);
    }

    /** A picture picked, then the camera tile: the picker is recreated while the camera app is in front; both come back. */
    @Test
    public void pickedPictureComesBackWithTheCameraPhotoAfterRecreation() throws Exception {
        env.login("alice", "Alice@123");
        galleryPhoto = photo(new File(Environment.getExternalStorageDirectory(), "DCIM"), "gallery.jpg");
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        ChatActivity chat = openChatWithBob();
        tapExtendMenuItem(chat, chat.getString(R.string.image));
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ActivityController<MultiImageSelectorActivity> picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick.intent).setup();
        GridView grid = picker.get().findViewById(R.id.grid);
        await("gallery listed", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return grid.getAdapter().getCount() == 2;
        });
        grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0)); // the camera tile
        Intent capture = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        picker.recreate();
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo(shot.getParentFile(), shot.getName());
        shadowOf(picker.get()).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(picker.get().isFinishing());
        List<String> picked = shadowOf(picker.get()).getResultIntent().getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
        assertEquals(Arrays.asList(galleryPhoto.getPath(), shot.getPath()), picked);
    }

    /** Opens the chat's extend menu with its "+" button and taps the entry with that label, as shown. */
    static void tapExtendMenuItem(ChatActivity chat, String label) {
        View more = chat.findViewById(R.id.btn_more);
        await("+ shown", more::isShown);
        more.performClick();
        View[] entry = new View[1];
        await(label + " shown", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)); // a frame passes: the menu lays out
            View menu = ChatTestSupport.first(chat.getWindow().getDecorView(), v -> v instanceof GzbExtMenuPagerView);
            entry[0] = menu == null ? null : ChatTestSupport.first(menu, v -> v instanceof TextView && v.isShown()
                    && label.contentEquals(((TextView) v).getText()) && v.getGlobalVisibleRect(new Rect()));
            return entry[0] != null;
        });
        View cell = entry[0];
        while (!(cell.getParent() instanceof GridView)) {
            cell = (View) cell.getParent();
        }
        GridView grid = (GridView) cell.getParent();
        int position = grid.getPositionForView(cell);
        assertTrue(grid.performItemClick(cell, position, grid.getItemIdAtPosition(position)));
    }

    /**
     * The "take video" menu item: RecordVideoActivity's photo is previewed in CameraPhotoActivity, confirm sends it.
     * The host gives RecordVideoActivity's TextureView no surface (so no frame for the shutter's tap to save):
     * its result is handed back as RecordVideoActivity.onReturnImage returns it.
     */
    @Test
    public void photoFromCameraIsSent() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        ChatActivity chat = openChatWithBob();
        tapExtendMenuItem(chat, chat.getString(R.string.take_video));
        ShadowActivity.IntentForResult record = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(RecordVideoActivity.class.getName(), record.intent.getComponent().getClassName());
        File shot = photo(new File(PATHConstant.IMAGE_SAVE), "IMG_1.jpg"); // where the shutter's tap saves it
        shadowOf(chat).receiveResult(record.intent, Activity.RESULT_OK,
                new Intent().putExtra(RecordVideoActivity.IMAGE_PATH, shot.getPath()));

        // onActivityResult(VIDEO_WITH_DATA) with image_path: CameraPhotoActivity.showPhoto(.., IMAGE_EDIT_WITH_DATA, ..)
        ShadowActivity.IntentForResult edit = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(CameraPhotoActivity.class.getName(), edit.intent.getComponent().getClassName());
        CameraPhotoActivity preview = Robolectric.buildActivity(CameraPhotoActivity.class, edit.intent).setup().get();
        await("photo decoded", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return preview.mBitmap != null;
        });
        ChatTestSupport.tapOnScreen(preview.findViewById(R.id.button_confirm));
        await("confirmed", preview::isFinishing);
        shadowOf(chat).receiveResult(edit.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertBobGets(bob);
    }

    /** A photo the preview did not take (camera_photo false) stays on disk when the user backs out. */
    @Test
    public void backingOutOfThePreviewKeepsAPhotoItDidNotTake() throws Exception {
        File picked = photo(new File(PATHConstant.IMAGE_SAVE), "IMG_2.jpg");
        Intent open = new Intent(env.app, CameraPhotoActivity.class)
                .putExtra(CameraPhotoActivity.IMAGE_SOURCE, picked.getPath())
                .putExtra(CameraPhotoActivity.CAMERA_PHOTO, false);
        CameraPhotoActivity preview = Robolectric.buildActivity(CameraPhotoActivity.class, open).setup().get();
        await("photo decoded", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return preview.mBitmap != null;
        });
        preview.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(preview.isFinishing());
        assertTrue(picked.exists());
    }

    private ChatActivity openChatWithBob() {
        return Robolectric.buildActivity(ChatActivity.class, IntentUtils.openChat(env.app, ChatActivity.class,
                GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(ChatTestSupport.BOB_ID,
                        GzbIdType.PRIVATE, GzbConversationType.PRIVATE))).setup().get();
    }

    /** Bob receives alice's image, uploaded to the replacement; alice's copy is acked. */
    private void assertBobGets(ChatTestSupport.Peer bob) {
        ImageMessage got = (ImageMessage) bob.awaitItem(null);
        String stanza = bob.find(null, "je:x:richMsg").getStanzaId();
        await("acked", () -> byStanza(stanza) != null && byStanza(stanza).getStatus() == BaseMessage.MessageStatus.SUCCESS);
        assertTrue(got.getWidth() > 0 && got.getHeight() > 0);
        assertTrue(got.getImageUrl(), got.getImageUrl().startsWith("https://127.0.0.1:" + env.server.httpsPort() + "/"));
    }

    /** A 640x480 noise photo as a camera would leave it. */
    private static File photo(File dir, String name) throws Exception {
        dir.mkdirs();
        int[] px = new int[640 * 480];
        Random r = new Random(name.hashCode());
        for (int i = 0; i < px.length; i++) {
            px[i] = 0xff000000 | r.nextInt(0xffffff);
        }
        Bitmap b = Bitmap.createBitmap(px, 640, 480, Bitmap.Config.ARGB_8888);
        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return f;
    }

    /** The device's media store, holding the one gallery picture. */
    public static class Gallery extends QueryOnlyContentProvider {

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Images.Media.DATA:
                        row[i] = galleryPhoto.getPath();
                        break;
                    case MediaStore.Images.Media.DISPLAY_NAME:
                        row[i] = galleryPhoto.getName();
                        break;
                    case MediaStore.Images.Media.DATE_ADDED:
                        row[i] = galleryPhoto.lastModified() / 1000L;
                        break;
                    case MediaStore.Images.Media.SIZE:
                        row[i] = galleryPhoto.length();
                        break;
                    default:
                        row[i] = null;
                }
            }
            c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }
}
