package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.ALICE_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.await;
import static com.renlelia.gzb.voip.VoipTestSupport.control;
import static com.renlelia.gzb.voip.VoipTestSupport.createConferenceWithBob;
import static com.renlelia.gzb.voip.VoipTestSupport.member;
import static com.renlelia.gzb.voip.VoipTestSupport.tapInItem;
import static com.renlelia.gzb.voip.VoipTestSupport.tapMenu;
import static com.renlelia.gzb.voip.VoipTestSupport.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.ui.activity.ConfOperationActivity;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.GzbConfModule;
import com.syvitec.sdk.conf.type.ConfType;
import com.syvitec.sdk.conf.type.CreateConfCommand;
import com.syvitec.sdk.conf.type.MemberRole;
import com.syvitec.sdk.conf.type.MemberState;
import com.syvitec.sdk.im.GzbIMClient;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A conference on the backend replacement, logged in as alice: bob is picked as PickMemberActivity
 * leaves him in the pick list, MainActivity's pick result creates the conference screen, the
 * confirm page begins it (the replacement's createConference), and the control page lists the
 * members the replacement calls in: bob, whose phone registers only after the start, is connected
 * when it answers. Muting bob and removing him from his menu go to the
 * replacement and come back as member-state pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest extends ChatTestCase {

    @Test
    public void createFromPickedMembersThenMuteAndRemoveAMember() throws Exception {
        env.login("alice", "Alice@123");
        Intent started = createConferenceWithBob();
        assertEquals(ConfOperationActivity.class.getName(), started.getComponent().getClassName());

        ConfOperationActivity screen = Robolectric.buildActivity(ConfOperationActivity.class, started).setup().get();
        GzbConfModule conf = GzbIMClient.getInstance().confModule();
        assertEquals(2, conf.getReadOnlyMemberList().size());
        tapText(screen.getWindow().getDecorView(), screen.getString(R.string.conf_begin));
        await("control page", () -> control(screen) != null || org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        String sn = conf.getConfSN();
        assertNotNull(sn);
        // the page's title shows the subject, the conference number and its password, each on screen
        View page = control(screen).getView();
        for (int id : new int[]{R.id.title, R.id.number, R.id.password}) {
            TextView line = page.findViewById(id);
            await("title line on screen: " + line.getText(), () -> line.isShown() && line.length() > 0 && line.getGlobalVisibleRect(new Rect()));
        }
        assertEquals(conf.getConfId(), ((TextView) page.findViewById(R.id.password)).getText().toString());
        // bob's phone, not registered when it began, is rung through the SBC's gateway once it registers
        SipPeer bob = new SipPeer(env.server.sbcPort(), BOB_NUMBER);
        String leg = bob.expect("INVITE ").split(" ")[1];
        assertNotEquals(MemberState.STATE_CONNECTED, member(conf, BOB_NUMBER).getStatus());
        bob.send("ANSWER " + leg);
        await("bob called in", () -> member(conf, BOB_NUMBER).getStatus() == MemberState.STATE_CONNECTED);
        await("alice is the chairman", () -> member(conf, ALICE_NUMBER) != null && member(conf, ALICE_NUMBER).getRole() == MemberRole.ROLE_CHAIRMAN);

        // the page lists the members the replacement reports (its list reloaded by queryConference)
        await("members listed once", () -> conf.getReadOnlyMemberList().size() == 2
                && VoipTestSupport.count(control(screen).getView(), "Bob Li") == 1);
        tapInItem(control(screen).getView(), "Bob Li", R.id.conf_ctrl_avatar_image);
        tapMenu(screen.getString(R.string.conf_mute));
        await("bob muted", () -> member(conf, BOB_NUMBER).getRole() == MemberRole.ROLE_AUDIENCE);

        tapInItem(control(screen).getView(), "Bob Li", R.id.conf_ctrl_avatar_image);
        tapMenu(screen.getString(R.string.remove_conf_members));
        await("bob removed", () -> member(conf, BOB_NUMBER) == null);
        assertTrue(member(conf, ALICE_NUMBER) != null);
        assertEquals(sn, conf.getConfSN());
        bob.close();
    }

    /** The control page keeps the lock screen off while it is shown; leaving the conference screen turns it back on. */
    @Test
    public void leavingTheConferenceScreenReenablesTheLockScreen() throws Exception {
        env.login("alice", "Alice@123");
        ActivityController<ConfOperationActivity> c = Robolectric.buildActivity(ConfOperationActivity.class, createConferenceWithBob()).setup();
        ConfOperationActivity screen = c.get();
        tapText(screen.getWindow().getDecorView(), screen.getString(R.string.conf_begin));
        await("control page", () -> control(screen) != null);
        KeyguardManager.KeyguardLock lock = ((KeyguardManager) screen.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        assertFalse("lock screen off during the conference", shadowOf(lock).isEnabled());
        c.pause().stop().destroy();
        assertTrue("lock screen back on", shadowOf(lock).isEnabled());
    }

    /** A conference keeps the title it is created with, "&" included, as the replacement stores it. */
    @Test
    public void createdConferenceKeepsItsTitle() throws Exception {
        env.login("alice", "Alice@123");
        createConferenceWithBob();
        GzbConfModule conf = GzbIMClient.getInstance().confModule();
        // as the conference screen's "begin" creates it
        CreateConfCommand command = new CreateConfCommand();
        command.setConfTitle("Q&A review");
        command.setConfType(ConfType.IMMEDIATELY);
        command.setChairManUserId(GzbIMClient.getInstance().getCurrentUserGzbId());
        command.setMemberList(new ArrayList<>(conf.getReadOnlyMemberList()));
        command.setStartNowTime(String.valueOf(System.currentTimeMillis()));
        Conference created = conf.createConf(command);
        AtomicReference<Object> stored = new AtomicReference<>();
        conf.queryConferenceAsync(created.getConfSN(), created.getConfId(), new IResult<Conference, GzbErrorCode>() {
            @Override
            public void onSuccess(Conference c) {
                stored.set(c.getConfTitle());
            }

            @Override
            public void onError(GzbErrorCode e) {
                stored.set(e);
            }
        });
        await("conference queried", () -> stored.get() != null);
        assertEquals("Q&A review", stored.get());
    }
}
