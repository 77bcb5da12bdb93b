package com.renlelia.gzb.publicaccount;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.presenter.PublicAccountPresenter;
import com.renlelia.gzb.ui.activity.AddSubPublicAccountActivity;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.PublicAccountUniteCardActivity;
import com.renlelia.gzb.utils.IntentUtils;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A public account's card (PublicAccountUniteCardActivity with PublicAccountCardFragment and
 * PublicAccountSettingFragment) against the backend replacement, logged in as alice: subscribe and
 * unsubscribe from the card, do not disturb and the history page from its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountCardTest extends ChatTestCase {

    /** The screens a test opened: closed after it, so none stays registered on the app's event bus. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        env.login("alice", "Alice@123");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
    }

    /** Opens the card as the account search's list does (PublicAccountUniteCardActivity.startActivity from its screen). */
    private PublicAccountUniteCardActivity card(PublicAccount account) {
        AddSubPublicAccountActivity list = open(Robolectric.buildActivity(AddSubPublicAccountActivity.class)).get();
        assertTrue(PublicAccountUniteCardActivity.startActivity(list, account));
        Intent open = shadowOf(list).getNextStartedActivity();
        return open(Robolectric.buildActivity(PublicAccountUniteCardActivity.class, open)).get();
    }

    private <T extends ActivityController<?>> T open(T screen) {
        screen.setup();
        opened.add(screen);
        return screen;
    }

    /** The search result of AddSubPublicAccountActivity. */
    public static class Found {
        volatile List<PublicAccount> accounts;

        @Subscribe
        public void onSearch(PublicAccountPresenter.SearchResultEvent e) {
            accounts = e.accounts;
        }
    }

    /** Whether the account is among the user's accounts (the server's createPublicAccount / delPublicAccount events keep them). */
    private static boolean subscribed(GzbId id) {
        return GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(id) != null;
    }

    /** A found account's card subscribes it; its toolbar action unsubscribes it after the confirmation. */
    @Test
    public void subscribeAndUnsubscribeFromTheCard() {
        Found found = new Found();
        PublicAccountPresenter search = new PublicAccountPresenter(env.app, "unSubscribe");
        search.registerSubscriber(found);
        search.onActivityAttached(null);
        search.startSearch();
        await("search result", () -> found.accounts != null);
        assertEquals(1, found.accounts.size());
        PublicAccount weekly = found.accounts.get(0);
        GzbId id = weekly.getJid();
        assertTrue(!subscribed(id));

        PublicAccountUniteCardActivity card = card(weekly);
        TextView subscribe = card.findViewById(R.id.tv_subscribe);
        await("the subscribe button on screen, with its word", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            return subscribe.getGlobalVisibleRect(new Rect()) && subscribe.getText().length() > 0;
        });
        subscribe.performClick();
        await("subscribed at the server", () -> subscribed(id));
        await("the card shows it subscribed", () -> subscribe.getVisibility() == View.GONE);

        View unsubscribe = card.findViewById(R.id.right_layout);
        await("the tool bar's unsubscribe action on screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            return unsubscribe.getGlobalVisibleRect(new Rect());
        });
        unsubscribe.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(android.R.id.button1).performClick();
        await("unsubscribed", () -> subscribe.getVisibility() == View.VISIBLE && !subscribed(id));
        search.onActivityDetached(null);
    }

    /** The settings' switch turns do not disturb on at the server; the history row opens the page the server serves, listing what the account pushed. */
    @Test
    public void doNotDisturbAndHistoryFromTheSettings() throws Exception {
        String jid = "customerservice@jepublic." + env.server.domain();
        ChatTestSupport.Peer admin = env.peer("bob", "Bob@123");
        Message news = new Message(JidCreate.from(jid));
        news.addExtension(new ChatTestSupport.Raw("jeEvent", "http://ejiahe.com/eim/public",
                "<pushMessage text='news'><content>Office closed on Friday</content></pushMessage>"));
        admin.conn.sendStanza(news);
        await("news acked", () -> admin.find(news.getStanzaId(), "urn:xmpp:receipts") != null);
        await("the subscribed account synced",
                () -> GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(new GzbId(jid)) != null);
        PublicAccountUniteCardActivity card = card(
                GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(new GzbId(jid)));
        RecyclerView settings = card.findViewById(R.id.rcv_pub_acc_setting_list);
        await("settings listed", () -> settings.getAdapter() != null && settings.getAdapter().getItemCount() == 3);

        CompoundButton dnd = row(settings, 0).findViewById(R.id.chatroom_switch_btn);
        dnd.performClick();
        assertTrue(dnd.isChecked());
        await("do not disturb set", () -> GzbIMClient.getInstance().publicAccountModule()
                .isNotDisturb(GzbIMClient.getInstance().getCurrentUserJid(), jid));

        row(settings, 1).performClick();
        Intent[] history = new Intent[1];
        await("history opened", () -> (history[0] = shadowOf(card).getNextStartedActivity()) != null);
        assertEquals(AppWebViewActivity.class.getName(), history[0].getComponent().getClassName());
        String url = history[0].getBundleExtra("web_bundle").getString("web_url");
        HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(html, html.contains("<h1>Customer Service</h1>") && html.contains("<li>Office closed on Friday</li>"));
        }
    }

    /** The account's chat bar (ChatBarButtonLayout's settings button) opens the account's card. */
    @Test
    public void chatMenuOpensTheAccountsCard() {
        String jid = "customerservice@jepublic." + env.server.domain();
        GzbId id = new GzbId(jid);
        await("the subscribed account synced", () -> subscribed(id));
        Conversation c = GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(
                id, GzbConversationType.PUBLIC);
        ChatActivity chat = open(Robolectric.buildActivity(ChatActivity.class,
                IntentUtils.openChat(env.app, ChatActivity.class, c))).get();
        ChatTestSupport.tapChatBarButton(chat, ChatTestSupport.CHAT_SETTINGS);
        Intent[] card = new Intent[1];
        await("card opened", () -> (card[0] = shadowOf(chat).getNextStartedActivity()) != null);
        assertEquals(PublicAccountUniteCardActivity.class.getName(), card[0].getComponent().getClassName());
        PublicAccount shown = card[0].getParcelableExtra(PublicAccountUniteCardActivity.EXTRA_REQUEST_PUBLICACCOUNT);
        assertEquals("Customer Service", shown.getName());
    }

    /** The settings row at pos, bound as the list binds it. */
    @SuppressWarnings("unchecked")
    /** The list's row as the screen shows it: frames pass until it is laid out within the screen. */
    private static View row(RecyclerView list, int pos) {
        await("row " + pos + " on screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(pos);
            return h != null && h.itemView.getGlobalVisibleRect(new Rect());
        });
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }
}
