package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.await;
import static com.renlelia.gzb.voip.VoipTestSupport.conferenceWithBob;
import static com.renlelia.gzb.voip.VoipTestSupport.control;
import static com.renlelia.gzb.voip.VoipTestSupport.member;
import static com.renlelia.gzb.voip.VoipTestSupport.registeredWithBob;
import static com.renlelia.gzb.voip.VoipTestSupport.tapInItem;
import static com.renlelia.gzb.voip.VoipTestSupport.tapMenu;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.ui.activity.ConfOperationActivity;
import com.renlelia.gzb.view.CircleImageView;
import com.syvitec.sdk.conf.GzbConfModule;
import com.syvitec.sdk.conf.type.MemberState;
import com.syvitec.sdk.im.GzbIMClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A conference with bob on the backend replacement, logged in as alice (its chairman), with bob's
 * phone on the replacement's SBC (SipPeer): the conference rings bob's phone, which does not
 * answer, and the control page's "Cancel call" in bob's menu (removeParticipator) cancels that
 * call at his phone and comes back as his hung-up member state.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCancelCallTest extends ChatTestCase {

    @Test
    public void cancelCallOfAMemberStillBeingCalled() throws Exception {
        // the call tab asks for the contacts permission each time it shows, over the member's menu
        shadowOf(env.app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        try (SipPeer bob = registeredWithBob(env)) {
            ConfOperationActivity screen = conferenceWithBob();
            GzbConfModule conf = GzbIMClient.getInstance().confModule();
            String leg = bob.expect("INVITE ").split(" ")[1];
            String calling = screen.getString(R.string.calling);
            await("bob shown as being called", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)); // a frame: the member grid binds its cells
                return calling.equals(avatarTitle(control(screen).getView(), "Bob Li"));
            });

            tapInItem(control(screen).getView(), "Bob Li", R.id.conf_ctrl_avatar_image);
            tapMenu(screen.getString(R.string.cancel_call));
            bob.expect("CANCEL " + leg);
            await("bob's call cancelled", () -> member(conf, BOB_NUMBER).getStatus() == MemberState.STATE_PUTHAND);
        }
    }

    /** The state title on the avatar of the member cell that shows that name, or null. */
    private static String avatarTitle(View v, String name) {
        if (v instanceof TextView && name.contentEquals(((TextView) v).getText())) {
            for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
                View avatar = p.findViewById(R.id.conf_ctrl_avatar_image);
                if (avatar instanceof CircleImageView) {
                    return ((CircleImageView) avatar).getTitleText();
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = avatarTitle(((ViewGroup) v).getChildAt(i), name);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
