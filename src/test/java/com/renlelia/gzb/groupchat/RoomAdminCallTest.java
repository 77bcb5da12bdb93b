package com.renlelia.gzb.groupchat;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.groupchat.GroupChatSupport.createRoom;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.presenter.ChatRoomPresenter;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.ConfOperationActivity;
import com.renlelia.gzb.view.ChatBarButtonLayout;
import com.syvitec.sdk.chatroom.GzbChatRoomCmdType;
import com.syvitec.sdk.im.GzbIMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The admin of a room whose members may not start a conference still has the chat's call button. */
@RunWith(RobolectricTestRunner.class)
public class RoomAdminCallTest extends ChatTestCase {

    /** alice turns the room's conference switch off; her chat's call button shows and opens the conference page. */
    @Test
    public void adminCallsWithConferenceSwitchOff() {
        env.login("alice", "Alice@123");
        String roomJid = createRoom(env, "bob", "carol");
        new ChatRoomPresenter(env.app).runCmdAllowConf(roomJid, GzbChatRoomCmdType.ALLOW_MAKE_CONF, false);
        await("flag off", () -> !GzbIMClient.getInstance().chatRoomModule().getChatRoomById(roomJid).isCreateConfEnabled());

        ChatActivity chat = GroupChatSupport.chat(env, roomJid);
        View bar = ChatTestSupport.first(chat.getWindow().getDecorView(), v -> v instanceof ChatBarButtonLayout);
        ChatTestSupport.tapOnScreen(((ViewGroup) bar).getChildAt(ChatTestSupport.CHAT_CALL));
        Intent[] started = new Intent[1];
        await("conference page opened", () -> (started[0] = shadowOf(chat).getNextStartedActivity()) != null);
        assertEquals(ConfOperationActivity.class.getName(), started[0].getComponent().getClassName());
    }
}
