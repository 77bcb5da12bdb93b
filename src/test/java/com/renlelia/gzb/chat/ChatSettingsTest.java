package com.renlelia.gzb.chat;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.ChatSettingActivity;
import com.renlelia.gzb.ui.activity.SearchChatMsgActivity;
import com.renlelia.gzb.utils.IntentUtils;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The 1:1 chat settings (ChatSettingActivity with GzbPersonalChatSettingFragment, opened from the
 * chat screen's settings tab) and the search inside one chat it leads to (SearchChatMsgActivity),
 * logged in as alice against the backend replacement, with bob and carol on plain XMPP clients.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest extends ChatTestCase {

    private String alice;

    @Before
    public void setUp() throws Exception {
        alice = env.jid("alice");
    }

    /** The 1:1 settings list file manager, search and sync; sync pulls the chat from the server. */
    @Test
    public void personalSettingsSyncTheChat() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        bob.sendText(alice, "s-1", "synced line");
        await("received", () -> BaseMessageHelper.getBaseMessageByStanzaId("s-1") != null);

        Activity settings = openSettingsOfChatWithBob().get();
        RecyclerView rows = settingRows(settings);
        assertNotNull(row(rows, settings.getString(R.string.file_manager)));
        assertNotNull(row(rows, settings.getString(R.string.search_chats)));

        row(rows, settings.getString(R.string.sync_all_messages)).performClick();
        await("sync result shown", () -> settings.getString(R.string.sync_succ).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull("synced message kept", BaseMessageHelper.getBaseMessageByStanzaId("s-1"));
    }

    /** Search from the settings finds the chat's own messages with the keyword, not other chats'. */
    @Test
    public void searchInsideOneChat() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        ChatTestSupport.Peer carol = env.peer("carol", "Carol@123");
        bob.sendText(alice, "q-1", "the budget sheet is ready");
        bob.sendText(alice, "q-2", "lunch?");
        carol.sendText(alice, "q-3", "my budget question");
        await("received", () -> BaseMessageHelper.getBaseMessageByStanzaId("q-1") != null
                && BaseMessageHelper.getBaseMessageByStanzaId("q-2") != null
                && BaseMessageHelper.getBaseMessageByStanzaId("q-3") != null);

        Activity settings = openSettingsOfChatWithBob().get();
        row(settingRows(settings), settings.getString(R.string.search_chats)).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(SearchChatMsgActivity.class.getName(), open.getComponent().getClassName());
        Activity search = Robolectric.buildActivity(SearchChatMsgActivity.class, open).setup().get();

        ((EditText) search.findViewById(R.id.search_edit)).setText("budget");
        RecyclerView results = (RecyclerView) search.findViewById(android.R.id.list);
        await("results listed", () -> results.getAdapter().getItemCount() > 0);
        assertEquals(1, results.getAdapter().getItemCount());
        // the row as the screen shows it
        View row = ChatTestSupport.scrollToRow(results, 0);
        assertNotNull("result row shown", row);
        assertTrue(texts(row), texts(row).contains("the budget sheet is ready"));
    }

    /** The device turned on the search screen: one result list, and the search still lists. */
    @Test
    public void searchInsideOneChatAfterRecreation() throws Exception {
        env.login("alice", "Alice@123");
        env.peer("bob", "Bob@123").sendText(alice, "r-1", "the budget sheet is ready");
        await("received", () -> BaseMessageHelper.getBaseMessageByStanzaId("r-1") != null);

        Activity settings = openSettingsOfChatWithBob().get();
        row(settingRows(settings), settings.getString(R.string.search_chats)).performClick();
        ActivityController<SearchChatMsgActivity> c = Robolectric.buildActivity(SearchChatMsgActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        c.recreate();
        SearchChatMsgActivity search = c.get();
        assertEquals(1, search.getSupportFragmentManager().getFragments().size());

        ((EditText) search.findViewById(R.id.search_edit)).setText("budget");
        RecyclerView results = (RecyclerView) search.findViewById(android.R.id.list);
        await("results listed", () -> results.getAdapter().getItemCount() > 0);
        assertEquals(1, results.getAdapter().getItemCount());
    }

    /* ---------------- helpers ---------------- */

    /** Opens the chat with bob, then its settings from the chat screen's settings button. */
    private ActivityController<ChatSettingActivity> openSettingsOfChatWithBob() {
        Conversation c = GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(
                new GzbId(env.jid("bob")), GzbConversationType.PRIVATE);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                IntentUtils.openChat(env.app, ChatActivity.class, c)).setup().get();
        ChatTestSupport.tapChatBarButton(chat, ChatTestSupport.CHAT_SETTINGS);
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatSettingActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ChatSettingActivity> settings = Robolectric.buildActivity(ChatSettingActivity.class, open).setup();
        await("settings listed", () -> {
            RecyclerView rows = settingRows(settings.get());
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0;
        });
        return settings;
    }

    private static RecyclerView settingRows(Activity settings) {
        return (RecyclerView) settings.findViewById(R.id.chatroom_recyclerview);
    }

    static String texts(View v) {
        if (v instanceof android.widget.TextView) {
            return "[" + ((android.widget.TextView) v).getText() + "]";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** The settings row showing that title, scrolled to as on screen. */
    private static View row(RecyclerView rows, String title) {
        View row = ChatTestSupport.scrollToRow(rows, r -> ChatTestSupport.hasText(r, title));
        if (row != null) {
            return row;
        }
        throw new AssertionError("no row " + title);
    }
}
