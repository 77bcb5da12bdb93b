package com.renlelia.gzb.groupchat;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.groupchat.GroupChatSupport.createRoom;
import static com.renlelia.gzb.groupchat.GroupChatSupport.members;
import static com.renlelia.gzb.groupchat.GroupChatSupport.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.RoomMemberGridAdapter;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.ChatSettingActivity;
import com.renlelia.gzb.presenter.ChatRoomPresenter;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.chatroom.GzbChatRoomCmdType;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.dba.chatroom.ChatRoomHelper;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomUpdateIQ;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The room settings of ChatSettingActivity's GzbChatRoomSettingFragment, each done as the fragment's
 * row does it (through ChatRoomPresenter or the SDK module it calls), by alice in the app against the
 * backend replacement, with bob and carol in the room.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatSettingsTest extends ChatTestCase {

    @Before
    public void setUp() throws Exception {
        env.login("alice", "Alice@123");
    }

    /** The signature row's edit dialog: the new description comes back from the server; the name stays. */
    @Test
    public void changeSignature() {
        String roomJid = createRoom(env, "bob", "carol");
        String subject = room(roomJid).getSubject();

        new ChatRoomPresenter(env.app).runCmdWithSign(roomJid, GzbChatRoomCmdType.MODIFY_SIGN, "Release on Friday");
        await("signature changed", () -> "Release on Friday".equals(room(roomJid).getDescription()));
        assertEquals(subject, room(roomJid).getSubject());
    }

    /** A rename the server refuses (the room was dissolved meanwhile) comes back as a failed result carrying the error. */
    @Test
    public void refusedRenameIsReportedAsFailed() throws Exception {
        String roomJid = createRoom(env, "bob", "carol");
        new ChatRoomPresenter(env.app).runCmd(roomJid, GzbChatRoomCmdType.DISBAND_CHATROOM);
        await("room gone", () -> !ChatRoomHelper.getChatRoomJids(env.app).contains(roomJid));
        ResultWatch watch = new ResultWatch();
        EventBus.getDefault().register(watch);
        try {
            new ChatRoomPresenter(env.app).runCmdWithName(roomJid, GzbChatRoomCmdType.MODIFY_NAME, "Renamed");
            await("server's answer", () -> !watch.results.isEmpty());
        } finally {
            EventBus.getDefault().unregister(watch);
        }
        assertFalse(watch.results.get(0).success);
        assertNotNull(watch.results.get(0).error);
    }

    /** Keeps the room command results the settings fragment would show. */
    public static final class ResultWatch {
        final List<ChatRoomPresenter.ChatRoomResult> results = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onResult(ChatRoomPresenter.ChatRoomResult result) {
            results.add(result);
        }
    }

    /** The do-not-disturb switch: the server accepts the muted list, and the switch then reads on. */
    @Test
    public void doNotDisturb() {
        String roomJid = createRoom(env, "bob", "carol");
        String me = GzbIMClient.getInstance().getCurrentUserJid();
        AtomicReference<Object> out = new AtomicReference<>();

        GzbIMClient.getInstance().chatRoomModule().notDisturb(me, roomJid, true, result(out));
        await("server's answer", () -> out.get() != null);
        assertEquals("ok", out.get());
        assertTrue(GzbIMClient.getInstance().chatRoomModule().isNotDisturb(me, roomJid));
    }

    /** The "save to contacts" switch pins the room: it comes into the user's top rooms. */
    @Test
    public void pinRoom() {
        String roomJid = createRoom(env, "bob", "carol");

        new ChatRoomPresenter(env.app).runCmd(roomJid, GzbChatRoomCmdType.ADD_TOP_CONTACT);
        await("pinned", () -> UserPreHelper.getTopContactFromPreference(env.app, roomJid));
        await("in the top rooms", () -> {
            for (ChatRoom r : GzbIMClient.getInstance().chatRoomModule().getTopContactChatRoomList()) {
                if (roomJid.equals(GzbJid.getJid(r.getChatRoomId()))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The admin-transfer row (RoomMemberListActivity, mode 4): bob becomes admin, and alice can no longer remove members. */
    @Test
    public void transferAdmin() {
        String roomJid = createRoom(env, "bob", "carol");
        AtomicReference<Object> out = new AtomicReference<>();

        String bobId = null; // the member the list's confirm dialog names
        for (ChatRoomMember m : room(roomJid).getRoomMembers()) {
            bobId = env.jid("bob").equals(GzbJid.getJid(m.getMemberJid())) ? m.getMemberJid().getId() : bobId;
        }
        GzbIMClient.getInstance().chatRoomModule().transferRoomAdmin(roomJid, bobId, result(out));
        await("server's answer", () -> out.get() != null);
        assertEquals("ok", out.get());
        await("bob is admin", () -> env.jid("bob").equals(GzbJid.getJid(room(roomJid).getAdminId())));
        for (ChatRoomMember m : room(roomJid).getRoomMembers()) {
            assertEquals(GzbJid.getJid(m.getMemberJid()), GzbJid.getJid(m.getMemberJid()).equals(env.jid("bob")) ? 1 : 0, m.getRole());
        }

        out.set(null);
        GzbIMClient.getInstance().chatRoomModule().rmvRoomMembers(roomJid, Collections.singletonList("carol"), result(out));
        await("server's answer", () -> out.get() != null);
        assertEquals(GzbErrorCode.ERROR_REQUEST_FAILED, out.get());
    }

    /** The QR code row: the page the fragment opens shows the room's name and a QR code of the room. */
    @Test
    public void roomQrCode() throws Exception {
        String roomJid = createRoom(env, "bob", "carol");
        new ChatRoomPresenter(env.app).runCmdWithName(roomJid, GzbChatRoomCmdType.MODIFY_NAME, "QR room");
        await("renamed", () -> "QR room".equals(room(roomJid).getSubject()));
        AtomicReference<String> url = new AtomicReference<>();

        GzbIMClient.getInstance().simpleServiceModule().showChatRoomQrCode(roomJid, new IResult<String, GzbErrorCode>() {
            @Override
            public void onSuccess(String s) {
                url.set(s);
            }

            @Override
            public void onError(GzbErrorCode e) {
                url.set("error " + e);
            }
        });
        await("page address", () -> url.get() != null);
        HttpsURLConnection c = (HttpsURLConnection) new URL(url.get()).openConnection();
        c.setHostnameVerifier(ChatTestSupport::inSubjectAltNames);
        assertEquals(200, c.getResponseCode());
        String page;
        try (InputStream in = c.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("QR room"));
        Matcher png = Pattern.compile("data:image/png;base64,([A-Za-z0-9+/=]+)").matcher(page);
        assertTrue(page, png.find());
        byte[] bytes = Base64.getDecoder().decode(png.group(1));
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(bmp);
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertTrue(text, text.contains(roomJid));
    }

    /** The admin's dissolve button: the room leaves alice's list, and the server takes no more messages to it. */
    @Test
    public void disbandRoom() throws Exception {
        String roomJid = createRoom(env, "bob", "carol");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");

        new ChatRoomPresenter(env.app).runCmd(roomJid, GzbChatRoomCmdType.DISBAND_CHATROOM);
        await("room gone", () -> !ChatRoomHelper.getChatRoomJids(env.app).contains(roomJid));
        assertTrue(members(roomJid).isEmpty());
        bob.sendText(roomJid, "d-1", "anyone?");
        await("refused", () -> bob.received.stream().anyMatch(
                m -> "d-1".equals(m.getStanzaId()) && m.getType() == Message.Type.error));
    }

    /** The admin dissolves the room from its settings page: the page closes, as the room's chat does. */
    @Test
    public void disbandFromSettingsPageClosesIt() {
        Activity page = settingsPage(createRoom(env, "bob", "carol"));
        View[] tap = new View[1];
        await("dissolve row shown", () -> (tap[0] = ChatTestSupport.scrollToRow((RecyclerView) page.findViewById(R.id.chatroom_recyclerview),
                v -> ChatTestSupport.hasText(v, page.getString(R.string.dissolve_room)))) != null);
        tap[0].performClick();
        await("confirm shown", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
            tap[0] = ShadowDialog.getLatestDialog().findViewById(android.R.id.button1);
            return tap[0].isShown() && tap[0].getHeight() > 0;
        });
        tap[0].performClick();
        await("settings page closed", page::isFinishing);
    }

    /** bob, the admin, removes alice while she has the room's chat and settings page open: both close. */
    @Test
    public void removedMembersChatAndSettingsClose() throws Exception {
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        String roomJid = GroupChatSupport.bobsRoom(env, bob);
        ChatActivity chat = GroupChatSupport.chat(env, roomJid);
        Activity page = settingsPage(chat);

        RoomUpdateIQ remove = new RoomUpdateIQ(roomJid); // as rmvRoomMembers sends it from bob's client
        remove.setRemoveUsers(Collections.singletonList(env.jid("alice")));
        bob.conn.createPacketCollectorAndSend(remove).nextResultOrThrow();
        await("settings page and chat closed", () -> page.isFinishing() && chat.isFinishing());
        assertFalse(ChatRoomHelper.getChatRoomJids(env.app).contains(roomJid));
    }

    /** The creator's settings page is the admin's: dissolve row, delete tile, and the name dialog that refuses an empty name. */
    @Test
    public void creatorRenamesFromSettingsPage() {
        String roomJid = createRoom(env, "bob", "carol");
        Activity page = openSettings(roomJid);
        assertNotNull(row(page, page.getString(R.string.dissolve_room)));
        assertTrue(gridIds(page).contains(RoomMemberGridAdapter.DELETE_BUTTON_ID));

        rename(page, "  ");
        assertEquals(page.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        rename(page, "Renamed");
        await("renamed", () -> "Renamed".equals(room(roomJid).getSubject()));
    }

    /** A member added from the page's add tile shows on the page as soon as the server's event comes. */
    @Test
    public void addedMemberShowsAtOnce() {
        String roomJid = createRoom(env, "bob", "carol");
        Activity page = openSettings(roomJid);
        int add = gridIds(page).indexOf(RoomMemberGridAdapter.ADD_BUTTON_ID);
        GridView grid = grid(page);
        View tile = grid.getChildAt(add - grid.getFirstVisiblePosition());
        assertTrue(tile.isShown() && tile.getGlobalVisibleRect(new android.graphics.Rect()));
        grid.performItemClick(tile, add, grid.getItemIdAtPosition(add));
        Intent pick = shadowOf(page).getNextStartedActivity();
        assertNotNull(pick);
        GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact("dave", true));
        Bundle extra = pick.getBundleExtra("extra_data");
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("extra_data", extra));
        await("dave on the page", () -> gridIds(page).contains("dave"));
    }

    /** Opens the room's settings with its admin rows listed. */
    private Activity openSettings(String roomJid) {
        Activity page = settingsPage(roomJid);
        await("admin rows listed", () -> row(page, page.getString(R.string.session_name)) != null
                && !gridIds(page).isEmpty());
        return page;
    }

    /** Opens the room's chat, then its settings from the chat screen's settings button. */
    private Activity settingsPage(String roomJid) {
        return settingsPage(GroupChatSupport.chat(env, roomJid));
    }

    private static Activity settingsPage(ChatActivity chat) {
        ChatTestSupport.tapChatBarButton(chat, ChatTestSupport.CHAT_SETTINGS);
        AtomicReference<Intent> open = new AtomicReference<>();
        await("settings opened", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            open.set(shadowOf(chat).getNextStartedActivity());
            return open.get() != null;
        });
        return Robolectric.buildActivity(ChatSettingActivity.class, open.get()).setup().get();
    }

    private static void rename(Activity page, String name) {
        row(page, page.getString(R.string.session_name)).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_edit)).setText(name);
        View ok = d.findViewById(android.R.id.button1);
        await("name dialog shown", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
            return ok.isShown() && ok.getHeight() > 0;
        });
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings row with that title, once the page's list is scrolled to it. */
    private static View row(Activity page, String title) {
        return ChatTestSupport.scrollToRow((RecyclerView) page.findViewById(R.id.chatroom_recyclerview),
                v -> ChatTestSupport.hasText(v, title));
    }

    /** The ids of the member grid's tiles, members and the add/delete tiles. */
    private static java.util.List<String> gridIds(Activity page) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        GridView grid = grid(page);
        RoomMemberGridAdapter a = grid == null ? null : (RoomMemberGridAdapter) grid.getAdapter();
        for (Object m : a == null ? java.util.Collections.emptyList() : a.getMembers()) {
            ids.add(((ChatRoomMember) m).getMemberJid().getId());
        }
        return ids;
    }

    /** The member grid at the top of the page, once the page's list is scrolled back up to it. */
    private static GridView grid(Activity page) {
        View top = ChatTestSupport.scrollToRow((RecyclerView) page.findViewById(R.id.chatroom_recyclerview),
                v -> v.findViewById(R.id.gridview) != null);
        return top == null ? null : (GridView) top.findViewById(R.id.gridview);
    }

    private static ChatRoom room(String roomJid) {
        return GzbIMClient.getInstance().chatRoomModule().getChatRoomById(roomJid);
    }
}
