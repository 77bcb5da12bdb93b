package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.ALICE_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.await;
import static com.renlelia.gzb.voip.VoipTestSupport.calls;
import static com.renlelia.gzb.voip.VoipTestSupport.registeredWithBob;
import static com.renlelia.gzb.voip.VoipTestSupport.startedIncomingCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.ui.activity.CallActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.voip.CallState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Incoming calls, logged in as alice: bob's INVITE reaches the phone engine, the SIP module sends
 * the voip INCOMING_CALL action, which opens CallActivity on the ringing screen; alice answers
 * the first call (bob hangs up later) and rejects the second.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipIncomingCallTest extends ChatTestCase {

    @Test
    public void incomingCallIsAnsweredAndAnotherRejected() throws Exception {
        try (SipPeer bob = registeredWithBob(env)) {
            bob.send("INVITE in-1 " + ALICE_NUMBER);
            bob.expect("TRYING in-1");
            bob.expect("RINGING in-1");
            Intent incoming = startedIncomingCall();
            assertEquals(CallActivity.class.getName(), env.app.getPackageManager().resolveActivity(incoming, 0).activityInfo.name);
            assertEquals(BOB_NUMBER, incoming.getStringExtra("callNum"));
            assertEquals(CallState.INCOMING, calls().getCallState());
            // the SBC's invite named the call ("cid="), as the in-call screen's record button names it
            assertEquals("in-1", calls().getCurrentCall().getCallId());

            CallActivity screen = Robolectric.buildActivity(CallActivity.class, incoming).setup().get();
            Fragment ringing = screen.getSupportFragmentManager().findFragmentByTag("inComingCallFragment");
            ringing.getView().findViewById(R.id.answer_call_btn).performClick();
            bob.expect("ANSWER in-1");
            bob.send("ACK in-1");
            await("connected", () -> calls().getCallState() == CallState.CONFIRMED);
            assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("inCallFragment"));
            bob.send("BYE in-1");
            await("ended by bob", () -> calls().getCallState() == CallState.IDLE);

            bob.send("INVITE in-2 " + ALICE_NUMBER);
            bob.expect("RINGING in-2");
            CallActivity second = Robolectric.buildActivity(CallActivity.class, startedIncomingCall()).setup().get();
            second.getSupportFragmentManager().findFragmentByTag("inComingCallFragment").getView()
                    .findViewById(R.id.hangup_call_btn).performClick();
            bob.expect("REJECT in-2 603");
            await("rejected", () -> calls().getCallState() == CallState.IDLE);
            assertTrue(second.isFinishing());
        }
    }

    @Test
    public void callDuringACallIsRejected() throws Exception {
        try (SipPeer bob = registeredWithBob(env)) {
            bob.send("INVITE in-1 " + ALICE_NUMBER);
            bob.expect("RINGING in-1");
            CallActivity screen = Robolectric.buildActivity(CallActivity.class, startedIncomingCall()).setup().get();
            screen.getSupportFragmentManager().findFragmentByTag("inComingCallFragment").getView()
                    .findViewById(R.id.answer_call_btn).performClick();
            bob.expect("ANSWER in-1");
            bob.send("ACK in-1");
            await("connected", () -> calls().getCallState() == CallState.CONFIRMED);

            // a second call while talking is turned away; the call in progress stays the current one
            bob.send("INVITE in-2 " + ALICE_NUMBER);
            bob.expect("REJECT in-2 603");
            assertEquals("in-1", calls().getCurrentCall().getCallId());
            bob.send("BYE in-1");
            await("ended by bob", () -> calls().getCallState() == CallState.IDLE);
        }
    }

    @Test
    public void missedCallMarksTheCallTab() throws Exception {
        registeredWithBob(env).close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup bar = main.findViewById(R.id.main_tab_bar);
        View callTab = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView title = bar.getChildAt(i).findViewById(R.id.main_tab_title);
            callTab = main.getString(R.string.main_tab_call).contentEquals(title.getText()) ? bar.getChildAt(i) : callTab;
        }
        View mark = callTab.findViewById(R.id.main_tab_red_dot);
        assertEquals(View.GONE, mark.getVisibility());

        // carol calls and gives up before alice answers
        try (SipPeer carol = new SipPeer(SipPeer.sbcPort(SharePreHelper.getSipRegSnapshotSbcServer(env.app)), "13800000003")) {
            carol.send("INVITE miss-1 " + ALICE_NUMBER);
            carol.expect("RINGING miss-1");
            carol.send("CANCEL miss-1");
            await("missed call ended", () -> calls().getCallState() == CallState.IDLE);
        }
        await("call tab marked", () -> mark.getVisibility() == View.VISIBLE);
        assertNotNull("the mark draws something", mark.getBackground());
    }
}
