package com.renlelia.gzb.chat;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.chat.ChatTestSupport.byStanza;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.renlelia.gzb.presenter.ChatFetchPresenter;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.NotifyMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.event.SyncMessageEvent;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatmessage.packet.CancelArchiveMessageEvent;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The 1:1 chat jobs of the app logged in as alice against the backend replacement, with bob on a
 * plain XMPP client. Messages go through the calls ChatActivity and its fragments make.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends ChatTestCase {

    private String alice;
    private String bob;

    @Before
    public void setUp() throws Exception {
        alice = env.jid("alice");
        bob = env.jid("bob");
    }

    /** ChatActivity's onSendMessage: the ACK makes it sent, the peer gets it, the peer's read makes it read. */
    @Test
    public void sentTextIsAckedDeliveredAndRead() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer peer = env.peer("bob", "Bob@123");
        String text = "hello \uD83D\uDE00 \u4F60\u597D";

        TextMessage sent = ChatMessageFactory.generateSendText(ChatTestSupport.BOB_ID, text, GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(sent, null);

        await("server ACK", () -> status(sent.getId()) == BaseMessage.MessageStatus.SUCCESS);
        assertEquals(1, BaseMessageHelper.getBaseMessageById(sent.getId()).getUnReadNum());
        assertEquals(text, ((TextMessage) peer.awaitItem(sent.getStanzaId())).getTextBody());
        Message got = peer.find(sent.getStanzaId(), "je:x:richMsg");
        assertEquals(alice, got.getFrom().asBareJid().toString());

        peer.readWith(alice, sent.getStanzaId());
        await("read receipt", () -> BaseMessageHelper.getBaseMessageById(sent.getId()).getUnReadNum() == 0);
    }

    /** A peer's message is stored unread, listed with count 1, and opening the chat (readWith) clears it. */
    @Test
    public void receivedTextIsUnreadUntilChatIsOpened() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer peer = env.peer("bob", "Bob@123");
        Conversation before = env.conversationWith(bob);
        long unread = before == null ? 0 : before.getUnreadMessageCount(); // 0 on a fresh install

        peer.sendText(alice, "b-1", "hi alice \uD83D\uDC4B");
        await("message stored", () -> byStanza("b-1") != null);
        TextMessage got = (TextMessage) byStanza("b-1");
        assertEquals("hi alice \uD83D\uDC4B", got.getTextBody());
        assertEquals(BaseMessage.MessageDirection.RECEIVE, got.getDirection());
        await("listed with one unread", () -> {
            Conversation c = env.conversationWith(bob);
            return c != null && c.getUnreadMessageCount() == unread + 1;
        });

        // ChatActivity.onResume
        GzbIMClient.getInstance().chatMessageModule().readWithAsync(ChatTestSupport.BOB_ID, GzbConversationType.PRIVATE);
        await("unread cleared", () -> BaseMessageHelper.getUnreadMessageCountByChatWith(bob) == 0
                && env.conversationWith(bob).getUnreadMessageCount() == 0);
        // the server tells the sender its message was read
        await("peer told of the read", () -> peer.find(null, ChatTestSupport.Peer.NS_STATE) != null);
    }

    /** A fresh login pulls the messages sent while the app was away through the archive IQs. */
    @Test
    public void freshLoginPullsEarlierMessages() throws Exception {
        ChatTestSupport.Peer peer = env.peer("bob", "Bob@123");
        peer.sendText(alice, "h-1", "first");
        peer.sendText(alice, "h-2", "second");
        await("peer's messages archived", () -> peer.find("h-2", "urn:xmpp:receipts") != null);

        env.login("alice", "Alice@123");

        await("history pulled", () -> byStanza("h-1") != null && byStanza("h-2") != null);
        assertEquals("second", ((TextMessage) byStanza("h-2")).getTextBody());
        assertTrue(byStanza("h-1").isUnread() && byStanza("h-2").isUnread());

        assertEquals(SyncMessageEvent.Status.SUCCESS, syncChatWithBob());
        // pulled again, stored once
        long copies = GzbIMClient.getInstance().chatMessageModule().getBaseMessageList(ChatTestSupport.BOB_ID,
                GzbConversationType.PRIVATE).stream().filter(m -> m.getStanzaId().startsWith("h-")).count();
        assertEquals(2, copies);
    }

    /** Recall turns the message into a notice and tells the peer; delete removes it; the server keeps both. */
    @Test
    public void recallAndDelete() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer peer = env.peer("bob", "Bob@123");
        TextMessage recalled = ChatMessageFactory.generateSendText(ChatTestSupport.BOB_ID, "oops", GzbConversationType.PRIVATE);
        TextMessage deleted = ChatMessageFactory.generateSendText(ChatTestSupport.BOB_ID, "gone", GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(recalled, null);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(deleted, null);
        await("both acked", () -> status(recalled.getId()) == BaseMessage.MessageStatus.SUCCESS
                && status(deleted.getId()) == BaseMessage.MessageStatus.SUCCESS);

        GzbIMClient.getInstance().chatMessageModule().cancelMessage(ChatTestSupport.BOB_ID, recalled.getId(),
                GzbConversationType.PRIVATE, BaseMessage.MessageType.TEXT, null);
        await("recall notice", () -> BaseMessageHelper.getBaseMessageById(recalled.getId()) instanceof NotifyMessage);
        await("peer told of the recall", () -> peer.received.stream().anyMatch(
                m -> m.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage") instanceof CancelArchiveMessageEvent));

        // ChatActivity's deleteMessage(with, id, type, msgType) with the callback its file screens pass
        AtomicBoolean done = new AtomicBoolean();
        GzbIMClient.getInstance().chatMessageModule().deleteMessages(ChatTestSupport.BOB_ID,
                Collections.singletonList(deleted.getId()), GzbConversationType.PRIVATE, BaseMessage.MessageType.TEXT,
                new IResult<Void, GzbErrorCode>() {
                    public void onSuccess(Void v) {
                        done.set(true);
                    }

                    public void onError(GzbErrorCode e) {
                    }
                });
        await("deleted on the server", done::get);
        assertNull(BaseMessageHelper.getBaseMessageById(deleted.getId()));

        // the server keeps both changes: pulling the chat again brings neither back
        assertEquals(SyncMessageEvent.Status.SUCCESS, syncChatWithBob());
        assertNull(BaseMessageHelper.getBaseMessageById(deleted.getId()));
        assertTrue(BaseMessageHelper.getBaseMessageById(recalled.getId()) instanceof NotifyMessage);
    }

    /**
     * A recall past the data file's msg.cancel.limitMinutes (2) is refused with no text of its own, so
     * ChatActivity shows its "can not recall" answer; the message stays.
     */
    @Test
    public void lateRecallIsRefused() throws Exception {
        env.login("alice", "Alice@123");
        TextMessage sent = ChatMessageFactory.generateSendText(ChatTestSupport.BOB_ID, "too late", GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(sent, null);
        await("server ACK", () -> status(sent.getId()) == BaseMessage.MessageStatus.SUCCESS);

        // three minutes pass: the server's record of the message is made that old
        Object archive = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(env.server, "store"), "archiveById",
                ClassParameter.from(String.class, sent.getStanzaId()));
        ReflectionHelpers.setField(archive, "time", System.currentTimeMillis() - Duration.ofMinutes(3).toMillis());
        AtomicReference<GzbErrorCode> refused = new AtomicReference<>();
        GzbIMClient.getInstance().chatMessageModule().cancelMessage(ChatTestSupport.BOB_ID, sent.getId(),
                GzbConversationType.PRIVATE, BaseMessage.MessageType.TEXT, new IResult<String, GzbErrorCode>() {
                    public void onSuccess(String s) {
                    }

                    public void onError(GzbErrorCode e) {
                        refused.set(e);
                    }
                });
        await("recall refused", () -> refused.get() != null);
        assertTrue(TextUtils.isEmpty(refused.get().getDescription()));
        assertTrue(BaseMessageHelper.getBaseMessageById(sent.getId()) instanceof TextMessage);
    }

    /** Pinning from the conversation list's long-press menu puts the chat first. */
    @Test
    public void pinnedChatIsListedFirst() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer peer = env.peer("bob", "Bob@123");
        ChatTestSupport.Peer carol = env.peer("carol", "Carol@123");
        peer.sendText(alice, "p-1", "from bob");
        await("bob listed", () -> env.conversationWith(bob) != null);
        carol.sendText(alice, "p-2", "from carol");
        await("carol listed", () -> env.conversationWith(env.jid("carol")) != null);

        assertEquals(env.jid("carol"), GzbJid.getJid(env.conversationList().get(0).getChatWithId()));

        // GzbConversationListFragment.setTop, from the long-press menu
        Conversation c = env.conversationWith(bob);
        assertFalse(c.isTop());
        c.setTop(true);
        GzbIMClient.getInstance().conversationModule().updateConversation(c);
        await("bob pinned first", () -> bob.equals(GzbJid.getJid(env.conversationList().get(0).getChatWithId())));
        assertTrue(env.conversationWith(bob).isTop());

        c.setTop(false); // and unpinned, the order follows the last message again
        GzbIMClient.getInstance().conversationModule().updateConversation(c);
        await("carol first again", () -> env.jid("carol").equals(GzbJid.getJid(env.conversationList().get(0).getChatWithId())));
    }

    /** The 1:1 settings' "sync all messages" (GzbPersonalChatSettingFragment through ChatFetchPresenter). */
    private SyncMessageEvent.Status syncChatWithBob() {
        SyncWatch watch = new SyncWatch();
        EventBus.getDefault().register(watch);
        try {
            new ChatFetchPresenter(env.app, ChatTestSupport.BOB_ID, GzbConversationType.PRIVATE.getValue()).startFetch();
            await("chat synced", () -> !watch.events.isEmpty());
        } finally {
            EventBus.getDefault().unregister(watch);
        }
        return watch.events.get(0).getStatus();
    }

    /** Keeps the sync results the settings fragment would show. */
    public static final class SyncWatch {
        final List<SyncMessageEvent> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onSyncMessageEvent(SyncMessageEvent event) {
            events.add(event);
        }
    }

    /** The status of a stored message, or null while it is not stored. */
    private static BaseMessage.MessageStatus status(String id) {
        BaseMessage m = BaseMessageHelper.getBaseMessageById(id);
        return m == null ? null : m.getStatus();
    }
}
