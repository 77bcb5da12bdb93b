package com.renlelia.gzb.media;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.media.MediaTestSupport.byId;
import static com.renlelia.gzb.chat.ChatTestSupport.byStanza;
import static com.renlelia.gzb.media.MediaTestSupport.el;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.renlelia.gzb.adapter.ImageBrowserAdapter;
import com.renlelia.gzb.ui.activity.ImagePagerBrowserActivity;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.utils.glide.ThumbnailType;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.constant.PATHConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Images in a 1:1 chat against the backend replacement: a picked picture is sent with the thumbnail made
 * on the device, bob gets its link; bob's picture arrives, its thumbnail is fetched, and the image browser
 * opens it and saves it to the album.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageJobsTest extends ChatTestCase {

    private String alice;

    @Before
    public void setUp() throws Exception {
        alice = env.jid("alice");
    }

    /** ChatActivity's PICTURE_WITH_DATA: the picture and its thumbnail are uploaded, the message is acked and relayed. */
    @Test
    public void pickedImageIsSentWithThumbnail() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        File photo = photo("sent.jpg");

        ImageMessage sent = ChatMessageFactory.generateSendImage(ChatTestSupport.BOB_ID, photo.getPath(), false, GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(sent, null);

        await("uploaded and acked", () -> byId(sent.getId()) != null
                && byId(sent.getId()).getStatus() == BaseMessage.MessageStatus.SUCCESS);
        ImageMessage got = (ImageMessage) bob.awaitItem(sent.getStanzaId());
        assertEquals(1200, got.getWidth());
        assertEquals(900, got.getHeight());
        assertEquals(photo.length(), got.getFileSize());
        assertTrue(got.getImageUrl(), got.getImageUrl().startsWith("https://127.0.0.1:" + env.server.httpsPort() + "/"));
    }

    /** Bob's picture: the chat fetches the small thumbnail; the browser opens it and "save to album" stores the picture. */
    @Test
    public void receivedImageShowsThumbnailOpensInBrowserAndSaves() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        // a picture on the replacement: alice's own upload, which bob sends back as his
        File photo = photo("bob.jpg");
        ImageMessage up = ChatMessageFactory.generateSendImage(ChatTestSupport.BOB_ID, photo.getPath(), false, GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(up, null);
        ImageMessage link = (ImageMessage) bob.awaitItem(up.getStanzaId());

        MediaTestSupport.sendItem(bob, alice, "bi-1", "image", el("id", link.getImageId()) + el("name", "bob.jpg")
                + el("size", link.getFileSize()) + el("width", 1200) + el("height", 900)
                + el("downloadURL", link.getImageUrl()) + el("digest", link.getDigest()) + el("isHighQuality", false));
        await("image message stored", () -> byStanza("bi-1") instanceof ImageMessage);
        ImageMessage in = (ImageMessage) byStanza("bi-1");

        // the chat bubble's thumbnail, loaded as GzbChatAdapter.resizeAndLoadThumbnail does in the background
        AtomicReference<File> thumb = new AtomicReference<>();
        Executors.newSingleThreadExecutor().execute(() -> thumb.set(GlideImageLoader.downloadImageOnlySync(env.app,
                in.getImageUrl(), ThumbnailType.SMALL)));
        await("thumbnail fetched", () -> thumb.get() != null);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumb.get().getPath(), o);
        assertTrue("thumbnail " + o.outWidth + "x" + o.outHeight, o.outWidth > 0 && o.outWidth <= 300 && o.outHeight <= 300);

        // tapping the bubble opens the browser on it
        Intent open = new Intent(env.app, ImagePagerBrowserActivity.class).putExtra("chat_with_id", ChatTestSupport.BOB_ID)
                .putExtra("image_msg_id", in.getId())
                .putExtra("download_token", GzbIMClient.getInstance().getDownloadToken(env.app))
                .putExtra("conversation", env.conversationWith(env.jid("bob")));
        ActivityController<ImagePagerBrowserActivity> c = Robolectric.buildActivity(ImagePagerBrowserActivity.class, open).setup();
        ImagePagerBrowserActivity browser = c.get();
        // the picture is downloaded and its tile loader reads it (size and orientation) to show it full size
        await("browser shows the picture", () -> browser.findViewById(R.id.subsampling_scale_imageView) != null
                && browser.findViewById(R.id.subsampling_scale_imageView).isShown()
                && ((SubsamplingScaleImageView) browser.findViewById(R.id.subsampling_scale_imageView)).getSWidth() == 1200);
        // and draws it: frames pass, each drawing the view as the screen (and the launcher's screenshot) does
        SubsamplingScaleImageView big = browser.findViewById(R.id.subsampling_scale_imageView);
        await("the picture drawn", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
            if (big.getWidth() > 0 && big.getHeight() > 0) {
                big.draw(new android.graphics.Canvas(Bitmap.createBitmap(big.getWidth(), big.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            return big.isImageLoaded();
        });

        // long press: the page's listener hands its item to the browser's menu (the scale view eats
        // performLongClick, so the call it makes is made here with the item as the browser built it)
        ImageBrowserAdapter.ImageItem item = new ImageBrowserAdapter.ImageItem(in.getImageUrl(), null);
        item.setTag(in.getId());
        item.setCaption(in.getName());
        browser.handleImageLongClick(item);
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        File[] before = listSaved();
        MediaTestSupport.clickItem(menu, env.app.getString(R.string.save_to_album));
        await("saved", () -> listSaved().length > before.length);
        File saved = newest(listSaved());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(saved.toPath()));
        c.pause().stop().destroy();
    }

    private static File[] listSaved() {
        File[] f = new File(PATHConstant.IMAGE_SAVE).listFiles();
        return f == null ? new File[0] : f;
    }

    private static File newest(File[] files) {
        File n = files[0];
        for (File f : files) {
            if (f.lastModified() >= n.lastModified()) {
                n = f;
            }
        }
        return n;
    }

    /** A 1200x900 photo as the camera or gallery would leave it (noise, so well over the thumbnail limit). */
    private static File photo(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        int[] px = new int[1200 * 900];
        Random r = new Random(name.hashCode());
        for (int i = 0; i < px.length; i++) {
            px[i] = 0xff000000 | r.nextInt(0xffffff);
        }
        Bitmap b = Bitmap.createBitmap(px, 1200, 900, Bitmap.Config.ARGB_8888);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
