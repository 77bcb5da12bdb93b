package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.dial;
import static com.renlelia.gzb.voip.VoipTestSupport.phoneTab;
import static com.renlelia.gzb.voip.VoipTestSupport.registeredWithBob;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.ui.activity.CallActivity;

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
            Robolectric.buildActivity(CallActivity.class, dial(phoneTab(""), BOB_NUMBER)).setup();
            String id = VoipCallTest.answered(bob);
            AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) env.app.getSystemService(
                    Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            bob.expect("HOLD " + id);
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            bob.expect("UNHOLD " + id);
        }
    }
}
