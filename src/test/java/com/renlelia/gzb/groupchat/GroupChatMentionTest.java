package com.renlelia.gzb.groupchat;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.chat.ChatTestSupport.byStanza;
import static com.renlelia.gzb.groupchat.GroupChatSupport.createRoom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.SelectPeopleForAtActivity;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The @mention job, in a class of its own: the SDK's message handler is a singleton that keeps the
 * first Application it saw, and Robolectric makes a new Application for each test, so the "reminds
 * me" mark is only readable in the JVM's first test (one Application per process on a device).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatMentionTest extends ChatTestCase {

    /**
     * SelectPeopleForAtActivity, opened from the room's input after "@": alice picks bob, ChatActivity
     * puts his name after the "@" and sends it, and bob gets the mention. Then bob names alice, and
     * her app keeps that message as the one that reminds her (the [@] of the conversation list).
     */
    @Test
    public void mentionReachesTheMemberNamed() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        String roomJid = createRoom(env, "bob", "carol");
        String roomId = roomJid.substring(0, roomJid.indexOf('@'));

        Intent intent = new Intent(env.app, SelectPeopleForAtActivity.class)
                .putExtra("extra_request_chatroom", new GzbId(roomJid, GzbIdType.CHATROOM));
        SelectPeopleForAtActivity screen = Robolectric.buildActivity(SelectPeopleForAtActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(android.R.id.list);
        // bob's row as the screen lays it out (frames pass, the list is scrolled down to it), then tapped
        View[] bobRow = new View[1];
        await("bob's row on screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.at_member_name);
                if (name != null && "Bob Li".contentEquals(name.getText()) && name.getGlobalVisibleRect(new Rect())) {
                    bobRow[0] = list.getChildAt(i);
                }
            }
            if (bobRow[0] == null) {
                list.scrollBy(0, list.getHeight() / 2); // the person scrolls down to him
            }
            return bobRow[0] != null;
        });
        bobRow[0].performClick();
        assertTrue("bob picked", screen.isFinishing());
        ChatRoomMember picked = SelectPeopleForAtActivity.getResult(shadowOf(screen).getResultIntent());
        assertEquals(env.jid("bob"), GzbJid.getJid(picked.getMemberJid()));

        // ChatActivity: the typed "@", the picked name and its separator, then the rest of the text
        String text = "@" + picked.getMemberName() + "\u2005please review";
        TextMessage sent = ChatMessageFactory.generateSendText(roomId, text, GzbConversationType.CHATROOM);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(sent, null);
        assertEquals("@Bob Li\u2005please review", ((TextMessage) bob.awaitItem(sent.getStanzaId())).getTextBody());

        // the app knows alice's own name from her vCard once the login's fetch is in
        await("own name known", () -> "Alice Chen".equals(GzbIMClient.getInstance().getCurrentUserName()));
        bob.sendText(roomJid, "at-1", "@Alice Chen\u2005done");
        await("bob's answer stored", () -> byStanza("at-1") != null);
        BaseMessage answer = byStanza("at-1");
        assertEquals(answer.getId(), GzbIMClient.getInstance().chatMessageModule()
                .getRemindMessageId(answer.getChatWithId().getId()));
    }
}
