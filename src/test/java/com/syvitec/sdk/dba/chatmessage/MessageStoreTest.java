package com.syvitec.sdk.dba.chatmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.EmoticonMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.gzbId.GzbJid;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Messages in the user's database behind GzbDatabaseProvider (attached with the manifest's
 * authority): written by one side and read back by the other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageStoreTest {

    private static final String ALICE = SdkTestSupport.APP_KEY + "_alice@" + SdkTestSupport.DOMAIN;

    private Application app;

    @Before
    public void setUp() {
        app = SdkTestSupport.loggedIn();
    }

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    @Test
    public void rowInsertedThroughProviderIsReadByHelper() {
        ContentValues values = new ContentValues();
        values.put("msg_id", "p1");
        values.put("stanza_id", "p1");
        values.put("msg_from", ALICE);
        values.put("msg_to", SdkTestSupport.ME_JID);
        values.put("chat_with", ALICE);
        values.put("msg_type", BaseMessage.MessageType.TEXT.getValue());
        values.put("direction", BaseMessage.MessageDirection.RECEIVE.getValue());
        values.put("timestamp", 1000L);

        assertNotNull(app.getContentResolver().insert(BaseMessageTable.CONTENT_URI, values));

        BaseMessage back = BaseMessageHelper.getBaseMessageByStanzaId("p1");
        assertEquals(ALICE, GzbJid.getJid(back.getChatWithId()));
        assertEquals(BaseMessage.MessageDirection.RECEIVE, back.getDirection());
        assertEquals(1000L, back.getTimestamp());
    }

    /** What the chat screen sees: the helper's write is announced on, and served by, the provider. */
    @Test
    public void storedTextIsReadBackAndAnnounced() {
        final List<Uri> changes = new ArrayList<>();
        app.getContentResolver().registerContentObserver(BaseMessageTable.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        TextMessage sent = ChatMessageFactory.generateSendText("alice", "hi there", GzbConversationType.PRIVATE);

        assertTrue(BaseMessageHelper.insertBaseMessage(app, sent));

        TextMessage back = (TextMessage) BaseMessageHelper.getBaseMessageById(sent.getId());
        assertEquals("hi there", back.getTextBody());
        assertEquals(BaseMessage.MessageDirection.SEND, back.getDirection());
        assertEquals(ALICE, GzbJid.getJid(back.getChatWithId()));
        assertFalse(changes.isEmpty());
        Cursor cursor = app.getContentResolver().query(BaseMessageTable.CONTENT_URI,
                new String[]{"chat_with"}, "msg_id = ?", new String[]{sent.getId()}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(ALICE, cursor.getString(0));
        cursor.close();
    }

    /** Smack's stanza ids are "<prefix>-<counter>", so deleting "k3-1" must leave "k3-12" alone. */
    @Test
    public void deletingAMessageKeepsTheOneWhoseIdItPrefixes() {
        for (String id : new String[]{"k3-1", "k3-12"}) {
            EmoticonMessage message = ChatMessageFactory.generateSendEmoticon("e1", "pkg1", "[smile]",
                    "alice", GzbConversationType.PRIVATE);
            message.setId(id);
            message.setStanzaId(id);
            assertTrue(BaseMessageHelper.insertBaseMessage(app, message));
        }

        BaseMessageHelper.deleteMessageByMessageId(app, "k3-1");

        assertNull(BaseMessageHelper.getBaseMessageById("k3-1"));
        EmoticonMessage kept = (EmoticonMessage) BaseMessageHelper.getBaseMessageById("k3-12");
        assertNotNull(kept);
        assertEquals("e1", kept.getEmoticonId());
    }

    /** A "%" typed in the search box is a character to find, not a wildcard. */
    @Test
    public void searchedPercentSignMatchesOnlyItself() {
        TextMessage percent = ChatMessageFactory.generateSendText("alice", "rate 5% now", GzbConversationType.PRIVATE);
        assertTrue(BaseMessageHelper.insertBaseMessage(app, percent));
        assertTrue(BaseMessageHelper.insertBaseMessage(app,
                ChatMessageFactory.generateSendText("alice", "rate 55 now", GzbConversationType.PRIVATE)));

        List<BaseMessage> found = TextMessageHelper.search("5%", 0, 10);

        assertEquals(1, found.size());
        assertEquals(percent.getId(), found.get(0).getId());
    }
}
