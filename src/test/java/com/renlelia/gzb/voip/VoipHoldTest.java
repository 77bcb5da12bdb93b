package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.await;
import static com.renlelia.gzb.voip.VoipTestSupport.calls;
import static com.renlelia.gzb.voip.VoipTestSupport.dial;
import static com.renlelia.gzb.voip.VoipTestSupport.phoneTab;
import static com.renlelia.gzb.voip.VoipTestSupport.registeredWithBob;
import static com.renlelia.gzb.voip.VoipTestSupport.tapMenu;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.CallActivity;
import com.syvitec.sdk.voip.CallState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A connected call and the audio focus, logged in as alice (its own class: the phone engine keeps
 * the audio manager of the first application it meets): another app taking the focus puts the
 * call on hold at bob's phone, and the focus coming back resumes it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipHoldTest extends ChatTestCase {

    @Test
    public void audioFocusLossHoldsTheCallAndRegainResumesIt() throws Exception {
        try (SipPeer bob = registeredWithBob(env)) {
            CallActivity screen = Robolectric.buildActivity(CallActivity.class, dial(phoneTab(""), BOB_NUMBER)).setup().get();
            String id = VoipCallTest.answered(bob);
            AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) env.app.getSystemService(
                    Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            bob.expect("HOLD " + id);
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            bob.expect("UNHOLD " + id);
            // the call ends before the logout closes the database, which its call log is written to
            ChatTestSupport.tapOnScreen(screen.findViewById(R.id.hangUp_btn));
            tapMenu(screen.getString(R.string.call_btn_hangup));
            bob.expect("BYE " + id);
            await("call ended", () -> calls().getCallState() == CallState.IDLE);
        }
    }
}
