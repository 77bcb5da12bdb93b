package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.ALICE_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.await;
import static com.renlelia.gzb.voip.VoipTestSupport.phoneTab;
import static com.renlelia.gzb.voip.VoipTestSupport.tapInItem;
import static com.renlelia.gzb.voip.VoipTestSupport.tapMenu;
import static com.renlelia.gzb.voip.VoipTestSupport.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.ConfOperationActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.fragment.conference.GzbConfControlFragment;
import com.renlelia.gzb.utils.ConferenceUtils;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.GzbConfModule;
import com.syvitec.sdk.conf.type.MemberRole;
import com.syvitec.sdk.conf.type.MemberState;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.im.GzbIMClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A conference on the backend replacement, logged in as alice: bob is picked as PickMemberActivity
 * leaves him in the pick list, MainActivity's pick result creates the conference screen, the
 * confirm page begins it (the replacement's createConference), and the control page lists the
 * members the replacement calls in. Muting bob and removing him from his menu go to the
 * replacement and come back as member-state pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {

    private ChatTestSupport env;

    @Before
    public void setUp() throws Exception {
        env = new ChatTestSupport();
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    @Test
    public void createFromPickedMembersThenMuteAndRemoveAMember() throws Exception {
        env.login("alice", "Alice@123");
        GzbIMClient im = GzbIMClient.getInstance();
        String me = im.getCurrentUserId();
        String bob = me.replace("alice", "bob");
        // the organisation loads after login; its data gives each user a SIP number (the mobile)
        await("bob's SIP number", () -> BOB_NUMBER.equals(im.contactModule().getSipAccount(bob)));

        // ConferenceUtils.pickUsers presets the user; PickMemberActivity adds the picked contact
        im.contactModule().getPickList().clearPickList();
        im.contactModule().getPickList().add(new PickContact(me, new VcardItem(im.contactModule().getSipAccount(me), 1), false));
        im.contactModule().getPickList().add(new PickContact(bob, new VcardItem(im.contactModule().getSipAccount(bob), 1), false));
        MainActivity main = phoneTab("");
        ConferenceUtils.createConfWithUsers(main);
        Intent[] started = new Intent[1];
        await("conference screen started", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ConfOperationActivity.class.getName(), started[0].getComponent().getClassName());

        ConfOperationActivity screen = Robolectric.buildActivity(ConfOperationActivity.class, started[0]).setup().get();
        GzbConfModule conf = im.confModule();
        assertEquals(2, conf.getReadOnlyMemberList().size());
        tapText(screen.getWindow().getDecorView(), screen.getString(R.string.conf_begin));
        await("control page", () -> control(screen) != null || org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        String sn = conf.getConfSN();
        assertNotNull(sn);
        await("bob called in", () -> member(conf, BOB_NUMBER) != null && member(conf, BOB_NUMBER).getStatus() == MemberState.STATE_CONNECTED);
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
    }

    private static GzbConfControlFragment control(ConfOperationActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof GzbConfControlFragment && f.getView() != null) {
                return (GzbConfControlFragment) f;
            }
        }
        return null;
    }

    /** The conference member called on that number (the replacement calls users on their SIP number, the mobile). */
    private static ConfMemberInfo member(GzbConfModule conf, String number) {
        for (ConfMemberInfo m : conf.getReadOnlyMemberList()) {
            if (number.equals(m.getMobile())) {
                return m;
            }
        }
        return null;
    }
}
