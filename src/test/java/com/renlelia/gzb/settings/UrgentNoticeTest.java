package com.renlelia.gzb.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.dialog.GzbAlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Urgent notices: the backend replacement pushes one to alice while the main screen is open, the
 * notice dialog shows it, and confirming it sends the confirmation back to the replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class UrgentNoticeTest extends ChatTestCase {

    @Test
    public void pushedNoticeShowsAndConfirmationIsSentBack() {
        env.login("alice", "Alice@123");
        Robolectric.buildActivity(MainActivity.class).setup();

        String id = env.server.publishUrgentNotice("alice", "Admin", "Fire drill", "Leave the building at 3 pm");
        // the dialog follows the ring by half a second
        ChatTestSupport.await("notice dialog", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowDialog.getLatestDialog() instanceof GzbAlertDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Fire drill", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Leave the building at 3 pm",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(env.server.isUrgentNoticeConfirmed("alice", id));

        ((GzbAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatTestSupport.await("confirmation at the server", () -> env.server.isUrgentNoticeConfirmed("alice", id));
        assertTrue(!dialog.isShowing());
    }
}
