package com.renlelia.gzb.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.gzb.GzbApplication;
import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.adapter.OrgContactRecycleAdapter;
import com.renlelia.gzb.adapter.OrganizationTreeAdapter;
import com.renlelia.gzb.model.contact.ContactSection;
import com.renlelia.gzb.model.contact.OrgContactInfo;
import com.renlelia.gzb.presenter.FriendApplyPresenter;
import com.renlelia.gzb.presenter.MultiContactTreePresenter;
import com.renlelia.gzb.presenter.SyncDataPresenter;
import com.renlelia.gzb.server.GzbServer;
import com.renlelia.gzb.ui.activity.EditAttrActivity;
import com.renlelia.gzb.ui.activity.EditMyProfileActivity;
import com.renlelia.gzb.ui.activity.NameCardActivity;
import com.renlelia.gzb.ui.activity.OrgContactActivity;
import com.renlelia.gzb.view.GzbCountableEditText;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.contact.data.Department;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.organization.DCMapsHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.friends.FriendApplyData;
import com.syvitec.sdk.friends.FriendApplyMessage;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.utils.GzbIdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The directory jobs of issue 11 through the app's own presenters, fragments and activities,
 * logged in (SDK login, as SdkLoginTest) against the backend replacement started by the test:
 * the company directory, a colleague's name card, editing one's own profile, and friends.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {

    private static final String TID = "100001";

    private GzbServer server;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final Events events = new Events();
    private SyncDataPresenter sync;

    @Before
    public void setUp() throws Exception {
        server = new GzbServer("--https-port=0", "--xmpp-port=0", "--domain-port=0", "--push-port=0").start();
        // Settings of the test (as in SdkLoginTest): trust the replacement's certificate before
        // the JVM's first TLS client, check host names against it, let Robolectric bind services.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", GzbServer.STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(ChatTestSupport::inSubjectAltNames);
        System.setProperty("robolectric.bindRealServices", "true");

        GzbApplication app = (GzbApplication) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(GzbDatabaseProvider.class);
        app.initApp();
        GzbIMClient.getInstance().loginModule().saveServerAddressInfo("127.0.0.1", "127.0.0.1",
                String.valueOf(server.httpsPort()));
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        logout();
        server.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void companyDirectoryListsDepartmentsAndTheirMembers() {
        login("alice", "Alice@123");
        // the contacts tab: its presenter lists the company with its organisation entry
        MultiContactTreePresenter tab = new MultiContactTreePresenter(RuntimeEnvironment.getApplication());
        tab.attachFragment(null);
        tab.reloadContacts();
        await("contacts tab", () -> events.get(MultiContactTreePresenter.ContactListEvent.class) != null);
        OrgContactInfo org = null;
        for (Object item : events.get(MultiContactTreePresenter.ContactListEvent.class).items) {
            for (ContactSection.SubContactInfo sub : item instanceof ContactSection
                    ? ((ContactSection) item).getSubContacts() : Collections.<ContactSection.SubContactInfo>emptyList()) {
                org = sub instanceof OrgContactInfo ? (OrgContactInfo) sub : org;
            }
        }
        tab.detachFragment(null);
        assertEquals(TID, org.tenementId);

        // its click opens the organisation screen: the department tree selects the top department
        Activity host = open(new Intent(RuntimeEnvironment.getApplication(), Activity.class), Activity.class);
        org.onClick(new View(host));
        OrgContactActivity screen = open(shadowOf(host).getNextStartedActivity(), OrgContactActivity.class);
        await("top department members", () -> members(screen).equals(set("Alice Chen", "Erin Sun")));
        assertEquals("Demo", name(departmentTree(screen), 0)); // the top department shows the company's short name

        // clicking the sub-department lists its own members
        OrganizationTreeAdapter tree = departmentTree(screen);
        assertEquals("Research and Development", name(tree, 1));
        tree.handleItemClick(new View(screen), tree.getTreeId(1), 1);
        await("sub-department members", () -> members(screen).equals(set("Bob Li", "Carol Wang", "Dave Zhao")));
    }

    @Test
    public void colleagueNameCardShowsVcardFromServer() {
        login("alice", "Alice@123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NameCardActivity.class).putExtra("user_id", "bob");
        NameCardActivity card = open(intent, NameCardActivity.class);
        await("Bob's card", () -> texts(card.getWindow().getDecorView()).containsAll(Arrays.asList("Bob Li", "13800000002")));
        assertEquals("Bob Li", VcardHelper.getVcardByUserId("bob").getNickName());
    }

    @Test
    public void ownProfileEditIsStoredAndSeenByColleagues() {
        login("alice", "Alice@123");
        // the profile screen's name row opens the edit screen; the server's metadata makes the name required,
        // so a blank one is refused and nothing is sent
        EditMyProfileActivity named = open(new Intent(RuntimeEnvironment.getApplication(), EditMyProfileActivity.class)
                .putExtra("user_id", "alice"), EditMyProfileActivity.class);
        await("name row", () -> row(named, "Alice Chen") != null);
        row(named, "Alice Chen").performClick();
        Intent nameEdit = shadowOf(named).getNextStartedActivity();
        assertEquals("name", nameEdit.getStringExtra("id"));
        EditAttrActivity refused = open(nameEdit, EditAttrActivity.class);
        ((GzbCountableEditText) refused.findViewById(R.id.cet_edit_content)).setText("  ");
        clickSave(refused);
        assertEquals(refused.getString(R.string.cannot_be_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());

        // the profile screen's signature row opens the edit screen with the row's extras
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMyProfileActivity.class).putExtra("user_id", "alice");
        EditMyProfileActivity profile = open(intent, EditMyProfileActivity.class);
        String label = profile.getString(R.string.edit_signature);
        await("profile rows", () -> row(profile, label) != null);
        row(profile, label).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals("signature", edit.getStringExtra("id"));
        EditAttrActivity editor = open(edit, EditAttrActivity.class);
        ((GzbCountableEditText) editor.findViewById(R.id.cet_edit_content)).setText("Out of office");
        clickSave(editor);
        await("saved", editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // the server's doUpdateVCard push makes the client store its new card
        await("stored vCard", () -> "Out of office".equals(VcardHelper.getSignatrue("alice")));

        // a colleague fetches the card from the server and sees the change
        logout();
        login("bob", "Bob@123");
        AtomicReference<String> seen = new AtomicReference<>();
        GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer("alice", "0", new IResult<Vcard, GzbErrorCode>() {
            @Override
            public void onSuccess(Vcard vcard) {
                seen.set(vcard.getSignatrue());
            }

            @Override
            public void onError(GzbErrorCode error) {
                seen.set("error " + error);
            }
        });
        await("colleague's fetch", () -> seen.get() != null);
        assertEquals("Out of office", seen.get());
        assertEquals("Out of office", VcardHelper.getSignatrue("alice"));
    }

    @Test
    public void friendApplicationIsAcceptedAndSeenByBoth() {
        login("alice", "Alice@123");
        // alice applies (as NameCardActivity.onAddFriend does)
        AtomicReference<Object> applied = new AtomicReference<>();
        GzbIMClient.getInstance().friendsModule().addFriends(Collections.singletonList(GzbIdUtils.generateJid("bob", GzbIdType.PRIVATE)),
                result(applied));
        await("application sent", () -> applied.get() != null);
        assertEquals(GzbIdUtils.generateJid("bob", GzbIdType.PRIVATE), applied.get());
        logout();

        // bob's login fetches the application; the apply screen's presenter lists it
        login("bob", "Bob@123");
        FriendApplyPresenter applies = new FriendApplyPresenter(RuntimeEnvironment.getApplication(), "FriendApplyPresenter");
        await("application stored", () -> !GzbIMClient.getInstance().friendsModule().getApplyFriends().isEmpty());
        applies.onChange(false, null);
        await("application listed", () -> events.get(FriendApplyPresenter.FriendApplyListEvent.class) != null);
        List<FriendApplyData> list = events.get(FriendApplyPresenter.FriendApplyListEvent.class).friendApplies;
        assertEquals(1, list.size());
        assertEquals("alice", GzbIdUtils.generateUserId(list.get(0).getOperatorId().getId()));
        assertEquals(FriendApplyMessage.ApplyStatus.APPLYING, list.get(0).getApplyStatus());

        // bob accepts (as ValidateMessageAdapter's accept button does); the server's doAcceptFriend stores the friend
        AtomicReference<Object> accepted = new AtomicReference<>();
        GzbIMClient.getInstance().friendsModule().acceptFriend("alice", result(accepted));
        await("accepted", () -> accepted.get() != null);
        assertEquals("", accepted.get());
        await("alice is bob's friend", () -> GzbIMClient.getInstance().friendsModule().isFriendExist("alice"));
        logout();

        // alice sees bob among her friends after her next login
        login("alice", "Alice@123");
        await("bob is alice's friend", () -> GzbIMClient.getInstance().friendsModule().isFriendExist("bob"));
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Collects the presenters' events (posted on their worker threads). */
    public static final class Events {
        private final List<Object> got = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(MultiContactTreePresenter.ContactListEvent e) {
            got.add(e);
        }

        @Subscribe
        public void on(FriendApplyPresenter.FriendApplyListEvent e) {
            got.add(e);
        }

        <T> T get(Class<T> type) {
            for (int i = got.size() - 1; i >= 0; i--) {
                if (type.isInstance(got.get(i))) {
                    return type.cast(got.get(i));
                }
            }
            return null;
        }

    }

    private static <S, E> IResult<S, E> result(AtomicReference<Object> into) {
        return new IResult<S, E>() {
            @Override
            public void onSuccess(S data) {
                into.set(data);
            }

            @Override
            public void onError(E error) {
                into.set("error " + error);
            }
        };
    }

    /**
     * Logs in as LoginConnectActivity does, starts the post-login sync as MainActivity does and
     * waits for the organisation.
     */
    private void login(String account, String password) {
        AtomicReference<Object> out = new AtomicReference<>();
        GzbIMClient.getInstance().loginModule().setGzbLoginType(GzbLoginType.MANUAL_LOGIN);
        GzbIMClient.getInstance().loginModule().login(account, password, result(out));
        await("login of " + account, () -> out.get() != null);
        assertEquals("", out.get());
        sync = new SyncDataPresenter(RuntimeEnvironment.getApplication(), GzbLoginType.MANUAL_LOGIN);
        sync.attachView(null);
        await("organisation of " + account, () -> DCMapsHelper.getCountByTid(TID) == 5
                && VcardHelper.getVcardByUserId("carol") != null);
    }

    /**
     * Closes this user's screens, connection, database and preferences, as a logout leaves them.
     * The SDK's background work is let finish first: work that finds the database closed restarts
     * the process (ProcessRebirth), which would end the test JVM.
     */
    private void logout() {
        settle();
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        opened.clear();
        if (sync != null) {
            sync.detachView(null);
            sync = null;
        }
        if (GzbIMClient.isInit()) {
            GzbIMClient.getInstance().cleanupConnect();
        }
        settle();
        DBHelper.close();
        UserPreHelper.clearUserPref();
    }

    private <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static void clickSave(Activity editor) {
        editor.findViewById(R.id.toolbar).findViewById(R.id.right_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names in the member list's adapter (the list wraps it for paging). */
    private static Set<String> members(OrgContactActivity screen) {
        Set<String> names = new HashSet<>();
        Object list = ReflectionHelpers.getField(screen.getSupportFragmentManager().findFragmentByTag("orgContactfragment"),
                "mContactAdapter");
        for (OrgContactRecycleAdapter.ContactItem item : ((OrgContactRecycleAdapter) list).getItems()) {
            names.add(item.nickName);
        }
        return names;
    }

    private static OrganizationTreeAdapter departmentTree(OrgContactActivity screen) {
        View tree = screen.getSupportFragmentManager().findFragmentByTag("departfragment").getView()
                .findViewById(R.id.official_tree_list);
        return (OrganizationTreeAdapter) ((ListView) tree).getAdapter();
    }

    private static String name(OrganizationTreeAdapter tree, int position) {
        return ((Department) tree.getTreeId(position)).getName();
    }

    /** The profile list's row showing a label. */
    private static View row(EditMyProfileActivity profile, String label) {
        ExpandableListView list = profile.findViewById(R.id.list_cards);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(label)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) {
            out.add(String.valueOf(((TextView) v).getText()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** Runs the main looper until no other thread runs app or SDK code for half a second. */
    private static void settle() {
        long end = System.currentTimeMillis() + 20000;
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() - quiet < 500 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (busy() != null) {
                quiet = System.currentTimeMillis();
            }
            sleep();
        }
        if (busy() != null) {
            System.out.println("settle: still busy: " + busy());
        }
    }

    /** A thread running app or SDK code, or null. */
    private static String busy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : t.getKey() == Thread.currentThread() ? new StackTraceElement[0] : t.getValue()) {
                String c = f.getClassName();
                if ((c.startsWith("com.syvitec.") || c.startsWith("com.renlelia.")) && !c.startsWith("com.renlelia.gzb.server.")) {
                    // a worker waiting for its next task is idle
                    boolean waiting = f.getMethodName().equals("take") && t.getKey().getState() == Thread.State.WAITING;
                    if (waiting) {
                        break;
                    }
                    return t.getKey().getName() + " at " + f;
                }
            }
        }
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (Retrofit and the SDK post there) until cond holds. */
    private static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 40000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
