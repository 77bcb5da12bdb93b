package com.renlelia.gzb.directory;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.adapter.OrgContactRecycleAdapter;
import com.renlelia.gzb.adapter.OrganizationTreeAdapter;
import com.renlelia.gzb.model.contact.ContactSection;
import com.renlelia.gzb.model.contact.OrgContactInfo;
import com.renlelia.gzb.presenter.FriendApplyPresenter;
import com.renlelia.gzb.presenter.MultiContactTreePresenter;
import com.renlelia.gzb.ui.activity.EditAttrActivity;
import com.renlelia.gzb.ui.activity.EditMyProfileActivity;
import com.renlelia.gzb.ui.activity.NameCardActivity;
import com.renlelia.gzb.ui.activity.OrgContactActivity;
import com.renlelia.gzb.view.GzbCountableEditText;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.contact.data.Department;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.dba.organization.DCMapsHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.friends.FriendApplyData;
import com.syvitec.sdk.friends.FriendApplyMessage;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.utils.BytesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;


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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The directory jobs through the app's own presenters, fragments and activities,
 * logged in (SDK login, as SdkLoginTest) against the backend replacement started by the test:
 * the company directory, a colleague's name card, editing one's own profile, and friends.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest extends ChatTestCase {

    private static final String TID = "100001";

    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final Events events = new Events();

    @Before
    public void setUp() {
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        closeScreens();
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

    /** A stored contacts-tab config that is not JSON: the tab reloads with its built-in items. */
    @Test
    public void contactsConfigThatIsNotJsonFallsBack() throws Exception {
        login("alice", "Alice@123");
        MultiContactTreePresenter tab = new MultiContactTreePresenter(RuntimeEnvironment.getApplication());
        tab.attachFragment(null);
        SharePreHelper.saveGeneralConfig(RuntimeEnvironment.getApplication(), "client.ui.dynamic.config",
                BytesUtils.encode("not json".getBytes("UTF-8")));
        shadowOf(Looper.getMainLooper()).idle();
        await("contacts tab", () -> events.get(MultiContactTreePresenter.ContactListEvent.class) != null);
        tab.detachFragment(null);
    }

    /** Turning the device recreates the organisation screen: the old one no longer hears the bus. */
    @Test
    public void recreatedOrganisationScreenLeavesTheBus() {
        login("alice", "Alice@123");
        ActivityController<OrgContactActivity> c = Robolectric.buildActivity(OrgContactActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrgContactActivity.class).putExtra("tid", TID)).setup();
        opened.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        OrgContactActivity old = c.get();
        Object search = old.getSupportFragmentManager().findFragmentByTag("SearchOrgFragment");
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EventBus.getDefault().isRegistered(old));
        assertFalse(EventBus.getDefault().isRegistered(search));
        assertTrue(EventBus.getDefault().isRegistered(c.get()));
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
    }

    /** The profile's signature row, opened for a signature with no value and no category: the screen opens empty and saves. */
    @Test
    public void attributeWithoutValueOrCategoryOpensAndSaves() {
        login("alice", "Alice@123");
        EditMyProfileActivity profile = open(new Intent(RuntimeEnvironment.getApplication(), EditMyProfileActivity.class)
                .putExtra("user_id", "alice"), EditMyProfileActivity.class);
        String label = profile.getString(R.string.edit_signature);
        await("profile rows", () -> row(profile, label) != null);
        row(profile, label).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivity();
        edit.removeExtra("content");
        edit.removeExtra("Category");
        EditAttrActivity editor = open(edit, EditAttrActivity.class);
        GzbCountableEditText text = editor.findViewById(R.id.cet_edit_content);
        assertEquals("", text.getText().toString());
        text.setText("Out of office");
        clickSave(editor);
        await("saved", editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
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

    /** Bob removed from alice's friends while his card is open: the card's action now adds him again. */
    @Test
    public void friendRemovedWhileHisCardIsOpenIsAddedFromIt() {
        login("alice", "Alice@123");
        AtomicReference<Object> applied = new AtomicReference<>();
        GzbIMClient.getInstance().friendsModule().addFriends(Collections.singletonList(GzbIdUtils.generateJid("bob", GzbIdType.PRIVATE)),
                result(applied));
        await("application sent", () -> applied.get() != null);
        logout();
        login("bob", "Bob@123");
        await("application stored", () -> !GzbIMClient.getInstance().friendsModule().getApplyFriends().isEmpty());
        AtomicReference<Object> accepted = new AtomicReference<>();
        GzbIMClient.getInstance().friendsModule().acceptFriend("alice", result(accepted));
        await("accepted", () -> accepted.get() != null);
        logout();
        login("alice", "Alice@123");
        await("bob is alice's friend", () -> GzbIMClient.getInstance().friendsModule().isFriendExist("bob"));

        NameCardActivity card = open(new Intent(RuntimeEnvironment.getApplication(), NameCardActivity.class)
                .putExtra("user_id", "bob"), NameCardActivity.class);
        View toolbar = card.findViewById(R.id.toolbar);
        await("delete action", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return texts(toolbar).contains(card.getString(R.string.delete_friend));
        });
        // she removes him from her friends list
        GzbIMClient.getInstance().friendsModule().delFriend(Collections.singletonList(GzbIdUtils.generateJid("bob", GzbIdType.PRIVATE)), null);
        await("add action", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return texts(toolbar).contains(card.getString(R.string.sub_business_friend));
        });
        toolbar.findViewById(R.id.right_layout).performClick();
        await("application sent again", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown != null && texts(shown.getWindow().getDecorView()).contains(
                    card.getString(R.string.add_business_success2, "Bob Li"));
        });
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

    /** Logs in and syncs as ChatTestSupport does, then waits for the organisation. */
    private void login(String account, String password) {
        env.login(account, password);
        await("organisation of " + account, () -> DCMapsHelper.getCountByTid(TID) == 5
                && VcardHelper.getVcardByUserId("carol") != null);
    }

    /** Closes this user's screens, then logs out as the settings' "log out" does. */
    private void logout() {
        closeScreens();
        SdkTestSupport.logout();
    }

    private void closeScreens() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        opened.clear();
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
}
