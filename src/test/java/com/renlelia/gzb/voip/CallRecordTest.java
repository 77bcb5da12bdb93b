package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.await;
import static com.renlelia.gzb.voip.VoipTestSupport.phoneTab;
import static com.renlelia.gzb.voip.VoipTestSupport.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.ConfOperationActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.fragment.conference.GzbConfControlFragment;
import com.renlelia.gzb.utils.ConferenceUtils;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.GzbConfModule;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceQueryConfExtIQ;

import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.packet.Stanza;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A conference with bob on the backend replacement, logged in as alice (its chairman), from the
 * conference screen's control page: the record button starts and stops the conference's recording
 * (the cti service's startCallRecord / stopCallRecord, kept by the replacement and read back with
 * queryConfExt), and stopping it again is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordTest {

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
        AtomicReference<Object> again = new AtomicReference<>();
        conf.stopCallRecord(1, sn, new IResult<Void, GzbErrorCode>() {
            @Override
            public void onSuccess(Void v) {
                again.set("ok");
            }

            @Override
            public void onError(GzbErrorCode e) {
                again.set(e);
            }
        });
        await("stop refused", () -> again.get() != null);
        assertEquals(GzbErrorCode.ERROR_CONF_INVALID_PARAM, again.get());
        assertEquals(false, recordedAtTheReplacement(conf, sn));
    }

    /** Logged in as alice: picks her and bob as PickMemberActivity leaves them, opens the conference screen and begins it. */
    static ConfOperationActivity conferenceWithBob() {
        GzbIMClient im = GzbIMClient.getInstance();
        String me = im.getCurrentUserId();
        String bob = me.replace("alice", "bob");
        await("bob's SIP number", () -> BOB_NUMBER.equals(im.contactModule().getSipAccount(bob)));
        im.contactModule().getPickList().clearPickList();
        im.contactModule().getPickList().add(new PickContact(me, new VcardItem(im.contactModule().getSipAccount(me), 1), false));
        im.contactModule().getPickList().add(new PickContact(bob, new VcardItem(im.contactModule().getSipAccount(bob), 1), false));
        MainActivity main = phoneTab("");
        ConferenceUtils.createConfWithUsers(main);
        Intent[] started = new Intent[1];
        await("conference screen started", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        ConfOperationActivity screen = Robolectric.buildActivity(ConfOperationActivity.class, started[0]).setup().get();
        tapText(screen.getWindow().getDecorView(), screen.getString(R.string.conf_begin));
        await("control page", () -> control(screen) != null || ShadowToast.getTextOfLatestToast() != null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertNotNull(im.confModule().getConfSN());
        return screen;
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

    static GzbConfControlFragment control(ConfOperationActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof GzbConfControlFragment && f.getView() != null) {
                return (GzbConfControlFragment) f;
            }
        }
        return null;
    }

    /** The conference member called on that number. */
    static ConfMemberInfo member(GzbConfModule conf, String number) {
        for (ConfMemberInfo m : conf.getReadOnlyMemberList()) {
            if (number.equals(m.getMobile())) {
                return m;
            }
        }
        return null;
    }
}
