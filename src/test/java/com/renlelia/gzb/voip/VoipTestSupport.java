package com.renlelia.gzb.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.ConfOperationActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.fragment.GzbMultiplePhoneFragment;
import com.renlelia.gzb.ui.fragment.conference.GzbConfControlFragment;
import com.renlelia.gzb.utils.ConferenceUtils;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.GzbConfModule;
import com.syvitec.sdk.constant.SDKConstant;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.sipcall.GzbSipCallModule;
import com.syvitec.sdk.voip.GzbVoIPClient;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared steps of the VoIP tests: the SIP settings and registration as the app gets them after
 * login, bob's phone on the replacement's SBC (SipPeer), the call tab's dial pad, and a conference
 * of alice with bob created from the call tab.
 */
final class VoipTestSupport {

    static final String BOB_NUMBER = "13800000002";
    static final String ALICE_NUMBER = "13800000001";

    private VoipTestSupport() {
    }

    /**
     * Runs the main looper until cond holds, moving its clock on as it goes: the app posts SBC
     * detection and call screens' work with delays.
     */
    static void await(String what, BooleanSupplier cond) {
        ChatTestSupport.await(what, cond, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)));
    }

    static GzbSipCallModule calls() {
        return GzbVoIPClient.getInstance().sipCallModule();
    }

    /** Logs alice in, waits for the SIP registration, and puts bob's phone on the SBC. */
    static SipPeer registeredWithBob(ChatTestSupport env) throws Exception {
        shadowOf(env.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        env.login("alice", "Alice@123");
        // LoginConnectActivity.loginSuccess then fetches the SIP settings (the cti service's getPrivacySipConfig)
        AtomicReference<Object> cfg = new AtomicReference<>();
        GzbIMClient.getInstance().confModule().getVoIPServerCfg(new IResult<String, GzbErrorCode>() {
            @Override
            public void onSuccess(String s) {
                cfg.set("ok");
            }

            @Override
            public void onError(GzbErrorCode e) {
                cfg.set(e);
            }
        });
        await("SIP settings", () -> cfg.get() != null);
        assertEquals("ok", cfg.get());
        await("SIP account registered", () -> calls().isSipAccountOnline());
        return new SipPeer(SipPeer.sbcPort(SharePreHelper.getSipRegSnapshotSbcServer(env.app)), BOB_NUMBER);
    }

    /** Waits for the voip INCOMING_CALL action the SIP module sends for a ringing call. */
    static Intent startedIncomingCall() {
        AtomicReference<Intent> found = new AtomicReference<>();
        await("INCOMING_CALL action", () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (SDKConstant.ACTION_INCOMING_CALL.equals(i.getAction())) {
                    found.set(i);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** The call tab of MainActivity opened on a number, as the app opens it for "call back". */
    static MainActivity phoneTab(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_MAIN_FRAGMENT, MainActivity.FRAGMENT_PHONE)
                .putExtra(MainActivity.EXTRA_NUMBER, number);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static GzbMultiplePhoneFragment phoneFragment(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GzbMultiplePhoneFragment) {
                return (GzbMultiplePhoneFragment) f;
            }
        }
        throw new AssertionError("no call tab");
    }

    /** Taps the menu row with that text in the latest bottom sheet. */
    static void tapMenu(String text) {
        await("menu '" + text + "' shown", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        View v = find(d.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view showing that text under root (or its nearest clickable parent), as a finger would. */
    static void tapText(View root, String text) {
        await("'" + text + "' shown", () -> find(root, text) != null);
        View v = find(root, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view with id target in the list item that shows the text (e.g. a member's avatar by its name). */
    static void tapInItem(View root, String text, int target) {
        await("'" + text + "' shown", () -> find(root, text) != null);
        View v = find(root, text);
        while (v.findViewById(target) == null && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.findViewById(target).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many text views under root show that text, as the screen lays it out (a frame let pass). */
    static int count(View v, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
        return countIn(v, text);
    }

    private static int countIn(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.getVisibility() == View.VISIBLE) {
            return 1;
        }
        int n = 0;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                n += countIn(g.getChildAt(i), text);
            }
        }
        return n;
    }

    /**
     * The text view under root showing that text, as the screen lays it out (a frame let pass), or null; a row the
     * list has let go of (after a reload) is not shown.
     */
    static View find(View v, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
        return findIn(v, text);
    }

    private static View findIn(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findIn(g.getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Enters a number on the dial pad, presses call and picks the network call; returns the started screen's intent. */
    static Intent dial(MainActivity main, String number) {
        GzbMultiplePhoneFragment phone = phoneFragment(main);
        for (char c : number.toCharArray()) {
            phone.keyPressed(KeyEvent.KEYCODE_0 + (c - '0'));
        }
        phone.keyPressed(KeyEvent.KEYCODE_CALL);
        tapMenu(main.getString(R.string.network_call));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Logged in as alice (env.login or registeredWithBob): waits for bob's SIP number (the
     * organisation loads after login; its data gives each user one, the mobile), picks her and bob
     * as PickMemberActivity leaves them in the pick list (ConferenceUtils.pickUsers presets the
     * user), and creates the conference from the call tab (ConferenceUtils.createConfWithUsers);
     * returns the intent of the ConfOperationActivity it starts.
     */
    static Intent createConferenceWithBob() {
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
        return started[0];
    }

    /** Logged in as alice: creates the conference with bob, opens its screen and begins it (the control page shows). */
    static ConfOperationActivity conferenceWithBob() {
        ConfOperationActivity screen = Robolectric.buildActivity(ConfOperationActivity.class, createConferenceWithBob()).setup().get();
        tapText(screen.getWindow().getDecorView(), screen.getString(R.string.conf_begin));
        await("control page", () -> control(screen) != null || ShadowToast.getTextOfLatestToast() != null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertNotNull(GzbIMClient.getInstance().confModule().getConfSN());
        return screen;
    }

    /** The conference screen's control page once it shows, or null. */
    static GzbConfControlFragment control(ConfOperationActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof GzbConfControlFragment && f.getView() != null) {
                return (GzbConfControlFragment) f;
            }
        }
        return null;
    }

    /** The conference member called on that number (the replacement calls users on their SIP number, the mobile). */
    static ConfMemberInfo member(GzbConfModule conf, String number) {
        for (ConfMemberInfo m : conf.getReadOnlyMemberList()) {
            if (number.equals(m.getMobile())) {
                return m;
            }
        }
        return null;
    }
}
