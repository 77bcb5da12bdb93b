package com.renlelia.gzb.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.ui.activity.RecommendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Recommending the app (RecommendActivity), logged in against the backend replacement: SMS opens
 * the messaging app with the invitation text the server configures (client.sms.shareApp); a social
 * platform goes through the share SDK's stand-in, which hands the link to the system's share
 * screen, and the screen reports that share's result.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest extends ChatTestCase {

    @Test
    public void smsCarriesTheServersInvitationAndSocialShareGoesToSystemShare() {
        env.login("alice", "Alice@123");
        RecommendActivity activity = Robolectric.buildActivity(RecommendActivity.class,
                new Intent(env.app, RecommendActivity.class).putExtra("name", "Alice Chen")).setup().get();

        activity.findViewById(R.id.share_sms_layout).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertNotNull(sms);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Join me on Demo IM, our company messenger: https://127.0.0.1/download",
                sms.getStringExtra("sms_body"));

        activity.findViewById(R.id.share_weixin_layout).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("system share opened", chooser);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(activity.getString(R.string.default_url)));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
    }

    /** On a device without a messaging app (a Wi-Fi tablet), SMS tells that the share failed and the screen stays. */
    @Test
    public void smsWithoutAMessagingAppTellsTheShareFailed() {
        env.login("alice", "Alice@123");
        RecommendActivity activity = Robolectric.buildActivity(RecommendActivity.class,
                new Intent(env.app, RecommendActivity.class).putExtra("name", "Alice Chen")).setup().get();
        shadowOf(env.app).checkActivities(true); // nothing handles smsto:

        activity.findViewById(R.id.share_sms_layout).performClick();
        assertEquals(activity.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
