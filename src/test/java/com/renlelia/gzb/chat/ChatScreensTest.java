package com.renlelia.gzb.chat;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.chat.ChatTestSupport.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.gzb.CustomMessageConfig;
import com.renlelia.gzb.R;
import com.renlelia.gzb.custommsg.ATypeContentMsg;
import com.renlelia.gzb.custommsg.ATypeContentViewHolder;
import com.renlelia.gzb.custommsg.ZTypeNotificationMsg;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.Utils;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichMsgEvent;
import com.syvitec.utils.Base64Utils;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The 1:1 chat jobs done on the chat screen itself (ChatActivity with GzbChatFragment), logged in
 * as alice against the backend replacement, with bob on a plain XMPP client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest extends ChatTestCase {

    private String alice;
    private String bob;

    @Before
    public void setUp() throws Exception {
        alice = env.jid("alice");
        bob = env.jid("bob");
    }

    /** A custom message type registered again keeps its own view type; the notification's stays apart. */
    @Test
    public void customTypeRegisteredAgainKeepsItsViewType() {
        CustomMessageConfig config = CustomMessageConfig.getInstance(env.app);
        int notification = config.getTypeIndex(ZTypeNotificationMsg.class);
        config.registerCustomMessage(config.getCustomType(ATypeContentMsg.class), R.layout.gzb_chat_send_custom_atype_item,
                R.layout.gzb_chat_recv_custom_atype_item, ATypeContentViewHolder.class, ATypeContentMsg.class);
        assertEquals(notification, config.getTypeIndex(ZTypeNotificationMsg.class));
        assertNotEquals(notification, config.getTypeIndex(ATypeContentMsg.class));
    }

    /** The send button sends typed text; empty text and text of newlines only are not sent. */
    @Test
    public void sendButtonSendsTextButNotEmptyText() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer peer = env.peer("bob", "Bob@123");
        ActivityController<ChatActivity> chat = openChatWithBob();
        int before = messagesWithBob().size();

        type(chat.get(), "");
        chat.get().findViewById(R.id.btn_send).performClick();
        type(chat.get(), "\n\n");
        chat.get().findViewById(R.id.btn_send).performClick();
        type(chat.get(), "see you \uD83D\uDE42");
        chat.get().findViewById(R.id.btn_send).performClick();

        await("peer receives the typed text", () -> !richMessages(peer).isEmpty());
        Thread.sleep(300); // an empty message, had it been sent, would be stored and relayed by now
        assertEquals(1, richMessages(peer).size());
        assertEquals("see you \uD83D\uDE42", ((TextMessage) ((RichMsgEvent) richMessages(peer).get(0)
                .getExtension("x", "je:x:richMsg")).getBaseMessageList().get(0)).getTextBody());
        assertEquals(before + 1, messagesWithBob().size());
        chat.pause().stop().destroy();
    }

    /** The chat as laid out on the screen: the list takes the room between tool bar and input, and shows both sides' rows. */
    @Test
    public void chatScreenShowsReceivedAndSentRows() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer peer = env.peer("bob", "Bob@123");
        ActivityController<ChatActivity> chat = openChatWithBob();
        peer.sendText(env.jid("alice"), "row-1", "hello alice");
        awaitRow("received row shown", chat.get(), "hello alice");
        type(chat.get(), "hello bob");
        chat.get().findViewById(R.id.btn_send).performClick();
        awaitRow("sent row shown", chat.get(), "hello bob");

        View list = chat.get().findViewById(R.id.chat_messages_list);
        View input = chat.get().findViewById(R.id.et_sendmessage);
        assertTrue("list " + list.getHeight(), list.getHeight() > 200 && input.getGlobalVisibleRect(new android.graphics.Rect()));
        chat.pause().stop().destroy();
    }

    /** Text left in the input is kept as the chat's draft, listed with the chat and put back on reopening. */
    @Test
    public void unsentTextIsKeptAsDraft() throws Exception {
        env.login("alice", "Alice@123");
        ActivityController<ChatActivity> chat = openChatWithBob();
        type(chat.get(), "half written");
        chat.get().finish();
        chat.pause().stop().destroy();

        await("draft listed with the chat", () -> {
            Conversation c = env.conversationWith(bob);
            return c != null && "half written".equals(c.getDraft());
        });

        ActivityController<ChatActivity> again = openChatWithBob();
        await("draft put back into the input", () -> "half written".equals(input(again.get()).getText().toString()));
        again.pause().stop().destroy();
    }

    /** A message whose sending failed shows the failure mark; tapping it resends the message. */
    @Test
    public void failedMessageIsResentFromItsMark() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer peer = env.peer("bob", "Bob@123");
        // as ResendMsgsTasksManager leaves a message whose send rounds all failed
        TextMessage failed = ChatMessageFactory.generateSendText(ChatTestSupport.BOB_ID, "try again", GzbConversationType.PRIVATE);
        failed.setStatus(BaseMessage.MessageStatus.FAIL);
        BaseMessageHelper.insertBaseMessage(env.app, failed);

        ActivityController<ChatActivity> chat = openChatWithBob();
        View row = awaitRow("failed message listed", chat.get(), "try again");
        View mark = row.findViewById(R.id.send_fail);
        assertEquals(View.VISIBLE, mark.getVisibility());
        mark.performClick();

        await("server ACK", () -> BaseMessageHelper.getBaseMessageById(failed.getId()).getStatus()
                == BaseMessage.MessageStatus.SUCCESS);
        await("peer receives it", () -> peer.find(failed.getStanzaId(), "je:x:richMsg") != null);
        chat.pause().stop().destroy();
    }

    /** Copy from a message's long-press menu puts its text on the clipboard. */
    @Test
    public void copyPutsMessageTextOnClipboard() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer peer = env.peer("bob", "Bob@123");
        peer.sendText(alice, "c-1", "room 4.12, 3 pm");
        await("received", () -> BaseMessageHelper.getBaseMessageByStanzaId("c-1") != null);

        ActivityController<ChatActivity> chat = openChatWithBob();
        View row = awaitRow("message listed", chat.get(), "room 4.12, 3 pm");
        row.findViewById(R.id.chat_msg_text).performLongClick();
        clickMenuItem(chat.get().getString(R.string.copy));

        ClipboardManager clipboard = (ClipboardManager) env.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("room 4.12, 3 pm", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        chat.pause().stop().destroy();
    }

    /** Forward from a message's long-press menu: the picked user gets it after the confirm dialog. */
    @Test
    public void forwardFromMenuReachesThePickedUser() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer peer = env.peer("bob", "Bob@123");
        ChatTestSupport.Peer carol = env.peer("carol", "Carol@123");
        peer.sendText(alice, "f-1", "pass it on");
        await("received", () -> BaseMessageHelper.getBaseMessageByStanzaId("f-1") != null);

        ActivityController<ChatActivity> chat = openChatWithBob();
        awaitRow("message listed", chat.get(), "pass it on").findViewById(R.id.chat_msg_text).performLongClick();
        clickMenuItem(chat.get().getString(R.string.forward));
        ShadowActivity.IntentForResult pick = shadowOf(chat.get()).getNextStartedActivityForResult();
        assertNotNull("member picker opened", pick);
        // the picker's pick: carol; it hands back the bundle it was given
        GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact("carol", true));
        shadowOf(chat.get()).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_data", pick.intent.getBundleExtra("extra_data")));
        // ForwardMessageUtils looks carol up, then asks for confirmation
        Dialog menu = ShadowDialog.getLatestDialog();
        await("confirm dialog", () -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        await("carol receives it", () -> !richMessages(carol).isEmpty());
        Message got = richMessages(carol).get(0);
        assertEquals("pass it on", ((TextMessage) ((RichMsgEvent) got.getExtension("x", "je:x:richMsg"))
                .getBaseMessageList().get(0)).getTextBody());
        assertEquals(alice, got.getFrom().asBareJid().toString());
        await("forward acked", () -> BaseMessageHelper.getBaseMessageByStanzaId(got.getStanzaId()) != null
                && BaseMessageHelper.getBaseMessageById(BaseMessageHelper.getBaseMessageByStanzaId(got.getStanzaId()).getId())
                .getStatus() == BaseMessage.MessageStatus.SUCCESS);
        chat.pause().stop().destroy();
    }

    /* ---------------- helpers ---------------- */

    /** Opens the chat with bob as the conversation list does (IntentUtils.openChat). */
    /** A session command from the companion SDK: a "user" session opens that chat, a type with no chat here ("public") is ignored. */
    @Test
    public void sessionCommandOpensUserChatAndIgnoresOtherTypes() throws Exception {
        env.login("alice", "Alice@123");
        Intent start = new Intent(env.app, MainActivity.class)
                .setData(Uri.parse("gzb://ipc?command=" + sessionCommand("news", "public")));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, start).setup();
        ShadowActivity shadow = shadowOf(main.get());
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
            assertTrue(i.toString(), i.getComponent() == null || !ChatActivity.class.getName().equals(i.getComponent().getClassName()));
        }

        Utils.dealWithIPCCommand(main.get(), sessionCommand("bob", "user"));
        Intent chat = shadow.getNextStartedActivity();
        assertNotNull(chat);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        main.pause().stop().destroy();
    }

    private static String sessionCommand(String id, String type) {
        return Base64Utils.encodeBase64("{\"command\":\"openSession\",\"data\":{\"id\":\"" + id + "\",\"type\":\"" + type + "\"}}");
    }

    private ActivityController<ChatActivity> openChatWithBob() {
        Conversation c = GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(
                new GzbId(bob), GzbConversationType.PRIVATE);
        Intent intent = IntentUtils.openChat(env.app, ChatActivity.class, c);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        await("chat screen ready", () -> input(chat.get()) != null);
        return chat;
    }

    private static EditText input(Activity chat) {
        return (EditText) chat.findViewById(R.id.et_sendmessage);
    }

    private static void type(Activity chat, String text) {
        EditText input = input(chat);
        input.setText(text);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private List<BaseMessage> messagesWithBob() {
        return GzbIMClient.getInstance().chatMessageModule().getBaseMessageList(ChatTestSupport.BOB_ID,
                GzbConversationType.PRIVATE);
    }

    private static List<Message> richMessages(ChatTestSupport.Peer peer) {
        List<Message> list = new java.util.ArrayList<>();
        for (Message m : peer.received) {
            if (m.getExtension("x", "je:x:richMsg") != null) {
                list.add(m);
            }
        }
        return list;
    }

    /** Waits until the chat's message list shows a row with that text; returns the row. */
    private static View awaitRow(String what, Activity chat, String text) {
        View[] found = new View[1];
        await(what, () -> {
            found[0] = rowWithText(chat, text);
            if (found[0] == null) { // a frame passes: the screen lays out what changed
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The row as the screen lays it out (no layout forced): shown within the list's area on screen (a row that grows
     * after it was scrolled to, as a sent one does when its state changes, may show only its top).
     */
    private static View rowWithText(Activity chat, String text) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_messages_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = (TextView) row.findViewById(R.id.chat_msg_text);
            if (t != null && text.contentEquals(t.getText().toString()) && row.getGlobalVisibleRect(new android.graphics.Rect())) {
                return row;
            }
        }
        return null;
    }

    /** Clicks the item with that title in the open list dialog (GzbMaterialListDialog). */
    private static void clickMenuItem(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no menu shown", dialog);
        View item = ChatTestSupport.scrollToRow(((MaterialDialog) dialog).getRecyclerView(), v -> hasText(v, title));
        if (item != null) {
            item.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("no menu item " + title);
    }
}
