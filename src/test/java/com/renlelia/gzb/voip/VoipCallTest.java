package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.await;
import static com.renlelia.gzb.voip.VoipTestSupport.calls;
import static com.renlelia.gzb.voip.VoipTestSupport.dial;
import static com.renlelia.gzb.voip.VoipTestSupport.phoneTab;
import static com.renlelia.gzb.voip.VoipTestSupport.registeredWithBob;
import static com.renlelia.gzb.voip.VoipTestSupport.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.CallActivity;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.activity.NameCardActivity;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.view.SipCallFloatWindowView;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.renlelia.gzb.ui.fragment.GzbVideoInCallFragment;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * SIP calls against the backend replacement, logged in as alice: the app registers with the SIP
 * settings of getPrivacySipConfig, then dials bob (a softphone on the replacement's SBC, SipPeer)
 * from the call tab's dial pad through CallMenuUtils and CallActivity, from his name card and from
 * their chat; a minimised call comes back from its float window.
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

            // the pad opens over the call and closes again, giving the hang-up bar back
            GzbVideoInCallFragment inCall = (GzbVideoInCallFragment) screen.getSupportFragmentManager().findFragmentByTag("inCallFragment");
            View pad = screen.findViewById(R.id.dialpad_layout), bar = screen.findViewById(R.id.dialer_video_call_bar);
            assertEquals(View.GONE, pad.getVisibility());
            ChatTestSupport.tapOnScreen(screen.findViewById(R.id.btn_dialpad));
            assertEquals(View.GONE, bar.getVisibility());
            ChatTestSupport.tapOnScreen(VoipTestSupport.find(pad, "5\nJKL"));
            bob.expect("DTMF " + id + " 5");
            ChatTestSupport.tapOnScreen(screen.findViewById(R.id.btn_dialpad));
            await("pad closed", () -> pad.getVisibility() == View.GONE && bar.isShown());
            inCall.mute(true);
            assertTrue(calls().getCurrentCall().isMuted());
            assertTrue(inCall.hangFree(true));
            assertTrue(calls().isSpeakerMode());
            assertTrue(calls().holdCall(-1));
            bob.expect("HOLD " + id);

            ChatTestSupport.tapOnScreen(screen.findViewById(R.id.hangUp_btn));
            tapMenu(screen.getString(R.string.call_btn_hangup));
            bob.expect("BYE " + id);
            assertEquals(CallState.IDLE, calls().getCallState());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void sipLoginBeforeTheServiceConnectsStillRegisters() throws Exception {
        env.login("alice", "Alice@123");
        // a client just initialised: its service binding is delivered only when the main looper runs
        GzbVoIPClient.init(env.app);
        CountDownLatch cfg = new CountDownLatch(1);
        GzbIMClient.getInstance().confModule().getVoIPServerCfg(new IResult<String, GzbErrorCode>() {
            @Override
            public void onSuccess(String s) {
                cfg.countDown();
            }

            @Override
            public void onError(GzbErrorCode e) {
            }
        });
        // the SIP settings come back and the client's login runs, still unbound
        assertTrue("SIP settings", cfg.await(30, TimeUnit.SECONDS));
        assertFalse(GzbVoIPClient.getInstance().isInited());
        await("SIP account registered", () -> calls().isSipAccountOnline());
    }

    @Test
    public void callFromNameCardAndFromChatReachesBob() throws Exception {
        try (SipPeer bob = registeredWithBob(env)) {
            String bobId = GzbIMClient.getInstance().getCurrentUserId().replace("alice", "bob");
            NameCardActivity card = Robolectric.buildActivity(NameCardActivity.class,
                    new Intent(env.app, NameCardActivity.class).putExtra("user_id", bobId)).setup().get();
            // the card dials bob's SIP account as the app names it ("<appKey>_<number>")
            VoipTestSupport.tapText(card.getWindow().getDecorView(), card.getString(R.string.namecard_free_call));
            hangUpAnswered(Robolectric.buildActivity(CallActivity.class, shadowOf(card).getNextStartedActivity()).setup().get(), bob);

            // the 1:1 chat's call button, then its menu's network call
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, IntentUtils.openChat(env.app, ChatActivity.class,
                    GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(bobId, GzbIdType.PRIVATE,
                            GzbConversationType.PRIVATE))).setup().get();
            ChatTestSupport.tapChatBarButton(chat, ChatTestSupport.CHAT_CALL);
            for (View v : windowViews()) {
                if (ChatTestSupport.showsText(v, chat.getString(R.string.qixin_call))) {
                    VoipTestSupport.tapText(v, chat.getString(R.string.qixin_call));
                }
            }
            Intent[] started = new Intent[1];
            await("call screen started", () -> (started[0] = shadowOf(chat).getNextStartedActivity()) != null);
            hangUpAnswered(Robolectric.buildActivity(CallActivity.class, started[0]).setup().get(), bob);
        }
    }

    /** Bob answers the call the screen dials; alice hangs up from the screen's menu. */
    private static void hangUpAnswered(CallActivity screen, SipPeer bob) throws Exception {
        String id = answered(bob);
        ((GzbVideoInCallFragment) screen.getSupportFragmentManager().findFragmentByTag("inCallFragment")).hangUp();
        tapMenu(screen.getString(R.string.call_btn_hangup));
        bob.expect("BYE " + id);
        await("call ended", () -> calls().getCallState() == CallState.IDLE);
    }

    @Test
    public void minimisedCallComesBackFromTheFloatWindowWhichGoesWithTheCall() throws Exception {
        try (SipPeer bob = registeredWithBob(env)) {
            MainActivity main = phoneTab("");
            CallActivity screen = Robolectric.buildActivity(CallActivity.class, dial(main, BOB_NUMBER)).setup().get();
            String id = answered(bob);
            ((GzbVideoInCallFragment) screen.getSupportFragmentManager().findFragmentByTag("inCallFragment")).hangUp();
            tapMenu(screen.getString(R.string.minimize_win));
            assertTrue(screen.isFinishing());
            SipCallFloatWindowView window = floatWindow();
            assertNotNull("no float window", window);
            assertEquals(View.VISIBLE, window.getVisibility());

            // a tap on the window (press and release in place) brings the call screen back
            long t = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            Intent back = shadowOf(env.app).getNextStartedActivity();
            while (back != null && !CallActivity.class.getName().equals(back.getComponent().getClassName())) {
                back = shadowOf(env.app).getNextStartedActivity();
            }
            assertNotNull("call screen not brought back", back);
            assertEquals("comeback_call_action", back.getAction());
            CallActivity again = Robolectric.buildActivity(CallActivity.class, back).setup().get();
            assertNotNull(again.getSupportFragmentManager().findFragmentByTag("inCallFragment"));
            assertEquals(View.GONE, window.getVisibility());

            bob.send("BYE " + id);
            await("call ended", () -> calls().getCallState() == CallState.IDLE);
            await("float window gone", () -> floatWindow() == null);
        }
    }

    /** Bob's phone gets the call and answers it; returns the call's id once alice is connected. */
    static String answered(SipPeer bob) throws Exception {
        String id = bob.expect("INVITE ").split(" ")[1];
        bob.send("ANSWER " + id);
        bob.expect("ACK " + id);
        await("connected", () -> calls().getCallState() == CallState.CONFIRMED);
        return id;
    }

    /** The call's float window among the views added to the window manager, or null. */
    private SipCallFloatWindowView floatWindow() {
        for (View v : windowViews()) {
            if (v instanceof SipCallFloatWindowView) {
                return (SipCallFloatWindowView) v;
            }
        }
        return null;
    }

    /** The views added to the window manager (activities' windows, popups, the float window). */
    private List<View> windowViews() {
        ShadowWindowManagerImpl wm = Shadow.extract(env.app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

}
