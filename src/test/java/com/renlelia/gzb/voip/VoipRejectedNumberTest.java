package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.calls;
import static com.renlelia.gzb.voip.VoipTestSupport.dial;
import static com.renlelia.gzb.voip.VoipTestSupport.phoneTab;
import static com.renlelia.gzb.voip.VoipTestSupport.registeredWithBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.syvitec.sdk.voip.CallState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A number the code refuses is not dialled: CallMenuUtils.sipCall turns away a network call to a
 * number of more than 64 digits with a toast, so no call screen opens and no INVITE reaches bob.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipRejectedNumberTest extends ChatTestCase {

    @Test
    public void overLongNumberIsNotDialled() throws Exception {
        try (SipPeer bob = registeredWithBob(env)) {
            MainActivity main = phoneTab("");
            StringBuilder number = new StringBuilder();
            while (number.length() <= 64) {
                number.append(BOB_NUMBER);
            }
            Intent start = dial(main, number.toString());
            assertNull("a call screen was started", start);
            assertEquals(main.getString(R.string.number_exceed_length), ShadowToast.getTextOfLatestToast());
            assertEquals(CallState.IDLE, calls().getCallState());
            assertTrue("the peer got " + bob.pending(), bob.pending().equals("[]"));
        }
    }
}
