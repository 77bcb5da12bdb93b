package com.renlelia.gzb.search2;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.GlobalSearchActivity;
import com.renlelia.gzb.ui.activity.NameCardActivity;
import com.renlelia.gzb.ui.activity.OrgContactActivity;
import com.renlelia.gzb.ui.activity.SearchEntryActivity;
import com.renlelia.gzb.ui.fragment.search.SearchContactFragment;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The search screens against the backend replacement, logged in as alice with a message and a file
 * sent to bob on the device: SearchEntryActivity's result list (with its "search messages" row and
 * its web search row), the message and file lists of GlobalSearchActivity that "More" opens, and
 * what a tap on a result opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest extends ChatTestCase {

    private TextMessage text;
    private FileMessage file;
    /** A word of this test only: the device database outlives each test of the class. */
    private final String word = "q" + Long.toString(System.nanoTime() % 1000000000L, 26).replaceAll("[0-9]", "z");
    /** The file's name: a word of its own, so the text doesn't match it. */
    private final String fileWord = "x" + word.substring(1);

    @Before
    public void setUp() throws Exception {
        env.login("alice", "Alice@123");
        text = ChatMessageFactory.generateSendText("bob", "the plan " + word, GzbConversationType.PRIVATE);
        assertTrue(BaseMessageHelper.insertBaseMessage(env.app, text));
        File f = new File(env.app.getFilesDir(), "budget " + fileWord + ".xlsx");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[2048]);
        }
        file = ChatMessageFactory.generateSendFile("bob", f.getPath(), GzbConversationType.PRIVATE);
        assertTrue(BaseMessageHelper.insertBaseMessage(env.app, file));
        // The app sends them (its resend of unsent messages, a few seconds after the login); a test that ended
        // first would log out while the file's upload still runs.
        await("message and file sent", () -> sent(text) && sent(file));
    }

    private static boolean sent(BaseMessage m) {
        return BaseMessageHelper.getBaseMessageById(m.getId()).getStatus() == BaseMessage.MessageStatus.SUCCESS;
    }

    /** Types the keyword into the screen's search box, as the user does; returns the result list. */
    private static RecyclerView type(Activity screen, String keyword) {
        ((EditText) screen.findViewById(R.id.search_edit)).setText(keyword);
        RecyclerView list = screen.findViewById(android.R.id.list);
        await("results listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Taps the first row of that kind as the screen lays it out (frames pass; the list is scrolled down to it). */
    private static void tap(RecyclerView list, Class<?> itemType) {
        View[] row = new View[1];
        await("a " + itemType.getSimpleName() + " row on screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
                if (h.getItemViewType() == viewType(itemType) && h.itemView.getGlobalVisibleRect(new Rect())) {
                    row[0] = h.itemView;
                }
            }
            if (row[0] == null) {
                list.scrollBy(0, list.getHeight() / 2);
            }
            return row[0] != null;
        });
        assertTrue(row[0].performClick());
    }

    /** The view type SearchResultAdapter gives each kind of row. */
    private static int viewType(Class<?> itemType) {
        if (itemType == ContactSearchEngine.ContactSearchResult.class) {
            return 11;
        } else if (itemType == MessageSearchEngine.MessageSearchResult.class) {
            return 77;
        } else if (itemType == SearchContactFragment.SearchMoreMsg.class) {
            return 88;
        }
        return 99; // the keyword itself: the web search row
    }

    private static Intent next(Activity from) {
        Intent[] started = new Intent[1];
        await("a screen started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** "More": the entry's message row and file button open GlobalSearchActivity's lists, which find the stored items. */
    @Test
    public void moreOpensTheMessageAndFileLists() {
        SearchEntryActivity entry = Robolectric.buildActivity(SearchEntryActivity.class).setup().get();
        tap(type(entry, word), SearchContactFragment.SearchMoreMsg.class);
        Intent messages = next(entry);
        assertEquals(GlobalSearchActivity.class.getName(), messages.getComponent().getClassName());
        assertEquals(GlobalSearchActivity.TAG_SEARCH_MESSAGE, messages.getIntExtra("fragment_tag", -1));
        entry.findViewById(R.id.search_file).performClick();
        Intent files = next(entry);
        assertEquals(GlobalSearchActivity.TAG_SEARCH_FILE, files.getIntExtra("fragment_tag", -1));

        // the message list runs the keyword it was opened with
        GlobalSearchActivity msgList = Robolectric.buildActivity(GlobalSearchActivity.class, messages).setup().get();
        RecyclerView list = msgList.findViewById(android.R.id.list);
        await("message found", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());

        GlobalSearchActivity fileList = Robolectric.buildActivity(GlobalSearchActivity.class, files).setup().get();
        assertEquals(1, type(fileList, fileWord).getAdapter().getItemCount());
    }

    /** A colleague opens the name card; a message and a file open the chat at that message. */
    @Test
    public void resultsOpenTheirCardAndChat() {
        SearchEntryActivity entry = Robolectric.buildActivity(SearchEntryActivity.class).setup().get();
        tap(type(entry, "Bob Li"), ContactSearchEngine.ContactSearchResult.class);
        Intent card = next(entry);
        assertEquals(NameCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("bob", card.getStringExtra("user_id"));

        Intent intent = new Intent(env.app, GlobalSearchActivity.class)
                .putExtra("fragment_tag", GlobalSearchActivity.TAG_SEARCH_MESSAGE);
        GlobalSearchActivity msgList = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().get();
        tap(type(msgList, "plan " + word), MessageSearchEngine.MessageSearchResult.class);
        Intent chat = next(msgList);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(text.getId(), chat.getStringExtra("message_id"));

        intent.putExtra("fragment_tag", GlobalSearchActivity.TAG_SEARCH_FILE);
        GlobalSearchActivity fileList = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().get();
        tap(type(fileList, fileWord), MessageSearchEngine.MessageSearchResult.class);
        Intent fileChat = next(fileList);
        assertEquals(ChatActivity.class.getName(), fileChat.getComponent().getClassName());
        assertEquals(file.getId(), fileChat.getStringExtra("message_id"));
    }

    /** The web search row opens the page the server names, and the server serves it. */
    @Test
    public void webSearchRowOpensTheServersSearchPage() throws Exception {
        SearchEntryActivity entry = Robolectric.buildActivity(SearchEntryActivity.class).setup().get();
        tap(type(entry, "Bob"), String.class);
        Intent web = next(entry);
        assertEquals(AppWebViewActivity.class.getName(), web.getComponent().getClassName());
        Bundle b = web.getBundleExtra("web_bundle");
        String url = b.getString("web_url");
        assertTrue(url, url.startsWith("https://127.0.0.1:" + env.server.httpsPort() + "/eim/client/pages?userIdentify="));

        HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(html, html.contains("Search: Bob") && html.contains("Bob Li"));
        }
        // the page's screen (its tool bar hidden, as the row asks) shows the web view
        View view = Robolectric.buildActivity(AppWebViewActivity.class, web).setup().get().findViewById(R.id.webview);
        await("the web view on screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)); // a frame passes
            return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
        });
    }

    /** A colleague is found by the mobile number the server shows; emptying the box clears the results and brings back the panel. */
    @Test
    public void mobileNumberFindsColleagueAndEmptyBoxClears() {
        SearchEntryActivity entry = Robolectric.buildActivity(SearchEntryActivity.class).setup().get();
        RecyclerView list = type(entry, "13800000002");
        tap(list, ContactSearchEngine.ContactSearchResult.class);
        assertEquals("bob", next(entry).getStringExtra("user_id"));
        assertEquals(View.GONE, entry.findViewById(R.id.search_pattern_switch_panel).getVisibility());

        ((EditText) entry.findViewById(R.id.search_edit)).setText("");
        await("results cleared", () -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, entry.findViewById(R.id.search_pattern_switch_panel).getVisibility());
    }

    /** Typing in the organisation screen's box opens its result pane with the hits; an empty box closes it. */
    @Test
    public void orgSearchOpensAndClosesItsPane() {
        Intent intent = new Intent(env.app, OrgContactActivity.class).putExtra("tid", "100001").putExtra("gid", "200001");
        OrgContactActivity org = Robolectric.buildActivity(OrgContactActivity.class, intent).setup().get();
        View pane = org.findViewById(R.id.search_fragment);
        assertEquals(View.GONE, pane.getVisibility());
        ((EditText) org.findViewById(R.id.search_edit)).setText("Carol");
        assertEquals(View.VISIBLE, pane.getVisibility());
        RecyclerView hits = pane.findViewById(android.R.id.list);
        await("org hit", () -> hits.getAdapter() != null && hits.getAdapter().getItemCount() > 0);

        ((EditText) org.findViewById(R.id.search_edit)).setText("");
        assertEquals(View.GONE, pane.getVisibility());
    }
}
