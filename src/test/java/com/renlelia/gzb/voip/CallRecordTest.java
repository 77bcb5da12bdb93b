package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.await;
import static com.renlelia.gzb.voip.VoipTestSupport.calls;
import static com.renlelia.gzb.voip.VoipTestSupport.conferenceWithBob;
import static com.renlelia.gzb.voip.VoipTestSupport.control;
import static com.renlelia.gzb.voip.VoipTestSupport.dial;
import static com.renlelia.gzb.voip.VoipTestSupport.phoneTab;
import static com.renlelia.gzb.voip.VoipTestSupport.registeredWithBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.ui.activity.CallActivity;
import com.renlelia.gzb.ui.activity.ConfOperationActivity;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.GzbConfModule;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceQueryConfExtIQ;
import com.syvitec.sdk.voip.CallState;

import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.packet.Stanza;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Recording on the backend replacement, logged in as alice (the cti service's startCallRecord /
 * stopCallRecord, kept by the replacement). In a conference with bob, of which she is the
 * chairman, the control page's record button starts and stops the conference's recording (read
 * back with queryConfExt), and stopping it again is refused. In a call she dials to bob (a
 * softphone on the replacement's SBC, SipPeer), the in-call screen's record button does the same
 * for the call, named by the id the SBC gives it ("cid=" in the answer's extension data).
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordTest extends ChatTestCase {

    @Test
    public void recordButtonStartsAndStopsTheConferenceRecording() throws Exception {
        env.login("alice", "Alice@123");
        ConfOperationActivity screen = conferenceWithBob();
        GzbConfModule conf = GzbIMClient.getInstance().confModule();
        String sn = conf.getConfSN();
        View page = control(screen).getView();
        View record = page.findViewById(R.id.btn_record);
        View tip = page.findViewById(R.id.iv_rec_tip);
        await("record button for the chairman", () -> record.getVisibility() == View.VISIBLE);
        assertEquals(false, recordedAtTheReplacement(conf, sn));

        record.performClick();
        await("recording", () -> conf.isConferenceRecord() && tip.getVisibility() == View.VISIBLE);
        assertEquals(true, recordedAtTheReplacement(conf, sn));

        // the button takes one tap per 3 s (LazyLock)
        Thread.sleep(3100);
        record.performClick();
        await("recording stopped", () -> !conf.isConferenceRecord() && tip.getVisibility() != View.VISIBLE);
        assertEquals(false, recordedAtTheReplacement(conf, sn));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // stopping a conference that is not being recorded is refused
        assertEquals(GzbErrorCode.ERROR_CONF_INVALID_PARAM, recordRequest(false, 1, sn));
        assertEquals(false, recordedAtTheReplacement(conf, sn));
    }

    @Test
    public void recordButtonInACallStartsAndStopsTheCallRecording() throws Exception {
        try (SipPeer bob = registeredWithBob(env)) {
            CallActivity screen = Robolectric.buildActivity(CallActivity.class, dial(phoneTab(""), BOB_NUMBER)).setup().get();
            String id = bob.expect("INVITE ").split(" ")[1];
            bob.send("ANSWER " + id);
            await("connected", () -> calls().getCallState() == CallState.CONFIRMED);
            // the SBC gave the call its id with the answer ("cid="), under which the cti service records it
            assertEquals(id, calls().getCurrentCall().getCallId());
            View page = screen.getSupportFragmentManager().findFragmentByTag("inCallFragment").getView();
            View record = page.findViewById(R.id.btn_record);
            View tip = page.findViewById(R.id.iv_rec_tip);
            assertTrue(record.isEnabled());

            record.performClick();
            await("recording", () -> calls().getCurrentCall().isRecording() && tip.getVisibility() == View.VISIBLE);
            // the replacement has it recorded: a second start is refused
            assertEquals(GzbErrorCode.ERROR_CONF_INVALID_PARAM, recordRequest(true, 0, id));

            Thread.sleep(3100); // one tap per 3 s (LazyLock)
            record.performClick();
            await("recording stopped", () -> !calls().getCurrentCall().isRecording() && tip.getVisibility() != View.VISIBLE);
            assertEquals(GzbErrorCode.ERROR_CONF_INVALID_PARAM, recordRequest(false, 0, id));
            assertEquals(null, ShadowToast.getTextOfLatestToast());

            bob.send("BYE " + id);
            await("call ended", () -> calls().getCallState() == CallState.IDLE);
        }
    }

    /** A start (or stop) record request of that type (0 a call, 1 a conference) as the screens send it: "ok" or the error. */
    private static Object recordRequest(boolean start, int type, String id) {
        AtomicReference<Object> result = new AtomicReference<>();
        IResult<Void, GzbErrorCode> done = new IResult<Void, GzbErrorCode>() {
            @Override
            public void onSuccess(Void v) {
                result.set("ok");
            }

            @Override
            public void onError(GzbErrorCode e) {
                result.set(e);
            }
        };
        if (start) {
            GzbIMClient.getInstance().confModule().startCallRecord(type, id, done);
        } else {
            GzbIMClient.getInstance().confModule().stopCallRecord(type, id, done);
        }
        await("record request answered", () -> result.get() != null);
        return result.get();
    }

    /** The conference's record state as the replacement reports it (queryConfExt's recordStatus). */
    private static boolean recordedAtTheReplacement(GzbConfModule conf, String sn) {
        AtomicReference<Object> ext = new AtomicReference<>();
        conf.queryConfExt(sn, "", new IResult<Stanza, GzbErrorCode>() {
            @Override
            public void onSuccess(Stanza s) {
                ext.set(s);
            }

            @Override
            public void onError(GzbErrorCode e) {
                ext.set(e);
            }
        });
        await("queryConfExt", () -> ext.get() != null);
        return ((ConferenceQueryConfExtIQ) ext.get()).isRecordStatus();
    }
}
