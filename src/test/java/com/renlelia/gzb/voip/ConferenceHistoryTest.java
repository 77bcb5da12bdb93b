package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.await;
import static com.renlelia.gzb.voip.VoipTestSupport.control;
import static com.renlelia.gzb.voip.VoipTestSupport.count;
import static com.renlelia.gzb.voip.VoipTestSupport.createConferenceWithBob;
import static com.renlelia.gzb.voip.VoipTestSupport.phoneTab;
import static com.renlelia.gzb.voip.VoipTestSupport.tapMenu;
import static com.renlelia.gzb.voip.VoipTestSupport.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.ui.activity.ConfDetailInfoActivity;
import com.renlelia.gzb.ui.activity.ConfOperationActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.fragment.GzbBaseMainFragment;
import com.renlelia.gzb.ui.fragment.GzbConfLogListFragment;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.GzbConfModule;
import com.syvitec.sdk.conf.type.ConfType;
import com.syvitec.sdk.conf.type.MemberState;
import com.syvitec.sdk.im.GzbIMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Conference history on the backend replacement: alice creates a conference with bob as in
 * ConferenceTest, ends it from the control page's hang-up menu (delConference; the replacement
 * pushes conferenceOver, which the SDK stores), then the conference log lists it and opening the
 * row shows ConfDetailInfoActivity with its members.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceHistoryTest extends ChatTestCase {

    @Test
    public void endedConferenceIsListedAndOpensItsDetails() throws Exception {
        env.login("alice", "Alice@123");
        ConfOperationActivity screen = Robolectric.buildActivity(ConfOperationActivity.class, createConferenceWithBob()).setup().get();
        GzbConfModule conf = GzbIMClient.getInstance().confModule();
        tapText(screen.getWindow().getDecorView(), screen.getString(R.string.conf_begin));
        await("control page", () -> control(screen) != null);
        String confId = conf.getConfId();
        assertNotNull(confId);
        SipPeer bob = new SipPeer(env.server.sbcPort(), BOB_NUMBER); // bob's phone answers the SBC's call
        bob.send("ANSWER " + bob.expect("INVITE ").split(" ")[1]);
        await("bob called in", () -> bobConnected(conf));

        // the chairman ends it: hang-up menu, "finish conference"
        control(screen).hangUp();
        tapMenu(screen.getString(R.string.finish_conf));
        Conference[] ended = new Conference[1];
        await("history stored", () -> (ended[0] = conf.getConf(confId)) != null && ended[0].getConfTitle() != null);

        // the conference log (on the call tab) lists it; opening the row shows its details with the members
        MainActivity main = phoneTab("");
        GzbConfLogListFragment log = GzbConfLogListFragment.newInstance(
                GzbBaseMainFragment.FragmentConfig.create("conf", 0, "conf", null));
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, log).commitNow();
        await("conference listed", () -> count(log.getView(), ended[0].getConfTitle()) == 1);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop screens started earlier
        }
        tapText(log.getView(), ended[0].getConfTitle());
        Intent[] started = new Intent[1];
        await("details opened", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ConfDetailInfoActivity.class.getName(), started[0].getComponent().getClassName());
        ConfDetailInfoActivity details = Robolectric.buildActivity(ConfDetailInfoActivity.class, started[0]).setup().get();
        View root = details.getWindow().getDecorView();
        await("members shown", () -> count(root, "Bob Li") == 1);
        bob.close();
    }

    /** A member who joined by phone has no user id: the details list him by his number, and tapping him opens no card. */
    @Test
    public void memberWhoJoinedByPhoneIsListedAndTapOpensNothing() throws Exception {
        env.login("alice", "Alice@123");
        Conference ended = new Conference();
        ended.setConfTitle("weekly review");
        ended.setConfSN("sn-by-phone");
        ended.setConfType(ConfType.IMMEDIATELY);
        ended.setChairManUserId(GzbIMClient.getInstance().getCurrentUserGzbId());
        ended.addConfMember(new ConfMemberInfo("", null, "13900000001", null));
        Intent open = new Intent(env.app, ConfDetailInfoActivity.class).putExtra("conference", ended);
        ActivityController<ConfDetailInfoActivity> details = Robolectric.buildActivity(ConfDetailInfoActivity.class, open).setup();
        tapText(details.get().getWindow().getDecorView(), "13900000001");
        assertNull(shadowOf(details.get()).getNextStartedActivity());
        details.pause().stop().destroy();
    }

    private static boolean bobConnected(GzbConfModule conf) {
        for (ConfMemberInfo m : conf.getReadOnlyMemberList()) {
            if (BOB_NUMBER.equals(m.getMobile()) && m.getStatus() == MemberState.STATE_CONNECTED) {
                return true;
            }
        }
        return false;
    }

}
