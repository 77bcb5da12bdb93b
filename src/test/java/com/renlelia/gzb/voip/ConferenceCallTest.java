package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.ALICE_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.await;
import static com.renlelia.gzb.voip.VoipTestSupport.createConferenceWithBob;
import static com.renlelia.gzb.voip.VoipTestSupport.member;
import static com.renlelia.gzb.voip.VoipTestSupport.tapText;
import static com.renlelia.gzb.voip.VoipTestSupport.registeredWithBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.ConfAppointmentActivity;
import com.renlelia.gzb.ui.activity.ConfCallActivity;
import com.renlelia.gzb.ui.activity.ConfOperationActivity;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.GzbConfModule;
import com.syvitec.sdk.conf.type.ConfStatus;
import com.syvitec.sdk.conf.type.ConfType;
import com.syvitec.sdk.conf.type.MemberState;
import com.syvitec.sdk.constant.SDKConstant;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceCreateIQ;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * An incoming conference call on the backend replacement: bob creates a conference with alice as
 * a member (the cti service's createConference), the replacement's SBC calls her in with an invite
 * carrying the conference's "meet=" extension, her phone engine (the ntxsip stand-in) reports it
 * to NativeSipPhone.onIncomingCallWithExt, the SDK raises the INCOMING_CALL_EXT action and
 * ConfCallActivity shows the conference's subject, queried from the replacement. Answering there
 * connects her; as a member she gets the conference's pushes (her own member state, then the
 * end, which her SDK stores in its history and which closes her conference screen). An appointment booked from the confirm page's
 * ConfAppointmentActivity comes back from the replacement's queryOwn as alice's own booked
 * conference, and nobody is called in before its start time.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallTest extends ChatTestCase {

    private static final String NS_CTI = "http://ejiahe.com/eim/cti";

    @Test
    public void conferenceInviteRingsThroughTheEngineAndTheMemberFollowsIt() throws Exception {
        registeredWithBob(env).close();
        ChatTestSupport.Peer bob = env.peer(ChatTestSupport.BOB_ID, "Bob@123");
        IQ reply = bob.conn.createPacketCollectorAndSend(cti("<createConference><subject>Weekly sync</subject><type>0</type>"
                + "<participators><participator callNumber='" + ALICE_NUMBER + "'/></participators></createConference>"))
                .nextResultOrThrow();
        // the reply is read by the SDK's own conference IQ provider (registered for the cti namespace)
        String wire = ((ConferenceCreateIQ) reply).getConfWireNumber();
        String sn = ((ConferenceCreateIQ) reply).getSerialNumber();
        assertTrue(wire != null && !wire.isEmpty());

        // the SBC's invite reaches alice's engine, which reports it with the conference's extension
        AtomicReference<Intent> found = new AtomicReference<>();
        await("INCOMING_CALL_EXT action", () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (SDKConstant.ACTION_INCOMING_CALL_EXT.equals(i.getAction())) {
                    found.set(i);
                }
            }
            return found.get() != null;
        });
        assertEquals(wire, found.get().getStringExtra("sipAccount"));
        assertEquals(false, found.get().getBooleanExtra("isChairMan", true));
        Intent resolved = new Intent(found.get()).setPackage(env.app.getPackageName());
        assertEquals(ConfCallActivity.class.getName(),
                env.app.getPackageManager().resolveActivity(resolved, 0).activityInfo.name);

        ConfCallActivity screen = Robolectric.buildActivity(ConfCallActivity.class, found.get()).setup().get();
        TextView name = screen.findViewById(R.id.txt_conf_name);
        await("conference subject shown", () -> "Weekly sync".contentEquals(name.getText()));
        assertTrue(!screen.isFinishing());

        // answering connects her call-in leg; her SDK follows the member-state pushes of this conference
        GzbConfModule conf = GzbIMClient.getInstance().confModule();
        assertEquals(sn, conf.getConfSN());
        String confId = conf.getConfId();
        screen.findViewById(R.id.ibtn_answer_call).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConfOperationActivity.class.getName(), opened.getComponent().getClassName());
        ConfOperationActivity running = Robolectric.buildActivity(ConfOperationActivity.class, opened).setup().get();
        await("alice connected", () -> member(conf, ALICE_NUMBER) != null
                && member(conf, ALICE_NUMBER).getStatus() == MemberState.STATE_CONNECTED);

        // the chairman ends it: the member's SDK stores the finished conference in its history
        bob.conn.createPacketCollectorAndSend(cti("<delConference><serialNumber>" + sn + "</serialNumber></delConference>"))
                .nextResultOrThrow();
        Conference[] ended = new Conference[1];
        await("history stored", () -> (ended[0] = conf.getConf(confId)) != null);
        assertEquals(ConfStatus.MEET_FINISHED, ended[0].getStatus());
        // her call ends with the conference, and her conference screen with it
        await("member's call ended", () -> VoipTestSupport.calls().getCurrentCall() == null);
        await("member's screen closed", running::isFinishing);
    }

    @Test
    public void appointmentIsBookedAndListedByTheReplacement() throws Exception {
        SipPeer bobPhone = registeredWithBob(env);
        GzbIMClient im = GzbIMClient.getInstance();
        ConfOperationActivity screen = Robolectric.buildActivity(ConfOperationActivity.class, createConferenceWithBob()).setup().get();
        Intent[] started = new Intent[1];

        // the confirm page's "appointment" opens ConfAppointmentActivity, which books it on the replacement
        tap(screen.findViewById(R.id.conf_appointmen_text));
        await("appointment screen started", () -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(ConfAppointmentActivity.class.getName(), started[0].getComponent().getClassName());
        ConfAppointmentActivity appoint = Robolectric.buildActivity(ConfAppointmentActivity.class, started[0]).setup().get();
        ((TextView) appoint.findViewById(R.id.conf_title_edit)).setText("Planning");
        ChatTestSupport.tapOnScreen(appoint.findViewById(R.id.conf_appointmen_text));
        String success = appoint.getString(R.string.appoint_conf_success);
        await("booked", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && VoipTestSupport.count(ShadowDialog.getLatestDialog().getWindow().getDecorView(), success) == 1);
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), appoint.getString(R.string.ok));
        await("result returned", appoint::isFinishing);

        // the replacement lists it among alice's own conferences (queryOwn), as an appointment
        AtomicReference<List<Conference>> own = new AtomicReference<>();
        new Thread(() -> own.set(im.confModule().queryConfList())).start();
        await("own conferences", () -> own.get() != null);
        Conference booked = null;
        for (Conference c : own.get()) {
            booked = "Planning".equals(c.getConfTitle()) ? c : booked;
        }
        assertNotNull(booked);
        assertEquals(ConfType.APPOINT, booked.getConfType());
        // booked, not begun: the SBC calls the members in only at the start time
        assertEquals(ConfStatus.MEET_APPOINTED, booked.getStatus());
        assertTrue(bobPhone.pending(), !bobPhone.pending().contains("INVITE"));
        bobPhone.close();
    }

    /** A cti request from a plain client (bob's own device). */
    private IQ cti(String body) throws Exception {
        IQ iq = new IQ("jeExtension", NS_CTI) {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                xml.append(body);
                return xml;
            }
        };
        iq.setType(IQ.Type.set);
        iq.setTo(JidCreate.from("cti." + env.server.domain()));
        return iq;
    }

    /** Clicks the view or its nearest parent that takes clicks, as a finger on it would. */
    private static void tap(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
