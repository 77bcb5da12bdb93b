package com.renlelia.gzb.groupchat;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;

import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.presenter.ChatRoomPresenter;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.utils.IntentUtils;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickList;
import com.syvitec.sdk.dba.chatroom.ChatRoomHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomCreateIQ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;

/** The group chat tests' shared steps: a room made as PickMemberActivity and MainActivity make it, and look-ups. */
final class GroupChatSupport {

    private GroupChatSupport() {
    }

    /** Picks the given users and creates the room as MainActivity does; returns the new room's JID. */
    static String createRoom(ChatTestSupport env, String... users) {
        List<String> before = ChatRoomHelper.getChatRoomJids(env.app);
        PickList pick = GzbIMClient.getInstance().contactModule().getPickList();
        for (BasePickEntity e : new ArrayList<>(pick.getPickedList())) {
            pick.remove(e); // a fresh pick screen
        }
        for (String u : users) {
            pick.add(new PickContact(u, true));
        }
        final AtomicReference<Object> out = new AtomicReference<>();
        new ChatRoomPresenter(env.app).createRoom("", result(out));
        await("room created", () -> out.get() != null);
        assertEquals("ok", out.get());
        final AtomicReference<String> room = new AtomicReference<>();
        await("room stored from the server's event", () -> {
            for (String jid : ChatRoomHelper.getChatRoomJids(env.app)) {
                if (!before.contains(jid)) {
                    room.set(jid);
                    return GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberList(jid).size() == users.length + 1;
                }
            }
            return false;
        });
        return room.get();
    }

    /** A room bob makes with alice and carol (the create request as the app sends it, from his client), once alice has it. */
    static String bobsRoom(ChatTestSupport env, ChatTestSupport.Peer bob) throws Exception {
        List<String> before = ChatRoomHelper.getChatRoomJids(env.app);
        bob.conn.createPacketCollectorAndSend(new RoomCreateIQ("bob's", "", "",
                Arrays.asList(env.jid("alice"), env.jid("carol")))).nextResultOrThrow();
        final AtomicReference<String> room = new AtomicReference<>();
        await("bob's room reaches alice", () -> {
            for (String jid : ChatRoomHelper.getChatRoomJids(env.app)) {
                if (!before.contains(jid) && members(jid).size() == 3) {
                    room.set(jid);
                    return true;
                }
            }
            return false;
        });
        return room.get();
    }

    /** Opens the room's chat as the conversation list opens it. */
    static ChatActivity chat(ChatTestSupport env, String roomJid) {
        return Robolectric.buildActivity(ChatActivity.class, IntentUtils.openChat(env.app, ChatActivity.class,
                GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(new GzbId(roomJid),
                        GzbConversationType.CHATROOM))).setup().get();
    }

    /** A callback that keeps "ok" or the error code. */
    static <T> IResult<T, GzbErrorCode> result(final AtomicReference<Object> out) {
        return new IResult<T, GzbErrorCode>() {
            @Override
            public void onSuccess(T data) {
                out.set("ok");
            }

            @Override
            public void onError(GzbErrorCode error) {
                out.set(error);
            }
        };
    }

    static List<String> members(String roomJid) {
        List<String> out = new ArrayList<>();
        for (ChatRoomMember m : GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberList(roomJid)) {
            out.add(GzbJid.getJid(m.getMemberJid()));
        }
        return out;
    }
}
