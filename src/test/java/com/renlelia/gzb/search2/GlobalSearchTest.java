package com.renlelia.gzb.search2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.renlelia.gzb.chat.QueryOnlyContentProvider;
import com.renlelia.gzb.presenter.GlobalSearchPresenter;
import com.renlelia.gzb.presenter.OrgContactPresenter;
import com.renlelia.gzb.presenter.SearchChatRoomPresenter;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.search2.core.SearchItem;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.contact.data.Tenement;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.chatroom.ChatRoomHelper;
import com.syvitec.sdk.dba.friends.FriendHelper;
import com.syvitec.sdk.dba.organization.DCMapsHelper;
import com.syvitec.sdk.dba.organization.PositionsHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The global search job without a server: data stored on the device through the SDK's helpers
 * (as the org, friend, room, public-account and message syncs store it), then searched through
 * the presenters the screens use (GlobalSearchPresenter with the flags of GlobalSearchActivity and
 * the dial pad, OrgContactPresenter of SearchOrgFragment, SearchChatRoomPresenter of the member
 * search), their engines, sorting and ResultDeduplicator. Every result list must hold each hit
 * once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlobalSearchTest {

    /** Flags the screens pass: contact tab, message tab, file tab, dial pad (T9). */
    private static final int CONTACTS = 249, MESSAGES = 2, FILES = 4, DIAL_PAD = 41;
    private static final String TID = "t1";

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private Application app;
    private EventBus bus;
    private GlobalSearchPresenter presenter;

    @Before
    public void setUp() {
        app = SdkTestSupport.loggedIn();
        bus = EventBus.builder().build(); // GlobalSearchActivity's scoped bus
        bus.register(this);
        EventBus.getDefault().register(this); // OrgContactPresenter posts here
        presenter = new GlobalSearchPresenter(app, bus);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        SdkTestSupport.logout();
    }

    @Subscribe
    public void onGlobal(GlobalSearchPresenter.GlobalSearchResultEvent e) {
        events.add(e.results == null ? "null results" : e.results);
    }

    @Subscribe
    public void onResult(GlobalSearchPresenter.SearchResultEvent e) {
        events.add(e.results == null ? "null results" : e.results);
    }

    @Subscribe
    public void onFailed(GlobalSearchPresenter.SearchFailedEvent e) {
        events.add(e);
    }

    @Subscribe
    public void onOrg(OrgContactPresenter.OrgSearchResultEvent e) {
        events.add(e.results);
    }

    @Subscribe
    public void onMembers(SearchChatRoomPresenter.ChatRoomSearchResultEvent e) {
        events.add(e.results);
    }

    // ---- searching ----

    @SuppressWarnings("unchecked")
    private List<SearchItem> next() throws InterruptedException {
        Object e = events.poll(20, TimeUnit.SECONDS);
        assertTrue("search posted " + e, e instanceof List);
        List<SearchItem> results = (List<SearchItem>) e;
        List<Object> keys = new ArrayList<>();
        for (SearchItem item : results) {
            keys.add(item.getKey());
        }
        assertEquals("a hit is repeated: " + keys, keys.size(), new HashSet<>(keys).size());
        return results;
    }

    private List<SearchItem> search(int flags, String keyword) throws InterruptedException {
        presenter.search(flags, keyword);
        return next();
    }

    /** The single hit with this key, of this result class. */
    private static <T extends SearchItem> T hit(List<SearchItem> results, Object key, Class<T> type) {
        for (SearchItem item : results) {
            if (key.equals(item.getKey())) {
                assertTrue(item.getClass().getSimpleName(), type.isInstance(item));
                return type.cast(item);
            }
        }
        throw new AssertionError(key + " not found in " + results.size() + " results");
    }

    // ---- storing, as the syncs do ----

    private static String jid(String id) {
        return GzbJid.getJid(new GzbId(id, GzbIdType.PRIVATE));
    }

    private Vcard vcard(String id, String name, String pinyin, String shortPinyin, String mobile) {
        Vcard v = new Vcard(jid(id));
        v.setNickName(name);
        v.setPinyin(pinyin);
        v.setShortPinyin(shortPinyin);
        v.setWorkCell(new VcardItem(mobile, 2));
        v.setMobileShowMode(ShowMode.SHOW);
        VcardHelper.insert(app, v);
        return v;
    }

    /** A colleague of the main tenement: vcard, position (with extension) and department map. */
    private String colleague(String id, String name, String pinyin, String shortPinyin, String mobile, String ext) {
        Tenement tenement = new Tenement(TID);
        tenement.setMainCorp(true);
        TenementHelper.insert(app, tenement);
        String jid = vcard(id, name, pinyin, shortPinyin, mobile).getJid();
        TenementInfo position = new TenementInfo(TID);
        position.setDepartment("研发部", null);
        position.setExtPhone(ext, null);
        PositionsHelper.insert(app, jid, position);
        DCMapsHelper.insert(TID, "g1", jid, 1);
        return jid;
    }

    private GzbId room(String id, String subject, String... memberIds) {
        ChatRoom room = new ChatRoom(new GzbId(id, GzbIdType.CHATROOM));
        room.setSubject(subject);
        for (String member : memberIds) {
            ChatRoomMember m = new ChatRoomMember(new GzbId(member, GzbIdType.PRIVATE));
            m.setMemberName(member.equals("zhaomin") ? "赵敏" : member);
            room.addRoomMember(m);
        }
        ChatRoomHelper.addChatRoom(app, room, false);
        return room.getChatRoomId();
    }

    // ---- one test per kind of result ----

    /** Colleagues: by name, pinyin initials, a quoted name (contact tab), by digits (dial pad), in the org tab. */
    @Test
    public void colleagueFoundByNamePinyinDigitsAndInOrg() throws Exception {
        String zhang = colleague("zhangwei", "张伟", "zhangwei", "zw", "13800138001", "8001");

        ContactSearchEngine.ContactSearchResult byName =
                hit(search(CONTACTS, "张伟"), zhang, ContactSearchEngine.ContactSearchResult.class);
        assertEquals(SearchCategory.NAME, byName.getCategory());
        assertEquals("研发部", byName.getDepartment().toString());
        assertEquals(SearchCategory.SHORT_PY, hit(search(CONTACTS, "zw"), zhang, SearchItem.class).getCategory());
        String oneil = colleague("oneil", "O'Neil", "oneil", "on", "13600136004", "8004");
        assertEquals(SearchCategory.NAME, hit(search(CONTACTS, "O'Neil"), oneil, SearchItem.class).getCategory());
        // mobile and extension both hold 8001: one hit, under the extension (listed first)
        List<SearchItem> digits = search(DIAL_PAD, "8001");
        assertEquals(1, digits.size());
        assertEquals(SearchCategory.EXTPHONE, hit(digits, zhang, ContactSearchEngine.ContactSearchResult.class).getCategory());

        new OrgContactPresenter(app).searchOrg(TID, "zhangwei");
        hit(next(), zhang, ContactSearchEngine.ContactSearchResult.class);
    }

    /** Friends outside the org: found once although the contact and friend engines both find them. */
    @Test
    public void friendFoundOnce() throws Exception {
        Vcard wang = vcard("wangfang", "王芳", "wangfang", "wf", "13700137003");
        FriendHelper.insert(app, wang);

        List<SearchItem> results = search(CONTACTS, "wangfang");
        assertEquals(1, results.size());
        assertEquals(SearchCategory.FULL_PY, hit(results, wang.getJid(), SearchItem.class).getCategory());
    }

    /** The system address book, as the phone-contact sync reads it. */
    public static class AddressBook extends QueryOnlyContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = Phone.NUMBER.equals(projection[i]) ? "13900139002"
                        : Phone.DISPLAY_NAME.equals(projection[i]) ? "李娜" : "7";
            }
            cursor.addRow(row);
            return cursor;
        }
    }

    /** Phone contacts: by name, pinyin initials and number. */
    @Test
    public void phoneContactFoundByNamePinyinAndNumber() throws Exception {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        assertTrue(GzbIMClient.getInstance().localContactModule().saveContactsToDB());
        String key = "713900139002"; // contact id + number

        Class<LocalContactSearchEngine.LocalContactSearchResult> type = LocalContactSearchEngine.LocalContactSearchResult.class;
        assertEquals(SearchCategory.NAME, hit(search(CONTACTS, "李娜"), key, type).getCategory());
        assertEquals(SearchCategory.SHORT_PY, hit(search(CONTACTS, "ln"), key, type).getCategory());
        assertEquals(SearchCategory.PHONE, hit(search(DIAL_PAD, "0139002"), key, type).getCategory());
    }

    /** Groups: by subject and by pinyin initials. */
    @Test
    public void groupFoundByNameAndPinyin() throws Exception {
        GzbId room = room("rd", "研发群");

        Class<RoomSearchingEngine.RoomResult> type = RoomSearchingEngine.RoomResult.class;
        assertEquals("研发群", hit(search(CONTACTS, "研发"), room.getId(), type).getSource().getSubject());
        assertEquals(SearchCategory.SHORT_PY, hit(search(CONTACTS, "yfq"), room.getId(), type).getCategory());
        GzbId qms = room("qms", "QMS群"); // an M inside the keyword is matched as itself
        assertEquals(SearchCategory.NAME, hit(search(CONTACTS, "QMS"), qms.getId(), type).getCategory());
    }

    /** Group members (SearchChatRoomMemberActivity): by vcard name and by pinyin of the member name. */
    @Test
    public void groupMemberFoundByNameAndPinyin() throws Exception {
        colleague("zhangwei", "张伟", "zhangwei", "zw", "13800138001", "8001");
        GzbId room = room("rd", "研发群", "zhangwei", "zhaomin");
        SearchChatRoomPresenter members = SearchChatRoomPresenter.create(app, bus);
        members.loadChatRoom(room);
        final CountDownLatch loaded = new CountDownLatch(1);
        members.runOnWorkerThread(new Runnable() { // the same serial worker: runs after the load
            @Override
            public void run() {
                loaded.countDown();
            }
        });
        assertTrue(loaded.await(10, TimeUnit.SECONDS));

        members.search("张伟");
        hit(next(), "zhangwei", MemberSearchingEngine.MemberResult.class);
        members.search("zm");
        List<SearchItem> results = next();
        assertEquals(1, results.size());
        assertEquals(SearchCategory.SHORT_PY, hit(results, "zhaomin", MemberSearchingEngine.MemberResult.class).getCategory());
    }

    /** Public accounts: by name and by pinyin initials. */
    @Test
    public void publicAccountFoundByNameAndPinyin() throws Exception {
        PublicAccount news = new PublicAccount(new GzbId("news@jepublic." + SdkTestSupport.DOMAIN));
        news.setName("新闻中心");
        news.setType("public");
        assertTrue(GzbIMClient.getInstance().publicAccountModule().addPublicAccount(news));
        String key = news.getJid().toString();

        Class<PublicAccountSearchEngine.PublicAccountSearchResult> type = PublicAccountSearchEngine.PublicAccountSearchResult.class;
        assertEquals(SearchCategory.NAME, hit(search(CONTACTS, "新闻"), key, type).getCategory());
        assertEquals(SearchCategory.SHORT_PY, hit(search(CONTACTS, "xwzx"), key, type).getCategory());
    }

    /** Messages (message tab): text in a private chat and in a group, named by the chat. */
    @Test
    public void messagesFoundByContent() throws Exception {
        colleague("zhangwei", "张伟", "zhangwei", "zw", "13800138001", "8001");
        room("rd", "研发群");
        TextMessage toZhang = ChatMessageFactory.generateSendText("zhangwei", "明天讨论预算方案", GzbConversationType.PRIVATE);
        TextMessage toRoom = ChatMessageFactory.generateSendText("rd", "预算已批", GzbConversationType.CHATROOM);
        assertTrue(BaseMessageHelper.insertBaseMessage(app, toZhang));
        assertTrue(BaseMessageHelper.insertBaseMessage(app, toRoom));

        List<SearchItem> results = search(MESSAGES, "预算");
        assertEquals(2, results.size());
        Class<MessageSearchEngine.MessageSearchResult> type = MessageSearchEngine.MessageSearchResult.class;
        assertEquals("张伟", hit(results, toZhang.getId(), type).getName());
        MessageSearchEngine.MessageSearchResult inRoom = hit(results, toRoom.getId(), type);
        assertEquals("研发群", inRoom.getName());
        assertEquals(BaseMessage.MessageType.TEXT, inRoom.getMessageType());
        assertNotNull(inRoom.getSnippet()); // the sender's name
    }

    /** Files (file tab): by file name, with the "to whom" and size line. */
    @Test
    public void fileFoundByName() throws Exception {
        colleague("zhangwei", "张伟", "zhangwei", "zw", "13800138001", "8001");
        File file = new File(app.getFilesDir(), "预算表.xlsx");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[2048]);
        out.close();
        FileMessage sent = ChatMessageFactory.generateSendFile("zhangwei", file.getPath(), GzbConversationType.PRIVATE);
        assertTrue(BaseMessageHelper.insertBaseMessage(app, sent));
        assertTrue(BaseMessageHelper.insertBaseMessage(app,
                ChatMessageFactory.generateSendText("zhangwei", "预算表发你了", GzbConversationType.PRIVATE)));

        List<SearchItem> results = search(FILES, "预算表");
        assertEquals(1, results.size()); // the text message is not a file
        MessageSearchEngine.MessageSearchResult hit = hit(results, sent.getId(), MessageSearchEngine.MessageSearchResult.class);
        assertEquals(BaseMessage.MessageType.FILE, hit.getMessageType());
        assertEquals("预算表.xlsx", hit.getName());
        assertTrue(hit.getHighlight(), hit.getHighlight().contains("张伟"));
    }

    /** An empty keyword never reaches the engines: the screen is told it is too short, nothing else. */
    @Test
    public void emptyKeywordGivesNoResults() throws Exception {
        colleague("zhangwei", "张伟", "zhangwei", "zw", "13800138001", "8001");

        presenter.search(CONTACTS, "");
        GlobalSearchPresenter.SearchFailedEvent failed = (GlobalSearchPresenter.SearchFailedEvent) events.poll(5, TimeUnit.SECONDS);
        assertEquals(GlobalSearchPresenter.SearchFailedEvent.Reason.KEYWORD_TOO_SHORT, failed.reason);
        assertNull(events.poll(2, TimeUnit.SECONDS));
    }
}
