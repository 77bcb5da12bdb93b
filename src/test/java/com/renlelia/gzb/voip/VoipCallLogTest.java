package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.ALICE_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.await;
import static com.renlelia.gzb.voip.VoipTestSupport.calls;
import static com.renlelia.gzb.voip.VoipTestSupport.dial;
import static com.renlelia.gzb.voip.VoipTestSupport.phoneTab;
import static com.renlelia.gzb.voip.VoipTestSupport.registeredWithBob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.presenter.CallLogsPresenter;
import com.renlelia.gzb.presenter.ChatRoomListPresenter;
import com.renlelia.gzb.ui.activity.CallActivity;
import com.renlelia.gzb.ui.activity.CallDetailsActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.fragment.GzbBaseMainFragment;
import com.renlelia.gzb.ui.fragment.GzbCallLogListFragment;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.sipcall.calllogs.CallType;
import com.syvitec.sdk.sipcall.calllogs.SipCallLog;
import com.syvitec.sdk.voip.CallState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Call logs, logged in as alice: a call bob gives up before alice answers (missed) and a call alice
 * dials that bob declines are both listed, on the call tab and in CallDetailsActivity for bob's
 * number.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipCallLogTest extends ChatTestCase {

    @Test
    public void missedAndDeclinedCallsAreListed() throws Exception {
        shadowOf(env.app).grantPermissions(android.Manifest.permission.WRITE_CALL_LOG, android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
        try (SipPeer bob = registeredWithBob(env)) {
            bob.send("INVITE log-1 " + ALICE_NUMBER);
            bob.expect("RINGING log-1");
            bob.send("CANCEL log-1");
            await("missed call ended", () -> calls().getCallState() == CallState.IDLE);

            MainActivity main = phoneTab("");
            Intent start = dial(main, BOB_NUMBER);
            Robolectric.buildActivity(CallActivity.class, start).setup();
            String id = bob.expect("INVITE ").split(" ")[1];
            bob.send("REJECT " + id + " 486");
            await("declined", () -> calls().getCallState() == CallState.IDLE);

            // the call log page, hosted by the main screen as its call tab pages are
            GzbCallLogListFragment page = GzbCallLogListFragment.newInstance(
                    GzbBaseMainFragment.FragmentConfig.create(MainActivity.TAB_CALL, 1, "calls", null));
            main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
            await("bob listed on the call log page", () -> {
                CallLogsPresenter.CallLogResult r = EventBus.getDefault().getStickyEvent(CallLogsPresenter.CallLogResult.class);
                return r != null && !r.callLogs.isEmpty();
            });
            RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.call_history_list);
            assertEquals("one row per contact", 1, list.getAdapter().getItemCount());
            // as the screen lays it out: the row shown, the dial pad and its input sized, no empty text
            View pad = page.getView().findViewById(R.id.dialpad), input = page.getView().findViewById(R.id.num_input);
            View empty = page.getView().findViewById(R.id.empty_layout);
            await("the row and the dial pad on screen", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)); // a frame passes
                return list.getChildCount() == 1 && list.getChildAt(0).getGlobalVisibleRect(new Rect())
                        && pad.getHeight() > 0 && input.getHeight() > 0 && !empty.isShown();
            });

            SipCallLog row = (SipCallLog) EventBus.getDefault().getStickyEvent(CallLogsPresenter.CallLogResult.class).callLogs.get(0);
            assertEquals(BOB_NUMBER, row.getCallNum());
            assertEquals("Bob Li", row.getCallName());
            CallNumber number = row.getCallNumber();
            page.showDetails(number);
            Intent details = shadowOf(main).getNextStartedActivity();
            assertEquals(CallDetailsActivity.class.getName(), details.getComponent().getClassName());
            Robolectric.buildActivity(CallDetailsActivity.class, details).setup();
            await("bob's calls in the details", () -> {
                ChatRoomListPresenter.CallLogsEvent e = EventBus.getDefault().getStickyEvent(ChatRoomListPresenter.CallLogsEvent.class);
                return e != null && e.callLogs.size() >= 2;
            });
            List<String> types = new ArrayList<>();
            for (SipCallLog l : EventBus.getDefault().getStickyEvent(ChatRoomListPresenter.CallLogsEvent.class).callLogs) {
                types.add(l.getType() + " " + l.getCallNum());
            }
            assertTrue(types.toString(), types.contains(CallType.TYPE_CALL_MISS + " " + BOB_NUMBER));
            assertTrue(types.toString(), types.contains(CallType.TYPE_CALL_CANCEL + " " + BOB_NUMBER));
        }
    }
}
