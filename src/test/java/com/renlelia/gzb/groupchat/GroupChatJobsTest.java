package com.renlelia.gzb.groupchat;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.chat.ChatTestSupport.byStanza;
import static com.renlelia.gzb.groupchat.GroupChatSupport.bobsRoom;
import static com.renlelia.gzb.groupchat.GroupChatSupport.createRoom;
import static com.renlelia.gzb.groupchat.GroupChatSupport.members;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.ConfOperationActivity;
import com.renlelia.gzb.ui.activity.RoomMemberListActivity;
import com.renlelia.gzb.ui.activity.SearchChatRoomMemberActivity;
import com.renlelia.gzb.ui.activity.SelectPeopleForAtActivity;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.presenter.ChatRoomPresenter;
import com.renlelia.gzb.presenter.SearchChatRoomPresenter;
import com.renlelia.gzb.search2.core.SearchItem;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.chatroom.GzbChatRoomCmdType;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickList;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.chatroom.ChatRoomHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichMsgEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomExitIQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The group chat jobs of the app logged in as alice against the backend replacement, with bob and
 * carol on plain XMPP clients. Rooms are made and changed through ChatRoomPresenter as
 * PickMemberActivity, MainActivity and the room settings screen use it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobsTest extends ChatTestCase {

    private String alice;

    @Before
    public void setUp() throws Exception {
        alice = env.jid("alice");
    }

    /** PickMemberActivity picks bob and carol, MainActivity.onActivityResult creates the room; both sides talk in it. */
    @Test
    public void createGroupThenSendAndReceive() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        ChatTestSupport.Peer carol = env.peer("carol", "Carol@123");
        String roomJid = createRoom(env, "bob", "carol");
        String roomId = roomJid.substring(0, roomJid.indexOf('@'));

        List<String> members = new ArrayList<>();
        for (ChatRoomMember m : GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberList(roomJid)) {
            members.add(GzbJid.getJid(m.getMemberJid()));
        }
        assertTrue(members.toString(), members.contains(alice) && members.contains(env.jid("bob"))
                && members.contains(env.jid("carol")));

        // ChatActivity's onSendMessage in the room
        TextMessage sent = ChatMessageFactory.generateSendText(roomId, "hi all", GzbConversationType.CHATROOM);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(sent, null);
        await("server ACK", () -> {
            BaseMessage m = BaseMessageHelper.getBaseMessageById(sent.getId());
            return m != null && m.getStatus() == BaseMessage.MessageStatus.SUCCESS;
        });
        await("carol receives it", () -> carol.find(sent.getStanzaId(), "je:x:richMsg") != null);
        Message got = carol.find(sent.getStanzaId(), "je:x:richMsg");
        assertEquals(roomJid + "/" + alice.substring(0, alice.indexOf('@')), got.getFrom().toString());
        RichMsgEvent rich = (RichMsgEvent) got.getExtension("x", "je:x:richMsg");
        assertEquals("hi all", ((TextMessage) rich.getBaseMessageList().get(0)).getTextBody());

        // bob answers in the room; alice stores it in the room conversation
        bob.sendText(roomJid, "g-1", "hello alice");
        await("room message stored", () -> byStanza("g-1") != null);
        TextMessage in = (TextMessage) byStanza("g-1");
        assertEquals("hello alice", in.getTextBody());
        assertEquals(BaseMessage.MessageDirection.RECEIVE, in.getDirection());
        assertEquals(roomJid, GzbJid.getJid(in.getChatWithId()));
    }

    /** ChatRoomActivity's list (no tid: the user's own rooms) shows the new room, named after its members, with them. */
    @Test
    public void groupListShowsNewRoom() throws Exception {
        env.login("alice", "Alice@123");
        String roomJid = createRoom(env, "bob", "carol");

        ChatRoom listed = null;
        for (ChatRoom r : GzbIMClient.getInstance().chatRoomModule().getChatRoomListByTid("")) {
            if (roomJid.equals(GzbJid.getJid(r.getChatRoomId()))) {
                listed = r;
            }
        }
        assertNotNull("room listed", listed);
        assertEquals("named after its members", "Alice Chen、Bob Li、Carol Wang", listed.getSubject());
        assertEquals(3, GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(roomJid));
        assertEquals(alice, GzbJid.getJid(GzbIMClient.getInstance().chatRoomModule().getChatRoomById(roomJid).getAdminId()));
    }

    /** RoomMemberListActivity: add carol through the pick list, then remove her as the admin. */
    @Test
    public void addAndRemoveMember() throws Exception {
        env.login("alice", "Alice@123");
        String roomJid = createRoom(env, "bob");
        String carol = env.jid("carol");
        ChatRoomPresenter presenter = new ChatRoomPresenter(env.app);

        PickList pick = GzbIMClient.getInstance().contactModule().getPickList();
        pick.setAllUnEditable(); // the members already in the room stay fixed on the pick screen
        pick.add(new PickContact("carol", true));
        presenter.addRoomMembers(roomJid);
        await("carol added", () -> members(roomJid).contains(carol));
        // the server now takes her messages to the room
        ChatTestSupport.Peer carolPeer = env.peer("carol", "Carol@123");
        carolPeer.sendText(roomJid, "m-1", "thanks");
        await("carol's room message stored", () -> byStanza("m-1") != null);

        presenter.runCmdWithMember(roomJid, GzbChatRoomCmdType.REMOVE_MEMBER, "carol");
        await("carol removed", () -> !members(roomJid).contains(carol));
        assertEquals(2, members(roomJid).size());
        // and refuses them once she is out
        carolPeer.sendText(roomJid, "m-2", "still here?");
        await("refused", () -> carolPeer.received.stream().anyMatch(
                m -> "m-2".equals(m.getStanzaId()) && m.getType() == Message.Type.error));
    }

    /** GzbChatRoomSettingFragment's rename: the new name comes back from the server into the room. */
    @Test
    public void renameRoom() throws Exception {
        env.login("alice", "Alice@123");
        String roomJid = createRoom(env, "bob", "carol");

        new ChatRoomPresenter(env.app).runCmdWithName(roomJid, GzbChatRoomCmdType.MODIFY_NAME, "Team \u4E00");
        await("room renamed", () -> "Team \u4E00".equals(
                GzbIMClient.getInstance().chatRoomModule().getChatRoomById(roomJid).getSubject()));
    }

    /** GzbChatRoomSettingFragment's exit: the room leaves the user's list. */
    @Test
    public void exitRoom() throws Exception {
        env.login("alice", "Alice@123");
        String roomJid = createRoom(env, "bob", "carol");

        new ChatRoomPresenter(env.app).runCmd(roomJid, GzbChatRoomCmdType.EXIT_CHATROOM);
        await("room gone from the list", () -> !ChatRoomHelper.getChatRoomJids(env.app).contains(roomJid));
    }

    /** The admin leaving hands the role on: bob leaves his room, and alice, the earliest member left, is its admin. */
    @Test
    public void adminWhoLeavesHandsTheRoleOn() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        String roomJid = bobsRoom(env, bob);

        bob.conn.createPacketCollectorAndSend(new RoomExitIQ(roomJid)).nextResultOrThrow();
        await("bob gone, alice the admin", () -> !members(roomJid).contains(env.jid("bob")) && alice.equals(
                GzbJid.getJid(GzbIMClient.getInstance().chatRoomModule().getChatRoomById(roomJid).getAdminId())));
    }

    /** bob's room: alice, a member and not the admin, can't remove carol; the server refuses it. */
    @Test
    public void memberWhoIsNotAdminCannotRemoveOthers() throws Exception {
        env.login("alice", "Alice@123");
        String roomJid = bobsRoom(env, env.peer("bob", "Bob@123"));
        ChatRoom r = GzbIMClient.getInstance().chatRoomModule().getChatRoomById(roomJid);
        // what the settings fragment checks before it offers removal
        assertEquals(env.jid("bob"), GzbJid.getJid(r.getAdminId()));
        assertFalse(r.getAdminId().getId().equals(GzbIMClient.getInstance().getCurrentUserId()));

        final AtomicReference<Object> reply = new AtomicReference<>();
        GzbIMClient.getInstance().chatRoomModule().rmvRoomMembers(roomJid, Collections.singletonList("carol"),
                new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String data) {
                        reply.set("removed");
                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        reply.set(error);
                    }
                });
        // the server answers with an error, which the module reports; no removal event follows
        await("server's answer", () -> reply.get() != null);
        assertEquals(GzbErrorCode.ERROR_REQUEST_FAILED, reply.get());
        assertTrue(members(roomJid).contains(env.jid("carol")));
    }

    /** RoomMemberListActivity's search (SearchChatRoomMemberActivity's presenter): part of a name finds room members only. */
    @Test
    public void searchMembersInRoom() throws Exception {
        env.login("alice", "Alice@123");
        String roomJid = createRoom(env, "bob", "carol");
        EventBus bus = EventBus.builder().build();
        SearchResults results = new SearchResults();
        bus.register(results);
        SearchChatRoomPresenter presenter = SearchChatRoomPresenter.create(env.app, bus);
        presenter.loadChatRoom(new GzbId(roomJid, GzbIdType.CHATROOM));
        CountDownLatch loaded = new CountDownLatch(1);
        presenter.runOnWorkerThread(loaded::countDown); // the room loads before the first key press
        assertTrue(loaded.await(10, TimeUnit.SECONDS));

        presenter.search("car");
        await("carol found", () -> results.jids != null);
        assertEquals(Collections.singletonList(env.jid("carol")), results.jids);
        results.jids = null;
        presenter.search("dave"); // in the directory, not in the room
        await("search done", () -> results.jids != null);
        assertTrue(results.jids.toString(), results.jids.isEmpty());
    }

    /**
     * The member search opened from the @ picker while the member list (which handles its own
     * search's taps) is still open below: the tapped member goes back to the picker as the result.
     */
    @Test
    public void memberSearchFromAtPickerReturnsTheTappedMember() {
        env.login("alice", "Alice@123");
        String roomJid = createRoom(env, "bob", "carol");
        Robolectric.buildActivity(RoomMemberListActivity.class, new Intent(env.app, RoomMemberListActivity.class)
                .putExtra("chatroom_id", roomJid)).setup().get().findViewById(R.id.btn_search).performClick();
        SelectPeopleForAtActivity at = Robolectric.buildActivity(SelectPeopleForAtActivity.class, new Intent(env.app,
                SelectPeopleForAtActivity.class).putExtra("extra_request_chatroom", new GzbId(roomJid, GzbIdType.CHATROOM))).setup().get();
        at.findViewById(R.id.btn_search).performClick();
        SearchChatRoomMemberActivity search = Robolectric.buildActivity(SearchChatRoomMemberActivity.class,
                shadowOf(at).getNextStartedActivity()).setup().get();
        ((TextView) search.findViewById(R.id.search_edit)).setText("car");
        RecyclerView list = search.findViewById(android.R.id.list);
        await("carol listed", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return list.getChildCount() == 1;
        });
        list.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(env.jid("carol"), GzbJid.getJid(SearchChatRoomMemberActivity.getResult(shadowOf(search).getResultIntent()).getMemberJid()));
    }

    /** Receives the search screen's results. */
    public static final class SearchResults {
        volatile List<String> jids;

        @Subscribe
        public void onEvent(SearchChatRoomPresenter.ChatRoomSearchResultEvent event) {
            List<String> out = new ArrayList<>();
            for (SearchItem item : event.results) {
                out.add(GzbJid.getJid(((ChatRoomMember) item.getSource()).getMemberJid()));
            }
            jids = out;
        }
    }

    /**
     * The room's call button shows while the room lets members start a conference (on for a new
     * room, from the replacement's data) and opens the conference's confirm page with the room's
     * members, where it begins; the admin's switch turns the room's flag off on the server.
     */
    @Test
    public void roomsCallButtonStartsAConference() {
        env.login("alice", "Alice@123");
        String roomJid = createRoom(env, "bob", "carol");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, IntentUtils.openChat(env.app, ChatActivity.class,
                GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(new GzbId(roomJid),
                        GzbConversationType.CHATROOM))).setup().get();
        ChatTestSupport.tapChatBarButton(chat, ChatTestSupport.CHAT_CALL);
        Intent[] started = new Intent[1];
        await("conference page opened", () -> (started[0] = shadowOf(chat).getNextStartedActivity()) != null);
        assertEquals(ConfOperationActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(3, GzbIMClient.getInstance().confModule().getReadOnlyMemberList().size());
        ConfOperationActivity conf = Robolectric.buildActivity(ConfOperationActivity.class, started[0]).setup().get();
        String beginText = conf.getString(R.string.conf_begin);
        View begin = ChatTestSupport.first(conf.getWindow().getDecorView(), v -> v instanceof TextView && beginText.contentEquals(((TextView) v).getText()));
        while (!begin.hasOnClickListeners()) {
            begin = (View) begin.getParent();
        }
        begin.performClick();
        await("conference begun", () -> GzbIMClient.getInstance().confModule().getConfSN() != null);

        new ChatRoomPresenter(env.app).runCmdAllowConf(roomJid, GzbChatRoomCmdType.ALLOW_MAKE_CONF, false);
        await("flag off", () -> !GzbIMClient.getInstance().chatRoomModule().getChatRoomById(roomJid).isCreateConfEnabled());
    }

}
