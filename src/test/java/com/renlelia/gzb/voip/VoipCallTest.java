package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.await;
import static com.renlelia.gzb.voip.VoipTestSupport.calls;
import static com.renlelia.gzb.voip.VoipTestSupport.dial;
import static com.renlelia.gzb.voip.VoipTestSupport.phoneTab;
import static com.renlelia.gzb.voip.VoipTestSupport.registeredWithBob;
import static com.renlelia.gzb.voip.VoipTestSupport.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.ui.activity.CallActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.fragment.GzbVideoInCallFragment;
import com.syvitec.sdk.voip.CallState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * SIP calls against the backend replacement, logged in as alice: the app registers with the SIP
 * settings of getPrivacySipConfig, then dials bob (a softphone on the replacement's SBC, SipPeer)
 * from the call tab's dial pad through CallMenuUtils and CallActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest extends ChatTestCase {

    @Test
    public void dialFromDialPadConnectsWithDtmfMuteSpeakerHoldAndHangsUp() throws Exception {
        try (SipPeer bob = registeredWithBob(env)) {
            MainActivity main = phoneTab("");
            Intent start = dial(main, BOB_NUMBER);
            assertNotNull("no call screen started", start);
            assertEquals(CallActivity.class.getName(), start.getComponent().getClassName());
            assertEquals("make_call_action", start.getAction());

            CallActivity screen = Robolectric.buildActivity(CallActivity.class, start).setup().get();
            String id = bob.expect("INVITE ").split(" ")[1];
            await("calling", () -> calls().getCallState() == CallState.CALLING);
            bob.send("RINGING " + id);
            await("ringing at the callee", () -> calls().getCallState() == CallState.EARLY);
            bob.send("ANSWER " + id);
            bob.expect("ACK " + id);
            await("connected", () -> calls().getCallState() == CallState.CONFIRMED);

            GzbVideoInCallFragment inCall = (GzbVideoInCallFragment) screen.getSupportFragmentManager().findFragmentByTag("inCallFragment");
            inCall.onTrigger(KeyEvent.KEYCODE_5, 501);
            bob.expect("DTMF " + id + " 5");
            inCall.mute(true);
            assertTrue(calls().getCurrentCall().isMuted());
            assertTrue(inCall.hangFree(true));
            assertTrue(calls().isSpeakerMode());
            assertTrue(calls().holdCall(-1));
            bob.expect("HOLD " + id);

            inCall.hangUp();
            tapMenu(screen.getString(R.string.call_btn_hangup));
            bob.expect("BYE " + id);
            assertEquals(CallState.IDLE, calls().getCallState());
            assertTrue(screen.isFinishing());
        }
    }
}
