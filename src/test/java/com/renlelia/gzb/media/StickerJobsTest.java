package com.renlelia.gzb.media;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.media.MediaTestSupport.byId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.EmotionFavoritesManagerActivity;
import com.renlelia.gzb.utils.BitmapUtils;
import com.renlelia.gzb.view.toolbar.GzbExtToolBar;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.EmoticonMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.dba.emotion.EmotionFavoritesHelper;
import com.syvitec.sdk.emoji.EmojiItemMetaData;
import com.syvitec.sdk.emoji.EmojiPkgMetaData;
import com.syvitec.sdk.emoji.EmotionFavoriteItem;
import com.syvitec.sdk.emoji.GzbEmojiModule;
import com.syvitec.sdk.im.GzbIMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.packet.Stanza;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Stickers against the backend replacement: the sticker package the replacement publishes is
 * downloaded at login and its GIF sticker is sent and shown; a picture in the chat is added to the
 * favourites as ChatActivity's long-press menu does, the replacement tells the device, which pulls
 * the list, and the favourites manager lists it and deletes it again.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerJobsTest extends ChatTestCase {

    /** Add to favourites from the chat, listed in the manager, deleted there, gone on the server too. */
    @Test
    public void pictureAddedToFavouritesIsListedAndRemoved() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        File pic = new File(Environment.getExternalStorageDirectory(), "smile.png");
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xffffcc00);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageMessage sent = ChatMessageFactory.generateSendImage(ChatTestSupport.BOB_ID, pic.getPath(), false, GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(sent, null);
        await("picture sent", () -> byId(sent.getId()) != null && byId(sent.getId()).getStatus() == BaseMessage.MessageStatus.SUCCESS);
        String fileId = ((ImageMessage) byId(sent.getId())).getImageId();
        assertNotNull(fileId);

        // ChatActivity's "add to favourites" on the picture
        GzbEmojiModule emoji = GzbIMClient.getInstance().emojiModule();
        assertFalse(EmotionFavoritesHelper.isExistedByFileId(fileId));
        AtomicReference<Object> added = new AtomicReference<>();
        emoji.addEmotionToFavorites(fileId, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                added.set("ok");
            }

            @Override
            public void onFailure(PacketException e) {
                added.set(e);
            }
        });
        await("added", () -> added.get() != null);
        assertEquals("ok", added.get());
        // the replacement's doCollect push makes the device pull the favourites
        await("favourite stored", () -> emoji.getEmotionFavorites().stream().anyMatch(f -> fileId.equals(f.getFileId())));
        EmotionFavoriteItem fav = emoji.getEmotionFavorites().get(0);
        assertTrue(fav.getDownloadURL(), fav.getDownloadURL().startsWith("https://127.0.0.1:" + env.server.httpsPort() + "/"));

        // the favourites manager (the emoji panel's last tile)
        ActivityController<EmotionFavoritesManagerActivity> c = Robolectric.buildActivity(EmotionFavoritesManagerActivity.class).setup();
        EmotionFavoritesManagerActivity a = c.get();
        await("listed", () -> String.valueOf(((GzbExtToolBar) a.findViewById(R.id.tool_bar)).getTitle()).endsWith("(1)")
                && a.findViewById(R.id.check_box) != null);
        ((CheckBox) a.findViewById(R.id.check_box)).setChecked(true);
        ((View) a.findViewById(R.id.file_manager_txt_file_delete).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await("removed on the server and here", () -> emoji.getEmotionFavorites().isEmpty()
                && String.valueOf(((GzbExtToolBar) a.findViewById(R.id.tool_bar)).getTitle()).endsWith("(0)"));
        c.pause().stop().destroy();
    }

    /** The login pulls the replacement's sticker package; the GIF sticker is sent, and bob's copy shows as a GIF. */
    @Test
    public void stickerPackIsDownloadedAndGifStickerSentAndShown() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        GzbEmojiModule emoji = GzbIMClient.getInstance().emojiModule();
        // the login's package pull waits a second on the main thread's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // ChatInputPresenter.loadEmojis: the panel's packages, once the download is unpacked
        AtomicReference<EmojiPkgMetaData> pack = new AtomicReference<>();
        await("sticker package unpacked", () -> {
            for (EmojiPkgMetaData p : emoji.prepareEmojis()) {
                if ("demo-stickers".equals(p.packageId) && p.items.size() == 2) {
                    pack.set(p);
                    return true;
                }
            }
            return false;
        });
        EmojiItemMetaData wave = pack.get().items.get(1);
        assertEquals("wave", wave.content);
        assertTrue(wave.src, wave.src.endsWith(".gif") && new File(wave.src).isFile());
        assertTrue(new File(wave.thumbnailSrc).isFile());

        // tapping it in the panel: ChatInputPresenter.sendEmoticon
        EmoticonMessage sent = ChatMessageFactory.generateSendEmoticon(wave.id, pack.get().packageId, wave.content,
                ChatTestSupport.BOB_ID, GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(sent, null);
        EmoticonMessage got = (EmoticonMessage) bob.awaitItem(sent.getStanzaId());
        assertEquals(wave.id, got.getEmoticonId());
        assertEquals("demo-stickers", got.getEmoticonPkgId());

        // bob sends it back; the chat bubble (GzbChatAdapter's emoticon holder) finds the GIF and shows it
        MediaTestSupport.sendItem(bob, env.jid("alice"), "be-1", "emoticon", MediaTestSupport.el("id", wave.id)
                + MediaTestSupport.el("pId", "demo-stickers") + MediaTestSupport.el("content", wave.content));
        await("sticker stored", () -> ChatTestSupport.byStanza("be-1") instanceof EmoticonMessage);
        EmoticonMessage in = (EmoticonMessage) ChatTestSupport.byStanza("be-1");
        EmojiItemMetaData meta = emoji.findEmojiItemMetaDataById(in.getEmoticonId(), null);
        assertNotNull(meta);
        assertTrue(BitmapUtils.isGifByMimeType(meta.src));
        GifDrawable gif = new GifDrawable(new File(meta.src));
        assertEquals(96, gif.getIntrinsicWidth());
    }

    /** A package whose download is an error page, not an archive, still counts down the login's wait. */
    @Test
    public void failedPackageDownloadEndsTheWait() {
        env.login("alice", "Alice@123");
        EmojiPkgMetaData broken = new EmojiPkgMetaData();
        broken.packageId = "missing-stickers";
        broken.version = 1;
        broken.src = "https://127.0.0.1:" + env.server.httpsPort() + "/eimfs/download/missing-stickers";
        CountDownLatch downloads = new CountDownLatch(1);
        GzbIMClient.getInstance().emojiModule().downloadEveryPkg(downloads, broken);
        await("the download counted down", () -> downloads.getCount() == 0);
    }
}
