package com.syvitec.sdk.chatmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.im.GzbIMClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A text message sent while the user's database is open but no XMPP connection is up: the send
 * fails at the connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SentChatMessageTest {

    private static final String ALICE = SdkTestSupport.APP_KEY + "_alice@" + SdkTestSupport.DOMAIN;

    @Before
    public void setUp() {
        SdkTestSupport.loggedIn();
    }

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    @Test
    public void textThatFailsToSendIsStoredAsFailed() throws Exception {
        TextMessage text = ChatMessageFactory.generateSendText(ALICE, "hello", GzbConversationType.PRIVATE);
        final CountDownLatch failed = new CountDownLatch(1);
        GzbIMClient.getInstance().chatMessageModule().sendMessage(text, new GzbChatMessageModule.ISendMessageCallback() {
            @Override
            public void sent() {
            }

            @Override
            public void error(ERROR error) {
                failed.countDown();
            }
        });
        assertTrue("no send error reported", failed.await(10, TimeUnit.SECONDS));

        // The row is written in the send's transaction, which ends after the callback.
        BaseMessage stored = null;
        for (int i = 0; i < 50; i++) {
            stored = BaseMessageHelper.getBaseMessageById(text.getId());
            if (stored != null && stored.getStatus() == BaseMessage.MessageStatus.FAIL) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(BaseMessage.MessageStatus.FAIL, stored.getStatus());
    }
}
