package com.renlelia.gzb.directory;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static com.renlelia.gzb.directory.DirectoryViews.click;
import static com.renlelia.gzb.directory.DirectoryViews.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.ValidateMessageAdapter;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.chat.QueryOnlyContentProvider;
import com.renlelia.gzb.presenter.ChatRoomPresenter;
import com.renlelia.gzb.search2.RoomSearchingEngine;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.search2.core.SearchItem;
import com.renlelia.gzb.search2.core.SearchResultStore;
import com.renlelia.gzb.presenter.LocalContactsPresenter;
import com.renlelia.gzb.ui.activity.AddFriendsActivity;
import com.renlelia.gzb.ui.activity.ApplySyncLocalContactsActivity;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.CreateTenementActivity;
import com.renlelia.gzb.ui.activity.FriendApplyActivity;
import com.renlelia.gzb.ui.activity.LargeAvatarActivity;
import com.renlelia.gzb.ui.activity.LocalContactActivity;
import com.renlelia.gzb.ui.activity.LocalNameCardActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.activity.NameCardActivity;
import com.renlelia.gzb.ui.activity.OrgContactActivity;
import com.renlelia.gzb.ui.activity.RecommendFriendActivity;
import com.renlelia.gzb.ui.activity.StrangerNameCardActivity;
import com.renlelia.gzb.ui.activity.VerifyPasswordActivity;
import com.renlelia.gzb.view.Pair2;
import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.GzbChatRoomCmdType;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickList;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.chatroom.ChatRoomHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.friends.FriendApplyData;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.localcontact.LocalContact;
import com.syvitec.sdk.constant.SDKConstant;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedApplyEvent;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedCancelApplyEvent;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedDeleteEvent;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedRefuseApplyEvent;
import com.syvitec.sdk.smack.ext.organization.packet.DeleteTenementEvent;
import com.syvitec.sdk.smack.ext.organization.packet.InvitedUserNotifyEvent;
import com.syvitec.sdk.smack.ext.organization.packet.TenementGetIQ;
import com.syvitec.sdk.utils.GzbIdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Directory jobs where the other user is a plain XMPP client (ChatTestSupport.Peer) and
 * the app, logged in as alice, acts through its own modules and presenters: refusing, cancelling
 * and deleting friends, top contacts (rooms saved to the contacts), name cards (stranger, colleague,
 * local contact, large avatar), company admin (create, invite, delete after the password), the phone's
 * contacts (listed, recommended as friends, uploaded).
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryPeerJobsTest extends ChatTestCase {
    private static final String NS_FRIEND = "je:eim:friend";

    /**
     * Refuse (bob applies, alice refuses), cancel (alice applies to carol, then cancels) and delete
     * (dave applies, alice accepts, then deletes him): each reaches the other user as the server's push.
     */
    @Test
    public void friendRefuseCancelAndDeleteReachTheOtherUser() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        ChatTestSupport.Peer carol = env.peer("carol", "Carol@123");
        ChatTestSupport.Peer dave = env.peer("dave", "Dave@123");

        // refuse: the application arrives, alice refuses it as ValidateMessageAdapter's button does
        friendIq(bob, "<addFriends><user jid='" + env.jid("alice") + "'/></addFriends>");
        await("bob's application stored", () -> applyFrom("bob") != null);
        assertEquals("", call(r -> GzbIMClient.getInstance().friendsModule().refuseFriend("bob", r)));
        await("bob told of the refusal", () -> pushed(bob, ReceivedRefuseApplyEvent.class));
        assertFalse(GzbIMClient.getInstance().friendsModule().isFriendExist("bob"));

        // cancel: alice applies to carol (NameCardActivity.onAddFriend), then takes it back
        assertEquals(GzbIdUtils.generateJid("carol", GzbIdType.PRIVATE), call(r -> GzbIMClient.getInstance().friendsModule()
                .addFriends(Collections.singletonList(GzbIdUtils.generateJid("carol", GzbIdType.PRIVATE)), (IResult) r)));
        await("carol gets the application", () -> pushed(carol, ReceivedApplyEvent.class));
        assertEquals("", call(r -> GzbIMClient.getInstance().friendsModule().cancelAddFriend("carol", r)));
        await("carol told of the cancel", () -> pushed(carol, ReceivedCancelApplyEvent.class));

        // delete: dave becomes alice's friend, then alice deletes him
        friendIq(dave, "<addFriends><user jid='" + env.jid("alice") + "'/></addFriends>");
        await("dave's application stored", () -> applyFrom("dave") != null);
        assertEquals("", call(r -> GzbIMClient.getInstance().friendsModule().acceptFriend("dave", r)));
        await("dave is alice's friend", () -> GzbIMClient.getInstance().friendsModule().isFriendExist("dave"));
        assertEquals("", call(r -> GzbIMClient.getInstance().friendsModule().delFriend(Collections.singletonList("dave"), r)));
        await("dave told of the delete", () -> pushed(dave, ReceivedDeleteEvent.class));
        await("dave gone from alice's friends", () -> !GzbIMClient.getInstance().friendsModule().isFriendExist("dave"));
    }

    /**
     * A room saved to the contacts (the room settings' switch, ChatRoomPresenter.ADD_TOP_CONTACT) is
     * listed in the contacts' group list and found first by the room search; removing it undoes both.
     */
    @Test
    public void topContactRoomIsListedAndFoundFirstUntilRemoved() {
        env.login("alice", "Alice@123");
        String first = createRoom("bob", "Alpha team");
        String second = createRoom("carol", "Beta team");
        assertEquals(2, search().size());
        assertFalse(topFound());

        ChatRoomPresenter presenter = new ChatRoomPresenter(env.app);
        presenter.runCmd(second, GzbChatRoomCmdType.ADD_TOP_CONTACT);
        await("saved to contacts", () -> topRooms().contains(second));
        assertEquals(Collections.singletonList(second), topRooms());
        assertEquals(second, search().get(0));
        assertTrue(topFound());
        assertEquals(first, search().get(1));

        presenter.runCmd(second, GzbChatRoomCmdType.DEL_TOP_CONTACT);
        await("removed from contacts", () -> topRooms().isEmpty());
        assertFalse(topFound());
    }

    /** StrangerNameCardActivity shows the server's card of a user who is not a friend; its add action applies. */
    @Test
    public void strangerNameCardShowsTheCardAndApplies() throws Exception {
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer dave = env.peer("dave", "Dave@123");
        Intent intent = new Intent(env.app, StrangerNameCardActivity.class).putExtra("user_id", "dave");
        ActivityController<StrangerNameCardActivity> c = Robolectric.buildActivity(StrangerNameCardActivity.class, intent).setup();
        StrangerNameCardActivity card = c.get();
        TextView name = card.findViewById(R.id.name_text);
        await("dave's card", () -> "Dave Zhao(Dave)".equals(String.valueOf(name.getText())));
        card.onAddFriend();
        await("dave gets the application", () -> pushed(dave, ReceivedApplyEvent.class));
        c.pause().stop().destroy();
    }

    /** The application of frank, a user of another company, opens from the applications list as the stranger's card. */
    @Test
    public void strangersApplicationOpensTheStrangerCard() throws Exception {
        env.login("alice", "Alice@123");
        FriendApplyActivity list = franksApplicationListed();
        android.support.v7.widget.RecyclerView rows = list.findViewById(R.id.validateList);
        View[] row = new View[1];
        await("frank's row", () -> (row[0] = ChatTestSupport.scrollToRow(rows, r -> find(r, "Frank Wu") != null)) != null);
        row[0].performClick();
        Intent open = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(StrangerNameCardActivity.class.getName(), open.getComponent().getClassName());
        StrangerNameCardActivity card = Robolectric.buildActivity(StrangerNameCardActivity.class, open).setup().get();
        TextView name = card.findViewById(R.id.name_text);
        await("frank's card", () -> "Frank Wu(Frank)".equals(String.valueOf(name.getText())));
    }

    /** The applications list, once frank's row is shown, set to none: the row leaves the screen. */
    @Test
    public void applicationsSetToNoneLeaveTheList() throws Exception {
        env.login("alice", "Alice@123");
        FriendApplyActivity list = franksApplicationListed();
        RecyclerView rows = list.findViewById(R.id.validateList);
        await("frank's row", () -> ChatTestSupport.scrollToRow(rows, r -> find(r, "Frank Wu") != null) != null);
        ((ValidateMessageAdapter) rows.getAdapter()).setApplies(null);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
        assertEquals(0, rows.getChildCount());
    }

    /** AddFriendsActivity with a number that no user has: the server's answer reads as not registered, and the screen says so. */
    @Test
    public void unknownNumberIsNotRegistered() {
        env.login("alice", "Alice@123");
        AddFriendsActivity add = Robolectric.buildActivity(AddFriendsActivity.class,
                new Intent(env.app, AddFriendsActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.add_number_text)).setText("13912345678");
        add.findViewById(R.id.add_btn).performClick();
        String says = add.getString(R.string.friend_not_register, "13912345678");
        await("not registered", () -> {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            return ShadowDialog.getLatestDialog() != null
                    && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), says) != null;
        });
    }

    /**
     * The main menu's create-team entry opens CreateTenementActivity, which creates a company; its
     * success dialog's add-member step invites bob and carol; bob is told, finds it among his companies
     * and leaves it; the company screen's destroy item opens VerifyPasswordActivity, which refuses a
     * wrong password, then deletes the company: carol is told and alice's list drops it.
     */
    @Test
    public void companyIsCreatedInvitesAndIsDeletedAfterThePassword() throws Exception {
        // the login screen keeps what was typed (LoginInputActivity), which the password check compares with
        SharePreHelper.saveXmppLoginSnapshotUserName(env.app, "alice");
        SharePreHelper.saveXmppLoginSnapshotPasswd(env.app, "Alice@123");
        env.login("alice", "Alice@123");
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");
        ChatTestSupport.Peer carol = env.peer("carol", "Carol@123");
        List<String> before = TenementHelper.getTenementIds();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.toolbar).findViewById(R.id.right_layout).performClick();
        android.view.ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        String entry = main.getString(R.string.create_team);
        View[] item = new View[1];
        await("main menu", () -> (item[0] = ChatTestSupport.scrollToRow(sheet, r -> find(r, entry) != null)) != null);
        click(item[0], entry);
        CreateTenementActivity create = Robolectric.buildActivity(CreateTenementActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) create.findViewById(R.id.team_name_edit)).setText("Tiger Team");
        create.findViewById(R.id.btn_create).performClick();
        await("company stored", () -> TenementHelper.getTenementIds().size() > before.size());
        List<String> now = new ArrayList<>(TenementHelper.getTenementIds());
        now.removeAll(before);
        String tid = now.get(0);
        assertEquals("Tiger Team", TenementHelper.getTenementNameByTid(tid));

        // the success dialog's add-member button opens the member picker; picking bob returns here
        await("success dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), create.getString(R.string.sub_add_member));
        Intent picker = Shadows.shadowOf(create).getNextStartedActivityForResult().intent;
        GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact("bob", true));
        GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact("carol", true));
        Bundle picked = new Bundle();
        picked.putString("tid", tid);
        Shadows.shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("extra_data", picked));
        await("bob is invited", () -> pushed(bob, InvitedUserNotifyEvent.class, "je:eim:org"));
        await("create screen closes", create::isFinishing);

        // bob's companies list it, and he leaves it; a user leaves the data file's company the same way
        assertTrue(companies(bob).contains(tid));
        orgIq(bob, "<exitTenement><tenement id='" + tid + "'/></exitTenement>");
        assertFalse(companies(bob).contains(tid));
        ChatTestSupport.Peer dave = env.peer("dave", "Dave@123");
        orgIq(dave, "<exitTenement><tenement id='100001'/></exitTenement>");
        assertTrue(companies(dave).isEmpty());

        // the company screen's destroy item asks for the password first: a wrong one is refused
        OrgContactActivity company = Robolectric.buildActivity(OrgContactActivity.class,
                new Intent(env.app, OrgContactActivity.class).putExtra("tid", tid)).setup().get();
        View more = company.findViewById(R.id.toolbar).findViewById(R.id.right_layout);
        await("company menu", () -> {
            more.performClick();
            return Shadows.shadowOf(env.app).getLatestPopupWindow() != null;
        });
        click(Shadows.shadowOf(env.app).getLatestPopupWindow().getContentView(), company.getString(R.string.sub_destroy_team));
        Intent intent = Shadows.shadowOf(company).getNextStartedActivity();
        assertEquals(5, intent.getIntExtra("type", 0));
        VerifyPasswordActivity verify = Robolectric.buildActivity(VerifyPasswordActivity.class, intent).setup().get();
        EditText password = verify.findViewById(R.id.input_auth_code);
        password.setText("wrong");
        verify.findViewById(R.id.submit_btn).performClick();
        assertEquals(verify.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(pushed(carol, DeleteTenementEvent.class, "je:eim:org"));

        password.setText("Alice@123");
        verify.findViewById(R.id.submit_btn).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), verify.getString(R.string.ok));
        await("company deleted", verify::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(verify).getResultCode());
        await("carol told of the delete", () -> pushed(carol, DeleteTenementEvent.class, "je:eim:org"));
        await("gone from alice's companies", () -> !TenementHelper.getTenementIds().contains(tid));
    }

    /** The ids of the companies the server lists to the peer (getTenements). */
    private List<String> companies(ChatTestSupport.Peer peer) throws Exception {
        List<String> ids = new ArrayList<>();
        for (com.syvitec.sdk.contact.data.Tenement t : ((TenementGetIQ) orgIq(peer, "<getTenements/>")).getTenements()) {
            ids.add(t.getTid());
        }
        return ids;
    }

    private IQ orgIq(ChatTestSupport.Peer peer, String child) throws Exception {
        return iq(peer, "je:eim:org", "jeorganization.", child);
    }

    /**
     * NameCardActivity's send-message item starts the chat with the colleague (ChatActivity with its
     * conversation); its avatar opens LargeAvatarActivity.
     */
    @Test
    public void nameCardStartsAChat() {
        env.login("alice", "Alice@123");
        NameCardActivity card = Robolectric.buildActivity(NameCardActivity.class,
                new Intent(env.app, NameCardActivity.class).putExtra("user_id", "bob")).setup().get();
        String send = card.getString(R.string.namecard_send_im);
        await("card with its actions", () -> find(card.getWindow().getDecorView(), send) != null);
        click(card.getWindow().getDecorView(), send);
        Intent chat = Shadows.shadowOf(card).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("from_vcard", false));
        Conversation with = chat.getParcelableExtra("conversation");
        assertEquals(env.jid("bob"), GzbJid.getJid(with.getChatWithId()));

        // the card's avatar opens the large avatar screen for bob
        card.findViewById(R.id.civ_avatar).performClick();
        Intent large = Shadows.shadowOf(card).getNextStartedActivity();
        assertEquals(LargeAvatarActivity.class.getName(), large.getComponent().getClassName());
        assertEquals("Bob Li", large.getStringExtra("user_name"));
        LargeAvatarActivity avatar = Robolectric.buildActivity(LargeAvatarActivity.class, large).setup().get();
        assertFalse(avatar.isFinishing());
    }

    /**
     * LocalContactActivity lists the phone's contacts (Robolectric's contacts provider, filled here)
     * once syncing them is allowed, as the system settings' switch allows it; an entry opens
     * LocalNameCardActivity.
     */
    @Test
    public void localContactScreenListsThePhonesContacts() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        env.login("alice", "Alice@123");
        new GzbConfiguration.Builder(env.app).setIsAllowedSyncLocalContacts(true);

        LocalContactActivity screen = Robolectric.buildActivity(LocalContactActivity.class,
                new Intent(env.app, LocalContactActivity.class)).setup().get();
        await("contacts listed", () -> listed(screen).size() == 2);
        assertEquals(Arrays.asList("Bob Li 13800000002", "Zoe Example 13900000009"), listed(screen));

        // an entry opens the contact's local card with its name and number
        await("entries shown", () -> find(screen.getWindow().getDecorView(), "Zoe Example") != null);
        click(screen.getWindow().getDecorView(), "Zoe Example");
        Intent intent = Shadows.shadowOf(screen).getNextStartedActivity();
        LocalNameCardActivity card = Robolectric.buildActivity(LocalNameCardActivity.class, intent).setup().get();
        assertEquals("Zoe Example", String.valueOf(((TextView) card.findViewById(R.id.name_text)).getText()));
        assertEquals("13900000009", String.valueOf(((TextView) card.findViewById(R.id.phonenum_text)).getText()));
    }

    /** The call icon beside a phone contact's number, tapped as shown, offers the call menu, whose phone call dials that number. */
    @Test
    public void phoneContactsCallIconDialsTheNumber() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        env.login("alice", "Alice@123");
        new GzbConfiguration.Builder(env.app).setIsAllowedSyncLocalContacts(true);
        UserPreHelper.setNeedToShowPhoneTip(env.app, false); // the one-time tip was seen
        Shadows.shadowOf(env.app).grantPermissions(Manifest.permission.CALL_PHONE);

        LocalContactActivity screen = Robolectric.buildActivity(LocalContactActivity.class,
                new Intent(env.app, LocalContactActivity.class)).setup().get();
        await("entries shown", () -> find(screen.getWindow().getDecorView(), "Zoe Example") != null);
        View row = (View) find(screen.getWindow().getDecorView(), "Zoe Example").getParent();
        ChatTestSupport.tapOnScreen(row.findViewById(R.id.call_img));
        await("the call menu", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        ChatTestSupport.tapOnScreen(ChatTestSupport.scrollToRow(menu, 2)); // network call, line, phone call
        Intent dial = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13900000009", dial.getDataString());
    }

    /**
     * RecommendFriendActivity (opened by LoginConnectActivity after a first login) lists the phone's
     * contacts that are registered users; adding the ticked ones applies to them.
     */
    @Test
    public void recommendFriendListsRegisteredContactsAndApplies() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        env.login("alice", "Alice@123");
        new GzbConfiguration.Builder(env.app).setIsAllowedSyncLocalContacts(true);
        ChatTestSupport.Peer bob = env.peer("bob", "Bob@123");

        RecommendFriendActivity screen = Robolectric.buildActivity(RecommendFriendActivity.class,
                new Intent(env.app, RecommendFriendActivity.class)).setup().get();
        await("registered contact listed", () -> find(screen.getWindow().getDecorView(), "Bob Li") != null);
        assertTrue(find(screen.getWindow().getDecorView(), "Zoe Example") == null);
        click(screen.getWindow().getDecorView(), "Bob Li");
        screen.findViewById(R.id.addAll_layout).performClick();
        await("bob gets the application", () -> pushed(bob, ReceivedApplyEvent.class));
        await("on to the main screen", screen::isFinishing);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The server's request to sync the phone's contacts (the data file asks frank's client) opens
     * ApplySyncLocalContactsActivity; with the contacts permission granted it packs the phone's
     * contacts, uploads the file and reports it to the server (sync), then closes.
     */
    @Test
    public void applySyncUploadsThePhonesContacts() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        Shadows.shadowOf(env.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        env.login("frank", "Frank@123");
        new GzbConfiguration.Builder(env.app).setIsAllowedSyncLocalContacts(true);
        Robolectric.buildActivity(MainActivity.class).setup(); // its post-login sync announces frank online

        AtomicReference<Intent> asked = new AtomicReference<>();
        await("sync request opens its screen", () -> {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent i = Shadows.shadowOf(env.app).getNextStartedActivity();
            if (i != null && SDKConstant.ACTION_APPLY_SYNC_CONTACTS.equals(i.getAction())) {
                asked.set(i);
            }
            return asked.get() != null;
        });
        assertEquals(env.jid("frank"), asked.get().getStringExtra("operator_jid"));
        ApplySyncLocalContactsActivity screen = Robolectric.buildActivity(ApplySyncLocalContactsActivity.class,
                asked.get()).setup().get();
        SyncStates states = new SyncStates();
        EventBus.getDefault().register(states);
        screen.findViewById(R.id.sync).performClick();
        await("contacts uploaded and reported", screen::isFinishing);
        EventBus.getDefault().unregister(states);
        assertEquals(LocalContactsPresenter.ApplySyncContactsFinishEvent.State.SUCCESSFUL, states.got.get(states.got.size() - 1));
        assertEquals(2, GzbIMClient.getInstance().localContactModule().getLocalContacts().size());
    }

    /** The phone's contacts are packed, uploaded and reported off the main thread, while the main looper stands still. */
    @Test
    public void syncContactsRunsOffTheMainThread() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        env.login("frank", "Frank@123");
        SyncStates states = new SyncStates();
        EventBus.getDefault().register(states);
        new LocalContactsPresenter(env.app).syncContacts(null, null);
        await("contacts uploaded and reported", () -> states.got.contains(
                LocalContactsPresenter.ApplySyncContactsFinishEvent.State.SUCCESSFUL), () -> { });
        EventBus.getDefault().unregister(states);
    }

    /** The report of an upload whose download address carries several query parameters. */
    @Test
    public void syncReportWithQueryParametersIsAccepted() {
        env.login("alice", "Alice@123");
        assertEquals("", call(r -> GzbIMClient.getInstance().localContactModule().notifySyncContacts(
                "https://127.0.0.1/eimfs/download/f1?name=contacts.zip&size=12", "f1", "client", env.jid("alice"), (IResult) r)));
    }

    /** Takes the states of the contacts upload. */
    public static final class SyncStates {
        final List<LocalContactsPresenter.ApplySyncContactsFinishEvent.State> got = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(LocalContactsPresenter.ApplySyncContactsFinishEvent e) {
            got.add(e.state);
        }
    }

    /** The phone's contacts (number, name, id; the launcher sets its own), as the contacts provider answers the app's queries (phones and raw contacts). */
    public static final class DeviceContacts extends QueryOnlyContentProvider {
        public static Object[][] phones = {{"13900000009", "Zoe Example", "1"}, {"13800000002", "Bob Li", "2"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            boolean raw = uri.toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString());
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] p : phones) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    row[i] = raw ? (col.equals(ContactsContract.RawContacts.VERSION) ? "1" : p[2])
                            : col.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? p[0]
                            : col.equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? p[1] : p[2];
                }
                c.addRow(row);
            }
            return c;
        }
    }

    /** "name number" of the screen's list entries, in their order. */
    private static List<String> listed(LocalContactActivity screen) {
        List<String> out = new ArrayList<>();
        List<Pair2> list = ReflectionHelpers.getField(screen, "mLocalContactSectionList");
        for (Pair2 p : list == null ? Collections.<Pair2>emptyList() : list) {
            LocalContact c = (LocalContact) p.getValue();
            out.add(c.getName() + " " + c.getPhoneNum());
        }
        return out;
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** frank, a user of another company, applies to alice; the applications list opens once his application is stored. */
    private FriendApplyActivity franksApplicationListed() throws Exception {
        ChatTestSupport.Peer frank = env.peer("frank", "Frank@123");
        friendIq(frank, "<addFriends><user jid='" + env.jid("alice") + "'/></addFriends>");
        await("frank's application stored", () -> applyFrom("frank") != null);
        return Robolectric.buildActivity(FriendApplyActivity.class,
                new Intent(env.app, FriendApplyActivity.class)).setup().get();
    }

    /** A friend request from a peer, in the form of the app's friend packets, answered by the server. */
    private void friendIq(ChatTestSupport.Peer peer, String child) throws Exception {
        iq(peer, NS_FRIEND, "jeprivatecontact.", child);
    }

    private IQ iq(ChatTestSupport.Peer peer, String ns, String service, String child) throws Exception {
        IQ iq = new IQ("jeExtension", ns) {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                xml.append(child);
                return xml;
            }
        };
        iq.setType(IQ.Type.set);
        iq.setTo(JidCreate.from(service + env.server.domain()));
        return peer.conn.createPacketCollectorAndSend(iq).nextResultOrThrow();
    }

    /** Whether the peer got a friend push read (by the app's own provider) as that event. */
    private static boolean pushed(ChatTestSupport.Peer peer, Class<?> event) {
        return pushed(peer, event, NS_FRIEND);
    }

    /** Whether the peer got a push of that namespace read (by the app's own provider) as that event. */
    private static boolean pushed(ChatTestSupport.Peer peer, Class<?> event, String ns) {
        for (Message m : peer.received) {
            if (event.isInstance(m.getExtension("jeEvent", ns))) {
                return true;
            }
        }
        return false;
    }

    private static FriendApplyData applyFrom(String user) {
        for (FriendApplyData a : GzbIMClient.getInstance().friendsModule().getApplyFriends()) {
            if (user.equals(GzbIdUtils.generateUserId(a.getOperatorId().getId()))) {
                return a;
            }
        }
        return null;
    }

    private interface Call {
        void run(IResult<Object, GzbErrorCode> result);
    }

    /** Runs a module call and waits for its callback: the success value, or "error CODE". */
    private static Object call(Call c) {
        AtomicReference<Object> out = new AtomicReference<>();
        c.run(new IResult<Object, GzbErrorCode>() {
            @Override
            public void onSuccess(Object data) {
                out.set(data == null ? "" : data);
            }

            @Override
            public void onError(GzbErrorCode error) {
                out.set("error " + error);
            }
        });
        await("callback", () -> out.get() != null);
        return out.get();
    }

    /** Picks the user and creates the room as MainActivity does; returns the new room's id. */
    private String createRoom(String user, String subject) {
        List<String> before = ChatRoomHelper.getChatRoomJids(env.app);
        PickList pick = GzbIMClient.getInstance().contactModule().getPickList();
        for (BasePickEntity e : new ArrayList<>(pick.getPickedList())) {
            pick.remove(e);
        }
        pick.add(new PickContact(user, true));
        assertEquals("", call(r -> new ChatRoomPresenter(env.app).createRoom("", r)));
        AtomicReference<String> room = new AtomicReference<>();
        await("room stored", () -> {
            for (String jid : ChatRoomHelper.getChatRoomJids(env.app)) {
                if (!before.contains(jid)) {
                    room.set(jid);
                    return true;
                }
            }
            return false;
        });
        // then named in the room settings (MODIFY_NAME), so that the room search finds it
        new ChatRoomPresenter(env.app).runCmdWithName(room.get(), GzbChatRoomCmdType.MODIFY_NAME, subject);
        await("room named", () -> subject.equals(GzbIMClient.getInstance().chatRoomModule().getChatRoomById(room.get()).getSubject()));
        return GzbIMClient.getInstance().chatRoomModule().getChatRoomById(room.get()).getChatRoomId().getId();
    }

    /** Takes the room list event of ChatRoomPresenter. */
    public static final class Rooms {
        private final AtomicReference<ChatRoomPresenter.ChatRoomListEvent> got;

        Rooms(AtomicReference<ChatRoomPresenter.ChatRoomListEvent> got) {
            this.got = got;
        }

        @Subscribe
        public void on(ChatRoomPresenter.ChatRoomListEvent e) {
            got.set(e);
        }
    }

    /** The rooms ChatRoomPresenter.loadTopContacts lists (the contacts tab's saved groups). */
    private List<String> topRooms() {
        List<String> jids = new ArrayList<>();
        AtomicReference<ChatRoomPresenter.ChatRoomListEvent> got = new AtomicReference<>();
        Rooms listener = new Rooms(got);
        EventBus.getDefault().register(listener);
        ChatRoomPresenter presenter = new ChatRoomPresenter(env.app);
        presenter.attachView(null);
        presenter.loadTopContacts();
        await("top rooms", () -> got.get() != null);
        presenter.detachView(null);
        EventBus.getDefault().unregister(listener);
        for (ChatRoom r : got.get().rooms) {
            jids.add(r.getChatRoomId().getId());
        }
        return jids;
    }

    /** Whether the room search's first result is marked as a top contact. */
    private boolean topFound() {
        SearchItem first = new RoomSearchingEngine().search("team", new SearchResultStore())
                .getSortedResults(Arrays.asList(SearchCategory.NAME, SearchCategory.SHORT_PY, SearchCategory.FULL_PY)).get(0);
        return ((RoomSearchingEngine.RoomResult) first).isTopSession();
    }

    /** The room search's results for the rooms' common word, in their sorted order, as room ids. */
    private List<String> search() {
        List<SearchItem> items = new RoomSearchingEngine().search("team", new SearchResultStore())
                .getSortedResults(Arrays.asList(SearchCategory.NAME, SearchCategory.SHORT_PY, SearchCategory.FULL_PY));
        List<String> jids = new ArrayList<>();
        for (SearchItem i : items) {
            jids.add(((ChatRoom) i.getSource()).getChatRoomId().getId());
        }
        return jids;
    }
}
